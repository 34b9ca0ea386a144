/*
 * Shows a series of popup banners one at a time in a WebView, taking their IDs from a
 * comma-separated string in Preference. findWebViews parses the IDs into popupIdList and
 * popupBannerCount and configures the WebView. popupWebview posts the ID at popupBannerListNumber
 * to the banner URL, sizes the layout and advances that index. The close button runs the scale
 * animation, whose end either loads the next banner or, after the last, saves the read time,
 * clears the stored IDs, and opens WebviewActivity or finishes depending on the activity_name
 * extra. A load overlay blocks touches while a page loads, and pausing finishes the screen.
 */
package com.renralia.joshige.makai;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renralia.joshige.makai.bgm.SePlayer;
import com.renralia.joshige.makai.util.Preference;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ポップアップバナー表示Activity
 */
@SuppressLint("SetJavaScriptEnabled")
public class PopupbannerActivity extends BaseJsgServiceCheckActivity {

	// ポップアップWebViewレイアウト
	private RelativeLayout popupWebViewLayout;
	// ポップアップレイアウト
	private RelativeLayout popupBannerLayout;
	// ポップアップ用Webview
	private WebView popupBannerWebView;
	// ポップアップバナーロード中にタッチさせない為のビュー
	private View popupBannerLoadView;
	// ポップアップバナーバックレイヤー
	private View popupBannerBackLayout;
	// ポップアップバナー消去用
	private Button popupBannerCloseButton;
	// ポップアップバナープログレスバー
	private ProgressBar popupBannerProgressBar;
	// ポップアップバナーList
	private int popupBannerListNumber = 0;
	// ポップアップバナーCount
	private int popupBannerCount = 0;
	// ポップアップID
	private ArrayList<String> popupIdList = null;
	// ポップアップID保持
	private String popupIds = "";
	// Activity名
	private String activityName = "";
	// アニメーション
	private Animation scaleAnimation;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set first because the lookups below need its views; the banner layout then
		// starts hidden, which is what lets the resume hook load the first banner.
		setContentView(R.layout.activity_popupbanner);

		// ポップアップバナー表示中フラグ On
		WebviewActivity.popupBannerActive = true;

		// ポップアップバナーレイアウト
		popupBannerLayout = (RelativeLayout)findViewById(R.id.popupbannerLayout);
		// ポップアップバナーレイアウトの非表示
		popupBannerLayout.setVisibility(View.GONE);
		// アニメーション
		scaleAnimation = AnimationUtils.loadAnimation(PopupbannerActivity.this, R.anim.scale_anim);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				String popupId = "";
				// The check reads index < count. With stored IDs "a,b", the first load leaves the
				// index at 1, so the first close picks "b". The second close finds the index at 2,
				// popupId stays empty and the sequence ends. An empty entry, as in "a,,b", ends it
				// at that point too.
				if (popupBannerCount -1 >= popupBannerListNumber) {
					// 次に表示するバナーIDの値を取得する。
					popupId = popupIdList.get(popupBannerListNumber);
				}


				// ポップアップバナーの非表示
	            popupBannerLayout.setVisibility(View.GONE);
	            // WebViewクリア
	            clearWebView(popupBannerWebView);
				if ( ! popupId.equals("")) {
					// popupWebview reads the same index itself and advances it.
					popupWebview();
				} else {
					// ポップアップバナー既読日時を保存
					long msec = System.currentTimeMillis();
					// The read time is stored as epoch milliseconds in decimal text.
					String popupReadDate = String.valueOf(msec);
					Preference.savePopupReadDate(popupReadDate);
					// 読み込み終了したのでポップアップを消去
					Preference.savePopupIds("");
					// 注意事項経由の場合はWebview画面へ遷移し、
					// それ以外の場合はこの画面を終了する
					if (activityName.equals("attention")) {
						// When reached from attention, WebviewActivity opens with activity_name
						// popupBanner and startNotify true; any other caller just gets this screen
						// closed with startNotify false.
						Intent intent = new Intent(PopupbannerActivity.this, WebviewActivity.class);
						intent.putExtra("activity_name", "popupBanner");
						WebviewActivity.startNotify = true;
						startActivity(intent);
						finish();
					} else {
			            WebviewActivity.startNotify = false;
						finish();
					}
				}
			}
		});

		// WebViewレイアウトを取得
		popupWebViewLayout = (RelativeLayout)findViewById(R.id.popupWebViewLayout);
		// WebViewを設定
		findWebViews();
		// ポップアップ背景レイヤーを設置
		popupBannerBackLayout = findViewById(R.id.popupBannerBackLayout);
		// WebViewローディング時、操作ロックのためのView
		popupBannerLoadView = findViewById(R.id.popupBannerLoadView);
		// 注意事項経由の場合にのみポップアップレイヤーを表示する
		popupBannerBackLayout.setVisibility(View.GONE);
		popupBannerCloseButton = (Button)findViewById(R.id.popupBannerCloseButton);
		// 閉じるボタン押下
		popupBannerCloseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 閉じるボタン押下処理
				PopupBannerCloseButton_OnClick();
			}
		});

		// ポップアップバナーロード中に表示するプログレスバー
		popupBannerProgressBar = (ProgressBar)findViewById(R.id.popupBannerProgressBar);

	}

	@Override
	protected void onResumeAfterJsgServiceCheck() {
	    // Reads activity_name on each call; a launch from attention shows the back layer.
	    Intent intent = getIntent();
	    activityName = intent.getStringExtra("activity_name");
	    if (activityName.equals("attention")) {
	    	// 注意事項経由の場合は背景レイヤーを表示する
	    	popupBannerBackLayout.setVisibility(View.VISIBLE);
	    }

        // ポップアップバナーレイアウトが表示されていない場合のみ、ポップアップバナーを表示する。
		if(popupBannerLayout.getVisibility() != View.VISIBLE) {
			// A visible banner means one is already loaded; calling popupWebview again would post
			// the next ID and skip the current one.
			popupWebview();
		}
	}


	@Override
	public void onPause(){
		super.onPause();
		// Leaving the screen ends it without clearing the stored IDs, since that only happens
		// after the last banner is closed.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        /*
		 * Webview関連の破棄処理
		 */
		clearWebView(popupBannerWebView);
        // Webview Destroy
    	if(popupBannerWebView != null){
        	// Clients are detached before destroy, and the field is nulled so later clearWebView
        	// calls skip it.
        	popupBannerWebView.setWebChromeClient(null);
            popupBannerWebView.setWebViewClient(null);
            popupBannerWebView.destroy();
            popupBannerWebView = null;
    	}
	}

	@Override
	public void onBackPressed() {
	    /* do nothing.
	     * 画面を戻らないようにする
	     */
	}

	/**
	 * WebView設定
	 */
	public void findWebViews() {
		// ポップアップIDを取得
		popupIds = Preference.getPopupIds();

		// 文字列に","が含まれているか確認
		if( -1 != popupIds.indexOf(',')) {
			// popupIDが1つ以上あった場合
			String [] popupIds_split = popupIds.split(",");

		// ArrayListに変換
		popupIdList = new ArrayList<>(Arrays.asList(popupIds_split));
		// split drops trailing empty strings, so "a,b," gives two IDs and a count of 2.
		popupBannerCount = popupIdList.size();
		} else {
			// popupIDが1つの場合
			popupIdList = new ArrayList<>();
			// Without a comma the whole string becomes one ID, even when it is empty, so count is
			// 1 in that case.
			popupIdList.add(popupIds);
			popupBannerCount = popupIdList.size();
		}

		popupBannerWebView = (WebView)findViewById(R.id.popupBannerWebView);
		popupBannerWebView.setWebViewClient(new CustomPopupBannerWebViewClient());
		// ページロード中ユーザ操作をさせない(タッチできないようにすることで実現)
		popupBannerWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch while the load overlay is visible, so the page
				// gets no input until onPageFinished hides it.
				return (popupBannerLoadView.getVisibility() == View.VISIBLE);
			}
		});

		// Webview設定 ここから
		popupBannerWebView.getSettings().setUseWideViewPort(true);
		popupBannerWebView.getSettings().setLoadWithOverviewMode(true);
		// WebStorageを有効化する
		String databasePath
				= getApplicationContext().getDir("localstorage", MODE_PRIVATE).getPath();
		// DOM storage is kept under the app-private localstorage directory.
		popupBannerWebView.getSettings().setDomStorageEnabled(true);
		popupBannerWebView.getSettings().setDatabasePath(databasePath);

		// ユーザーエージェントにアプリ用UAを追加
		String appUserAgentString = mJoshigeCommonIf.getUA();

		String popupUserAgentString = popupBannerWebView.getSettings().getUserAgentString();
		// The app UA is appended directly to the WebView's default string, with no separator added
		// here.
		popupBannerWebView.getSettings().setUserAgentString(popupUserAgentString + appUserAgentString);

		popupBannerWebView.getSettings().setJavaScriptEnabled(true);
		popupBannerWebView.setVerticalScrollbarOverlay(true);

		// 特定機種ではソフトウェアレイヤーを適用する
		if ("SC-04E".equals(Build.MODEL)) {
			popupBannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else if ("L-05E".equals(Build.MODEL)) {
			popupBannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// 背景を透過
		popupBannerWebView.setBackgroundColor(Color.TRANSPARENT);
		// ソフトウェアアクセラレーションを適用する
		popupBannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Webview設定ここまで
	}

	/**
	 * 閉じるボタン押下処理
	 */
	private void PopupBannerCloseButton_OnClick(){

		// SE
		SePlayer.getInstance().defaultSePlay();
		// アニメーションスタート
		scaleAnimation.setDuration(500);
		// Each close resets the duration to 500 ms; the listener set in onCreate continues the
		// sequence when the animation ends.
		popupBannerLayout.startAnimation(scaleAnimation);

	}

	// Popup画面生成
	private void popupWebview() {

		// ポップアップID
		String popupId = getString(R.string.pop_up_banner_display_param) + popupIdList.get(popupBannerListNumber);
		// ポップアップ用URL
		String url = App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.pop_up_banner_display_url);
		// PostでURLへ飛ぶ
		popupBannerWebView.postUrl(url, popupId.getBytes());
		// Webviewレイアウトの調整
		adjustPopupWebviewLayout();

		// Advancing after the post keeps popupBannerListNumber pointing at the next ID to show.
		popupBannerListNumber++;
	}

	/**
	 * WebViewレイアウトの調整
	 */
	private void adjustPopupWebviewLayout(){
		// Sizes come from the real display metrics, system bars included. On 1080x1920 the banner
		// is 432 wide and 1728 high. The progress bar is 86 square (20% of the width) and the
		// close button 172 square (10% of the height).
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
		int displayWidth = displaymetrics.widthPixels;
		int displayHeight = displaymetrics.heightPixels;

		float popupLayoutWidth = displayWidth * 0.4F;
		float popupLayoutHeight = displayHeight * 0.9F;

		// 背景レイアウトの位置調整
		RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams((int)popupLayoutWidth, (int)popupLayoutHeight);
		// Both center rules place the banner in the middle of its parent.
		popupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		popupParams.addRule(RelativeLayout.CENTER_VERTICAL);

		popupBannerLayout.setLayoutParams(popupParams);

		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams((int)(popupLayoutWidth * 0.2F), (int)(popupLayoutWidth * 0.2F));
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		findViewById(R.id.popupBannerProgressBar).setLayoutParams(progressParams);

		// ポップアップバナーを消す為のボタンアイコンをViewに設定
		RelativeLayout.LayoutParams popupBannerCloseButtonParams = new RelativeLayout.LayoutParams((int)(popupLayoutHeight * 0.1F), (int)(popupLayoutHeight * 0.1F));
		popupBannerCloseButtonParams.addRule(RelativeLayout.ALIGN_TOP);
		popupBannerCloseButtonParams.addRule(RelativeLayout.ALIGN_RIGHT);
		popupBannerCloseButtonParams.alignWithParent = true;
		popupBannerCloseButton.setLayoutParams(popupBannerCloseButtonParams);


		// Web表示
		popupWebViewLayout.setVisibility(View.VISIBLE);
		// ポップアップバナー表示
		popupBannerLayout.setVisibility(View.VISIBLE);
		// Webview
		popupBannerWebView.setVisibility(View.VISIBLE);

	}

	/**
	 * 与えられたWebViewの表示内容をクリアする
	 *
	 */
	private void clearWebView(WebView webview){
		// Does nothing for null, so callers need not check the field.
		if(webview != null){
			webview.clearHistory();
			webview.stopLoading();
			webview.clearView();
		}
	}

	/**
	 * ネットワークエラー時のダイアログ表示処理
	 */
	private void onNetworkErrorDialog() {
		// アラートダイアログビルダークラスのインスタンスを取得
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// アラートダイアログタイトルアイコン設定
		alertDialog.setIcon(R.drawable.icon_push);

		// アラートダイアログのタイトルを設定
		alertDialog.setTitle("通信エラー");

		// アラートダイアログのメッセージを設定
		alertDialog.setMessage("通信エラーが発生しました。\n電波の良い所で再度試してください。");

		// アラートダイアログをキャンセル不可に設定
		alertDialog.setCancelable(false);

		// アラートダイアログの肯定ボタンの設定
		alertDialog.setPositiveButton("アプリ終了", new DialogInterface.OnClickListener() {
			// The dialog can't be cancelled, so this button is the only way out; a launch from
			// webview also sets startNotify true and sends the whole task to the background.
			public void onClick(DialogInterface dialog, int which) {

				// この画面を終了
				finish();
				// Webview経由の場合はタスクをバックグラウンドへ移動
				if (activityName.equals("webview")) {
		            // WebView画面を復帰
		            WebviewActivity.startNotify = true;
					moveTaskToBack(true);
				}

			}
		});

		// アラートダイアログを表示
		alertDialog.show();
	}

    /**
     * ポップアップバナー用WebViewClient
     */
    class CustomPopupBannerWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // プログレスバーを表示
    		popupBannerLoadView.setVisibility(View.VISIBLE);
    		// The load overlay shown here is what the touch listener checks to block input.
    		popupBannerProgressBar.setVisibility(View.VISIBLE);

        }
        @Override
        public void onPageFinished(WebView view, String url) {
        	popupBannerLoadView.setVisibility(View.GONE);
    		popupBannerProgressBar.setVisibility(View.GONE);
        }

        /**
         * Only host lookup, timeout, connect and unknown errors clear the page, hide the WebView
         * layout and show the dialog; other errors leave the page as loaded.
         */
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        	// 通信系のエラーの場合はエラーダイアログを表示する
        	if (errorCode == WebViewClient.ERROR_HOST_LOOKUP | errorCode == WebViewClient.ERROR_TIMEOUT | errorCode == WebViewClient.ERROR_CONNECT | errorCode == WebViewClient.ERROR_UNKNOWN) {
        		// WebViewクリア
                clearWebView(popupBannerWebView);
                popupWebViewLayout.setVisibility(View.GONE);
        		// アラートダイアログ表示
        		onNetworkErrorDialog();
        	}
        }

        /*
         * (非 Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         * リンクキーで始まるURLをブラウザへ飛ばす
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean onPageTransitionCheckFlag = false;
            // URLs starting with the link key are resolved by mJoshigeCommonIf into a browser URL
            // and opened outside the app; an empty result opens nothing.
            if (url.startsWith(getString(R.string.link_key))) {
    		    // リンクタグをブラウザへ飛ばすパラメータ
            	String linkParam = url.replace(getString(R.string.link_key), "");
            	// リンクをパースしてブラウザへ飛ばす
            	String startBrowserUrl = mJoshigeCommonIf.get_link_value(linkParam, getString(R.string.web_access_key));
            	if ( ! startBrowserUrl.equals("")) {
            		Uri uri = Uri.parse(startBrowserUrl);
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri) ;
            		// Activityを起動
            		startActivity(intent) ;
            	}
                // Link-key URLs return true even when nothing opened, so the WebView never loads
                // them; all other URLs return false and load in place.
                onPageTransitionCheckFlag = true;
            }
            return onPageTransitionCheckFlag;
        }
    }
}
