/*
 * Shows the terms-of-agreement web page in a WebView and lets page JavaScript reach native code
 * through the connectWebService bridge. onCreate sets up storage, the bridge, the user agent and
 * JavaScript, then loads the site's agreement_page/top URL. The bridge only runs web service
 * controllers for URLs containing Agreement/Status. CustomWebViewClient shares the isError and
 * isNotFoundError flags with the dialog code: a network error sets isError, which hides the
 * WebView, and shows a dialog whose OK clears the flag and reloads. executeStartAppTop picks the
 * next screen from the first-login flag and the stored popup ids, and always finishes this
 * activity.
 */
package com.renralia.joshige.makai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.renralia.joshige.makai.movie.PlayMovieManager;
import com.renralia.joshige.makai.service.PageStartService;
import com.renralia.joshige.makai.util.DisplayHelper;
import com.renralia.joshige.makai.util.MovieType;
import com.renralia.joshige.makai.util.Preference;
import com.renralia.joshige.makai.util.UriWrapper;
import com.renralia.joshige.makai.webapi.WebDTO;
import com.renralia.joshige.makai.webapi.WebServiceController;
import com.renralia.joshige.makai.webapi.WebServiceControllerFactory;
import com.renralia.joshige.makai.webviewif.ControlUrl;

import org.json.JSONObject;

/**
 * 規約用 WebViewActivity
 */
@SuppressLint("SetJavaScriptEnabled")
public class AgreementWebviewActivity extends BaseActivity implements ControlUrl {

	/**
	 * Set from the layout in onCreate; clearWebView destroys it and sets it to null during
	 * onDestroy.
	 */
	private WebView webView;

	/** 初回起動かどうか */
	private boolean isFirstLogin = false;
	/** エラー検知 */
	private boolean isError = false;
	/** 未定義エラー */
	private boolean isNotFoundError = false;
	/** シングルトン */
	private static AgreementWebviewActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static instance is set here, before the layout, so getInstance() returns the most
		// recently created instance of this activity once its onCreate has run, until its onDestroy.
		instance = this;
		setContentView(R.layout.activity_agreementwebview);

		/** 初回ログインかどうかを判定する */
		isFirstLogin = Preference.checkFirstLogin();

		/** WebViewを表示開始する */
		webView = (WebView) findViewById(R.id.agreementWebView);
		// The custom client is attached before the first load, so its error and page-start
		// handling already covers the agreement page.
		webView.setWebViewClient(new CustomWebViewClient());

		/** WebViewのDatabaseStorageを有効にする */
		String databasePath = getApplicationContext().getDir("localstorage",
				Context.MODE_PRIVATE).getPath();
		// DOM storage is turned on and the database path points at the app-private "localstorage"
		// directory obtained just above.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(databasePath);

		/** JavaScriptInterfaceを設定する */
		connectWebService webServiceInterface = new connectWebService();
		// Page scripts reach the bridge under the name connectWebService, calling
		// connectWebService.accessWebService(url).
		webView.addJavascriptInterface(webServiceInterface,
				"connectWebService");

		/** 独自UAをStringで取得し、WebviewのUAに追加する */
		String appUserAgentString = mJoshigeCommonIf.getUA();
		// The app part is appended straight after the WebView's default user agent, with no
		// separator added here.
		String userAgentString = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(
				userAgentString + appUserAgentString);

		/** WebViewを有効にするための設定をおこなう */
		webView.getSettings().setJavaScriptEnabled(true);

		/** WebViewでURLを開始する */
		webView.loadUrl(App.getEnvironmentHelper().getSiteUrl() + "/agreement_page/top");
	}

	/**
	 * OnRestart処理
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * OnResume処理
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Pairs with pauseTimers in onPause; these WebView calls pause and resume timers for every
		// WebView in the process, not only this one.
		webView.resumeTimers();
	}

	/**
	 * OnDestroy処理
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// clearWebView runs after super.onDestroy; the check below keeps an older instance being
		// destroyed from clearing the static reference held by a newer one.
		clearWebView();
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * OnPause処理
	 */
	@Override
	public void onPause() {
		super.onPause();

		webView.pauseTimers();
	}

	/**
	 * OnStart処理
	 */
	@Override
	public void onStart() {
		super.onStart();

		/** 外部ストレージ読み出し権限を許可しているかを確認 */
		boolean readExternal = true;
		// All three permissions are checked on every start. If any one is missing,
		// AttentionActivity opens on top and this activity stays underneath it.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			readExternal = false;
		}
		/** 外部ストレージ書き込み権限を許可しているかを確認 */
		boolean writeExternal = true;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			writeExternal = false;
		}
		/** デバイス情報読み出し権限を許可しているかを確認 */
		boolean readPhoneState = true;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			readPhoneState = false;
		}

		/** いずれかが不許可の場合 */
		if(!readExternal || !writeExternal || !readPhoneState) {
			/** パーミッション許可をお願いするActivityを表示 */
			Intent intent = new Intent(this, AttentionActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * OnStop処理
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * OnWindowFocusChanged処理
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs each time focus is gained, so the layout is sized again whenever focus returns,
		// e.g. after a dialog closes.
		if (hasFocus) {
			DisplayHelper helper = new DisplayHelper(this);
			resizeWebview(helper);
		}
	}

	/**
	 * ディスプレイサイズに応じてAgreementWebViewの大きさ変更
	 * 
	 * @param helper
	 */
	private void resizeWebview(DisplayHelper helper) {
		/** 画面サイズの取得とWebViewのサイズ変更 */
		RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
				(int) helper.getAppScreenWidth(),
				(int) helper.getAppScreenHeight());
		// The layout takes the app screen width and height from DisplayHelper and is centred both
		// ways. The int casts truncate, e.g. 1079.6 becomes 1079.
		webLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		webLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		findViewById(R.id.agreementwebview_layout).setLayoutParams(
				webLayoutParams);

		/** Size変更後に、JavaScriptのviewport指定を復旧する */
		webView.getSettings().setUseWideViewPort(true);
		// With wide viewport on, load-with-overview zooms the page out to fit the view's width.
		webView.getSettings().setLoadWithOverviewMode(true);
	}

	/**
	 * 通信エラーダイアログの表示
	 */
	public void onNetworkErrorDialog() {

		/** Dialog作成・表示 */
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.icon_push);
		alertDialog.setTitle("通信エラー");
		alertDialog.setMessage("通信エラーが発生しました。\n電波の良い所で再度試してください。");
		// The dialog cannot be cancelled, so the OK button is the only way to close it.
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					/**
					 * OKボタンタップ時の処理
					 */
					public void onClick(DialogInterface dialog, int which) {

						// isError is cleared before the reload so that onPageStarted makes the
						// WebView visible again. If the reload fails too, onReceivedError sets the
						// flag once more and shows a new dialog.
						isError = false;

						/** WebViewを再読込する */
						reload();
					}
				});
		alertDialog.show();
	}

	/**
	 * WebViewに接続するURLを指定する
	 */
	@Override
	public void loadUrl(String url) {
		// A null or empty URL is ignored.
		if (url != null && url.length() != 0) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void reload() {
		webView.reload();
	}

	@Override
	public void postUrl(String url, byte[] postData) {
		webView.postUrl(url, postData);
	}

	/**
	 * WebView内のキャッシュを削除する
	 */
	@Override
	public void clearWebView() {

		// Because the field is set to null at the end, a second call does nothing.
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			webView.stopLoading();
			// Both clients are detached before destroy, so no further page callbacks reach
			// CustomWebViewClient.
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean isNotExistWebView() {
		return false;
	}

	/**
	 * バックボタンを有効にする
	 */
	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * 1つ前の画面表示に戻る(WebViewで動作)
	 */
	@Override
	public void back() {

		// With no history, back does nothing, so the back button never leaves this screen from its
		// first page.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	@Override
	public void callNativeApi(String callbackId, JSONObject returnData) {

		// The reply goes back to the page through WebDTO.sendSuccess, using this fixed appcall URL
		// together with the caller's callbackId.
		String url = "appcall://callbackonly";
		WebDTO callbackWebDTO = new WebDTO(callbackId, returnData);
		callbackWebDTO.sendSuccess(webView, url);
	}

	/**
	 * アクティビティのインスタンスを返す
	 * 
	 * @return AgreementWebviewActivity
	 */
	public static AgreementWebviewActivity getInstance() {
		// Null before the first onCreate and after the current instance is destroyed.
		return instance;
	}

	/**
	 * アプリを起動して、はじめの画面を表示
	 */
	public void executeStartAppTop() {
		// On first login the opening movie plays. Otherwise, a non-empty popup id string opens
		// PopupbannerActivity with activity_name "attention", and an empty one marks the user as a
		// member and opens AppTopActivity.
		if (isFirstLogin) {
			/** オープニングムービーの再生 */
			final PlayMovieManager playMovieMng = new PlayMovieManager(this, true);
			playMovieMng.playMovie(MovieType.OPENING_MOVIE.resourceId(), false);

			// finish runs straight after playback is requested, so this activity does not stay
			// behind the movie.
			finish();
		} else {
			if(!Preference.getPopupIds().equals("")) {
				urlMode = TopUrlMode.None;
				Intent intent = new Intent(this, PopupbannerActivity.class);
				intent.putExtra("activity_name", "attention");
				startActivity(intent);
				finish();
			} else {
				// isMember is set to true only on this branch, before AppTopActivity is started.
				isMember = true;
				Intent intent = new Intent(this, AppTopActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * WebService接続用クラス
	 */
	public class connectWebService {

		/**
		 * WebService接続処理
		 */
		@JavascriptInterface
		public void accessWebService(final String url) {
			// JavascriptInterface methods are called on a WebView background thread, so the work
			// is posted to the UI thread, where the WebView may be used.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						Uri uri = Uri.parse(url);

						// Only URLs that contain "Agreement/Status" are acted on. Any exception
						// thrown while parsing or running the controller is logged.
						if (uri.toString().contains("Agreement/Status")) {
							// The factory builds a controller from the parsed URI, bound to this
							// WebView; a null controller is skipped.
							WebServiceControllerFactory factory = new WebServiceControllerFactory(
									uri);
							WebServiceController wc = factory
									.createFromAppCall(webView);
							if (wc != null) {
								wc.run();
							}
						}
					} catch (Exception e) {
						Log.e("connectWebService", url, e);
					}
				}
			});
		}
	}

	/**
	 * WebViewClient拡張クラス
	 */
	class CustomWebViewClient extends WebViewClient {

		/**
		 * Constructorコンストラクタ
		 */
		public CustomWebViewClient() {
			super();
		}

		/**
		 * onPageStarted(WebView view, String url, Bitmap favicon)
		 * 
		 * override
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			/** エラーがあった場合はViewを切り替えする */
			if (isError) {
				// Visibility follows isError at every page start, so a page loaded after the
				// dialog's OK is shown again.
				webView.setVisibility(View.GONE);
			} else {
				webView.setVisibility(View.VISIBLE);
			}

			/** URLがSiteURLを含む場合に実行 */
			if (UriWrapper.containsPath(url, App.getEnvironmentHelper().getSiteUrl())) {
				// PageStartService runs only for URLs under the configured site URL.
				PageStartService pageStart = new PageStartService();
				pageStart.execute();
			}
		}

		/**
		 * 外部サイトはブリッジのある規約画面で開かず、ブラウザに渡す
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Outside-site URLs go to an external viewer through ACTION_VIEW, and returning true
			// cancels the load here. Returning false lets the WebView load same-site URLs itself.
			if (UriWrapper.isOutsideSite(url)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			return false;
		}

		/**
		 * onPageFinished(WebView view, String url)
		 * 
		 * override
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			/** Webviewの表示位置を先頭に戻す */
			webView.scrollTo(0, 0);

			/** エラーがあった場合はViewを切り替えする */
			if (isError) {
				// If an error was flagged while the page loaded, the page is hidden again once it
				// finishes.
				webView.setVisibility(View.GONE);
			}

			/** 未定義エラーがあった場合はフラグリセットをする */
			if (isNotFoundError) {
				// isNotFoundError is cleared only here, so it lasts from an unknown or
				// redirect-loop error until the next page finishes.
				isNotFoundError = false;
			}
		}

		/**
		 * onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		 * 
		 * override
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {

			/** エラー内容をCrashlyticsに渡す */
			Crashlytics.log(Log.ERROR, "errorCode", String.valueOf(errorCode));
			Crashlytics.log(Log.ERROR, "errorInfo", description);
			Crashlytics.log(Log.ERROR, "failingUrl", failingUrl);

			// Timeout, connect and host-lookup errors set isError and show the retry dialog.
			// Unknown and redirect-loop errors go back one page, or open LogoActivity and finish
			// if there is no history. Other codes are only logged.
			switch (errorCode) {
			case WebViewClient.ERROR_TIMEOUT:
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
				isError = true;
				onNetworkErrorDialog();
				break;

			case WebViewClient.ERROR_UNKNOWN:
			case WebViewClient.ERROR_REDIRECT_LOOP:
				isNotFoundError = true;
				/** 以前の画面に戻る */
				if (webView.canGoBack()) {
					webView.goBack();
					/** URLのない場合はロゴへ */
				} else {
					Intent logoIntent = new Intent(AgreementWebviewActivity.this, LogoActivity.class);
					startActivity(logoIntent);
					finish();
				}
				break;

			default:
				break;
			}
		}
	}
}
