package util.csv.asset.loader;

import android.content.Context;

/**
 * Reads CSV assets; the reading is done by a.a.a.a.b.
 */
public class CsvLoader {

	/** Every row of the CSV asset, the header row included (see a.a.a.a.b). */
	public static String[][] load(Context context, String assetName) {
		return a.a.a.a.b.a(context, assetName).toArray(new String[0][]);
	}
}
