/*
 * Common base for the app's activities. It keeps a static flag that is true while one of them is
 * resumed, and pause, stop and destroy use it to decide whether to pause or stop the BGM,
 * sound-effect and voice players. Every resume resumes the BGM and voice players and hides the
 * system bars.
 */
package com.renralia.joshige.makai;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.bgm.SePlayer;
import com.renralia.joshige.makai.bgm.VoicePlayer;
import com.renralia.joshige.makai.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.makai.util.JsgCommonHelper;

public class BaseActivity extends Activity
{

    public static boolean isMember = false;

    protected JsgCommonHelper mJoshigeCommonIf = null;
    /**
     * This flag is shared by all instances. Android runs the next activity's onResume before the
     * previous one's onStop, so when moving between these activities the flag is true again by
     * then and audio keeps playing. When the app goes to the background it stays false, so onStop
     * pauses audio and removes the download cache.
     */
    private static boolean isMyActivity = true;
    protected static boolean transfer = false;
    public static TopUrlMode urlMode = TopUrlMode.None;

	//-------------------------------------------------------
	public enum TopUrlMode {
		TransferData,    //引継ぎ申請時
		RegistTransferData, //アカウント作成時
		TappedSupportButton, //公式ページ　サポートボタン押下時
		None
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// set true flag
        isMyActivity = true;

        // ジョシイエアーインスタンス生成
        mJoshigeCommonIf = new JsgCommonHelper(this);

        App.setActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isMyActivity = true;
        // Playerの復帰
        BgmPlayer.getInstance().resume();
        VoicePlayer.getInstance().resume();
		// Adjust lifecycle calls are made only when the advertisement_flag string resource is "0";
		// onPause uses the same test.
		if(getString(R.string.advertisement_flag).equals("0")){
			Adjust.onResume();
		}
		hideSystemBars();
    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
        if( !isMe() ) {

            BgmPlayer.getInstance().stopPlay();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().stopPlay();
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // This is checked before the flag is cleared at the end of the method, so here it sees the
        // value left by the latest resume.
        if( !isMe() ) {

            BgmPlayer.getInstance().pause();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().pause();

            //ダウンロードキャッシュが残ってる場合ここで消す
                ResourceInfoIO.remove();
        }
		if(getString(R.string.advertisement_flag).equals("0")){
			Adjust.onPause();
		}
        isMyActivity = false;

    }
    @Override
    protected void onStop()
    {
        super.onStop();
        if( !isMe() ) {

            BgmPlayer.getInstance().pause();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().pause();

            //ダウンロードキャッシュが残ってる場合ここで消す
                ResourceInfoIO.remove();
        }
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// SystemUI(status bar)
		hideSystemBars();
		return super.dispatchTouchEvent(ev);
	}

    public static boolean isMe()
    {
        return isMyActivity;
    }
    public static boolean getTransfer()
    {
        return transfer;
    }

	/**
	 * Sticky immersive full screen hides the status and navigation bars. It is reapplied on every
	 * resume and on every dispatched touch.
	 */
	private void hideSystemBars() {
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);
	}
}
