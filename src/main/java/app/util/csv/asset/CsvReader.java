package app.util.csv.asset;

import android.content.Context;

import java.util.List;

/**
 * Reads CSV assets; the reading is done by a.a.a.a.b.
 */
public class CsvReader {

	/** Every row of the CSV asset, the header row included (see a.a.a.a.b). */
	public static List<String[]> readAll(Context context, String assetName) {
		return a.a.a.a.b.a(context, assetName);
	}
}
