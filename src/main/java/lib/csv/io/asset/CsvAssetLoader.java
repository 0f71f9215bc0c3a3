package lib.csv.io.asset;

import android.content.Context;

/**
 * Reads CSV assets; the reading is done by a.a.a.a.b.
 */
public class CsvAssetLoader {

	/** Every row of the CSV asset, the header row included (see a.a.a.a.b). */
	public static Iterable<String[]> load(Context context, String assetName) {
		return a.a.a.a.b.a(context, assetName);
	}
}
