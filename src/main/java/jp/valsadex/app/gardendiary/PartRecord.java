/*
 * Holds one parts catalog entry loaded from parts.csv, keeping these defaults for any column a row
 * leaves out; getName picks the Japanese or English name by locale.
 */
package jp.valsadex.app.gardendiary;

class PartRecord {
	int id = 0;
	String name = "dummy";
	String nameEn = "dummy";
	int price = 0;
	boolean flagPlant = false;
	int plantGrowPercent = 0;
	int priority = 999;//並び順の優先度。小さいもの順に並ぶ
	int charmPoint = 0;//これごとの魅力度
	float water = 0;
	float nutrient = 0;
	float bacteria = 0;
	boolean pavementFlag = false;
	boolean waterFlag = false;
	boolean waterOnly = false;
	String desc = "dummy";
	String descEn = "dummy";
	
	public String getName() {
		return (AppUtils.isJapaneseLocale()) ? name : nameEn;
	}
}
