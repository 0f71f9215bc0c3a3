/*
 * Pairs an item ID with a count; both fields are public and mutable.
 */
package jp.valsadex.app.gardendiary;

class ItemEntry {
	public GardenItem.ItemId item;
	public int count;

	ItemEntry(GardenItem.ItemId id, int count) {
		this.item = id;
		this.count = count;
	}
}
