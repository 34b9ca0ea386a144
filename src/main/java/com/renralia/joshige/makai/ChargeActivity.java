/*
 * Carries out one billing step, chosen by the action stored in JsgChargeHelper. The first resume
 * shows a spinner, starts a 10 s watchdog timer and sets up IabHelper. When setup reports back,
 * the timer is cancelled; action 1 starts a purchase, action 4 consumes a saved purchase, and any
 * other action just finishes. Results are written through JsgChargeHelper's save methods and
 * returned with setResult, while static fields on WebviewActivity carry shared flags and messages.
 */
package com.renralia.joshige.makai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.renralia.joshige.makai.util.IabHelper;
import com.renralia.joshige.makai.util.IabPurchase;
import com.renralia.joshige.makai.util.IabResult;
import com.renralia.joshige.makai.util.JsgChargeHelper;
import com.renralia.joshige.makai.util.JsgLogHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ChargeActivity extends BaseActivity
{
// エラー番号定義
   public static final int RESPONSE_RESULT_ERROR = 6;
   /**
    * Named response codes. RESPONSE_RESULT_OK is also the default used when a purchase result has
    * no RESPONSE_CODE extra.
    */
   public static final int RESPONSE_RESULT_OK = 0;
   public static final int RESPONSE_RESULT_USER_CANCELED = 1;
   public static final int RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
   public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
   public static final int RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
   public static final int RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
   public static final int RESPONSE_RESULT_DEVELOPER_ERROR = 5;
   public static final int RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
   public static final int RESPONSE_RESULT_BLANK = -1;

   private JsgLogHelper mJoshigeLogIf;
   private JsgChargeHelper mJoshigeChargeIf;

   private IabHelper mBillingHelper;
   /**
    * mSetUpFlag becomes true when billing setup reports back, and mResponseFlag when a purchase
    * result arrives. onResume sets up billing only while both are false, and onActivityResult runs
    * before onResume, so coming back from the purchase screen does not start a second setup.
    */
   private boolean mSetUpFlag;
	private boolean mResponseFlag;
	public static int responseCode = RESPONSE_RESULT_OK;

	private Timer mTimer;
	private ProgressDialog dialog;

	/**
	 * Watchdog that runs on the Timer's own thread if setup has not reported within 10 s. It
	 * stores an error message ending in "(-" plus the charge info id and ")" (for example, id 57
	 * gives "...(-57)"). It then applies the same resets as the cancelled branch of startBuyFlow
	 * and returns RESULT_CANCELED.
	 */
	class ChargeTimerTask extends TimerTask {
		@Override
		public void run(){
			mJoshigeLogIf.StartHelperTimer();

			//エラーメッセージ設定
			WebviewActivity.chargeErrorMessage = "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002(-" + mJoshigeChargeIf.getChargeInfoId() + ")";

			// perform settlement incompleted
			// saved require URL is reset
			WebviewActivity.incompleteSettlementing = false;
			mJoshigeChargeIf.saveRequestUrl("");
			// action is set NONE
			mJoshigeChargeIf.setAction( 0 );
			mJoshigeChargeIf.saveData();
			// result code is set
			mJoshigeChargeIf.saveSiteResultData();
			
			setResult(Activity.RESULT_CANCELED, null);
			finish();

		}
	}

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.activity_charge);


       mSetUpFlag = false;
		mResponseFlag = false;

       // ジョシイエアーインスタンス生成
       // App共有情報からappId取得
       mJoshigeChargeIf = new JsgChargeHelper(this, App.getEnvironmentHelper().getAppId(), getString(R.string.advertisement_flag), getString(R.string.advertisement_type));
       mJoshigeLogIf = new JsgLogHelper(this, App.getEnvironmentHelper().getJoshigeUrl(), App.getEnvironmentHelper().getAppId(), getString(R.string.advertisement_flag), getString(R.string.advertisement_type));

	   responseCode = mJoshigeChargeIf.getResponseCode();


   }



   @Override
   protected void onResume()
   {
       super.onResume();

	   if (mSetUpFlag == false && mResponseFlag == false )
	   {
	   		setupBilling();
	   }

       WebviewActivity.startNotify = false;
   }

	private void timerCancel(){
		// 通信ステップチェックタイマのキャンセル
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * The old timer is cancelled first so at most one watchdog is pending. A new Timer is created
	 * because a cancelled java.util.Timer cannot schedule tasks again.
	 */
	private void timeSchedule (){
		timerCancel();
		mTimer = new Timer();
		mTimer.schedule(new ChargeActivity.ChargeTimerTask(), 10000);
	}


	@Override
   protected void onDestroy()
   {

       super.onDestroy();

       // Disposing of billing and cancelling the timer here keeps the watchdog from firing after
       // the activity is gone.
       tearDownBilling();

		// 通信ステップチェックタイマのキャンセル
		timerCancel();

   }

   private void setupBilling()
   {
       dialog = new ProgressDialog(this);
       dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       dialog.setMessage("\u51e6\u7406\u4e2d\u30fb\u30fb\u30fb");
       dialog.show();


   	   // 通信ステップチェックタイマ
	   timeSchedule();

       mBillingHelper = new IabHelper(this);
       mBillingHelper.setHelperStepProgress("new IabHelper");

       // Debug logging follows the debug_flag string resource and is on only for "1".
       if( getString(R.string.debug_flag).equals("1") ) {
           mBillingHelper.enableDebugLogging(true);
       }
       else {
           mBillingHelper.enableDebugLogging(false);
       }

		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result)
			{
			   mBillingHelper.setHelperStepProgress("onIabSetupFinished");
			   
				// Cancelling the watchdog first means that once setup reports back, the 10 s task
				// will not also cancel the charge.
				timerCancel();

			   mSetUpFlag = true;


               dialog.cancel();

			   switch( mJoshigeChargeIf.getAction() ) {
					case 1: {
						startBuyFlow();
					}
					break;
                    case 4: {
                        startConsumeFlow();
                    }
                    break;
					default: {
						finish();
					}
						break;
				}
			}

		});
   }

   private void tearDownBilling()
   {
		if(mBillingHelper != null)
			mBillingHelper.dispose();
		mBillingHelper = null;
   }

   protected void startBuyFlow()
   {
	   //過去のデータの保存
	   IabPurchase sub = mBillingHelper.checkPurchasedItem(mJoshigeChargeIf.getProductId());
	   // A purchase already held for this product is recorded. The response code is set to OK only
	   // when its purchase data is non-empty, and the action becomes 2, with type inapp and the
	   // held purchase's data and signature saved.
	   if (sub != null){
           if(!sub.getPurchaseData().equalsIgnoreCase("")) {
               mJoshigeChargeIf.setResponseCode(ChargeActivity.this.RESPONSE_RESULT_OK);
               mJoshigeChargeIf.saveResponseData();
           }

		   mJoshigeChargeIf.setAction( 2 );

		   // 購入データを保存
		   mJoshigeChargeIf.setItemType("inapp");
		   mJoshigeChargeIf.setPurchaseDate(sub.getPurchaseData());
		   mJoshigeChargeIf.setSignatureData(sub.getSignatureData());

		   mJoshigeChargeIf.saveData();
		   mJoshigeChargeIf.saveSiteResultData();

		   setResult(Activity.RESULT_OK, null);
		   finish();
	   }
	   else{

		   // With no held purchase, a set incompleteSettlementing flag makes this run count as
		   // cancelled. The saved request URL is emptied, the action is reset to 0 and
		   // RESULT_CANCELED is returned, with a toast only when retryMessage is set and the
		   // stored response code is OK.
		   if(WebviewActivity.incompleteSettlementing){
			   //未成約時に一度だけ表示するための処理
			   if(WebviewActivity.retryMessage && mJoshigeChargeIf.getResponseCode() == ChargeActivity.RESPONSE_RESULT_OK){
				   Toast toast = Toast.makeText(getApplicationContext(), "\u51e6\u7406\u304c\u30ad\u30e3\u30f3\u30bb\u30eb\u3055\u308c\u307e\u3057\u305f\u3002", Toast.LENGTH_LONG);
				   toast.setGravity(Gravity.CENTER, 0, 0);
				   toast.show();
			   }

			   // perform settlement incompleted
			   // saved require URL is reset
			   WebviewActivity.incompleteSettlementing = false;
			   mJoshigeChargeIf.saveRequestUrl("");
			   // action is set NONE
			   mJoshigeChargeIf.setAction( 0 );
			   mJoshigeChargeIf.saveData();
			   // result code is set
			   mJoshigeChargeIf.saveSiteResultData();

			   setResult(Activity.RESULT_CANCELED, null);
			   finish();
			   return;
		   }
		   mJoshigeLogIf.ChargeStartHistory();
	   }

		// retryMessage is set before the purchase screen opens, so a later run that ends in the
		// cancelled branch can show its toast.
		WebviewActivity.retryMessage = true;
        mBillingHelper.startBuyFlow(this, mJoshigeChargeIf.getProductId(), "inapp", 1, mPurchaseFinishedListener, mJoshigeChargeIf.getChargeInfoId());

	}
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
       super.onActivityResult(requestCode, resultCode, data);

       // Every result for request code 1 is stored as action 2 and returned as RESULT_OK, whatever
       // its response code. The code itself goes to the helper, to this class's static field and
       // to WebviewActivity.chargeErrorReponseCode.
       if (1 == requestCode)
       {
		   //過去のデータの保存
           responseCode = data.getIntExtra("RESPONSE_CODE", RESPONSE_RESULT_OK);
           mJoshigeChargeIf.setResponseCode(responseCode);
           mJoshigeChargeIf.saveResponseData();
		   WebviewActivity.chargeErrorReponseCode = responseCode;
			 mResponseFlag = true;
           mJoshigeChargeIf.setAction( 2 );

           // 購入データを保存
           mJoshigeChargeIf.setItemType(data.getStringExtra("inapp"));
           mJoshigeChargeIf.setPurchaseDate(data.getStringExtra("INAPP_PURCHASE_DATA"));
           mJoshigeChargeIf.setSignatureData(data.getStringExtra("INAPP_DATA_SIGNATURE"));

           mJoshigeChargeIf.saveData();
           mJoshigeChargeIf.saveSiteResultData();

           setResult(Activity.RESULT_OK, null);
           finish();
           return;
       }


   }

   private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

       @Override
       public void onIabPurchaseFinished(IabPurchase info, IabResult result)
       {
           if( mBillingHelper == null ) return;

           if( result.isFailure() ) {
               // 失敗
           }
           else
           {
               // 成功
           }
       }
   };

    protected void startConsumeFlow()
    {
        // アイテム情報の取得
        IabPurchase iitem = null;
        try {
            // The purchase is rebuilt as an inapp item from the purchase data and signature saved
            // by an earlier buy step.
            iitem = new IabPurchase("inapp", mJoshigeChargeIf.getPurchaseDate(), mJoshigeChargeIf.getSignatureData());
            iitem.getItemId();
        } catch (JSONException e) {
            // 復元に失敗した場合は未成約時に戻す
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
        // 消費処理
        mBillingHelper.consumeAsync(iitem, mConsumeFinishedListener);
    }

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(IabPurchase purchase, IabResult result) {
            // A failed consume returns RESULT_CANCELED without saving anything, while a successful
            // one saves action 5 first. finish runs in both cases.
            if( result.isFailure() ) {
                // 未成約時に戻す
                setResult(Activity.RESULT_CANCELED, null);
            } else {
                // 購入データを保存
                mJoshigeChargeIf.setAction( 5 );
                mJoshigeChargeIf.saveData();
                mJoshigeChargeIf.saveSiteResultData();
                setResult(Activity.RESULT_OK, null);
            }
            finish();
        }
    };
}
