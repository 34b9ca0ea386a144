package com.renralia.joshige.makai.util;

import com.renralia.joshige.makai.App;

/**
 * 診断処理の結果の状態を表す列挙型
 */
public enum ConfirmResult {
	/** 診断の状態を取得できない */
	NODATA,
	/** 診断の結果にてリカバリ処理を自動実行 */
	RECOVERY,
	/** 診断にてエラー */
	ERROR;

	/**
	 * 診断の結果のステータスを取得
	 * @return 診断の結果のステータス
	 */
	public static ConfirmResult getResult() {
		// ジョシゲ共通処理IF
		JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		// 診断リカバリ結果をステータス値に反映
		Preference.loadRecoveryData(jsgCommonHelper);
		// 診断の状態を取得
		String status = jsgCommonHelper.getConfirmStatus();
		// リカバリステータスによる結果を返す
		return status.equals("0") ? RECOVERY
				: status.equals("1") ? NODATA : ERROR;

	}

	/**
	 * リカバリアカウントのSNSIDを取得
	 * @return リカバリアカウントのSNSID
	 */
	public static String getRecoverySnsId() {
		// ジョシゲ共通処理IF
		JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		// 診断リカバリ結果をステータス値に反映
		Preference.loadRecoveryData(jsgCommonHelper);
		// Each call builds a new JsgCommonHelper and reloads the recovery data, so the value
		// reflects what is saved at the time of the call.
		// リカバリアカウントのSNSIDを取得
		return jsgCommonHelper.getRecoverySnsId();
	}
}
