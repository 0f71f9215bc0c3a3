/*
 * Keeps one weighted table per EventRoller.CollectionType, indexed by ordinal, and draws a value
 * from the chosen table with a roll below 1000.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

/**
 * カテゴリごとの確率テーブルから抽選します
 */
public class WeightedTableSet {
	ArrayList<PartySlot> tables = new ArrayList<PartySlot>();
	public int countMin;
	public int countMax;
	
	int pickCategory(EventRoller.CollectionType kind) {
		final int randValue = AppUtils.randomInt(1000);
		int result = pickEntry(kind, randValue);
		return result;
	}

	/**
	 * Same running-total rule as WeightedTable.pickByRoll; a roll at or above the table's total
	 * weight reaches the division by zero and throws ArithmeticException.
	 */
	public int pickEntry(final EventRoller.CollectionType category, int randValue) {
		PartySlot table = tables.get(category.ordinal());
		int sum = 0;
		for (WeightedEntry data : table.items) {
			sum += data.weight;
			if (randValue < sum)
				return data.value;
		}
		// 想定外エラー
		return 1 / 0;
	}
}
