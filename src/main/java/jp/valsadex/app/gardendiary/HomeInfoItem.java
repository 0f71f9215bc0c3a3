/*
 * A single home-screen notice: its type picks the icon and its level picks the text color. It also
 * holds the message text and the creation time passed in.
 */
package jp.valsadex.app.gardendiary;

class HomeInfoItem {

	enum HomeInfoType {
		NONE,
		PRESENT_BOX,		// プレゼントボックス
		BAR_LOGIN,			// 常連
		MEMBER,				// メンバー
		ACHIEVEMENT,		// 実績
		FOOD,				// フード
		GOLD,				// ゴールド
		LAND,				// 菜園
		CHEAT_INFO,			// チケット期限
		ADFREE_INFO,		// 広告無料チケット期限
		MAX
	}

	enum HomeInfoLevel {
		INFORMATION,
		WARNING,
		DANGER,
		MAX
	}

	HomeInfoType type = HomeInfoType.NONE;
	HomeInfoLevel level = HomeInfoLevel.INFORMATION;
	String message = null;
	long timestamp = 0;

	HomeInfoItem(HomeInfoType type_, HomeInfoLevel level_, String message_, long timestamp) {

		type = type_;
		message = message_;
		this.timestamp = timestamp;
		level = level_;
	}
}
