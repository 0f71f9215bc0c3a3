package jp.valsadex.app.gardendiary;

/**
 * One help topic read from help_data.csv: its index entry (index), its place inside that entry
 * (localIndex), and its title and text per language.
 */
class HelpItem {

	int index = 0;
	int localIndex = 0;
	String title = "";
	String titleKo = "";
	String titleEn = "";
	String data = "";
	String dataKo = "";
	String dataEn = "";

	/**
	 * As in HelpIndexItem, every locale but Japanese gets the English text.
	 */
	String getTitle() {

		return AppUtils.isJapaneseLocale() ? title : titleEn;
	}

	String getMessage() {

		return AppUtils.isJapaneseLocale() ? data : dataEn;
	}
}
