/*
 * Stand-in for a.a.a.a.b, the app's shrunk CSV asset helper (a ProGuard-renamed library class
 * that is not served anywhere). It opens the asset through the Context and hands the parsing
 * on to opencsv (com.opencsv:opencsv).
 */
package a.a.a.a;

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

public class b {

	/**
	 * Reads every row of a UTF-8 CSV asset, the header row included. A leading BOM is dropped;
	 * quoted fields may hold commas, doubled quotes and line breaks.
	 */
	public static List<String[]> a(Context context, String name) {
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
}
