package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

/**
 * テキスト　スタイル化クラス
 */
class TextStyle {

	/**
	 * Effect kinds a style may list, several at once.
	 */
	public enum TextEffect {
		NORMAL,		// 通常
		COLOR,		// 色付き
		COLOR2,		// 色付き２
		SHADOW		// 影
	}

	// 太字
	boolean bold = false;
	// 斜体
	boolean italic = false;

	// エフェクト一覧
	ArrayList< TextEffect > effects = new ArrayList< TextEffect >();
}
