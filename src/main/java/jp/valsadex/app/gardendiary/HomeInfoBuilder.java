/*
 * Builds the list of notices for the home screen. load first catches up the garden map and keeps
 * its message, if any, as a separate land item. It then fetches the shared game state and visits
 * every notice type in enum order, calling one check per type. Each check appends zero or more
 * items, so the list follows that order. The list is cleared on each load, and the checks rely on
 * appContext and gameData, which load sets first.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

/**
 * ホーム画面用 お知らせ情報クラス
 */
public class HomeInfoBuilder {

	private ArrayList< HomeInfoItem > items = new ArrayList< HomeInfoItem >();
	private HomeInfoItem landItem = null;
	/**
	 * Added to a member's break-off reliability to widen the warning range; at 0 the warning fires
	 * only at or below the break-off value.
	 */
	private static int reliabilityMargin = 0;

	/**
	 * Stress percent at or above which a member gets a warning.
	 */
	private static int stressWarningLevel = 80;

	GameState gameData = null;
	Context appContext = null;

	HomeInfoBuilder(Context context) {

		load(context);
	}

	private void addItem(HomeInfoItem.HomeInfoType type, HomeInfoItem.HomeInfoLevel level, String message) {

		items.add(new HomeInfoItem(type, level, message, AppUtils.currentTimeMillis()));
	}

	private void addAchievementInfo() {

		AchievementManager achievementManager = AchievementManager.getInstance(appContext);
		// Only a positive count from updateCompletion produces a notice.
		int totalAchieved = achievementManager.updateCompletion();

		if (totalAchieved > 0) {
			String message = String.format(appContext.getString(R.string.homeinfo_achievement_format), totalAchieved);
			addItem(HomeInfoItem.HomeInfoType.ACHIEVEMENT, HomeInfoItem.HomeInfoLevel.INFORMATION, message);
		}
	}

	private void addPresentBoxInfo() {

		int totalPresentBox = gameData.getPresentBox().items.size();

		if (totalPresentBox == 0) {
			return;
		}
		String message = String.format(appContext.getString(R.string.homeinfo_presentbox_format), totalPresentBox);
		addItem(HomeInfoItem.HomeInfoType.PRESENT_BOX, HomeInfoItem.HomeInfoLevel.INFORMATION, message);
	}

	private void addAdFreeInfo() {

		AdFreeManager adFreeManager = AdFreeManager.getInstance(appContext);

		if (adFreeManager.isExpired()) {
			addItem(HomeInfoItem.HomeInfoType.ADFREE_INFO, HomeInfoItem.HomeInfoLevel.INFORMATION,
					String.format(appContext.getString(R.string.homeinfo_adfree_end_time_format), AppUtils.formatDateTime(adFreeManager.getEndTime())));
		}
	}

	private void addCheatInfo() {

		CheatTicketStore cheatTicketStore = CheatTicketStore.getInstance(appContext);

		if (cheatTicketStore.isExpired() ) {
			addItem(HomeInfoItem.HomeInfoType.CHEAT_INFO, HomeInfoItem.HomeInfoLevel.INFORMATION,
					String.format(appContext.getString(R.string.homeinfo_cheat_end_time_format), AppUtils.formatDateTime(cheatTicketStore.getEndTime())));
		}
	}

	private void addBarLoginInfo() {

		// A result of 0 skips the notice; otherwise the days since first login go into the
		// caption.
		long lastZeroDay = LoginBonus.getPastLastLoginDay(appContext, true);
		AppUtils.logDebugObject(this, "checkContinuousLogin: getPastLastLoginDay  = " + lastZeroDay);

		if (lastZeroDay == 0) {
			return;
		}
		long firstLoginDay = LoginBonus.getDaysSinceFirstLogin(appContext);
		AppUtils.logDebugObject(this, "checkContinuousLogin: getPastFirstLoginDay = " + firstLoginDay);

		String caption = String.format(appContext.getString(R.string.homeinfo_bar_format),
				firstLoginDay, appContext.getString(R.string.homeinfo_bar_yet_visited));

		addItem(HomeInfoItem.HomeInfoType.BAR_LOGIN, HomeInfoItem.HomeInfoLevel.INFORMATION, caption);
	}

	private void addMemberInfo() {

		HomeInfoItem.HomeInfoType type = HomeInfoItem.HomeInfoType.MEMBER;

		// Each character can add up to two warnings, one for low reliability and one for stress.
		for (PartyMember member : gameData.characterStore.getCharacters()) {

			// High-rank members get neither warning.
			if (member.isHighRank()) {
				continue;
			}
			// The player is left out of the reliability check but still gets the stress check
			// below.
			if (gameData.characterStore.getPlayer() != member) {

				int relValue = member.getReliabilityPercent();
				// A working member is judged by the quest reliability and by the stress value
				// saved before the quest, instead of the current values.
				if (member.isWorking()) {
					relValue = member.getReliabilityQuestPercent();
				}
				// Example: break-off 30 and margin 0 warn at reliability 30 or less, not at 31.
				if (relValue <= member.getParam(PartyMember.Param.RELIABILITY_BREAK_OFF) + reliabilityMargin) {
					String message = String.format(appContext.getString(R.string.homeinfo_member_reliability_format), member.name);
					addItem(type, HomeInfoItem.HomeInfoLevel.WARNING, message);
				}
			}
			PartyMember.Param targetParam = PartyMember.Param.STRESS;
			if (member.isWorking()) {
				targetParam = PartyMember.Param.STRESS_QUEST_PREV;
			}
			if (member.getPercent(targetParam) >= stressWarningLevel) {
				String message = String.format(appContext.getString(R.string.homeinfo_member_stress_format), member.name);
				addItem(type, HomeInfoItem.HomeInfoLevel.WARNING, message);
			}
		}
	}

	private void addFoodInfo() {

		// Food warns when the sum of every character's max MP reaches or exceeds the stock;
		// example: max MP 40 and 60 against 100 food warns, against 101 it does not.
		long consumptionFood = 0;
		for (PartyMember member : gameData.characterStore.getCharacters()) {
			consumptionFood += member.calcMaxMp();
		}
		if (consumptionFood >= gameData.getFood()) {
			String message = appContext.getString(R.string.homeinfo_food);
			addItem(HomeInfoItem.HomeInfoType.FOOD, HomeInfoItem.HomeInfoLevel.WARNING, message);
		}
	}

	private void addGoldInfo() {

		// Same rule, with each character's COST compared against gold.
		long consumptionGold = 0;
		for (PartyMember member : gameData.characterStore.getCharacters()) {
			consumptionGold += member.getParam(PartyMember.Param.COST);
		}
		if (consumptionGold >= gameData.getGold()) {
			String message = appContext.getString(R.string.homeinfo_gold);
			addItem(HomeInfoItem.HomeInfoType.GOLD, HomeInfoItem.HomeInfoLevel.WARNING, message);
		}
	}

	private void addLandInfo() {
	}

	/**
	 * 情報取得
	 * @return HomeInfoItem一覧
	 */
	public ArrayList< HomeInfoItem > getItems() {

		return items;
	}

	/**
	 * データ読み込み
	 */
	public void load(Context context) {

		appContext = context.getApplicationContext();
		// Clearing keeps repeated loads from stacking duplicate notices.
		items.clear();

		// 菜園更新
		String message = GardenMap.getInstance(context).catchUp(context);
		// The land message is kept apart from items and read through getLandItem; an empty message
		// leaves it null.
		landItem = null;

		if (message.length() > 0) {
			landItem = new HomeInfoItem(HomeInfoItem.HomeInfoType.LAND, HomeInfoItem.HomeInfoLevel.INFORMATION, message, AppUtils.currentTimeMillis());
		}

		gameData = GameState.getInstance(context);

		for (HomeInfoItem.HomeInfoType type : HomeInfoItem.HomeInfoType.values()) {

			switch (type) {
			case PRESENT_BOX:
				addPresentBoxInfo();
				break;

			case CHEAT_INFO:
				addCheatInfo();
				break;

			case ADFREE_INFO:
				addAdFreeInfo();
				break;

			case BAR_LOGIN:
				addBarLoginInfo();
				break;

			case MEMBER:
				addMemberInfo();
				break;
			case ACHIEVEMENT:
				addAchievementInfo();
				break;
			case FOOD:
				addFoodInfo();
				break;
			case GOLD:
				addGoldInfo();
				break;
			case LAND:
				addLandInfo();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 菜園情報取得
	 */
	public HomeInfoItem getLandItem() {

		return landItem;
	}
}
