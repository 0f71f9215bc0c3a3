/*
 * Holds one dungeon entity's depth, state, item info, item and category, plus a CrystalSlots
 * inventory that the GardenItem constructor seeds with that item.
 */
package jp.valsadex.app.gardendiary;

public class DungeonEntity {
    protected int depth;
    protected int state =0;
    protected ItemInfo info = null;
    protected GardenItem item = null;
    protected ItemInfo.ItemCategory kind= ItemInfo.ItemCategory.UNKNOWN;
    protected CrystalSlots inventory= new CrystalSlots();

    DungeonEntity() {}

    DungeonEntity(GardenItem hero) {
        inventory.add(hero);
    }
}
