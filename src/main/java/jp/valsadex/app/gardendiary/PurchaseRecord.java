/*
 * Holds one item id and how many of it were bought.
 */
package jp.valsadex.app.gardendiary;

class PurchaseRecord{		// 日ごとの購入情報を格納するもの
	int itemId = 0;
	int count = 0;

	PurchaseRecord(int itemId, int count){
		this.itemId = itemId;
		this.count = count;
	}
}
