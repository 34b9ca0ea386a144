/*
 * Static wrappers around VLinkManager that pass the current activity and the platform and contents
 * ids from string resources. getVID1 and getVID3 are read by ReportAdjust for its VID callback
 * parameter. accessVLinkAPI first loads stored start data to get the SNS id and skips the call
 * when that id is empty.
 */
package com.renralia.joshige.makai.adv;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;
import com.renralia.vlink.sdk.VLinkManager;

public class VLinkHelper
{
	public static void accessVLinkAPI()
	{
		final JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		Preference.loadAppStartData( jsgCommonHelper );

		final String snsId = jsgCommonHelper.getAppSnsId();
		if ( snsId.length() > 0 )
		{
			VLinkManager.accessVLinkAPI( App.getActivity(),
					                     App.getInstance().getString(R.string.plat_form_id),
					                     App.getInstance().getString(R.string.contents_id),
					                     snsId );
		}
	}
	
	public static void accessGetUniqueID()
	{
		VLinkManager.accessGetUniqueID( App.getActivity(),
										App.getInstance().getString(R.string.plat_form_id),
										App.getInstance().getString(R.string.contents_id)  );
	}
	
	public static String getVID1()
	{
		 return VLinkManager.getTerminalKey( App.getActivity() );
	}
	
	public static String getVID3()
	{
		return VLinkManager.getVIDv3( App.getActivity() );
	}
	
	public static String getVLinkAccd()
	{
		return VLinkManager.getVLinkAccd( App.getActivity() );
	}
	
	public static void deleteVLinkData()
	{
		// Clears both the stored API access result and the stored accd value.
		VLinkManager.deleteAccessVLinkAPIResult( App.getActivity() );
		VLinkManager.deleteVLinkAccd( App.getActivity() );
	}
}
