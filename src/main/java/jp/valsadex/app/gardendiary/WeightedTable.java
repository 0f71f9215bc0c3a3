/*
 * Picks a value from entries by running weight total against a roll below 1000.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

public class WeightedTable {
	public int minValue;
	public int maxValue;
	public int totalWeight;
	ArrayList<WeightedEntry> entries = new ArrayList<WeightedEntry>();

	public int rollRandom() {
		return pickByRoll(AppUtils.sharedRandom.nextInt(1000));
	}

	/**
	 * Weights 600, 300 and 100 map rolls 0-599, 600-899 and 900-999 to the three values. A roll
	 * not below the total reaches the division by zero, which throws ArithmeticException.
	 */
	public int pickByRoll(int val) {
		int total = 0;
		for (WeightedEntry data : entries) {
			total += data.weight;
			if (val < total) {
				return data.value;
			}
		}

		// 想定しない値
		AppUtils.logDebugObject(this, "!!!!!!!!!!!!!! invalid data r:" + val);
		return 1 / 0;
	}

	public int rollValue() {
		return pickByRoll(AppUtils.randomInt(1000));
	}
}
