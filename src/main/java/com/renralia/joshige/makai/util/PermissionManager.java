/*
 * Asks the system for three permissions at once and, when a request comes back refused, shows a
 * dialog explaining why storage and phone access are needed, with a button that asks again. The
 * last requested set lives in a static field, so the retry button repeats the same three
 * permissions with the same request code. The results arrive in the activity's
 * onRequestPermissionsResult.
 */
package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * 権限の要求と、拒否された場合の説明
 */
public class PermissionManager {

	public static final int PERMISSION_REQUEST_CODE = 1;

	/** 最後に要求した権限(再要求用) */
	private static String[] requested = new String[0];

	/**
	 * システムに3つの権限を要求する。結果はactivityのonRequestPermissionsResultへ
	 */
	public static void showDialogToRequestPermission(Activity activity, String permission1, String permission2,
			String permission3, int requestCode) {
		requested = new String[] { permission1, permission2, permission3 };
		ActivityCompat.requestPermissions(activity, requested, requestCode);
	}

	/**
	 * 権限が拒否された場合に、必要な理由を説明し、再度要求できるようにする
	 */
	public static void showDialogToRequestPermissionResult(final Activity activity, final int requestCode,
			int[] grantResults) {
		new AlertDialog.Builder(activity)
				.setTitle("権限の許可")
				.setMessage("ゲームデータの保存と端末の識別のため、ストレージと電話の権限が必要です。\n許可してください。")
				.setPositiveButton("再度許可する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This needs an earlier showDialogToRequestPermission call, because
						// requested starts as an empty array and reading its first element would
						// throw.
						showDialogToRequestPermission(activity, requested[0], requested[1], requested[2], requestCode);
					}
				})
				.setNegativeButton("閉じる", null)
				.show();
	}
}
