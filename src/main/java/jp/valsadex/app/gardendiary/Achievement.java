/*
 * Holds one achievement's type, target value and progress flags, and builds its display text from
 * them.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

/**
 * 実績定義
 */
class Achievement {

	enum AchievementType {
		ACHIEVEMENT_NUM,				// 実績の達成数
		BAR_SALES,						// バーの売り上げ
		BAR_CAPACITY,					// バーの座席数
		BAR_NPC_NUM,					// 看板店員数
		DUNGEON_OPEN_NUM,				// 発見ダンジョンの数
		DUNGEON_CLEAR_NUM,				// 踏破ダンジョンの数
		HANGER_NUM,
		DUNGEON_FIND_NUM,
		GARDEN_MINE_RATE,				// 菜園の収穫量
		GARDEN_CHARM,					// 菜園の魅力
		EQUIP_ITEM_EVOLUTION_NUM,
		PARTY_MAX_NUM,					// 最大人数
		PARTY_LEFT_NUM,					// 累計脱退
		MAX_LOGIN_DAY,					// 最大ログイン日数
		MAX_COLLECT_POINT,
		EXAMINATION_BOSS_NUM,			// 試験で勝利した回数
		LEAD_CLIENT_NUM,				// 依頼数

		DEAD_ALL_NUM,					// 累計死亡
		MAX
	}

	Context context;

	int id;

	// 実績のカテゴリ
	AchievementType type;

	// 達成判定に使う数値
	int value;

	// 未達成の間は名前を伏せるか
	boolean hidden = false;

	boolean notified = false;

	// 達成したか
	boolean achieved = false;

	boolean shown = false;

	int rankIndex;

	public String getDescription() {

		String description;

		// An entry that is achieved or never hidden shows the format string at the type's ordinal
		// in the name array, filled with the formatted target value, so that array must follow
		// AchievementType order; otherwise a placeholder is shown.
		if (achieved || !hidden) {
			description = String.format(AppUtils.getStringArrayItem(context, R.array.achivement_name, type.ordinal()), AppUtils.formatNumber(value));
		} else {
			description = context.getString(R.string.achievement_unknown);
		}
		return description;
	}

	/**
	 * rankIndex is an ordinal into GardenItem.ItemId.
	 */
	public GardenItem.ItemId getRank() {

		return GardenItem.ItemId.values()[rankIndex];
	}
}
