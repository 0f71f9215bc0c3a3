/*
 * Counts how many days have passed since the last stored check time. For each of those days it
 * makes every party member who is not high rank pay upkeep: gold for everyone except the player,
 * and food for everyone not leaving that day. A failed payment lowers reliability, and members
 * whose reliability drops to their break-off level are discharged at the end of that day. After
 * the day loop, each remaining member whose birthday falls in the elapsed span gets a random item
 * from a fixed list; the game is then saved and the report entries are returned in the order they
 * were made. The stored time is rewritten only when asked, so hasPastDays can check for elapsed
 * days without using them up, while buildDailyReport uses them up.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * 経過日数に応じた日報（費用の支払い・退団・誕生日）を作成する
 */
public class DailyReport {

	/**
	 * Day count used by the latest buildDailyReport call; 0 until one runs.
	 */
	static int pastDays = 0;
	static boolean reportFlag;
	
	/** 誕生日にもらえるアイテム */
	private static GardenItem.ItemId[] MAKER_TICKETS = {
			GardenItem.ItemId.TICKET_OF_RESET_PARAMETER,
			GardenItem.ItemId.TICKET_OF_MAKING_CHARACTER,
			GardenItem.ItemId.SLOT_REPAIR_BALL,
			};
	
	/**
	 * Uses the default preference key; with writeFlag true the current time becomes the new
	 * reference point.
	 */
	static int computePastDays(final Context context, final boolean writeFlag){
		return computePastDaysForKey(context, writeFlag, "DailyReport.oldtime");
	}
	
	/**
	 * 前回日報チェックから経過した日数
	 * @param context 実行コンテキスト
	 * @param writeFlag 現在時刻を保存するか
	 * @param key 前回時刻の保存先
	 */
	static int computePastDaysForKey(final Context context, final boolean writeFlag, final String key){
		// A missing stored time reads as 0L, which makes the method return 0 below, so the first
		// call never reports a day but, when writing, starts the clock.
		final long oldTime = AppUtils.getPrefLong(context, key, 0L);
		final long currentTime = AppUtils.currentTimeMillis();
		final long pastMillis = currentTime - oldTime;
		// The write happens before any return, so a writing call resets the reference even when it
		// reports 0 days, and any part of a day beyond the whole days counted is not carried into
		// the next call.
		if ( writeFlag ) {
			AppUtils.putPrefLong(context, key, currentTime);
		}
		AppUtils.logDebugRaw("getPastDay", String.format("old %d - current %d - past %d",
				oldTime, currentTime, pastMillis));
		
		if ( oldTime == 0L ){ return 0; }
		
		// In debug builds with the debug flag on, a configurable number of minutes stands in for a
		// day and the result is capped at 3; e.g. with 1 minute and 150 s elapsed, 150000 / 60000
		// floors to 2.
		if ( AppUtils.isDebug() ){
			if ( isDebugEnabled(context) ){
				final long minutes = getDebugMinutes(context);
				final long time = minutes * 60 * 1000;
				if ( pastMillis >= time ){
					// Subtracting the remainder before dividing is the same as plain integer
					// division.
					int res = (int)((pastMillis - pastMillis % time) / time);
					if ( res > 3 ){ res = 3; }
					return res;
				} else {
					return 0;
				}
			}
		}
		
		// With 24 h or more elapsed, whole days are counted by floor division; e.g. 50 h gives 2.
		if ( pastMillis >= 86400000L ){
			return (int)((pastMillis - pastMillis % 86400000L) / 86400000L);
		}
		
		// Under 24 h the answer is 1 only if the calendar day changed, e.g. 23:00 to 01:00 the
		// next day counts as one day, and 01:00 to 23:00 the same day counts as none.
		final Calendar oldDate = Calendar.getInstance();
		oldDate.setTimeInMillis(oldTime);
		final int oldDay = oldDate.get(Calendar.DAY_OF_YEAR);
		final Calendar currentDate = Calendar.getInstance();
		currentDate.setTimeInMillis(currentTime);
		final int currentDay = currentDate.get(Calendar.DAY_OF_YEAR);
		
		return (oldDay != currentDay) ? 1 : 0;
	}

	/**
	 * Stored values only matter while AppUtils.isDebug() is true, since computePastDaysForKey
	 * checks that first.
	 */
	public static void setDebugSettings(final Context context,
			final long debugMinutes, final boolean flag) {
		AppUtils.putPrefLong(context, "DailyReport.debug.minutes", debugMinutes);
		AppUtils.putPrefBoolean(context, "DailyReport.debug.flag", flag);
	}
	
	public static boolean isDebugEnabled(final Context context){
		return AppUtils.getPrefBoolean(context, "DailyReport.debug.flag", false);
	}
	
	public static long getDebugMinutes(final Context context){
		// The default of 1440 minutes equals one day.
		return AppUtils.getPrefLong(context, "DailyReport.debug.minutes", 1440L);
	}

	/**
	 * Reads without writing, so checking for elapsed days does not use them up.
	 */
	static boolean hasPastDays(final Context context) {
		AppUtils.isDebug();
		return computePastDays(context, false) > 0;
	}
	
	static ArrayList<ReportItem> buildDailyReport(final Context context){
		final ArrayList<ReportItem> list = new ArrayList<ReportItem>();
		final long currentTime = AppUtils.currentTimeMillis();
		// Writing the time here uses up the elapsed days: a second call right after gets 0 days,
		// produces no cost or birthday entries, but still saves the game.
		int pastDay = pastDays = computePastDays(context, true);
		
		final GameState gm = GameState.getInstance(context);
		
		// cost の合計集計
		gold_cost_total = 0L;
		// Both totals hold negative sums of the costs actually paid; a failed payment adds nothing
		// to them.
		food_cost_total = 0L;
		
		// 退団者リスト
		final ArrayList<PartyMember> leaving = new ArrayList<PartyMember>();
		boolean changed = false;
		
		// Each elapsed day is handled in full, and that day's discharges run before the next day's
		// charges.
		for ( int i = 0; i < pastDay; i++ ){
			leaving.clear();		
			
			for (PartyMember mem : gm.characterStore.getCharacters() ){
				if ( mem.isHighRank() ){
					continue;
				}

				// The player never pays gold and is never checked for leaving, but still eats
				// below.
				if ( mem != gm.characterStore.getPlayer() ) {
					// --------------------
					// ★★★ ゴールドを払う
					// --------------------
					final ReportItem goldRpt = new ReportItem();
					goldRpt.category = ReportItem.ReportCategory.PARTY_COST_GOLD;
					goldRpt.severity = ReportItem.Severity.INFORMATION;
					final int cost    = mem.getParam(PartyMember.Param.COST);
					int res;
					// A failed gold payment costs 10 reliability and turns the entry into a
					// warning with no amount; a successful one records the negative cost as the
					// amount.
					if ( ! gm.consumeGold((long) cost) ){
						mem.subtractParam(PartyMember.Param.RELIABILITY, 10);
						goldRpt.severity = ReportItem.Severity.WARNING;
						res = R.string.report_cant_pay_party_cost;
					} else {
						goldRpt.amount = -cost;
						gold_cost_total -= cost;
						res = R.string.report_pay_party_cost;
					}
					goldRpt.title = String.format(context.getString(res),
							mem.name, cost, AppUtils.formatSignedNumber(10L));
					list.add(goldRpt);
					
					// --------------------
					// ★★★ 退団チェック
					// --------------------
					final int moral = mem.getReliabilityPercent();
					// A member leaves when their reliability percent is at or below their own
					// break-off value, unless they are working right now; they have still been
					// charged gold for that day.
					if ( moral <= mem.getParam(PartyMember.Param.RELIABILITY_BREAK_OFF) ){
						if ( mem.isWorking() ){
						} else {
							leaving.add(mem);
							final ReportItem report = new ReportItem();
							report.category = ReportItem.ReportCategory.PARTY_REPORT;
							report.title = String.format(
									context.getString(R.string.report_resign_party), mem.name);
							report.iconRes = R.drawable.button_icon_discharge;
							report.severity = ReportItem.Severity.DANGER;
							list.add(report);
							
							AchievementManager.addValue(context, Achievement.AchievementType.PARTY_LEFT_NUM, 1);
						}
					}
				}
				
				// --------------------
				// ★★★ 飯を食う（パーティーを去る場合は食わない）
				// --------------------
				if ( ! leaving.contains(mem) ){
					// Food cost is the member's max MP. For a member with no unique id, the "me"
					// strings are used, and failing to feed them costs no reliability and keeps
					// the entry informational.
					final ReportItem foodRpt = new ReportItem();
					foodRpt.category = ReportItem.ReportCategory.PARTY_COST_FOOD;
					foodRpt.severity = ReportItem.Severity.INFORMATION;
					final int mcost   = mem.calcMaxMp();
					int res = R.string.report_pay_party_food;
					if ( mem.hasNoUniqueId() ) {
						res = R.string.report_pay_me_food;
					}
					if ( ! gm.consumeFood((long) mcost) ){
						if ( mem.hasNoUniqueId() ){
							res = R.string.report_cant_pay_me_food;
						} else {
							mem.subtractParam(PartyMember.Param.RELIABILITY, 5);
							res = R.string.report_cant_pay_party_food;
							foodRpt.severity = ReportItem.Severity.WARNING;
						}
					} else {
						foodRpt.amount = -mcost;
						food_cost_total -= mcost;
					}
					foodRpt.title = String.format(context.getString(res),
							mem.name, mcost, AppUtils.formatSignedNumber(5L));
					list.add(foodRpt);
				}
			}

			/*
			 * ★★★ 退団処理 -------------------- 
			 */
			for ( PartyMember dism : leaving ){
				// Equipment is removed before discharging; changed makes the character list get
				// saved at the end.
				dism.hasEquip();
				dism.unequipAll(true);
				gm.characterStore.dischargeCharacter(context, dism);
				changed = true;
			}
		}
		
		// -------------------- 
		// ★★★ 誕生日チェック
		// -------------------- 
		final ArrayList<PartyMember> birthdayMembers = new ArrayList<PartyMember>();
		// Birthdays are checked once for the whole elapsed span, over the members left after all
		// discharges.
		for ( PartyMember mem : gm.characterStore.getCharacters() ){
			birthdayMembers.add(mem);
		}
		// Ascending order by the raw birthday value, so birthday entries come out in that order.
		Collections.sort(birthdayMembers, new Comparator<PartyMember>(){
			@Override
			public int compare(PartyMember o1, PartyMember o2) {
                int b1 = o1.getParam(PartyMember.Param.BIRTHDAY);
                int b2 = o2.getParam(PartyMember.Param.BIRTHDAY);
                if ( b1 == b2 ){
                	return 0;
                } else
                if ( b1 > b2 ){
                	return 1;
                } else {
                	return -1;
                }
            }
		});
		for ( PartyMember mem : birthdayMembers ) {
			// With pastDay 0, isBirthdayInPeriod returns false, so no birthday entries are added.
			final boolean isPast = DailyReport.isBirthdayInPeriod(currentTime, pastDay,
					mem.getParam(PartyMember.Param.BIRTHDAY));
					
			final Calendar cal = mem.getBirthdayCalendar();
			AppUtils.logDebugRaw("DailyReport.load", String.format(
					"birthday_check: %s %s: %b", mem.name, AppUtils.formatCalendarDate(cal), isPast));
			if ( isPast ) {
				final GardenItem.ItemId itemId = MAKER_TICKETS[AppUtils.randomInt(MAKER_TICKETS.length)];
				final GardenItem item = ItemList.createSlotItem(itemId);
				gm.addItemWithMessage(context, item, false, true);
				
				final ReportItem report = new ReportItem();
				report.category = ReportItem.ReportCategory.BIRTHDAY_REPORT;
				report.severity = ReportItem.Severity.INFORMATION;
				report.title = String.format(
						context.getString(R.string.report_birthday_format),
						mem.name, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
						item.getName());
				list.add(report);
			}
		}
		
		
		
		// Characters are saved only when someone was discharged, while the general game state is
		// saved on every call.
		if ( changed ){ gm.saveCharacters(context); }
		gm.save(context);
		return list;
	}
	
	// 支払った費用の合計
	static long gold_cost_total = 0L;
	static long food_cost_total = 0L;
	
	/**
	 * 誕生日が指定日までの期間に入っているかのチェック
	 * @param date 指定日
	 * @param pastDay 前回から日数
	 * @param birthday PartyMember.Param.BIRTHDAYが持っている値の日付
	 */
	public static boolean isBirthdayInPeriod(final long date, final int pastDay, final int birthday){
		// Days are placed on a 366-day scale where, in non-leap years, every day from 60 onward
		// moves up by one. The window of pastDay days ending today becomes startDay..endDay, and
		// the birthday matches if it, or it plus 366, lies inside. For example, in a non-leap
		// year, today day 3 and pastDay 5 give startDay 365 and endDay 369, so birthday 2 matches
		// as 368 and birthday 10 does not.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		AppUtils.logDebugRaw("getBirthdayForCheck", "today:" + AppUtils.formatDateYmd(date));
		AppUtils.logDebugRaw("getBirthdayForCheck", "pastd:" + pastDay);
		AppUtils.logDebugRaw("getBirthdayForCheck", "birth:" + AppUtils.formatCalendarDate(PartyMember.birthdayCalendar(birthday))
				+ " day_of_year:" + PartyMember.birthdayCalendar(birthday).get(Calendar.DAY_OF_YEAR));
		
		int today = cal.get(Calendar.DAY_OF_YEAR);
		AppUtils.logDebugRaw("getBirthdayForCheck", "today:" + today);
		
		final boolean leapYear = (cal.get(Calendar.YEAR) % 4 == 0);
		
		// Zero or negative day counts never match.
		if ( pastDay < 1 ){
			return false;
		}
		int startDay = 0;
		// Only the oldest day (j == pastDay-1) is kept as startDay; the other passes only log. A
		// start before day 1 wraps by adding 366.
		for ( int j = pastDay - 1; j >= 0; j-- ){
			int newday = today - j;
			if ( ! leapYear ) {
				if ( newday >= 60 ) {
					newday++;
				}
			}
			if ( newday < 1 ){
				newday += 366;
			}
			AppUtils.logDebugRaw("getBirthdayForCheck", "-> " + AppUtils.formatCalendarDate(PartyMember.birthdayCalendar(newday)));
			if ( j == (pastDay-1) ) {
				startDay = newday;
			}
		}
		if ( ! leapYear ) {
			if ( today >= 60 ) {
				today++;
			}
		}
		// 期間の開始日が年をまたぐときは終了日も翌年側にずらす
		int endDay = today;
		// When the start wrapped into the previous year, the end moves up by 366 too, so the range
		// stays in increasing order.
		if ( today - (pastDay-1) < 1 ){
			endDay += 366;
		}
		
		int birthDay = birthday;
		// Day 60 is the leap day on this scale; in a non-leap year it is checked as day 61.
		if ( (birthDay == 60) && ! leapYear ) {
			birthDay++;
		}
		// The second test catches birthdays early in the year when the window began late in the
		// previous year.
		final boolean result = ((startDay <= birthDay) && (birthDay <= endDay))
				|| ((startDay <= birthDay + 366) && (birthDay + 366 <= endDay));
		AppUtils.logDebugRaw("getBirthdayForCheck", "result:" + (result ? "OK" : "NG"));
		AppUtils.logDebugRaw("getBirthdayForCheck", "-   -   -   -");
		return result;
	}
}
