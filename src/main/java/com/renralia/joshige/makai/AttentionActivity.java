/*
 * Shows a screen whose button asks for storage and phone-state permissions, then fades the screen
 * out and moves on. A tap with the permissions already granted, or a fully granted permission
 * result, leads to startAnimation, which lets the fade run only once. When the fade ends, its
 * listener fetches the unique ID and then runs the recovery-data task, whose callback opens the
 * agreement screen. The button is resized to the screen each time the window gains focus.
 */
package com.renralia.joshige.makai;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renralia.joshige.makai.adv.VLinkHelper;
import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.bgm.SePlayer;
import com.renralia.joshige.makai.delegate.TaskDelegate;
import com.renralia.joshige.makai.task.RecoveryConfirmDataTask;
import com.renralia.joshige.makai.util.AppTopTransitionHelper;
import com.renralia.joshige.makai.util.DisplayHelper;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.PermissionManager;
import com.renralia.joshige.makai.util.Preference;

public class AttentionActivity extends BaseActivity {

    private ImageButton permissionButton;
    private ImageView topBackground;

    AlphaAnimation anim_on = new AlphaAnimation(0, 1);
    /**
     * Both the button and the background use this one animation. Its timing is set in
     * startAnimation, and its end listener, registered in onCreate, is what moves the screen on.
     */
    AlphaAnimation anim_off = new AlphaAnimation(1, 0);

    /**
     * Set when the fade begins and never cleared in this class, so a later tap or permission
     * result cannot start the fade, and with it the recovery task, a second time.
     */
    boolean isAnimationStarted = false;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attention);

        BgmPlayer.getInstance().stopPlay();

        permissionButton = (ImageButton)findViewById(R.id.pop_permission);
        topBackground = (ImageView)findViewById(R.id.attention);

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before the request stops a quick double tap from opening
                // the permission dialog twice. The request itself still runs at once, below.
                permissionButton.setEnabled(false);
                // 再度、1秒後に許可
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionButton.setEnabled(true);
                    }
                }, 1000);

                permissionButton_OnClick();
            }
        });


        // Registered before any fade can start. Its end callback is the only path in this class to
        // the recovery task and the next screen, reached about 1.4 s after startAnimation.
        anim_off.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                VLinkHelper.accessGetUniqueID();
                getRecoveryConfirmData();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        // The resize runs on every gain of focus, not just the first, using the app screen width
        // from DisplayHelper.
        if(focus) {
            resizeAttentionLayout();
        }
    }

    /**
     * Moves on only if every permission in the request is granted. Any denial, or a request the
     * system cut short with no results, goes to PermissionManager's dialog instead.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // The length check matches the three permissions asked for in permissionButton_OnClick.
        // Because all three entries must be granted, the order they were requested in does not
        // matter, and requestCode goes to the dialog unchanged.
        if (grantResults.length == 3 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            //許可状態
            startAnimation();
        } else {
            //拒否状態
            PermissionManager.showDialogToRequestPermissionResult(this, requestCode, grantResults);
        }
    }



    /**
     * If all three permissions are already granted, this plays the default sound effect and starts
     * the fade directly. Otherwise PermissionManager asks for them, and the answer comes back
     * through onRequestPermissionsResult, which starts the fade without the sound.
     */
    private void permissionButton_OnClick() {
        // 許可
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            //許可状態
            SePlayer.getInstance().defaultSePlay();
            startAnimation();
        } else {
            //requestPermission
            PermissionManager.showDialogToRequestPermission
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, PermissionManager.PERMISSION_REQUEST_CODE );
        }

    }

    private void startAnimation() {
        if (!isAnimationStarted) {
            isAnimationStarted = true;
            // An offset and a duration of 700 ms each make the fade start 0.7 s after this call
            // and end at 1.4 s. Fill-after keeps both views transparent instead of snapping back
            // to opaque.
            anim_off.setStartOffset(700);
            anim_off.setDuration(700);
            anim_off.setFillAfter(true);
            anim_off.setFillEnabled(true);
            permissionButton.startAnimation(anim_off);
            topBackground.startAnimation(anim_off);
        }
    }

    private void getRecoveryConfirmData(){
            RecoveryConfirmDataTask recoveryConfirmDataTask = new RecoveryConfirmDataTask();
            recoveryConfirmDataTask.execute(new TaskDelegate<Boolean>() {
                    @Override
                    public void onCompleted(Boolean isSuccess) {
                        JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
                        // On failure, the stored status, confirm status and recovery SNS id are
                        // emptied and saved, so no earlier recovery data is kept; on success they
                        // are not touched here. The transition below runs in both cases.
                        if(!isSuccess){
                            jsgCommonHelper.setStatus("");
                            jsgCommonHelper.setConfirmStatus("");
                            jsgCommonHelper.setRecoverySnsId("");
                            Preference.saveRecoveryData(jsgCommonHelper);
                        }
                        AppTopTransitionHelper.transitionAgreement(AttentionActivity.this);
                    }
            });
    }


    private void resizeAttentionLayout()
    {
        DisplayHelper displayHelper =  new DisplayHelper(this);
        // The button gets 70% of the app screen width, truncated to int; for example, 1080 px
        // gives 756 px. Its height wraps its content, and it is centred with no margins.
        int permissionButtonWidth = (int)(displayHelper.getAppScreenWidth() * 0.70f);
        LinearLayout.LayoutParams permissionButtonParam = new LinearLayout.LayoutParams(permissionButtonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        permissionButtonParam.setMargins(0,0,0,0);
        permissionButtonParam.gravity = Gravity.CENTER;
        findViewById(R.id.pop_permission).setLayoutParams(permissionButtonParam);
    }

}
