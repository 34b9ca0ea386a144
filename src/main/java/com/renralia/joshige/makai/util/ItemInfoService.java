/*
 * Fetches in-app product details from the Google Play billing service. load binds to the service
 * and, once it is connected, queries the requested product IDs and passes the resulting ItemInfo
 * to the delegate. The no-argument constructor takes its IDs from the resources product_id_1 up to
 * product_id_N, where N is product_quantity.
 */
package com.renralia.joshige.makai.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.delegate.ItemInfoDelegate;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemInfoService {
	private static final int GOOGLE_API_VERSION = 3;
	private ArrayList<String> requestIdList = new ArrayList<>();
	private IInAppBillingService billingService = null;

	public ItemInfoService() throws Exception {
		requestIdList = getAllItemList();
	}

	public ItemInfoService(final ArrayList<String> requestIdList) throws Exception {
		this.requestIdList = requestIdList;
	}

	public void load(final ItemInfoDelegate delegate) {
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// billingService is set only here, so getItemData can run only after the
				// connection callback.
				billingService = IInAppBillingService.Stub.asInterface(service);
				ItemInfo itemInfo = null;
				// Any failure in the query leaves itemInfo null, and the delegate is still called
				// with that null.
				try {
					itemInfo = getItemData();
				} catch (Exception e) {
				}
				delegate.onLoaded(itemInfo);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		// Binding uses the application instance, and BIND_AUTO_CREATE starts the service if it is
		// not already running.
		App.getInstance().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private ArrayList<String> getAllItemList() {
		ArrayList<String> list = new ArrayList<>();
		// E.g. a product_quantity of 3 gives product_id_1, product_id_2 and product_id_3, and 0
		// gives an empty list.
		for (int i = 1; i <= ResGetter.getInteger("product_quantity"); i++) {
			list.add(ResGetter.getStr("product_id_" + String.valueOf(i)));
		}
		return list;
	}

	private ItemInfo getItemData() throws Exception {
		Bundle querySkus = new Bundle();
		ItemInfo itemInfoList = null;

		querySkus.putStringArrayList("ITEM_ID_LIST", requestIdList);
		Bundle skuDetails = billingService.getSkuDetails(GOOGLE_API_VERSION, App.getInstance().getPackageName(), "inapp",
				querySkus);
		Integer response = skuDetails.getInt("RESPONSE_CODE");

		// A non-zero response code yields an empty ItemInfo rather than null, so the delegate
		// receives null only when an exception occurs.
		if (response != 0) {
			itemInfoList = new ItemInfo();
		} else {
			ArrayList<String> response_list = skuDetails.getStringArrayList("DETAILS_LIST");
			itemInfoList = new ItemInfo();
			for (String skudetailList : response_list) {
				JSONObject product = new JSONObject(skudetailList);
				// Each detail is keyed by its productId; a duplicate ID replaces the earlier
				// entry.
				itemInfoList.put(product.getString("productId"), product);
			}
		}
		return itemInfoList;
	}
}
