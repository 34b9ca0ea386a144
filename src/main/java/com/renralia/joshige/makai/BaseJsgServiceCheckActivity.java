/*
 * Runs a JsgServiceCheck on each resume, sending the user agent and app SNS id, and calls
 * onResumeAfterJsgServiceCheck once the check reports completion. On restart, it first dismisses
 * any check dialog and asks for one forced check.
 */
package com.renralia.joshige.makai;

import com.renralia.joshige.common.servicecheck.JsgServiceCheck;

public class BaseJsgServiceCheckActivity extends BaseActivity
{

    @Override
    protected void onRestart()
    {
        super.onRestart();
        App.getJsgServiceCheck().dismissDialog();

        //定期サービスチェック停止 再開時処理
        App.getJsgServiceCheck().onceForceCheck();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        //サービスチェック
        App.getJsgServiceCheck().serviceCheck(this, mJoshigeCommonIf.getUA(), mJoshigeCommonIf.getAppSnsId(), new JsgServiceCheck.CompleteCheckInterface() {
            public void onCompleteCheck()
            {
                // The hook is empty in this class, so work placed in an override runs only after
                // the check completes rather than at resume.
                onResumeAfterJsgServiceCheck();
            }
        });



    }
    
    //チェック完了後呼ばれる
    protected void onResumeAfterJsgServiceCheck()
    {
   
    }

}
