/*
 * Plain holder for one magic.csv row: id, MP cost, turns.
 */
package jp.valsadex.app.gardendiary;

// 魔法一覧テーブル
class MagicRecord {
	int magicId;
	int mp;
	int turn;
}
