/*
 * Help topic holding its entries; in a Japanese locale the Japanese name is shown, otherwise the
 * English one.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

class HelpIndexItem {

	int id = 0;
	String name = "";
	String nameKo = "";
	String nameEn = "";
	ArrayList< HelpItem > items = new ArrayList< HelpItem >();

	String getLocalizedName() {

		String result;

		if (AppUtils.isJapaneseLocale()) {
			result = name;
		} else {
			result = nameEn;
		}
		return result;
	}
}
