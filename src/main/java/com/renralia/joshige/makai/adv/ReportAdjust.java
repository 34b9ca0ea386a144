/*
 * Builds and sends Adjust events. Each event carries its token, the VLink ids and the stored SNS
 * id as callback parameters, and revenue is attached only when a positive price and a non-empty
 * currency code are present. purchase resolves the price through AdvInfo, whose constructor may
 * throw, and passes that exception to the caller.
 */
package com.renralia.joshige.makai.adv;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.util.ItemInfo;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;

public class ReportAdjust
{
	/**
	 * Shared static field overwritten by every trackEvent call; it holds the last event's currency
	 * code.
	 */
	private static String currencyCode = "";

	public static void trackEvent( final String token, final AdvInfo advInfo )
	{
		double price = advInfo.getPrice();
		currencyCode = advInfo.getCurrencyCode();
		final AdjustEvent event = getAdjustEvent( token );
		
		// Example: new AdvInfo() gives price 0 and "", so install and app start events carry no
		// revenue.
		if ( price > 0.0 && ! currencyCode.equals("") ) {
			event.setRevenue( price, currencyCode );
		}
		Adjust.trackEvent( event );
	}
	
	public static void purchase(final String productId, final ItemInfo itemInfo) throws Exception
	{
		final AdvInfo advInfo = new AdvInfo( productId, itemInfo );
		final String actionCode = App.getInstance().getString(R.string.adjust_purchase);

		trackEvent( actionCode, advInfo );
	}
	
	public static AdjustEvent getAdjustEvent( final String token )
	{
		// set user info.
		final JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		// Loads stored start data into the helper before its SNS id is read below.
		Preference.loadAppStartData( jsgCommonHelper );
		
		AdjustEvent event = new AdjustEvent(token);
		// Joins the two VLink ids with two commas, leaving an empty middle field.
		event.addCallbackParameter("VID", VLinkHelper.getVID1() + ",," + VLinkHelper.getVID3() );
		event.addCallbackParameter("platform_id", App.getInstance().getString(R.string.plat_form_id) );
		event.addCallbackParameter("contents_id", App.getInstance().getString(R.string.contents_id) );
		event.addCallbackParameter("sns_id", jsgCommonHelper.getAppSnsId() );
		event.addCallbackParameter("token", token);
		return event;
	}
}
