/*
 * Holds one spell's type, level and two names; getName returns name under a Japanese locale and
 * altName otherwise.
 */
package jp.valsadex.app.gardendiary;

// 魔法の情報を記録する
class MagicInfo {
	MagicManager.MagicType type = MagicManager.MagicType.NONE;
	String name = "";
	String altName = "";
	int level = 0;

	public String getName() {
		if (AppUtils.isJapaneseLocale()) {
			return name;
		} else {
			return altName;
		}
	}
}
