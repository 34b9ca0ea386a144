/*
 * Runs the app's main WebView screen. onCreate picks a start URL from urlMode, registers two
 * JavaScript bridges, builds the support-menu popup and footer, restores saved cookies, and then
 * either loads the start URL or opens the menu. CustomWebViewClient drives each navigation:
 * onPageStarted shows a loading cover, runs the service check, retries a stored charge and sends
 * problem reports. shouldOverrideUrlLoading takes over charge, link-key, transfer-response, mail
 * and outside-site URLs before the WebView loads them, and onPageFinished resets footer buttons
 * and shows charge errors. Public static flags carry charge and notification state into
 * onResumeAfterJsgServiceCheck and onPageFinished, and onDestroy sets webView to null, which
 * isNotExistWebView reports.
 */
package com.renralia.joshige.makai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.makai.adv.AdvHelper;
import com.renralia.joshige.makai.adv.VLinkHelper;
import com.renralia.joshige.makai.bgm.SePlayer;
import com.renralia.joshige.makai.delegate.ActivityServiceDelegate;
import com.renralia.joshige.makai.delegate.TaskDelegate;
import com.renralia.joshige.makai.footer.FooterAnimator;
import com.renralia.joshige.makai.footer.FooterButtonSetter;
import com.renralia.joshige.makai.footer.FooterHelper;
import com.renralia.joshige.makai.footer.FooterType;
import com.renralia.joshige.makai.movie.PlayMovieManager;
import com.renralia.joshige.makai.notification.LocalNotificationSetting;
import com.renralia.joshige.makai.service.AppStartingService;
import com.renralia.joshige.makai.service.PageStartService;
import com.renralia.joshige.makai.task.CheckSessionTask;
import com.renralia.joshige.makai.task.SaveImageAsyncTask;
import com.renralia.joshige.makai.util.ChargeHelper;
import com.renralia.joshige.makai.util.DisplayHelper;
import com.renralia.joshige.makai.util.DownloadProgressHelper;
import com.renralia.joshige.makai.util.JsgChargeHelper;
import com.renralia.joshige.makai.util.JsgLogHelper;
import com.renralia.joshige.makai.util.LocationViewHelper;
import com.renralia.joshige.makai.util.MailHelper;
import com.renralia.joshige.makai.util.MovieType;
import com.renralia.joshige.makai.util.Preference;
import com.renralia.joshige.makai.util.UriWrapper;
import com.renralia.joshige.makai.webapi.MoviePlayService;
import com.renralia.joshige.makai.webapi.WebDTO;
import com.renralia.joshige.makai.webapi.WebServiceController;
import com.renralia.joshige.makai.webapi.WebServiceControllerFactory;
import com.renralia.joshige.makai.webviewif.ControlButton;
import com.renralia.joshige.makai.webviewif.ControlUrl;
import com.renralia.joshige.makai.webviewif.ControlView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Covers the setJavaScriptEnabled(true) call in onCreate, which is needed because pages call the
 * bridges registered there.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseJsgServiceCheckActivity implements ControlButton, ControlUrl , ControlView {

    public static final String CALL_KIND_APP_START = "0";
    public static final String CALL_KIND_TRANSFER = "1";

    private static final int CLOSE_BUTTON_SIZE = 70;
    private static final int SUPPORT_BUTTON_HEIGHT = 470;
    private static final int SUPPORT_BUTTON_WIDTH = 550;
    /**
     * Item ids added in onCreateOptionsMenu, looked up in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected, so the two values must stay distinct.
     */
    private static final int MENU_RELOAD = 0;
    private static final int MENU_EXIT = 1;

    /**
     * Assigned in onCreate and returned by getInstance; it is null until the first onCreate runs.
     */
    private static WebviewActivity instance;

    // start notifyPush active
    public static boolean startNotify = true;

    /**
     * Passed to AppStartingService on resume, then set to false after every resume check,
     * whichever branch ran.
     */
    public static boolean popupBannerActive = false;

    /**
     * Set true in onPageStarted when a stored charge request URL is found. While true, top-URL
     * pages do not start another retry and problem reports are not sent; it is cleared when a
     * charge error message is shown on resume.
     */
    public static boolean incompleteSettlementing = false;

    public static boolean retryProcess = true;

    public static boolean retryMessage = true;

    /**
     * onPageFinished shows the billing error dialog only when this is neither 0 nor 1, then resets
     * it to 0.
     */
    public static int chargeErrorReponseCode = 0;

    /**
     * A non-empty value is shown once as a toast on resume and then cleared to "", which also
     * cancels the pending charge state.
     */
    public static String chargeErrorMessage = "";

    /**
     * Built in onCreate from urlMode. onReceivedError can replace it with the stored start URL;
     * goToTop, the failed-transfer retry and the charge check in onPageStarted read it.
     */
    private String topUrl;

    /**
     * Set only just before the billing error dialog, whose detail button loads it; the contact
     * button uses getContactUrl instead.
     */
    private String contactUrl;

    private String accessErrorUrl;

    private ChargeHelper chargeIf;

    private JsgLogHelper mJoshigeLogIf;

    private JsgChargeHelper mJoshigeChargeIf;

    private MailHelper mMailHelper;

    /**
     * Created in initFooter during onCreate; onWindowFocusChanged and executeFooterAnimation
     * dereference it.
     */
    private FooterHelper mFooterIf;

    private LinearLayout footerBarLayout;

    private float displayHeight;

    private View reloadView;

    private ImageButton closeButton;
    private ImageButton contactButton;
    private ImageButton transferButton;
    private ImageButton deviceavailableButton;
    private ImageButton rulesButton;
    private ImageButton commercialtransactionButton;
    private ImageButton privacypolicyButton;
    private ImageButton purchasehistoryButton;
    private WebView webView;
    private RelativeLayout menupopupLayout;
    private RelativeLayout supportButtonLayout;

    private LinearLayout menuBarLayout;

    private Animation inAnimation;
    private Animation outAnimation;
    private Animation backviewOutAnimation;

    /**
     * True after a timeout, connection or host lookup error. While set, page start and finish keep
     * the WebView hidden; the OK button of the network error dialog clears it.
     */
    private Boolean ErrorFlag = false;

    /**
     * True after an unknown or redirect-loop error. While set, back() does nothing and the options
     * menu stays visible even when the display is locked; the next onPageFinished clears it.
     */
    private Boolean NotFoundErrorFlag = false;

    private boolean isJoshigeAsyncTask = false;

    private MoviePlayService moviePlayServiceInstance;

    /**
     * Exactly five entries once setFooterParams accepts a list; null before that, which is why the
     * footer calls that take it are wrapped in try blocks.
     */
    private ArrayList<String> footerParams;

    /**
     * Toggled by showLockView and hideLockView; while true the options menu items are hidden
     * unless NotFoundErrorFlag is set.
     */
    private boolean isDisplayLock = false;

    /**
     * Loading cover shown in onPageStarted and hidden in onPageFinished.
     */
    private LocationViewHelper locationViewHelper = null;

    /**
     * Public so other code can reach it; the popup-banner launch on resume is skipped while its
     * progress is visible.
     */
    public DownloadProgressHelper downloadProgressHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same call is made again after a successful transfer response in
        // shouldOverrideUrlLoading.
        VLinkHelper.accessVLinkAPI();

        // Set before the helpers below are built, so anything reached from them can already use
        // getInstance.
        instance = this;

        // Access error address, built from getJoshigeUrl() plus a resource path.
        accessErrorUrl = App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.access_error_url);

        chargeIf = new ChargeHelper(this);
        mJoshigeChargeIf = new JsgChargeHelper(this,
                App.getEnvironmentHelper().getAppId(),
                getString(R.string.advertisement_flag),
                getString(R.string.advertisement_type));

        mJoshigeLogIf = new JsgLogHelper(this,
                App.getEnvironmentHelper().getJoshigeUrl(),
                App.getEnvironmentHelper().getAppId(),
                getString(R.string.advertisement_flag),
                getString(R.string.advertisement_type));

        mMailHelper = new MailHelper(this);

        // Top URL設定
        if (TopUrlMode.TransferData == urlMode) {
            // The transfer modes start at the transfer request or transfer top path with the app
            // id appended. A urlMode that matches none of these branches leaves topUrl null, and
            // loadUrl ignores a null URL.
            topUrl = App.getEnvironmentHelper().getJoshigeUrl() +
                    getString(R.string.jsg_transfer_start_request_url) +
                    App.getEnvironmentHelper().getAppId();
        } else if (TopUrlMode.RegistTransferData == urlMode) {
            topUrl = App.getEnvironmentHelper().getJoshigeUrl() +
                    getString(R.string.jsg_transfer_top_url) +
                    App.getEnvironmentHelper().getAppId();
        } else if ( (TopUrlMode.None == urlMode) || (TopUrlMode.TappedSupportButton == urlMode) ) {
            // Top URL取得（非会員モード用）
            topUrl = Preference.getStartUrl();

            // The dialog does not stop onCreate: setup continues underneath, and the app-id query
            // is still appended, until the button finishes the Activity.
            if ((topUrl.equals("")) && !transfer){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("起動URLが不明です。");
                // OKボタン押下時の処理
                alertDialogBuilder.setPositiveButton("App Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // アプリを終了する
                        finish();
                    }
                });
                alertDialogBuilder.setCancelable(false);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            // Example: with start URL S, parameter name P and app id 7, topUrl becomes S?P7; the
            // resource string supplies any '=' itself.
            topUrl += "?" + getString(R.string.jsg_access_param_app_id) +
                    App.getEnvironmentHelper().getAppId();
        }

        setContentView(R.layout.activity_webview);
        webView = (WebView) findViewById(R.id.webView);
        // Every page start, override check, finish and load error of this WebView goes through
        // CustomWebViewClient below.
        webView.setWebViewClient(new CustomWebViewClient());

        menupopupLayout   = (RelativeLayout) findViewById(R.id.menupopupLayout);
        // The popup starts hidden, so the visibility check below makes the WebView visible.
        menupopupLayout.setVisibility(View.GONE);

        // ローディングビュー
        locationViewHelper = new LocationViewHelper(this);

        // プログレスダイアログの初期化
        downloadProgressHelper = new DownloadProgressHelper();

        // DOM storage is kept under a private app directory named localstorage; setDatabasePath
        // must be given before the first load.
        String databasePath = this.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath(databasePath);

        //javascript I/F for connect WebService
        WebviewActivity.connectWebService connectWebService = new  WebviewActivity.connectWebService();
        // Page script calls connectWebService.accessWebService(url) to run a native web-service
        // controller.
        webView.addJavascriptInterface(connectWebService,"connectWebService");

        //javascript I/F for connect opensupportMenu
        WebviewActivity.openSupportMenu openSupportMenu = new  WebviewActivity.openSupportMenu();
        // Page script calls openSupportMenu.openSupport() to toggle the support menu popup.
        webView.addJavascriptInterface(openSupportMenu,"openSupportMenu");


        if (menupopupLayout.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
        // While the menu popup is showing, touches on the page are consumed so the page under the
        // menu cannot react.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (menupopupLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }
        });

        reloadView = findViewById(R.id.reloadView);
        reloadView.setVisibility(View.GONE);
        // reloadView consumes every touch. setLoadingButton shows it and activeButton or
        // nonActiveButton hide it, so input is blocked while a page loads.
        reloadView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        inAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein_anim);
        // After the menu slides in, the page underneath is hidden; CloseButton_OnClick and
        // menupopClose show it again before sliding out.
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                webView.setVisibility(View.GONE);
            }
        });

        outAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout_anim);
        // The popup is set GONE only after the slide-out ends, so the animation stays visible
        // while it plays.
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                menupopupLayout.setVisibility(View.GONE);
            }
        });
        backviewOutAnimation = AnimationUtils.loadAnimation(this, R.anim.backview_slideout_anim);
        backviewOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
        });

        // Close Button
        closeButton  = (ImageButton) findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseButton_OnClick();

            }
        });

        // Contact Button
        contactButton  = (ImageButton) findViewById(R.id.contactButton);

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactButton_OnClick();
            }
        });

        // Transfer Button
        transferButton  = (ImageButton) findViewById(R.id.transferButton);

        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferButton_OnClick();
            }
        });

        //対象機種について
        deviceavailableButton  = (ImageButton) findViewById(R.id.deviceavailableButton);

        deviceavailableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceAvailableButton_OnClick();
            }
        });


        //サービス利用規約
        rulesButton  = (ImageButton) findViewById(R.id.rulesButton);

        // In support-button mode the rules and purchase-history buttons are hidden from the menu.
        if(urlMode == TopUrlMode.TappedSupportButton) {
            rulesButton.setVisibility(View.GONE);
        }

        rulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RulesButton_OnClick();
            }
        });

        //特定商取引法に基づく表記
        commercialtransactionButton  = (ImageButton) findViewById(R.id.commercialtransactionButton);

        commercialtransactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommercialTransactionButton_OnClick();
            }
        });

        //プライバシーポリシー
        privacypolicyButton  = (ImageButton) findViewById(R.id.privacypolicyButton);

        privacypolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyButton_OnClick();
            }
        });
        //ご利用履歴
        purchasehistoryButton  = (ImageButton) findViewById(R.id.purchasehistoryButton);

        if(urlMode == TopUrlMode.TappedSupportButton) {
            purchasehistoryButton.setVisibility(View.GONE);
        }

        purchasehistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseHistoryButton_OnClick();
            }
        });

        // The app's suffix is appended to the default WebView user agent. onPageStarted passes
        // this combined string to the service check.
        String UA = mJoshigeCommonIf.getUA();
        String UA_org = webView.getSettings().getUserAgentString();

        webView.getSettings().setUserAgentString(UA_org + UA);

        // Install registration runs only when advertisement_flag is "0"; onPageStarted uses the
        // same test before registering user events.
        if (getString(R.string.advertisement_flag).equals("0")) {
            AdvHelper adv = new AdvHelper();
            adv.registerInstall();
        }

        // Saved cookies are restored for the start URL before the first load so the session
        // carries over.
        loadCookie(topUrl);

        // JavaScript is enabled before the first load, which only starts at the end of onCreate.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setVerticalScrollbarOverlay(true);

        // These two device models are switched to software rendering for the WebView.
        if ("SC-04E".equals(Build.MODEL)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if ("L-05E".equals(Build.MODEL)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The footer is set up before the first page loads; footerParams is usually still null at
        // this point.
        initFooter();

        // Support-button mode opens the menu instead of loading a page, so the WebView starts
        // empty.
        if (TopUrlMode.TappedSupportButton == urlMode) {
            menupopOpen();
        } else {
            loadUrl(topUrl);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with pauseTimers in onPause; WebView timers are process-wide, so they must be
        // resumed here or every WebView stays paused.
        webView.resumeTimers();
    }

    @Override
    protected void onResumeAfterJsgServiceCheck() {

        // AppStartingService runs only when startNotify is set and not in transfer mode; otherwise
        // startNotify is re-armed for the next resume.
        if (startNotify && !transfer) {
            AppStartingService sas = new AppStartingService(this, popupBannerActive);
            sas.execute(new ActivityServiceDelegate<Void>() {
                @Override
                public void onCompleted(Void entity) {
                    // The popup banner Activity opens only when no download progress is showing
                    // and the stored popup ids are non-empty.
                    if (null != downloadProgressHelper && !downloadProgressHelper.isProgressVisible()) {//ダウンロード中でないか
                        // 未表示のPopupbannerがあれば表示する
                        if (!Preference.getPopupIds().equals("")) {
                            Intent intent = new Intent(WebviewActivity.this, PopupbannerActivity.class);   // 次画面のアクティビティ指定
                            intent.putExtra("activity_name", "webview");
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            // 次回は通知処理を行う
            startNotify = true;
        }
        popupBannerActive = false;

        // ステータスバーをすべて消す
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted.
        nm.cancelAll();

        // 追加購入でエラーの場合
        if(!chargeErrorMessage.equals("")) {

            // Charge error path: the toast shows once, then the message is cleared, the display
            // unlocked, the in-progress flag dropped, and the stored request URL and action reset
            // and saved, so the charge is not retried.
            Toast toast=Toast.makeText(getApplicationContext(),chargeErrorMessage,Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            chargeErrorMessage = "";

            hideLockView();
            WebviewActivity.incompleteSettlementing = false;
            mJoshigeChargeIf.saveRequestUrl("");
            mJoshigeChargeIf.setAction(0);
            mJoshigeChargeIf.saveData();
            mJoshigeChargeIf.saveSiteResultData();

            this.setResult(RESULT_CANCELED, null);
        }

        // Lets the current page run its foreground hook, if it defines one.
        callbackEnterForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy; webView is null from here on.
        clearWebView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Notifications are cleared only when the local notification setting is not valid; the
        // setting itself is saved on every pause.
        if(!LocalNotificationSetting.getInstance().isValid()){
            // ステータスバーをすべて消す
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
        // プッシュ通知設定を保存
        LocalNotificationSetting.getInstance().saveAppSetting();

        if (webView != null) {
            webView.pauseTimers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If any of the three permissions is missing, AttentionActivity is started on every
        // onStart; this Activity is not finished.
        int storageReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int storageWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPhonePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE);

        if(storageReadPermission != PackageManager.PERMISSION_GRANTED ||
                storageWritePermission != PackageManager.PERMISSION_GRANTED ||
                readPhonePermission != PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent (this,AttentionActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void CloseButton_OnClick() {
        SePlayer.getInstance().defaultSePlay();

        // Support-button mode leaves for AppTopActivity without finishing. Otherwise the WebView
        // is made visible first, because inAnimation hid it, and the menu slides out.
        if (TopUrlMode.TappedSupportButton == urlMode) {
            Intent intent = new Intent(WebviewActivity.this, AppTopActivity.class);
            startActivity(intent);
        } else {
            if (menupopupLayout.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
                menupopupLayout.startAnimation(outAnimation);
            }
        }
    }

    private void ContactButton_OnClick() {

        SePlayer.getInstance().defaultSePlay();

        // The menu is closed before the contact page loads.
        menupopClose();

        loadUrl(getContactUrl());

    }

    private void TransferButton_OnClick() {

        SePlayer.getInstance().defaultSePlay();

        // In transfer mode this button only shows the unavailable alert.
        if(transfer){
            showButtonUnavailableAlert();
        }else {
            loadUrl(App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.jsg_transfer_top_url) + App.getEnvironmentHelper().getAppId());
        }

    }

    private void DeviceAvailableButton_OnClick() {

        SePlayer.getInstance().defaultSePlay();

        // Like the rules, commercial-transaction and privacy buttons below, this loads
        // getJoshigeUrl() + a resource path + the app id; loadUrl also closes the menu.
        loadUrl( App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.jsg_device_available_url) +  App.getEnvironmentHelper().getAppId());

    }

    private void RulesButton_OnClick() {

        SePlayer.getInstance().defaultSePlay();

        loadUrl( App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.jsg_rules_url) +  App.getEnvironmentHelper().getAppId());

    }

    private void CommercialTransactionButton_OnClick() {

        SePlayer.getInstance().defaultSePlay();

        loadUrl( App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.jsg_commercial_transaction_url) +  App.getEnvironmentHelper().getAppId());

    }

    private void PrivacyPolicyButton_OnClick() {

        SePlayer.getInstance().defaultSePlay();

        loadUrl(App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.jsg_privacy_policy_url) + App.getEnvironmentHelper().getAppId());

    }


    private void PurchaseHistoryButton_OnClick() {

        SePlayer.getInstance().defaultSePlay();

        // Purchase history is unavailable in transfer mode; otherwise the address comes from
        // getAccessUrlForContents.
        if(transfer){
            showButtonUnavailableAlert();
        }else {
            loadUrl(mJoshigeCommonIf.getAccessUrlForContents(getString(R.string.purchasehistory_url)));
        }

    }

    private void showButtonUnavailableAlert() {

        // A non-cancelable notice whose OK button does nothing but dismiss it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("現在このボタンはご利用できません。");
        // OKボタン押下時の処理
        alertDialogBuilder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 何もしない
            }
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the Activity by itself; back() decides.
        back();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // キーイベント戻す
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add(メニューのグループID(int)、メニューのID(int)、並び順(int)、メニューに表示する文字列(String))
        menu.add(Menu.NONE, MENU_RELOAD, Menu.NONE, "再読込み");
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, "終了");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: isDisplayLock true and NotFoundErrorFlag false hide both items; if
        // NotFoundErrorFlag is true they stay visible so the user can reload or exit.
        if(isDisplayLock && !NotFoundErrorFlag) {
            menu.findItem(MENU_RELOAD).setVisible(false);
            menu.findItem(MENU_EXIT).setVisible(false);
        }else{
            menu.findItem(MENU_RELOAD).setVisible(true);
            menu.findItem(MENU_EXIT).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RELOAD:
                reload();
                return true;
            case MENU_EXIT:
                finish();
            default:
                return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Sizes are applied each time the window gains focus, when display measurements are
        // available.
        super.onWindowFocusChanged(hasFocus);

        // 画面上でボタンやWebviewの位置設定が必要のため
        if (hasFocus) {
            DisplayHelper displayHelper = new DisplayHelper(this);
            resizeWebview(displayHelper);
            mFooterIf.resizeFooter(displayHelper);
        }
    }

    /**
     * Webviewの表示領域を設定する.
     * @param displayHelper DisplayHelper
     */
    private void resizeWebview(DisplayHelper displayHelper) {
        // RelativeLayoutのパラメータ
        RelativeLayout.LayoutParams webviewParams =
                new RelativeLayout.LayoutParams((int)displayHelper.getAppScreenWidth(), (int)displayHelper.getAppScreenHeight());
        // RelativeLayoutのレイアウト基準設定
        webviewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The layout is sized to the app screen width and height and centered both ways, so any
        // leftover window space is split evenly on each side.
        webviewParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // サイズと基準の設定
        findViewById(R.id.webview_layout).setLayoutParams(webviewParams);

        // Wide viewport with overview mode scales page content to the WebView width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

    }

    /**
     * フッターの初期化.
     */
    private void initFooter() {
        // フッタークラスの初期化
        mFooterIf = new FooterHelper(this);

        // フッタ設定、ボタン設定
        try {
            // Transfer mode gets the TRANSFER footer and every other case ETC; failures are logged
            // only when debug_flag is "1".
            if (transfer) {
                mFooterIf.setFooter(FooterType.TRANSFER);   // データ引き継ぎ
            } else {
                mFooterIf.setFooter(FooterType.ETC);        // その他
            }
        } catch (Exception e) {
            if (getString(R.string.debug_flag).equals("1")) {
                Log.d("SetFooterError:", e.getMessage());
            }
        }

        try {
            // footerParams may still be null here, which is why this call has its own try block.
            mFooterIf.setAllbuttonEnable(footerParams, true);
        } catch (Exception e) {
            if (getString(R.string.debug_flag).equals("1")) {
                Log.d("EnableButtonError:", e.getMessage());
            }
        }
    }

    private void callbackEnterForeground() {
        // Builds a script URL that calls Class.method() only if both exist. Example: with class A
        // and method b the script is if (typeof A != "undefined") { if (typeof A.b == "function")
        // { A.b();}}.
        String functionName = getString(R.string.class_entering_foreground) + "." + getString(R.string.method_entering_foreground);
        String url = getString(R.string.execute_js_scheme) +
                "if (typeof " + getString(R.string.class_entering_foreground) + " != \"undefined\") { " +
                "if (typeof " + functionName + " == \"function\") { " +
                functionName + "();" + "}" + "}";
        webView.loadUrl(url);
    }

    /**
     * ネットワークエラーダイアログ表示.
     */
    public void onNetworkErrorDialog() {

        // The dialog cannot be dismissed without OK; OK clears ErrorFlag, reloads the page and
        // shows the touch-blocking cover.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.icon_push);
        alertDialog.setTitle("通信エラー");
        alertDialog.setMessage("通信エラーが発生しました。\n電波の良い所で再度試してください。");
        alertDialog.setCancelable(false);
        // OKボタン押下時の処理
        alertDialog.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ErrorFlag = false;
                    reload();
                    setLoadingButton();
                }
            });

        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode,  int resultCode, Intent data) {
        // Request codes 1 and 4 both restart the charge flow; result code and data are not
        // examined, and other codes are ignored.
        switch (requestCode) {
            case 1:
                chargeIf.startJsgChargeFlow();
                break;
            case 4:
                chargeIf.startJsgChargeFlow();
                break;
        }
    }

    /**
     * Bridge class exposed to page script. Its method is called off the UI thread, so the work is
     * posted with runOnUiThread; a null controller means the URL matched nothing, and any
     * exception is logged with the URL.
     */
    public class connectWebService {
        @JavascriptInterface
        public void accessWebService(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        final Uri uri = Uri.parse(url);
                        WebServiceControllerFactory factory = new WebServiceControllerFactory(uri);
                        WebServiceController webServiceController = factory.createFromAppCall(webView);

                        if (webServiceController != null) {
                            webServiceController.run();
                        }
                    }
                    catch (Exception e) {
                        Log.e("connectWebService", url, e);
                    }
                }
            });
        }
    }


    /**
     * Bridge class whose method toggles the menu from page script; the work is posted to the UI
     * thread because it changes views.
     */
    public class openSupportMenu {
        @JavascriptInterface
        public void openSupport () {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (menupopupLayout.getVisibility() == View.VISIBLE) {
                        menupopClose();
                    } else {
                        menupopupLayout.setVisibility(View.VISIBLE);
                        menupopupLayout.startAnimation(inAnimation);
                    }
                }
            });
        }
    }

    // ---------------------
    // 独自のWebViewClient
    // ---------------------
    class CustomWebViewClient extends  WebViewClient {


        public CustomWebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for each main-page navigation. Whatever the URL, the cover and service check
            // below happen before checkExceptionalTransition can stop the rest.
            Crashlytics.log(Log.INFO, "onPageStarted", url);
            Uri uri = Uri.parse(url);
            // The cover is skipped only when noLoadingCoverFlag is exactly "1". Example:
            // ?noLoadingCoverFlag=1 skips it, while =0 or no parameter shows it.
            String noLoadingCoverFlag = uri.getQueryParameter("noLoadingCoverFlag");

            if (noLoadingCoverFlag == null ||
                    !noLoadingCoverFlag.equals("1")) {
                // ローディング表示
                locationViewHelper.showLocationViewLayout();
            }

            // Saved start data is reloaded when the SNS id is empty, so the service check below
            // receives the stored id.
            if (StringUtils.isEmpty(mJoshigeCommonIf.getAppSnsId()) ) {
                //保存されたプロパティーをロードする
                Preference.loadAppStartData(mJoshigeCommonIf);
            }

            // The check runs on every page start; its completion callback does nothing.
            App.getJsgServiceCheck().serviceCheck(WebviewActivity.this, webView.getSettings().getUserAgentString(), mJoshigeCommonIf.getAppSnsId(), new JsgServiceCheck.CompleteCheckInterface() {
                @Override
                public void onCompleteCheck() {
                }
            });

            // dialog等による遷移阻止処理
            if (checkExceptionalTransition(url)) return;

            // Reached only when checkExceptionalTransition returned false; cookies are restored
            // for this URL if it has none.
            loadCookie(url);

            if (ErrorFlag) {
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
            }

            // Shows the touch-blocking cover until onPageFinished hides it.
            setLoadingButton();

            if (getString(R.string.advertisement_flag).equals("0")) {
                AdvHelper adv=new AdvHelper();
                adv.registerUserEvent(url);
            }

            // PageStartService runs only for pages under the site URL.
            if (UriWrapper.containsPath(url, App.getEnvironmentHelper().getSiteUrl())) {
                PageStartService pss=new PageStartService();
                pss.execute();
            }

            // 追加課金処理
            if ((!incompleteSettlementing && UriWrapper.containsPath(url, topUrl)) || UriWrapper.containsPath(url, App.getEnvironmentHelper().getSiteUrl() + getString(R.string.mypage_url))) {
                // Reached for top-URL pages when no settlement is in progress, or for the site's
                // my-page path always. A stored request URL means an earlier charge did not
                // finish, so it is retried.
                if( !mJoshigeChargeIf.loadRequestUrl().equals("")) {

                    // Set before the retry so further page starts neither retry again nor send
                    // problem reports.
                    incompleteSettlementing = true;

                    // 追加課金処理残あり
                    chargeIf.checkRetryCharge(mJoshigeChargeIf.loadRequestUrl(), false);

                }
            }

            // エラー送信処理
            if(!(incompleteSettlementing) && !transfer && !isJoshigeAsyncTask) {

                // Problem reports are sent only when no settlement is in progress and not in
                // transfer mode.
                mJoshigeLogIf.ProblemReport();
            }

            // Native-side controllers matched from the URL run here; exceptions are dropped so the
            // page load continues.
            try {

                WebServiceControllerFactory factory = new WebServiceControllerFactory(uri);
                WebServiceController webServiceController = factory.createFromNativeApp(webView);

                if (webServiceController != null) {
                    webServiceController.run();
                }
            }
            catch (Exception e) {
            }
        }

        /**
         * Outside transfer mode, a navigation to the transfer request page is answered with
         * goForward and the rest of onPageStarted is skipped.
         */
        private boolean checkExceptionalTransition(String url) {
            // dialog等による遷移阻止処理
            if (!transfer && UriWrapper.containsPath(url, App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.jsg_transfer_start_request_url) + App.getEnvironmentHelper().getAppId())) {
                webView.goForward();
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checks run in order: charge URLs, link-key commands, transfer responses, mail,
            // outside sites. Returning true keeps the WebView from loading the URL, and false lets
            // it load normally.
            Crashlytics.log(Log.INFO, "shouldOverride", url);
            // 追加課金
            if (mJoshigeChargeIf.checkJsgUrl(url)) {

                // Only charge requests carrying send_data have their product and charge-info ids
                // logged; every charge URL still reaches checkRetryCharge below.
                if (url.startsWith("http://joshige/chargeRequest?send_data=")) {
                    int index = url.indexOf("?");
                    if (index != -1) {

                        // The first '=' in the URL is the one after send_data, so the substring is
                        // the whole Base64 value.
                        int url_end = url.indexOf('=');
                        String outParamStr = url.substring(url_end + 1);

                        // '_' is turned back into '+' before Base64 decoding.
                        outParamStr = outParamStr.replace("_", "+");
                        try {
                            // If the value is not valid Base64, the IllegalArgumentException is
                            // ignored and the raw text is parsed below; other failures are
                            // rethrown. Braces and quotes are stripped before get_json_parameter
                            // reads the two ids.
                            byte[] outParamStrByte = Base64.decode(outParamStr, Base64.NO_WRAP);
                            outParamStr = new String(outParamStrByte);
                            outParamStr = outParamStr.replace("{", "");
                            outParamStr = outParamStr.replace("}", "");
                            outParamStr = outParamStr.replaceAll("\"", "");
                        } catch (IllegalArgumentException e) {
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                        String product_id = mJoshigeCommonIf.get_json_parameter(outParamStr, "product_id");
                        String u_charge_info_id = mJoshigeCommonIf.get_json_parameter(outParamStr, "u_charge_info_id");

                        mJoshigeLogIf.saveChargeRequestData(product_id, u_charge_info_id);
                    }

                }

                // Page-requested charges pass true here, while the resume from onPageStarted
                // passes false.
                chargeIf.checkRetryCharge(url, true);

                return true;
            }else if (url.startsWith(getString(R.string.link_key))) {
                // Each key below is checked independently, so one link URL can trigger several
                // actions, such as launching an app and opening a web page.
                String linkUrl = url.replace(getString(R.string.link_key), "");

                String package_name = mJoshigeCommonIf.get_link_value(linkUrl, getString(R.string.app_start_access_key));

                if (!package_name.equals("")) {

                    // getApplicationInfo throws NameNotFoundException when the package is absent,
                    // which leaves installed false and opens its store page instead.
                    boolean installed = false;
                    try {
                        PackageManager pm = getPackageManager();
                        pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
                        installed = true;
                    } catch (PackageManager.NameNotFoundException e) {

                    }

                    if (installed) {
                        Intent intent = new Intent();
                        // Targets the class named package + ".LogoActivity"; for package a.b that
                        // is a.b.LogoActivity.
                        intent.setClassName(package_name, package_name + ".LogoActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

                String url_scheme = mJoshigeCommonIf.get_link_value(linkUrl, getString(R.string.url_scheme_access_key));

                if(!url_scheme.equals("")){

                    // A scheme URL with no handling app throws, and the exception is ignored.
                    try{

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url_scheme));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }catch (Exception e){

                    }
                }

                String savedata_url = mJoshigeCommonIf.get_link_value(linkUrl, getString(R.string.save_image_access_key));
                if(!savedata_url.equals("")){

                    // The image at savedata_url is saved by SaveImageAsyncTask.
                    SaveImageAsyncTask saveTask = new SaveImageAsyncTask(WebviewActivity.this, savedata_url);
                    saveTask.execute();

                }

                String web_url = mJoshigeCommonIf.get_link_value(linkUrl, getString(R.string.web_access_key));
                // The web URL opens in another app, outside this WebView.
                if(!web_url.equals("")){
                    Uri uri = Uri.parse(web_url);
                    Intent intentWebLink = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intentWebLink);
                }

                // Movie再生
                String movie_name = mJoshigeCommonIf.get_link_value(linkUrl, getString(R.string.play_movie));
                // A non-empty value starts the opening movie resource.
                if(!movie_name.isEmpty()){

                    PlayMovieManager playMovieManager = new PlayMovieManager(WebviewActivity.this, false);
                    playMovieManager.playMovie(MovieType.OPENING_MOVIE.resourceId(), true);

                }

                // Link-key URLs are never loaded, even when no key matched.
                return true;

            } else if (url.startsWith(getString(R.string.jsg_transfer_start_response_url))) {
                // The response prefix is removed and status, call_back and sns_id are read from
                // what remains; status "0" means success.
                String transfer_res = url.replace(getString(R.string.jsg_transfer_start_response_url), "");

                String parastatus = mJoshigeCommonIf.get_parameter(transfer_res, "status");
                String paracallback = mJoshigeCommonIf.get_parameter(transfer_res, "call_back");
                String snsid = mJoshigeCommonIf.get_parameter(transfer_res, "sns_id");

                if (parastatus.equals("0")) {

                    try	{
                        // UTF-8 is always supported by the Java platform, so this catch is not
                        // reached in practice.
                        paracallback = URLDecoder.decode(paracallback, "UTF-8");
                    } catch (UnsupportedEncodingException e) {}

                    // The new SNS id is stored with the start time cleared and then persisted.
                    mJoshigeCommonIf.setAppSnsId(snsid);
                    mJoshigeCommonIf.setAppStartTime("");
                    Preference.saveAppStartData(mJoshigeCommonIf);

                    VLinkHelper.accessVLinkAPI();

                    // The decoded callback is stored as the callback URL and also handed to
                    // saveWebviewCookie.
                    Preference.saveCallbackUrl(paracallback);
                    Preference.saveWebviewCookie(paracallback);

                    CheckSessionTask task = new CheckSessionTask("1");
                    task.execute(new TaskDelegate<Void>() {
                        @Override
                        public void onCompleted(Void entity) {
                        }
                    });

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
                    alertDialog.setTitle("認証成功");
                    alertDialog.setMessage("データ引継に成功しました。\nゲームを再開します。");
                    alertDialog.setCancelable(false);

                    // Cleared before the dialog appears, so transfer-only behaviour such as the
                    // unavailable alerts and the cookie-clearing back path ends at once.
                    transfer=false;
                    alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Loads the stored start URL with the app-id parameter; topUrl
                                // itself is not changed.
                                loadUrl(Preference.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + App.getEnvironmentHelper().getAppId());
                            }
                        });
                    alertDialog.show();

                } else {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
                    alertDialog.setTitle("認証エラー");
                    alertDialog.setMessage("IDまたはパスワードに誤りがあります。再入力しますか？");
                    alertDialog.setCancelable(false);

                    alertDialog.setPositiveButton("はい",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry reloads topUrl, which in transfer mode is the transfer
                                    // page; the negative button calls goToTop.
                                    loadUrl(topUrl);
                                }
                            });

                    alertDialog.setNegativeButton("いいえ",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goToTop();
                                }
                            });

                    alertDialog.show();
                }
                return true;

            } else if (mMailHelper.checkMailUrl(url)) {

                // mail有効化
                mMailHelper.startMail(url);
                return true;
            } else if (UriWrapper.isOutsideSite(url)) {

                // 外部サイトはブリッジのあるWebViewで開かず、ブラウザに渡す
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            // Any other URL is loaded by the WebView.
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Crashlytics.log(Log.INFO, "OnPageFinished", url);

            // Cover hidden and the page scrolled to the top before the footer and charge-result
            // handling below.
            if (null != locationViewHelper && locationViewHelper.isLocationViewVisible()) {
                locationViewHelper.hideLocationViewLayout();
            }
            
            webView.scrollTo(0, 0);
            
            // 追加課金
            mJoshigeChargeIf.loadSiteResultData();
            // Empty when no charge callback is stored; the finish check below tests for that
            // first.
            String chargeFinishUrl = mJoshigeChargeIf.getSiteCallBackUrl();

            // 遷移先URLからフッタータイプ設定
            FooterType.setFooterType(url);

            // Display unlocked and buttons reactivated with Back enabled; the branches below may
            // override this.
            hideLockView();
            activeButton(true);

            // Maintenance page: nonActiveButton(true) disables every footer button and then
            // re-enables only support.
            if (UriWrapper.containsPath(url, App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.maintenance_url))) {
                // メンテナンスURLの場合、footerボタン状態をSupportボタンのみアクティブに設定
                hideLockView();
                nonActiveButton(true);
            } else if ((!chargeFinishUrl.equals("") && UriWrapper.containsPath(url, chargeFinishUrl) || url.startsWith("http://joshige/charge/chargeResponseError"))) {
                // Charge finish or charge error page: Back is disabled. Example: code 2 shows the
                // dialog and resets to 0, while code 0 or 1 shows nothing.
                hideLockView();
                activeButton(false);

                //決済処理フラグで場合分け
                if (chargeErrorReponseCode != 0 && chargeErrorReponseCode != 1)
                {
                    // The dialog's detail button loads this billing help page.
                    contactUrl = App.getEnvironmentHelper().getSiteUrl() +
                            getString(R.string.billing_help_url);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
                    alertDialog.setTitle("課金エラー");
                    alertDialog.setMessage("追加購入できませんでした。\n【 よくある質問 】をご確認の上、お問い合わせ下さい。");
                    alertDialog.setCancelable(false);
                    // 詳細ボタン押下時の処理
                    alertDialog.setPositiveButton("詳細",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    loadUrl(contactUrl);
                                }
                            });
                    alertDialog.setNegativeButton("閉じる",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // 何もしない
                                }
                            });
                    alertDialog.show();
                    // Reset so a reload of the same page does not show the dialog again.
                    chargeErrorReponseCode = 0;
                }
            }

            // The page stays hidden after a network error or while the menu popup covers it.
            if (ErrorFlag) {
                webView.setVisibility(View.GONE);
            } else {
                if(menupopupLayout.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            // 通信エラー状態をリセット
            if (NotFoundErrorFlag) {
                // Cleared at the end of any finished page, so back() and the options menu behave
                // normally again.
                NotFoundErrorFlag = false;
            }
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {

            // This callback form reports errors for the main page load; codes other than the five
            // below are only logged.
            Crashlytics.log(Log.ERROR, "errorCode", String.valueOf(errorCode));
            Crashlytics.log(Log.ERROR, "errorInfo", description);
            Crashlytics.log(Log.ERROR, "failingUrl", failingUrl);
            switch (errorCode) {
                // タイムアウト/接続失敗/ホスト名解決失敗
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                    // Timeout, connection and host lookup failures hide the page and show the
                    // network error dialog.
                    ErrorFlag = true;
                    onNetworkErrorDialog();
                    break;
                // 不明なエラー/リダイレクトループ
                case WebViewClient.ERROR_UNKNOWN:
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    // Unknown or redirect-loop errors step back in history if possible; otherwise
                    // topUrl is reset to the stored start URL with the app id and loaded.
                    NotFoundErrorFlag = true;
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        topUrl = Preference.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + App.getEnvironmentHelper().getAppId();
                        loadUrl(topUrl);
                    }
                    break;
            }
        }
    }

    /**
     * PopUp画面表示
     */
    public void menupopOpen(){
        // Called at the end of onCreate in support-button mode; when inAnimation ends, the WebView
        // is hidden.
        menupopupLayout.setVisibility(View.VISIBLE);
        menupopupLayout.startAnimation(inAnimation);
    }

    /**
     * PopUp画面を非表示
     */
    private void menupopClose(){
        // Has no effect when the popup is already hidden, so loadUrl, reload and back can call it
        // every time.
        if(menupopupLayout.getVisibility() == View.VISIBLE){
            webView.setVisibility(View.VISIBLE);
            menupopupLayout.startAnimation(outAnimation);
        }
    }

    @Override
    public void hideLockView() {
        // 処理終了
        isDisplayLock = false;
    }

    @Override
    public void showLockView() {
        // 処理中
        isDisplayLock = true;
    }

    /*
     * URLを読み込む
     */
    @Override
    public void loadUrl(String url) {
        // A null or empty URL is ignored; otherwise the touch-blocking cover is shown and the menu
        // closed.
        if (url != null && url.length() != 0) {
            webView.loadUrl(url);
            setLoadingButton();
            menupopClose();
        }
    }

    @Override
    public void reload() {
        // The cover is not set here; onPageStarted shows it when the reload starts.
        webView.reload();
        menupopClose();
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        // Unlike loadUrl, this neither shows the cover nor closes the menu.
        webView.postUrl(url, postData);
    }

    @Override
    public void clearWebView() {
        // History is cleared and loading stopped, then both clients are detached so no callbacks
        // reach this Activity during destroy; later use of webView must check isNotExistWebView
        // first.
        if(webView != null) {
            webView.clearHistory();
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void callNativeApi(String call_back_api, JSONObject json) {
        // The JSON result is handed to WebDTO.sendSuccess with a fixed appcall URL, and the menu
        // is then closed.
        String url_dummy = "appcall://callbackonly";

        WebDTO webDto = new WebDTO(call_back_api, json);

        // Javascriptへjson返却
        webDto.sendSuccess(webView, url_dummy);

        menupopClose();
    }

    @Override
    public boolean isNotExistWebView() {

        return webView == null;
    }

    /**
     * 戻る処理
     */
    @Override
    public void back() {
        // Ignored while NotFoundErrorFlag is set. A disabled footer Back button stops it, but an
        // exception from that check is printed and Back proceeds.
        if (!NotFoundErrorFlag) {
            try{
                // Back無効時は処理しない
                if(!mFooterIf.isButtonEnabled(footerParams, "back")){
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            if (webView.canGoBack()) {
                webView.goBack();
                menupopClose();
            } else {
                // With no history left, transfer mode clears cookies before going to
                // AppTopActivity; members go there directly; in any other case nothing happens.
                if (transfer) {
                    // データ引き継ぎ未登録の場合簡易トップ画面に遷移する
                    final Intent intent = new Intent(WebviewActivity.this, AppTopActivity.class);
                    CookieManager cookieManager = CookieManager.getInstance();

                    // Before Lollipop removeAllCookie is synchronous; from Lollipop on,
                    // removeAllCookies is asynchronous, so the Activity change waits for its
                    // callback.
                    if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
                        cookieManager.removeAllCookie();
                        startActivity(intent);
                        finish();
                    } else {
                        cookieManager.removeAllCookies(new ValueCallback<Boolean>(){
                            public void onReceiveValue(Boolean value) {
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                } else if (isMember) {
                    Intent intent = new Intent(WebviewActivity.this, AppTopActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void activeButton(boolean isbackbuttonactive) {
        try{
            // 過去フッタータイプに応じて設定
            if(FooterType.getFooterType() == FooterType.TRANSFER || FooterType.getFooterType() == FooterType.JSG) {
                executeFooterAnimation(true);
                mFooterIf.setFooter(FooterType.getFooterType());
            }

            mFooterIf.setButtonEnabled(footerParams, isbackbuttonactive, "back");
        }catch (Exception e){
        }
        reloadView.setVisibility(View.GONE);
    }
    @Override
    public void nonActiveButton(boolean ismenubuttonactive) {
        try{
            // Every button is disabled first, then only support is set to the given state; each
            // step has its own try so one failure does not skip the other.
            mFooterIf.setAllbuttonEnable(footerParams, false);
        }catch(Exception e){
        }
        try{
            mFooterIf.setButtonEnabled(footerParams,ismenubuttonactive,"support");
        }catch(Exception e){
        }
        reloadView.setVisibility(View.GONE);
    }

    @Override
    public void setLoadingButton() {
        // Shows the cover that consumes all touches until activeButton or nonActiveButton hides
        // it.
        reloadView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isButtonEnable(Button button) {
        return button.isEnabled();
    }





    /**
     * フッターパラメータを格納.
     */
    public void setFooterParams(ArrayList<String> footerParams) {
        // Only a list of exactly five entries is accepted; anything else is ignored and the
        // previous params stay.
        if (footerParams == null
                || footerParams.size() != 5) {
            return;
        }

        this.footerParams = footerParams;
        // Footer buttons are rebuilt from the new params; any failure is ignored.
        try { createFooterButton(); } catch (Exception e) { }
    }

    /**
     * フッターボタン作成.
     */
    private void createFooterButton() throws Exception {
        FooterButtonSetter footer = new FooterButtonSetter(this);

        try {
            // ボタン生成
            footer.createFooterForParams(footerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成済みのWebviewActivityを返す.
     *
     * @return instance WebviewActivity
     */
    public static WebviewActivity getInstance() {
        return instance;
    }

    public void executeFooterAnimation(boolean isAnim) {
        // Reads mFooterIf.footerHeight, so initFooter must already have run.
        FooterAnimator fa = new FooterAnimator(mFooterIf.footerHeight, this);
        fa.setFooterVisibility(isAnim);
    }

    public void goToTop() {
        // The footer is hidden first; transfer mode clears cookies and leaves for AppTopActivity,
        // and otherwise topUrl is loaded.
        executeFooterAnimation(false);

        if (transfer) {
            // データ引き継ぎ未登録の場合簡易トップ画面に遷移する
            showNonmemberTop();
        } else {
            loadUrl(topUrl);
        }
    }

    private void showNonmemberTop(){
        final Intent intent = new Intent(WebviewActivity.this, AppTopActivity.class);
        CookieManager cookieManager = CookieManager.getInstance();

        // Same cookie-clearing flow as back() in transfer mode: the synchronous call before
        // Lollipop, the callback from Lollipop on.
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            cookieManager.removeAllCookie();
            startActivity(intent);
            finish();
        } else {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>(){
                @Override
                public void onReceiveValue(Boolean value) {
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    public void setMoviePlayServiceInstance(MoviePlayService instance) {
        // Holds the movie play service so other code can fetch it through
        // getMoviePlayServiceInstance.
        moviePlayServiceInstance = instance;
    }

    public MoviePlayService getMoviePlayServiceInstance() {
        return moviePlayServiceInstance;
    }

    private void loadCookie(String url) {
        // CookieSyncManager must be created before getInstance; from Lollipop on, cookies sync on
        // their own and these calls do nothing.
        CookieSyncManager.createInstance(WebviewActivity.this);
        CookieSyncManager.getInstance().startSync();

        // cookieが無い場合は保存済みcookieをセット
        String cookieString = CookieManager.getInstance().getCookie(url);
        
        // Saved cookies are restored only when the URL has no cookie at all; an existing cookie
        // leaves the store unchanged.
        if(cookieString == null || cookieString.equals("")) {
            // cookie再設定
            String config = Preference.getLoadCookie();
            if (config.length() != 0) {
                String[] elements;

                // Example: "a=1; b=2" yields setCookie(url, "a=1; ") and setCookie(url, "b=2; "),
                // each followed by a sync.
                elements = config.split("; ", 0);

                for (int i = 0; i < elements.length; i++) {
                    CookieManager.getInstance().setCookie(url, elements[i] + "; ");
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }

    /**
     * Contactページのurlを返す.
     * @return ロードするContactページのurl
     */
    private String getContactUrl(){
        // Contact page address built from getJoshigeUrl(), the contact path resource and the app
        // id.
        return App.getEnvironmentHelper().getJoshigeUrl()
                + getString(R.string.jsg_contact_url)
                + App.getEnvironmentHelper().getAppId();
    }
}
