/*
 * Reports a Google Ads remarketing hit tagged with the given screen name, under the conversion id
 * from string resources; callers pass screen-name resources to mark which screen was reached.
 */
package com.renralia.joshige.makai.adv;

import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;

import java.util.HashMap;
import java.util.Map;

public class ReportGoogleRemarketing {
	
	public static void googleRemarketingReport(String screenName) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("screen_name", screenName );
		final String cid = App.getInstance().getString(R.string.google_remarketing_conversion_id);
		AdWordsRemarketingReporter.reportWithConversionId(App.getInstance().getApplicationContext(), cid, params);
	}
}
