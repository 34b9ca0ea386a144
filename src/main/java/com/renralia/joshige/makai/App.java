/*
 * Application class that sets up process-wide services at startup and exposes them through static
 * getters. The constructor stores the instance. onCreate then builds the EnvironmentHelper, sets
 * up crash reporting with the user id, connects Tapjoy, starts Adjust when the advertisement flag
 * is "0", and initialises and runs the JsgServiceCheck. getEnvironmentHelper returns null until
 * onCreate has run, while jsgServiceCheck exists from class load.
 */
package com.renralia.joshige.makai;

import android.app.Activity;
import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.Crashlytics;
import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.makai.adv.ReportTapjoy;
import com.renralia.joshige.makai.util.EnvironmentHelper;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.SilentLogger;

/**
 * アプリケーションクラス(起動時常に呼ばれる)
 */
public class App extends Application {

    private static App instance;
    /**
     * Holds the Activity last passed to setActivity, as a static reference that nothing here
     * clears.
     */
    private static Activity activity = null;

    private static JsgServiceCheck jsgServiceCheck;

    private static EnvironmentHelper environmentHelper;

    static {
        // Created in the static initializer, so getJsgServiceCheck never returns null; onCreate
        // initialises it later.
        jsgServiceCheck = new JsgServiceCheck();
    }

    /**
     * App onCreate処理
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // 環境情報の初期化
        environmentHelper = new EnvironmentHelper(getApplicationContext());

        /** Crashlyticsの起動設定 */
        setCrashlytics();

        /** Tapjoyの接続とAdjustの起動 */
        ReportTapjoy.connect();
        // Adjust is set up only when advertisement_flag is "0", and then always with the
        // production environment and INFO logging.
        if (getString(R.string.advertisement_flag).equals("0")) {

            String appToken = getString(R.string.adjust_app_token);
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(this, appToken, environment);
            config.setLogLevel(LogLevel.INFO);
            Adjust.onCreate(config);
        }

        /** JSGServiceCheckの起動 */
        getJsgServiceCheck().initJsgServiceCheck(
                getEnvironmentHelper().getAppId(),
                getResources().getDrawable(R.drawable.icon_push),
                getString(R.string.debug_flag).equals("1")
        );
        // Runs after init, which receives the app id, the push icon, and a debug value that is
        // true only when debug_flag is "1".
        getJsgServiceCheck().onceForceCheck();
    }

    /**
     * App onTerminate処理(アプリ終了時)
     */
    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    /**
     * Application Constructor
     */
    public App() {

        // Set in the constructor, so getInstance is already non-null when onCreate and
        // setCrashlytics call it.
        instance = this;
    }

    /**
     * AppクラスをSingletonで返す
     *
     * @return App instance
     */
    public static App getInstance() {

        return instance;
    }

    /**
     * Activityのインスタンスをセットする
     *
     * @param activity
     */
    public static void setActivity(Activity activity) {

        App.activity = activity;
    }

    /**
     * セットされているActivityのインスタンスを返す
     *
     * @return Activity instance
     */
    public static Activity getActivity() {

        return App.activity;
    }


    /**
     * JsgServiceCheckのインスタンスを返す
     *
     * @return jsgServiceCheck
     */
    public static JsgServiceCheck getJsgServiceCheck() {
        return jsgServiceCheck;
    }

    /**
     * 環境情報のインスタンスを返す
     * @return environmentHelper
     */
    public static EnvironmentHelper getEnvironmentHelper() {
        return environmentHelper;
    }

    /**
     * Crashlyticsの設定
     */
    private void setCrashlytics() {

        // Fabric starts with the Crashlytics kit and a silent logger before the user identifier is
        // set below.
        Fabric.Builder builder = new Fabric
                .Builder(getInstance().getApplicationContext())
                .kits(new Crashlytics())
                .logger(new SilentLogger());

        Fabric.with(builder.build());

        /** システムIDを取得 */
        JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(getInstance());
        // Start data is loaded into the helper first, so getAppSnsId can return the stored id.
        Preference.loadAppStartData(jsgCommonHelper);
        String appStartSnsId = jsgCommonHelper.getAppSnsId();

        /** UserIdentifierとしてシステムIDを設定 */
        Crashlytics.getInstance().core.setUserIdentifier(appStartSnsId);
    }
}
