/*
 * Holds one binding to the billing service: startSetup binds and reports the outcome to a
 * listener, checkPurchasedItem, startBuyFlow and consumeAsync then call the bound service, and
 * dispose unbinds it. Each step records its name in the static helperStep, so JsgLogHelper can put
 * the last step reached into a problem report. Until the service connects, and after dispose or a
 * disconnect, the service field is null; those calls then fall into their catch blocks and report
 * failure.
 */
package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Play課金(in-app billing v3)の窓口。Play Storeの課金サービス(com.android.vending)にバインドし、
 * 所有済みアイテムの確認、購入画面の起動、消費を行う。購入画面の結果は呼び出し元の Activity が
 * onActivityResult で自分で読む(リスナーに届くのは購入画面を出せなかった失敗だけ)。
 */
public class IabHelper {

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Response codes from the billing service; these three are the only ones used to build results
	 * here.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/** 最後に到達した課金処理ステップ(問題レポート用、JsgLogHelper が読む) */
	static volatile String helperStep = "";

	private final Context context;
	private boolean debugLog = false;
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;

	public IabHelper(Context context) {
		// Keeps the application context, so bindService and the unbindService in dispose run on
		// the same context whatever context was passed in.
		this.context = context.getApplicationContext();
	}

	/** 課金処理ステップの記録 */
	public void setHelperStepProgress(String step) {
		helperStep = step;
		logDebug("step: " + step);
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * 課金サービスへのバインド。接続できればそのことを、課金サービスが無い(バインドできない、
	 * バインダーが空)場合は失敗の IabResult をリスナーに返す。
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface returns null for a null binder, and that case is reported as billing
				// unavailable below.
				service = IInAppBillingService.Stub.asInterface(binder);
				setHelperStepProgress("onServiceConnected");
				listener.onIabSetupFinished(service != null
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
						: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		setHelperStepProgress("bindService");
		// When binding is refused, no callback will come, so the listener is told here and the
		// connection is cleared so that dispose skips unbindService.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** 課金サービスから離れる */
	public void dispose() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		service = null;
	}

	/**
	 * 所有済み(未消費)のアイテムを返す。所有していない、または確認できない場合は null。
	 */
	public IabPurchase checkPurchasedItem(String sku) {
		setHelperStepProgress("checkPurchasedItem");
		try {
			// A null continuation token reads the first page of owned in-app items.
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
				return null;
			}
			ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			// The three lists are parallel, so the SKU's index picks its data and signature, e.g.
			// SKU list ["a","b"] and sku "b" give index 1 in each list.
			int i = skus.indexOf(sku);
			if (i < 0) {
				return null;
			}
			// Malformed purchase JSON makes the IabPurchase constructor throw, and the catch turns
			// that into null like any other failure.
			return new IabPurchase(ITEM_TYPE_INAPP, owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(i),
					owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(i));
		} catch (Exception e) {
			logDebug("checkPurchasedItem: " + e);
			return null;
		}
	}

	/**
	 * 購入画面を開く(結果は act の onActivityResult に requestCode で届く)。
	 * @param extra 開発者ペイロード(課金情報ID)
	 */
	public void startBuyFlow(Activity act, String sku, String type, int requestCode,
			OnIabPurchaseFinishedListener listener, String extra) {
		setHelperStepProgress("startBuyFlow");
		IabResult failure;
		try {
			// extra is passed as the developer payload, and type as the item type of the purchase.
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, extra);
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// A non-OK code from getBuyIntent is passed on unchanged in the failure result.
			failure = new IabResult(response, "Unable to buy item.");
		} catch (Exception e) {
			failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase: " + e);
		}
		logDebug(failure.toString());
		listener.onIabPurchaseFinished(null, failure);
	}

	/** 購入を消費する(課金サービスとの通信は別スレッド、結果はメインスレッドでリスナーへ) */
	public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
		setHelperStepProgress("consumeAsync");
		// The service is captured now, so a later dispose or disconnect cannot null it while the
		// thread runs.
		final IInAppBillingService billing = service;
		// Posting through the main looper makes the listener run on the main thread, whichever
		// thread called consumeAsync.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					// A remote or null-service exception is reported as the general error code
					// instead of being thrown.
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume." : "Error consuming.");
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private void logDebug(String message) {
		if (debugLog) {
			Log.d("IabHelper", message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabPurchase info, IabResult result);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabPurchase purchase, IabResult result);
	}
}
