/*
 * Title screen that plays voice and delayed BGM, shows the GAME START, transfer and support
 * buttons, and sends each tap to the game WebView or to a start or transfer service. The static
 * isDisplayLock flag is set by a tap and cleared in onResume, and taps are ignored while it is
 * set, so only one tap is acted on until the screen resumes. Layout sizes are fractions of the app
 * screen size, applied each time the window gains focus. isMember decides button visibility,
 * enabled state and sizes. onDestroy cancels the static dialogs and fades out the BGM.
 */
package com.renralia.joshige.makai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.bgm.SePlayer;
import com.renralia.joshige.makai.bgm.VoicePlayer;
import com.renralia.joshige.makai.dialog.alert.BaseAlertDialogs;
import com.renralia.joshige.makai.dialog.progress.BaseProgressDialogs;
import com.renralia.joshige.makai.service.GameStartService;
import com.renralia.joshige.makai.service.TransferStartService;
import com.renralia.joshige.makai.util.DisplayHelper;
import com.renralia.joshige.makai.util.Preference;

public class AppTopActivity extends BaseActivity {

	/** ダイアログ */
	public static BaseProgressDialogs dialog;
	/**
	 * Static dialog fields; onDestroy cancels each one that is non-null but does not reset it.
	 */
	public static BaseAlertDialogs alertDialog;
	/** ボタン押下制限 */
	public static boolean isDisplayLock = false;
	/** Animation */
	private Animation buttonAnim;
	private FrameLayout playButton;
	private ImageButton transferButton;
	private ImageButton supportButton;
	/** BGMの遅延開始 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Random voice playback always uses the nonmember voice key, whatever isMember is.
		VoicePlayer.getInstance().startRandomPlay(getString(R.string.nonmember_voice_json_key));

		// BGM starts 1500 ms after onCreate at volume 0.4. onDestroy removes this pending start if
		// the screen closes first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BgmPlayer.getInstance().rewriteVolume(0.4f);
				BgmPlayer.getInstance().startPlay(getString(R.string.app_top_bgm_file_name));
			}
		}, 1500);


		/** 前回起動時のリカバリーデータを読み込む */
		Preference.loadRecoveryData(mJoshigeCommonIf);
		setContentView(R.layout.activity_apptop);

		//xmlレイアウト取得
		this.playButton = (FrameLayout) findViewById(R.id.game_start_images);
		this.transferButton = (ImageButton) findViewById(R.id.transfer_data);
		this.supportButton = (ImageButton) findViewById(R.id.support_menu);

		/** Animation */
		buttonAnim = AnimationUtils.loadAnimation(this, R.anim.button_scale_anim);

		//リスナーの登録
		this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each listener runs the shared scale animation and then its handler, which
				// decides whether the tap is acted on.
				playButton.startAnimation(buttonAnim);
				playButton_OnClick();
			}
		});
		this.transferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				transferButton.startAnimation(buttonAnim);
				transferButton_OnClick();
			}
		});
		this.supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				supportButton.startAnimation(buttonAnim);
				supportButton_OnClick();
			}
		});

		/** 起動ステータスの取得 */
		mJoshigeCommonIf.getStatus();
		mJoshigeCommonIf.getConfirmStatus();

		/** 会員の場合のみサポートボタンを表示する、それ以外では非表示にする */
		if(isMember) {
			this.supportButton.setVisibility(ImageButton.VISIBLE);
		} else {
			this.supportButton.setVisibility(ImageButton.GONE);
		}

		animateNonmemberButtons();
	}

	@Override
	public void onStart() {
		super.onStart();

		/** 外部ストレージ読み出し権限を許可しているかを確認 */
		boolean readExternal = true;
		// All three permissions are checked on every start. If any is missing, AttentionActivity
		// opens on top and this screen stays underneath.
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

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the lock on resume lets taps work again when the user returns to this screen,
		// e.g. after AttentionActivity closes.
		WebviewActivity.startNotify = false;

		AppTopActivity.isDisplayLock = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			resizeNonmemberLayout();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dialogs are cancelled, but the static fields keep their references.
		if (dialog != null) {
			dialog.cancel();
		}

		if (alertDialog != null) {
			alertDialog.cancel();
		}

		/** BGM停止 */
		handler.removeCallbacksAndMessages(null);
		// The pending delayed start was removed just before, so BGM cannot begin after this
		// fade-out.
		BgmPlayer.getInstance().fadeOutStop();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 戻るボタン阻止
	 */
	@Override
	public void onBackPressed() {}

	//「GAME START」がタップされた時の処理
	private void playButton_OnClick() {
		// The sound effect plays on every tap, even when the lock stops the tap from doing
		// anything.
		SePlayer.getInstance().defaultSePlay();
		if (!AppTopActivity.isDisplayLock) {
			//移し替えはfalse
			WebviewActivity.transfer = false;

			//ボタン押下をロックする
			AppTopActivity.isDisplayLock = true;

			//ゲーム表示はtop
			urlMode = TopUrlMode.None;

			/** ログイン済みの場合はWebviewActivityに遷移する */
			if (isMember) {
				// Members go straight to WebviewActivity and this screen finishes. Non-members run
				// GameStartService instead, and this screen stays with the lock still set.
				Intent intent = new Intent(this, WebviewActivity.class);
				startActivity(intent);
				finish();
			}
			/** ログインしていない場合はゲーム開始処理を行う */
			else {
				GameStartService gameStartInit = new GameStartService(this);
				gameStartInit.execute();
			}
		}
	}

	//「TRANSFER」がタップされた時の処理
	private void transferButton_OnClick() {
		SePlayer.getInstance().defaultSePlay();
		if (!AppTopActivity.isDisplayLock) {
			// Members get transfer false with mode RegistTransferData; non-members get transfer
			// true with mode TransferData. Both then run TransferStartService.
			if (isMember) {
				WebviewActivity.transfer = false;
				urlMode = TopUrlMode.RegistTransferData;
			} else {
				WebviewActivity.transfer = true;
				urlMode = TopUrlMode.TransferData;
			}

			//ボタン押下をロックする
			AppTopActivity.isDisplayLock = true;

			/** 引き継ぎ処理を開始する */
			TransferStartService transferStartInit = new TransferStartService(this);
			transferStartInit.execute();

		}
	}

	//「SUPPORT」がタップされた時の処理
	private void supportButton_OnClick() {
		SePlayer.getInstance().defaultSePlay();
		if (!AppTopActivity.isDisplayLock) {
			//移し替えはfalse
			WebviewActivity.transfer = false;

			//ボタン押下をロックする
			AppTopActivity.isDisplayLock = true;

			//ゲーム表示はサポートメニュー
			urlMode = TopUrlMode.TappedSupportButton;

			// Always opens WebviewActivity, with no member check; the button is visible only when
			// isMember was true in onCreate.
			Intent intent = new Intent(this, WebviewActivity.class);
			startActivity(intent);

			finish();
		}
	}

	/**
	 * 未ログイン時の下メニューボタンの表示アニメーション
	 */
	private void animateNonmemberButtons() {
		// Fades the bottom button group from fully transparent to opaque over 2000 ms, once per
		// onCreate.
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(2000);
		findViewById(R.id.apptop_buttons).startAnimation(anim);
	}

	/**
	 * 未ログイン時画面のボタンの表示サイズ調整
	 */
	private void resizeNonmemberLayout() {
		/** ディスプレイヘルパーを取得 */
		DisplayHelper helper = new DisplayHelper(this);

		/** GAME START画像の間隔設定 */
		int gameStartImageBottom = (int) (helper.getAppScreenHeight() * 0.21f);
		/** GAME STARTボタンの大きさ調整 */
		int gameStartButtonWidth = (int) (helper.getAppScreenWidth() * 0.9f);
		// On a 1080 by 1920 app screen, the GAME START button is 972 by 192 px, and its image
		// group sits 403 px above the bottom (0.21 × 1920 = 403.2, truncated).
		int gameStartButtonHeight = (int) (helper.getAppScreenHeight() * 0.1f);

		/** データボタンの間隔設定 */
		int dataButtonsBottom = (int) (helper.getAppScreenHeight() * 0.13f);
		// The gap unit is 2% of width, e.g. 21 px at width 1080 (21.6 truncated).
		int dataButtonMargin = (int) (helper.getAppScreenWidth() * 0.02f);
		/** データボタンの全体サイズ調整 */
		int dataButtonsWidth = (int) (helper.getAppScreenWidth() * 0.8f);
		int dataButtonsHeight = (int) (helper.getAppScreenHeight() * 0.1f);

		// For non-members the row is 40% of width instead of 80%, since only the transfer button
		// is shown there.
		int dataButtonWidth = (int) (helper.getAppScreenWidth() * 0.4f);
		int dataButtonHeight = (int) (helper.getAppScreenHeight() * 0.1f);
		int dataButtonBottom = (int) (helper.getAppScreenHeight() * 0.13f);

		/** 変更量の設定を行う */
		RelativeLayout.LayoutParams startImagesParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		startImagesParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		startImagesParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		startImagesParam.setMargins(0, 0, 0, gameStartImageBottom);
		findViewById(R.id.game_start_images).setLayoutParams(startImagesParam);
		FrameLayout.LayoutParams startButtonParam = new FrameLayout.LayoutParams(gameStartButtonWidth, gameStartButtonHeight);
		startButtonParam.gravity = Gravity.CENTER;
		findViewById(R.id.game_start).setLayoutParams(startButtonParam);

		/** GAME STARTのボタンの状態を設定する */
		if(isMember) {
			// The GAME START view is enabled only for members.
			findViewById(R.id.game_start).setEnabled(true);
		} else {
			findViewById(R.id.game_start).setEnabled(false);
		}

		if(isMember) {
			RelativeLayout.LayoutParams dataButtonsParam = new RelativeLayout.LayoutParams(dataButtonsWidth, dataButtonsHeight);
			dataButtonsParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			dataButtonsParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dataButtonsParam.setMargins(0, 0, 0, dataButtonsBottom);
			findViewById(R.id.data_buttons).setLayoutParams(dataButtonsParam);
		} else {
			RelativeLayout.LayoutParams dataButtonsParam = new RelativeLayout.LayoutParams(dataButtonWidth, dataButtonHeight);
			dataButtonsParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			dataButtonsParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dataButtonsParam.setMargins(0, 0, 0, dataButtonBottom);
			findViewById(R.id.data_buttons).setLayoutParams(dataButtonsParam);
		}

		// Both buttons take weight 1.0, so they split the data row equally when both are visible.
		LinearLayout.LayoutParams supportButtonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		supportButtonParam.setMargins(0, 0, dataButtonMargin, 0);
		findViewById(R.id.support_menu).setLayoutParams(supportButtonParam);

		LinearLayout.LayoutParams transferButtonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		// Members get a left margin here to match the support button's right margin, a total gap
		// of 42 px at width 1080. A non-member's lone transfer button gets no margin.
		if(isMember) {
			transferButtonParam.setMargins(dataButtonMargin, 0, 0, 0);
		} else {
			transferButtonParam.setMargins(0, 0, 0, 0);
		}
		findViewById(R.id.transfer_data).setLayoutParams(transferButtonParam);
	}
}
