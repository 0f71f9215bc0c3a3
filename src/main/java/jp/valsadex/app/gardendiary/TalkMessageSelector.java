/*
 * Loads talk.csv once into lines that each hold a sex, a message type, and Japanese and English
 * text, then picks lines for a party member. Each pick collects the distinct types for the
 * member's sex, then records in matchIndexes the lines matching that sex and one type. That type
 * is 0 for opening messages; otherwise it is derived from weight, bust and hip. pickMessage
 * returns the first match and pickMessageRandom a random one, both reading the shared matchIndexes
 * that each call overwrites.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import lib.csv.io.asset.CsvAssetLoader;

/**
 * talk.csv を読み込み、キャラクターの体格に応じたメッセージを取得します。
 */
public class TalkMessageSelector {
	private static TalkMessageSelector instance;

	class TalkLine {
		private int sex;
		private int type = 0;

		private String jpText = "";
		private String enText = "";

		/**
		 * Japanese text under a Japanese locale, English text otherwise.
		 */
		public String getText() {
			if (AppUtils.isJapaneseLocale()) {
				return jpText;
			} else {
				return enText;
			}
		}

		public boolean matches(int sex2, int type) {
			if (sex == sex2 && this.type == type)
				return true;
			return false;
		}
	}

	enum TalkColumn {
		DUMMY_ID, // 未使用
		DUMMY_SEX, // 未使用
		DUMMY_TYPE, // 未使用
		SEX, // 性別
		TYPE, // メッセージ種別
		MSG_JP, // 日本語メッセージ
		MSG_EN, // 英語メッセージ
		MAX
	}

	/**
	 * Positions in lines of the matches found by the last filterLines call.
	 */
	private ArrayList<Integer> matchIndexes = new ArrayList<Integer>();
	/**
	 * Distinct types for one sex, refilled by filterByType.
	 */
	private HashSet<Integer> filteredIds = new HashSet<Integer>();
	private ArrayList<TalkLine> lines = new ArrayList<TalkLine>();

	TalkMessageSelector(Context context) {
		loadTable(context);
	}

	public static String getMessage(Context context, PartyMember member) {
		TalkMessageSelector manager = getInstance(context);
		return manager.pickMessage(member);
	}

	public static String getMessageFor(Context context, PartyMember member, boolean addFirstMessage) {
		return getInstance(context).pickMessageRandom(member, addFirstMessage);
	}

	/**
	 * Returns the first type 0 line for the member's sex in file order, so at least one such line
	 * is needed.
	 */
	private String pickMessage(PartyMember member) {
		// 頭のメッセージだけをヒットさせる
		filterLines(member, true);
		int lineIndex = matchIndexes.get(0);
		return lines.get(lineIndex).getText();
	}

	/**
	 * With addFirstMessage set, the first type 0 match is left out of the draw; otherwise any line
	 * of the derived type can be chosen.
	 */
	private String pickMessageRandom(PartyMember member, boolean addFirstMessage) {
		filterLines(member, addFirstMessage);
		int idx;
		if (addFirstMessage == true) {
			// 先頭を除いて選ぶ
			idx = AppUtils.randomInt(matchIndexes.size() - 1) + 1;
		} else {
			// ランダムにメッセージ一つ選ぶ
			idx = AppUtils.randomInt(matchIndexes.size());
		}
		int lineIndex = matchIndexes.get(idx);
		return lines.get(lineIndex).getText();
	}

	public static TalkMessageSelector getInstance(Context context) {
		if (instance == null) {
			instance = new TalkMessageSelector(context);
		}
		return instance;
	}

	/**
	 * 性別が一致する行の種別を重複なしで集める
	 */
	private void filterByType(int sex) {
		filteredIds.clear();
		for (TalkLine line : lines) {
			if (line.sex == sex) {
				filteredIds.add(line.type);
			}
		}
	}

	/**
	 * Example: weight 45, bust 80 and hip 85 give 45 + 80,000 + 850 = 80,895.
	 */
	private int messageKey(PartyMember chara) {
		// 体格から選択用の値を作る
		return chara.getParam(PartyMember.Param.WEIGHT)
				+ (chara.getParam(PartyMember.Param.BUST) * 1000)
				+ (chara.getParam(PartyMember.Param.HIP) * 10);
	}

	private void loadTable(Context context) {
		Iterator<?> it = CsvAssetLoader.load(context,
				"talk.csv").iterator();
		lines.clear();
		int line = 0;
		while (it.hasNext()) {
			// Columns map by position in TalkColumn order. The first three are read and ignored,
			// columns after MSG_EN are skipped, and missing trailing columns leave type 0 and
			// empty text.
			String[] token = (String[]) it.next();
			++line;
			TalkColumn dest = TalkColumn.DUMMY_ID;
			// 1行目は見出し
			if (line > 1) {
				TalkLine entry = new TalkLine();
				for (String text : token) {
					if (dest == TalkColumn.MAX)
						break;
					switch (dest) {
					case SEX:
						entry.sex = AppUtils.parseInt(text);
						break;
					case TYPE:
						entry.type = AppUtils.parseInt(text);
						break;
					case MSG_JP:
						entry.jpText = text;
						break;
					case MSG_EN:
						entry.enText = text;
						break;
					default:
						break;
					}
					dest = TalkColumn.values()[dest.ordinal() + 1];
				}
				lines.add(entry);
			}
		}
		return;
	}

	private void filterLines(PartyMember member, boolean addFirstMessage) {
		int sex = member.getParam(PartyMember.Param.SEX);
		filterByType(sex);
		int type = 0;
		if (addFirstMessage == false) {
			// 体格の値を種別の数で割った余り+1
			int i = 1 + messageKey(member) % (filteredIds.size() - 1);
			// The index runs from 1 to n-1 for n distinct types, so array position 0 is never
			// picked and n must be at least 2; n = 4 with key 80,895 gives 1 + 80,895 % 3 = 1.
			type = ((Integer) filteredIds.toArray()[i]).intValue();
		}
		matchIndexes.clear();
		int idx = 0;
		for (TalkLine line : lines) {
			if (line.matches(sex, type) == true) {
				matchIndexes.add(idx);
			}
			++idx;
		}
	}
}
