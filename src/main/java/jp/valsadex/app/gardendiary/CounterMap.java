/*
 * HashMap of integer counters where addCount treats a missing key as zero, stores the sum and
 * returns it.
 */
package jp.valsadex.app.gardendiary;

import java.util.HashMap;

public class CounterMap extends HashMap< Integer, Integer > {

	public int addCount(int key, int increment) {
		
		Integer present = get(key);
		int count = (present != null ? present.intValue() : 0) + increment;

		this.put(key, count);

		return count;
	}
}
