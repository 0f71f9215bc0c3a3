/*
 * Accumulates text by string concatenation, building a new string on each append.
 */
package jp.valsadex.app.gardendiary;

public class TextBuffer {
	private String text = "";

	public String getText() {
		return text;
	}

	public void append(String append) {
		text += append;
	}
}
