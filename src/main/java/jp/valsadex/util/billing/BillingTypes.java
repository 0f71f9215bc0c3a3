/*
 * Shared billing constants and enums whose helpers map stored integers back to enum values, with a
 * fallback for out-of-range input.
 */
package jp.valsadex.util.billing;

import jp.valsadex.app.gardendiary.AppUtils;

public class BillingTypes {
	public static final boolean enabled = AppUtils.isDebug();
	// long型の特別な値の定義
	public static long NOT_SET = -1L;
	// 購入アイテム状態
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED; // 購入済み、取消、返金済み

		/**
		 * 0 gives PURCHASED, and -1 or 3 give CANCELED, so PurchaseStore won't count an unknown
		 * state.
		 */
		public static PurchaseState fromOrdinal(int ordinal) {
			PurchaseState[] values = PurchaseState.values();
			if (ordinal >= 0 && ordinal < values.length)
				return values[ordinal];
			return CANCELED;
		}
	};
	// レスポンスコード
	public enum ResponseCode {
		RESULT_OK, // サービス利用可能
		RESULT_USER_CANCELED, // ユーザーがキャンセル
		RESULT_SERVICE_UNAVAILABLE, // ネットワーク接続なし
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR; // 上記以外のエラー

		/**
		 * Declaration order is the code: 0 is RESULT_OK, and 6 or any value outside 0..6 is
		 * RESULT_ERROR.
		 */
		public static ResponseCode fromCode(int code) {
			ResponseCode[] responseCodes = ResponseCode.values();
			if (code < 0 || code >= responseCodes.length) {
				return RESULT_ERROR;
			}
			return responseCodes[code];
		}
	}
}
