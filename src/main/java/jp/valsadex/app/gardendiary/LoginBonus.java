package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.Calendar;

/**
 * ログインボーナス
 */
public class LoginBonus {

	/**
	 * 一日の区切り時刻（時）
	 */
    private static long dayStartHour = 5;


    /**
     * 一日の区切り時刻オフセット（ms、未計算時は-99）
     */
    private static long cachedDayOffset = -99;


	/**
	 * 時刻補正取得
	 *
	 * @return 時間（* ms）
	 */
    private static long currentAdjustedTime() {
        // -99 marks "not computed". The offset is 5 h = 18,000,000 ms.
        if(cachedDayOffset == -99) {
            cachedDayOffset = dayStartHour * 60 * 60 * 1000;
        }

        // Shifting the clock back 5 h makes times before 05:00 count as the previous day, e.g.
        // 04:30 becomes 23:30 of the day before.
        return AppUtils.currentTimeMillis() - cachedDayOffset;
    }/// : method end .


	/**
	 * 日の始まり日付取得
	 *
	 * @param time 時刻
	 * @return 日の始まり日付
	 */
    static long startOfDay(long time) {
        // Midnight in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        cal.set(Calendar.HOUR_OF_DAY, 0);

        cal.set(Calendar.MINUTE, 0);

        cal.set(Calendar.SECOND, 0);

        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }/// : method end .


	/**
	 * 最終ログイン時刻取得
	 *
	 * @param context コンテキスト
	 * @return 時刻
	 */
    static long getLastLoginTime(Context context) {
        return AppUtils.getPrefLong(context, "LoginPresent.last_login_time", 0L);
    }


    /**
     * 最終ログインからの経過日数取得
     *
     * @param context  コンテキスト
     * @param readOnly 読み取り専用
     * @return 経過日数
     */
    static long getPastLastLoginDay(Context context, boolean readOnly) {
        // 最終ログイン時刻取得
        long lastLogin = getLastLoginTime(context);

        long today = currentAdjustedTime();

        // 読み取り専用でない場合
        if(!readOnly) {
            // 保存
            setLastLoginTime(context, today);
        }

        // 差分
        long diff = (today - lastLogin) / (24 * 60 * 60 * 1000);

        AppUtils.logDebugRaw("getPastLastLoginDay", String.format("last:%d today:%d past:%d",
            lastLogin, today, diff));

        // 2日以上（リセット）、否は時刻がマイナスの場合（時刻入力で戻された時、ログイン日時リセット
        if((diff) > 1 || diff < 0) {
            // リセット
            setFirstLoginTime(context, today);

            AppUtils.logDebugRaw("getPastLastLoginDay", "reset first login time !!!!!!!!!!");
        }/// : if end .

        if(diff < 0) {
            // A negative gap is reported as 2, the same as a broken streak.
            diff = 2;
        }

        return diff;
    }/// : method end .

	/**
	 * 最新ログイン時刻保存
	 *
	 * @param context コンテキスト
	 * @param time 時刻
	 */
    static void setLastLoginTime(Context context, long time) {
        // 日跨ぎ単位整形
        long dayTime = startOfDay(time);

        AppUtils.logDebugRaw("setLastLoginTime", "before: " + AppUtils.formatDateTime(time));
        AppUtils.logDebugRaw("setLastLoginTime", "after : " + AppUtils.formatDateTime(dayTime));

        // 保存
        AppUtils.putPrefLong(context, "LoginPresent.last_login_time", dayTime);
    }/// : method end .


    /**
     * 日単位の通し番号取得
     *
     * @param time 時刻
     * @return 日数
     */
    static long toDayIndex(long time) {
        // Logging only; the result below does not depend on debug mode.
        if(AppUtils.isDebug()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);

            AppUtils.logDebugRaw("getDay", cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
            long mod = time % (1000 * 60 * 60 * 24);
            long d = (mod - mod % (1000 * 60 * 60)) / (1000 * 60 * 60);

            AppUtils.logDebugRaw("getDay", String.format("time:%d mod:%d hour:%d", time, mod, d));
        }

        // Whole days since the epoch at local day boundaries, as startOfDay() counts them.
        time += java.util.TimeZone.getDefault().getOffset(time);
        return (time - time % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60 * 24);
    }


	/**
	 * 初回連続ログイン時刻取得
	 *
	 * @param context コンテキスト
	 * @return 時刻
	 */
    static long getFirstLoginTime(Context context) {
        return AppUtils.getPrefLong(context, "LoginPresent.first_login_time", 0L);
    }


	/**
	 * 初回連続ログイン時刻保存
	 *
	 * @param context コンテキスト
	 * @param time 時刻
	 */
    static void setFirstLoginTime(Context context, long time) {
        // 日跨ぎ単位整形
        long dayTime = startOfDay(time);

        AppUtils.logDebugRaw("setFirstContinuousLoginTime", "before: " + AppUtils.formatDateTime(time));
        AppUtils.logDebugRaw("setFirstContinuousLoginTime", "after : " + AppUtils.formatDateTime(dayTime));

        // 保存
        AppUtils.putPrefLong(context, "LoginPresent.first_login_time", dayTime);
    }/// : method end .


    /**
     * 最終ログイン処理
     *
     * @param context コンテキスト
     * @return 最終ログインからの経過日数
     */
    static long updateLastLoginDay(Context context) {
        return getPastLastLoginDay(context, false);
    }


    /**
     * 初回連続ログインからの経過日数取得
     *
     * @param context コンテキスト
     * @return n日目
     */
    static long getDaysSinceFirstLogin(Context context) {
        long lastLogin = getFirstLoginTime(context);

        long today = currentAdjustedTime();

        long lastDayIndex = toDayIndex(lastLogin);
        long currentDayIndex = toDayIndex(today);

        // 差分
        long diff = currentDayIndex - lastDayIndex;

        AppUtils.logDebugRaw("getPastLastLoginDay", String.format("first:%d today:%d past:%d",
            lastDayIndex, currentDayIndex, diff));

        // 0 on the first day of a streak. A never-stored first login (0) gives the days since the
        // epoch.
        return diff;
    }/// : method end .


    /**
     * 初回連続ログイン（日）取得
     *
     * @param context コンテキスト
     * @return 初回連続ログイン（日）
     */
    static int getFirstLoginDayCount(Context context) {
        return AppUtils.toSafeInt(getDaysSinceFirstLogin(context));
    }
}/// : class end .
