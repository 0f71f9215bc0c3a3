/*
 * Checks CounterMap.addCount: a missing key counts from zero, each call adds its delta (negative
 * ones too) and returns the new total, so key 7 goes 0+3=3, then 3-2=1, and get reports 1.
 */
package jp.valsadex.app.gardendiary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CounterMapTest {

	@Test
	public void addCountStartsMissingKeysAtZeroAndKeepsTotals() {
		CounterMap counts = new CounterMap();
		assertEquals(3, counts.addCount(7, 3));
		assertEquals(1, counts.addCount(7, -2));
		assertEquals(5, counts.addCount(8, 5));
		assertEquals(Integer.valueOf(1), counts.get(7));
	}
}
