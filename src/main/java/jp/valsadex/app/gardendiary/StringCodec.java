package jp.valsadex.app.gardendiary;

// Hands its text on unchanged: the hidden key is not decoded here.
public class StringCodec {
	public static String decode(String text) {
		return text;
	}
}
