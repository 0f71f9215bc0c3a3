package app.util.csv.asset;

import android.content.Context;

import java.util.List;

/**
 * Reads CSV assets; the reading is done by lib.csv.asset.io.CsvAssetReader.
 */
public class CsvReader {

	/** Every row of the CSV asset, the header row included (see lib.csv.asset.io.CsvAssetReader). */
	public static List<String[]> readAll(Context context, String assetName) {
		return lib.csv.asset.io.CsvAssetReader.readAll(context, assetName);
	}
}
