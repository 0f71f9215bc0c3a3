package lib.util.csv.asset;

import android.content.Context;

/**
 * Reads CSV assets; the reading is done by lib.csv.asset.io.CsvAssetReader.
 */
public class CsvAssetReader {

	/** Every row of the CSV asset, the header row included (see lib.csv.asset.io.CsvAssetReader). */
	public static Iterable<String[]> read(Context context, String assetName) {
		return lib.csv.asset.io.CsvAssetReader.readAll(context, assetName);
	}
}
