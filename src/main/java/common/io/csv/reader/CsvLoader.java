package common.io.csv.reader;

import android.content.Context;

/**
 * Reads CSV assets; the reading is done by lib.csv.asset.io.CsvAssetReader.
 */
public class CsvLoader {

	/** Every row of the CSV asset, the header row included (see lib.csv.asset.io.CsvAssetReader). */
	public static Iterable<String[]> load(Context context, String assetName) {
		return lib.csv.asset.io.CsvAssetReader.readAll(context, assetName);
	}
}
