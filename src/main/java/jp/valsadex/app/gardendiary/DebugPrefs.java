/*
 * Static getters and setters for two debug booleans, stored through AppUtils under fixed keys.
 * Both read as false when unset. toggleDebugHideButton reads the current value and writes its
 * inverse.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

/**
 * デバグ用の設定値を読み書きする
 */
public class DebugPrefs {
	public static void setDebugItemCheck(Context context, boolean value) {
		AppUtils.putPrefBoolean(context, "debug.item.check", value);
	}
	public static boolean isDebugItemCheck(Context context) {
		return AppUtils.getPrefBoolean(context, "debug.item.check", false);
	}
	public static boolean isDebugHideButton(Context context) {
		return AppUtils.getPrefBoolean(context, "debug.hide.button", false);
	}
	public static void toggleDebugHideButton(Context context) {
		AppUtils.putPrefBoolean(context, "debug.hide.button", !isDebugHideButton(context));
	}
}
