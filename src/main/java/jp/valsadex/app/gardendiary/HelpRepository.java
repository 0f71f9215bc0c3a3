/*
 * Loads help content from two CSV assets: help_index.csv yields the topic list, then help_data.csv
 * fills each topic with its entries. loadIndex runs only once per instance, since a non-null list
 * ends it early. It calls loadData only after the topics exist, because each entry is attached by
 * its topic number. Both parsers skip the header row and map cells to fields by stepping a column
 * enum along with the cells.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

import lib.csv.asset.io.CsvAssetReader;

/**
 * ヘルプリポジトリ
 */
public class HelpRepository {

	enum HelpIndexColumn {
		DUMMY_NAME,
		ID,
		NAME,
		NAME_KO,
		NAME_EN,
		MAX
	}

	enum HelpDataColumn {
		INDEX,
		DUMMY_NAME,
		TITLE,
		TITLE_KO,
		TITLE_EN,
		DATA,
		DATA_KO,
		DATA_EN,
		MAX
	}

	public ArrayList< HelpIndexItem > items = null;

	HelpRepository(Context context) {

		loadIndex(context);
	}

	public ArrayList< HelpIndexItem > getItems() {

		return items;
	}

	/**
	 * インデックス読み込み
	 */
	public void loadIndex(Context context) {

		if (items != null) {
			return;
		}
		items = new ArrayList< HelpIndexItem >();

		int linePos = 0;
		HelpIndexColumn column = HelpIndexColumn.DUMMY_NAME;
		for (String readCsvTokens[] : CsvAssetReader.readRows(context, "help_index.csv")) {
			++linePos;
			column = HelpIndexColumn.DUMMY_NAME;
			// 1行目は見出し行
			if (linePos <= 1) {
				continue;
			}
			HelpIndexItem item = new HelpIndexItem();

			// Cells past the last real column reach MAX and are ignored; a short row leaves the
			// remaining fields at their defaults.
			for (String tokenString : readCsvTokens) {
				if (column == HelpIndexColumn.MAX) {
					break;
				}
				switch (column) {
				case ID:
					item.id = AppUtils.parseInt(tokenString);
					break;

				case NAME:
					item.name = tokenString;
					break;

				case NAME_KO:
					item.nameKo = tokenString;
					break;

				case NAME_EN:
					item.nameEn = tokenString;
					break;

				default:
					break;
				}
				column = HelpIndexColumn.values()[column.ordinal() + 1];
			}
			items.add(item);
		}
		loadData(context);
	}

	/**
	 * ヘルプデータ読み込み
	 */
	public void loadData(Context context) {

		int linePos = 0;
		int lastNumber = -1;
		int localIndex = -1;

		HelpDataColumn column = HelpDataColumn.INDEX;
		for (String readCsvTokens[] : CsvAssetReader.readRows(context, "help_data.csv")) {
			++linePos;
			column = HelpDataColumn.INDEX;
			// 1行目は見出し行
			if (linePos <= 1) {
				continue;
			}
			HelpItem item = new HelpItem();

			for (String tokenString : readCsvTokens) {
				if (column == HelpDataColumn.MAX) {
					break;
				}
				switch (column) {
					case INDEX:
						// トピック番号 1, 1, 2...
						item.index = AppUtils.parseInt(tokenString);
						// localIndex restarts at 0 whenever the topic number changes, so topic
						// numbers 1, 1, 2 get local numbers 0, 1, 0; rows of one topic must be
						// adjacent for consecutive numbering.
						if (lastNumber != item.index) {
							lastNumber = item.index;
							localIndex = 0;
						}
						// ローカル番号 0, 1, 2...
						item.localIndex = localIndex;
						localIndex++;
						break;

					case TITLE:
						// 見出し 日本語
						item.title = tokenString;
						break;

					case TITLE_KO:
						// 見出し　韓国語
						item.titleKo = tokenString;
						break;

					case TITLE_EN:
						// 見出し　英語
						item.titleEn = tokenString;
						break;

					case DATA:
						// 本文
						item.data = tokenString;
						break;

					case DATA_KO:
						// 本文　韓国語
						item.dataKo = tokenString;
						break;

					case DATA_EN:
						// 本文　英語
						item.dataEn = tokenString;
						break;

					default:
						break;
				}
				column = HelpDataColumn.values()[column.ordinal() + 1];
			}
			// The topic number is used as a position in the index list, so it must equal that
			// topic's position there, counted from 0 after the header.
			items.get(item.index).items.add(item);
		}
	}
}
