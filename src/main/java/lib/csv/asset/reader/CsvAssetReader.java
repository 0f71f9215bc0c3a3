package lib.csv.asset.reader;

import android.content.Context;

/**
 * Reads CSV assets; the reading is done by a.a.a.a.b.
 */
public class CsvAssetReader {

	/** Every row of the CSV asset, the header row included (see a.a.a.a.b). */
	public static Iterable<String[]> readRows(Context context, String assetName) {
		return a.a.a.a.b.a(context, assetName);
	}

	/** Every row of the CSV asset, the header row included (see a.a.a.a.b). */
	public static Iterable<String[]> readAll(Context context, String assetName) {
		return a.a.a.a.b.a(context, assetName);
	}
}
