/*
 * Sends analytics and ad-attribution events for purchases, first install, app start and certain
 * page visits, fanning each one out to the Tapjoy, Adjust and Google remarketing reporters. The
 * two-argument constructor stores the product id and item info that only registerPurchase uses;
 * the other methods read only string resources, stored preferences and the passed URL.
 */
package com.renralia.joshige.makai.adv;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.util.ItemInfo;
import com.renralia.joshige.makai.util.Preference;
import com.renralia.joshige.makai.util.UriWrapper;

public class AdvHelper
{
	private String productId;
	private ItemInfo itemInfo;

	public AdvHelper()
	{
		
	}
	
	public AdvHelper( final String productId, final ItemInfo itemInfo )
	{
		this.productId = productId;
		this.itemInfo = itemInfo;
	}
	
	public void registerPurchase() {
		// Tapjoy gets every purchase; Adjust and remarketing get it only when the
		// advertisement_flag resource is not "1".
		ReportTapjoy.purchase(productId, itemInfo);
		if (!App.getInstance().getString(R.string.advertisement_flag).equals("1")) {
			// An Adjust failure, including AdvInfo throwing while resolving the price, is
			// swallowed so the remarketing report still goes out.
			try {
				ReportAdjust.purchase(productId, itemInfo);
			} catch (Exception e) {
			}
			ReportGoogleRemarketing.googleRemarketingReport(App.getInstance()
					.getString(R.string.screen_name_purchase));
		}
	}

	public void registerInstall()
	{
		final String install = Preference.getInstall();
		// An empty stored install marker means the install event was never sent; saving the marker
		// afterwards makes the event fire once.
		if ( install.length() == 0 ){
			ReportAdjust.trackEvent( App.getInstance().getString(R.string.adjust_install), new AdvInfo() );
			Preference.saveInstall();
		}
	}

	public void registerAppStart()
	{
		ReportGoogleRemarketing.googleRemarketingReport( App.getInstance().getString(R.string.screen_name_starting) );
		ReportAdjust.trackEvent( App.getInstance().getString(R.string.adjust_app_start), new AdvInfo() );
	}

	public void registerUserEvent(final String url)
	{
		// Only the user info input page and the tutorial clear page under the site URL trigger a
		// report; any other URL does nothing.
		if (UriWrapper.containsPath( url, App.getEnvironmentHelper().getSiteUrl() + App.getInstance().getString(R.string.userinfo_input_url) ))
		{
			ReportGoogleRemarketing.googleRemarketingReport( App.getInstance().getString(R.string.screen_name_username) );
		}
		else if (UriWrapper.containsPath( url, App.getEnvironmentHelper().getSiteUrl() + App.getInstance().getString(R.string.tutorial_clear)) )
		{
			ReportGoogleRemarketing.googleRemarketingReport( App.getInstance().getString(R.string.screen_name_characterselect) );
		}
	}
}
