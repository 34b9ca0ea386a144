/*
 * Wraps the Tapjoy SDK. connect starts it with the key from resources, turning on logging when the
 * debug flag resource is "1", and purchase reports a purchase with the price and currency that
 * AdvInfo resolves.
 */
package com.renralia.joshige.makai.adv;

import android.util.Log;

import com.tapjoy.Tapjoy;
import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.util.ItemInfo;

import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;

public class ReportTapjoy
{
	public static void purchase( final String productId, final ItemInfo itemInfo )
	{
		try
		{
			final AdvInfo advInfo = new AdvInfo( productId, itemInfo );
			Tapjoy.trackPurchase( productId, advInfo.getCurrencyCode(), advInfo.getPrice(), null );
		}
		catch(Exception e)
		{
			// Any exception from resolving the price or tracking is logged at debug level when it
			// has a message and otherwise dropped, so purchase never throws.
			if(!StringUtils.isEmpty(e.getMessage())) Log.d("TapjoyPurchaseException", e.getMessage(), e);
		}
	}
	
	public static void connect()
	{
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		if ( App.getInstance().getString( R.string.debug_flag ).equals("1")) {
			connectFlags.put("TJC_OPTION_ENABLE_LOGGING","true");
			Tapjoy.setDebugEnabled(true);
		}
		
		// No connect callback is passed, so the result of connecting is not observed here.
		Tapjoy.connect(
				App.getInstance().getApplicationContext(),	// applicationContext
				App.getInstance().getString(R.string.tapjoy_sdk_key),  	// sdkKey
				connectFlags,	// connectFlags
				null);			// callback
	}
}
