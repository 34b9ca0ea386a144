/*
 * Sends charge logs to the server as form POSTs on the thread pool. The product and charge info
 * IDs stored by saveChargeRequestData feed both the charge start history and the text of timeout
 * reports. StartHelperTimer appends a report to a newline-joined list in the jsg_log preferences,
 * and ProblemReport takes that list, posts each report and puts the unsent ones back. The list is
 * touched only under LOCK.
 */
package com.renralia.joshige.makai.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renralia.joshige.makai.task.TaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ジョシゲへの課金ログ: 課金開始履歴の送信と、課金処理が止まった時の問題レポート(保存し、次に送る)。
 */
public class JsgLogHelper {

	private static final String PREFS = "jsg_log";
	private static final String REPORTS = "problem_reports";
	private static final String CHARGE_START_HISTORY_PATH = "/api/charge_start_history";
	private static final String PROBLEM_REPORT_PATH = "/api/problem_report";
	/** 保存中の問題レポートの出し入れ(タイマースレッドとメインスレッドから) */
	private static final Object LOCK = new Object();

	private final SharedPreferences prefs;
	private final String joshigeUrl;
	private final String appId;

	/**
	 * @param advFlag 広告フラグ(このログでは使わない)
	 * @param advType 広告タイプ(このログでは使わない)
	 */
	public JsgLogHelper(Context context, String joshigeUrl, String appId, String advFlag, String advType) {
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.joshigeUrl = joshigeUrl;
		this.appId = appId;
	}

	/** ページが求めた課金(商品ID、課金情報ID)をログ用に保存する */
	public void saveChargeRequestData(String productId, String chargeInfoId) {
		prefs.edit().putString("product_id", productId).putString("u_charge_info_id", chargeInfoId).commit();
	}

	/** 課金開始をジョシゲに送る(失敗しても何もしない) */
	public void ChargeStartHistory() {
		// The body is built on the calling thread, so it carries the IDs and SNS ID saved at call
		// time.
		final String body = "app_id=" + Uri.encode(appId) + "&sns_id=" + Uri.encode(Preference.getSavedAppSnsId())
				+ "&product_id=" + Uri.encode(prefs.getString("product_id", ""))
				+ "&u_charge_info_id=" + Uri.encode(prefs.getString("u_charge_info_id", ""));
		TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// A failed send is dropped, and nothing is kept for a retry.
					TaskExecutor.request(joshigeUrl + CHARGE_START_HISTORY_PATH, body);
				} catch (IOException e) {
				}
				return null;
			}
		});
	}

	/**
	 * 課金サービスの準備が時間内に終わらなかった: IabHelper が最後に到達したステップを書いた問題レポートを保存する。
	 */
	public void StartHelperTimer() {
		// Reads the step IabHelper last recorded at the moment of the call.
		String report = "billing setup timed out at step " + IabHelper.helperStep
				+ " (product_id=" + prefs.getString("product_id", "")
				+ ", u_charge_info_id=" + prefs.getString("u_charge_info_id", "") + ")";
		// Taking, appending and storing under one lock means a list taken at the same time by
		// ProblemReport is merged back later instead of being overwritten.
		synchronized (LOCK) {
			List<String> reports = takeReports();
			reports.add(report);
			keepReports(reports);
		}
	}

	/** 保存中の問題レポートをジョシゲに送り、送れたものを忘れる(送れなかったものは次回また送る) */
	public void ProblemReport() {
		final List<String> reports;
		synchronized (LOCK) {
			reports = takeReports();
		}
		if (reports.isEmpty()) {
			return;
		}
		final String prefix = "app_id=" + Uri.encode(appId) + "&sns_id=" + Uri.encode(Preference.getSavedAppSnsId())
				+ "&report=";
		TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				List<String> unsent = new ArrayList<>();
				for (String report : reports) {
					try {
						TaskExecutor.request(joshigeUrl + PROBLEM_REPORT_PATH, prefix + Uri.encode(report));
					} catch (IOException e) {
						unsent.add(report);
					}
				}
				synchronized (LOCK) {
					// Reports saved while sending was in progress are taken too and stored
					// together with the unsent ones.
					unsent.addAll(takeReports());
					keepReports(unsent);
				}
				return null;
			}
		});
	}

	/** 保存中のレポートを取り出す(保存からは消える) */
	private List<String> takeReports() {
		String kept = prefs.getString(REPORTS, "");
		if (kept.isEmpty()) {
			return new ArrayList<>();
		}
		prefs.edit().remove(REPORTS).commit();
		// The stored text is split on newlines, one report per line.
		return new ArrayList<>(Arrays.asList(kept.split("\n")));
	}

	private void keepReports(List<String> reports) {
		// An empty list writes nothing, so the key stays removed by takeReports.
		if (!reports.isEmpty()) {
			prefs.edit().putString(REPORTS, TextUtils.join("\n", reports)).commit();
		}
	}
}
