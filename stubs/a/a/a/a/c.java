/*
 * Stand-in for a.a.a.a.c, the app's shrunk (ProGuard-renamed) copy of opencsv's CSVWriter.
 * It hands on to com.opencsv.CSVWriter.
 */
package a.a.a.a;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

public class c extends CSVWriter {

	public c(Writer writer) {
		super(writer);
	}

	/** Writes one row. */
	public void a(String[] row) {
		writeNext(row);
	}

	/** Flushes the rows written so far. */
	public void a() throws IOException {
		flush();
	}
}
