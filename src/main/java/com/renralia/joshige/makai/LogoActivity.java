/*
 * Runs the startup sequence behind the logo screen. In a debug build a non-cancelable dialog picks
 * the server environment; otherwise production is set; either way continueOnCreate follows. That
 * path loads saved start data when needed, waits for the service check, shows the logo on white,
 * and asks AppVersionCheckService for the latest version. The answer leads either to an update
 * dialog or straight to startAttentionActivity, which runs LogoService, fades the logo out and
 * lets checkPermission pick the next screen. The async callbacks rely on two pieces of state: the
 * installed versionCode read in onCreate and the logo ImageView.
 */
package com.renralia.joshige.makai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.delegate.ActivityServiceDelegate;
import com.renralia.joshige.makai.service.AppVersionCheckService;
import com.renralia.joshige.makai.service.LogoService;
import com.renralia.joshige.makai.util.AppTopTransitionHelper;
import com.renralia.joshige.makai.util.Preference;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * ロゴアクティビティ
 */
public class LogoActivity extends BaseActivity {

	// アプリケーション用パッケージネーム
	private String packageName = "";
	// イメージ
	private ImageView image;
	// バージョン
	private int versionCode = 0;
	// アニメーション
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);

	/*
	 * (非 Javadoc)
	 * @see com.renralia.joshige.makai.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // デバッグ版の場合は環境を選択できるようにする
        if (getString(R.string.debug_flag).equals("1")) {
            // In this branch continueOnCreate runs only from the dialog's click handler, so the
            // rest of startup waits until an environment is picked.
            showEnvironmentSelector();

        } else {
            App.getEnvironmentHelper().setProduction();
            continueOnCreate();
        }

        // アプリケーションパッケージ名の取得
        packageName = getPackageName();
        // If the package lookup fails, versionCode stays 0, so any nonzero server version such as
        // 3 passes the check in getLatestAppVersion and prompts an update.
        PackageManager packageManager = getPackageManager();
    	try{
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // バージョン取得
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume(){
		super.onResume();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause(){
		super.onPause();
		cancelLoad();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop(){
		super.onStop();
		cancelLoad();
	}

	/**
	 * 非同期処理を破棄する
	 */
	private void cancelLoad() {

	}

    /**
     * デバッグ用環境選択
     */
    private void showEnvironmentSelector() {

        // The order of this array fixes the which index in the handler below: 0 production, 1
        // staging, 2 test, 3 the pre-test environment.
        String[] items = { getString(R.string.makai_production_environment), getString(R.string.makai_staging_environment), getString(R.string.makai_test_environment), getString(R.string.joshige_pre_test_environment) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.environment_dialog_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                App.getEnvironmentHelper().setProduction();
                                break;
                            case 1:
                                App.getEnvironmentHelper().setStaging();
                                break;
                            case 2:
                                App.getEnvironmentHelper().setTest();
                                break;
                            case 3:
                                App.getEnvironmentHelper().setJoshigePreTest();
                                break;
                            default:
                                break;
                        }
                        // Startup continues on every click, including an unexpected index that
                        // leaves the environment unchanged.
                        continueOnCreate();
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Reloads the app SNS ID from stored start data when it is still empty, then hands the UA and
     * that ID to the service check; only its completion callback builds the logo view and starts
     * the version check.
     */
    private void continueOnCreate() {

        // アプリSNS IDが取得できていない場合は保存データから読み込む
        if (StringUtils.isEmpty(mJoshigeCommonIf.getAppSnsId())) {
            Preference.loadAppStartData(mJoshigeCommonIf);
        }

        // ジョシゲサービスのチェック完了後に
        // ロゴ画像を表示する
        App.getJsgServiceCheck().serviceCheck(this, mJoshigeCommonIf.getUA(),
                mJoshigeCommonIf.getAppSnsId(),
                new JsgServiceCheck.CompleteCheckInterface() {

                    @Override
                    public void onCompleteCheck() {

                        // BGMを停止
                        BgmPlayer.getInstance().stopPlay();

                        // 画像表示
                        FrameLayout frameLayout = new FrameLayout(LogoActivity.this);
                        // The layout is built in code here, and image must be assigned in this
                        // callback because startAttentionActivity later animates it.
                        setContentView(frameLayout);
                        Bitmap bmpimg = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                        image = new ImageView(LogoActivity.this);
                        image.setImageBitmap(bmpimg);
                        image.setBackgroundColor(Color.WHITE);
                        frameLayout.addView(image);

                        // アプリ更新のチェック[=>その後注意事項へ]
                        getLatestAppVersion();
                    }

                });

    }

	/**
	 * 更新タイプに応じてアップデートを促すダイアログを表示する
	 * @param alertType 更新タイプ
	 */
	private void pleaseUpdate(int alertType) {

		// Offers the store page for this package. Forced types show a dialog with only this button
		// and no cancel, so nothing leads on to startAttentionActivity. Later types add a button
		// that does, and any other type skips the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("アップデートがあります。");
		ad.setMessage(getString(R.string.store_app_name) + "が新しくなりました。アップデートしてください。");
		ad.setCancelable(false);
		ad.setPositiveButton("アップデート", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 最新バージョンがあればGoogleplayへ飛ばす
				Intent intent =
						new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName));
				try{
					// NEW_TASK opens the store listing as its own task; a failure to start it is
					// caught and only logged.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		// 強制アップデート
		if (alertType == getResources().getInteger(R.integer.update_all_force)
				|| alertType == getResources().getInteger(R.integer.update_andro_force)) {
			ad.show();

		// 任意アップデート
		} else if (alertType == getResources().getInteger(R.integer.update_all_later)
				|| alertType == getResources().getInteger(R.integer.update_andro_later)) {

			// あとで
			ad.setNegativeButton("後で", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    startAttentionActivity();
				}
			});
			ad.show();

		// 更新なし(注意事項起動)
		} else {
			startAttentionActivity();
		}

	}

	/**
	 * アプリの最新バージョンを取得する
	 */
	private void getLatestAppVersion() {
		// アプリバージョン取得と最新バージョン取得
		new AppVersionCheckService().execute(new ActivityServiceDelegate<HashMap<String, Integer>>(){
			public void onCompleted(HashMap<String, Integer> result) {
				// An update is offered only when the server's version is nonzero and above the
				// installed one: installed 12 with server 15 shows the dialog for updateType,
				// while server 12 or 0 goes on to the attention step.
				if (versionCode < result.get("version") && result.get("version") != 0){
					// アップデートの内容が強制であるか任意であるかによって処理を変える
					pleaseUpdate(result.get("updateType"));
				}
				else{
				    startAttentionActivity();
				}
			}
		});
	}

	/**
	 * Runs LogoService and, once it completes, fades the logo from opaque to clear; the fade waits
	 * 1000 ms and lasts 2000 ms, so the next step begins about 3 seconds after the service
	 * returns.
	 */
	private void startAttentionActivity() {
		// ロゴ画面起動サービス
		new LogoService().execute(new ActivityServiceDelegate<Void>(){
			public void onCompleted(Void result) {
				// 画面フェード
		        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		        anim.setAnimationListener(new Animation.AnimationListener() {
		            @Override
					public void onAnimationStart(Animation animation) {

		            }

		            @Override
					public void onAnimationRepeat(Animation animation) {

		            }

		            @Override
					public void onAnimationEnd(Animation animation){

		            	// 権限の確認
		                checkPermission();

		            }
		        });
		        anim.setStartOffset(1000);
		        anim.setDuration(2000);

		        // Fill-after keeps the logo at zero alpha once the fade ends instead of snapping
		        // back while the next screen opens.
		        anim.setFillAfter(true);
		        anim.setFillEnabled(true);

		        // Every shown call path reaches here after the service-check callback has assigned
		        // image.
		        image.startAnimation(anim);

			}
		});
	}

	/**
	 * ロゴ画面終了後に権限の確認
	 */
	private void checkPermission() {
		// 権限チェック
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			// With all three permissions granted the agreement transition helper takes over;
			// otherwise AttentionActivity opens and this screen finishes.
			AppTopTransitionHelper.transitionAgreement(this);
		} else {
			Intent intent = new Intent(this, AttentionActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
