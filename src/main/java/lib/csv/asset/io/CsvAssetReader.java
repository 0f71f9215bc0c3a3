package lib.csv.asset.io;

import android.content.Context;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads CSV assets.
 */
public class CsvAssetReader {

	/**
	 * Reads every row of a UTF-8 CSV asset, the header row included. A leading BOM is dropped;
	 * quoted fields may hold commas, doubled quotes and line breaks.
	 */
	public static List<String[]> readAll(Context context, String name) {
		try (PushbackReader in = new PushbackReader(
				new InputStreamReader(context.getAssets().open(name), StandardCharsets.UTF_8))) {
			int first = in.read();
			if (first != -1 && first != '\uFEFF') {
				in.unread(first);
			}
			CSVReader reader = new CSVReaderBuilder(in)
					.withCSVParser(new RFC4180ParserBuilder().build()).build();
			return reader.readAll();
		} catch (IOException | CsvException e) {
			throw new IllegalStateException("Cannot read asset " + name, e);
		}
	}

	/** Every row of the CSV asset, the header row included (see readAll). */
	public static Iterable<String[]> readRows(Context context, String assetName) {
		return readAll(context, assetName);
	}
}
