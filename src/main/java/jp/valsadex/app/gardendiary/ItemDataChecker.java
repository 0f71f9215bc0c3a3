/*
 * Checks that the item lists held in the live game state match what the item database stores, and
 * can repair some mismatches. checkItemData drives the run: it loads fresh lists from the
 * database, numbers and sorts the state lists by slotIndex, then checks those lists for duplicate
 * slotIndex values, compares them with the database lists item by item, and looks each warehouse
 * item up by its stored key. Every check writes into one static log string, which checkItemData
 * clears and getLog returns. Because the state lists are live, each one is numbered with
 * assignIndexes before sorting and later restored with sortByIndex.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ItemDataChecker {
    /**
     * Stores each item's current position in its index field, so that a later sortByIndex puts the
     * list back in this order. For items [A, B, C], A gets 0, B gets 1 and C gets 2. Unlike the
     * sorts, this does not lock the list.
     */
    public static void assignIndexes(ItemList list) {
        int count = list.items.size();
        for (int i = 0; i < count; i++) {
            list.items.get(i).index = i;
        }
    }

    /**
     * Sorts the items by ascending index while holding the list's monitor. Collections.sort is
     * stable, so items with equal indexes keep their relative order.
     */
    public static void sortByIndex(ItemList list) {
        synchronized (list) {
            Collections.sort(list.items, new Comparator<GardenItem>() {
                private int compareByIndex(GardenItem arg0,
                                           GardenItem arg1) {
                    // Comparing with > and < instead of subtracting keeps the sign right for any
                    // int values, where a difference such as Integer.MAX_VALUE - (-1) would
                    // overflow.
                    if (arg0.index > arg1.index) {
                        return 1;
                    } else if (arg0.index < arg1.index) {
                        return -1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int compare(GardenItem arg0, GardenItem arg1) {
                    return compareByIndex(arg0, arg1);
                }

            });
        }
    }

    /**
     * Sorts the items by ascending slotIndex. Equal slotIndex values end up next to each other,
     * which checkUniqueId and repairItemData depend on. It also lines up the database and state
     * lists position by position for compareItemLists.
     */
    public static void sortByUniqueId(ItemList list) {
        synchronized (list) {
            Collections.sort(list.items,
                    new Comparator<GardenItem>() {

                        private int compareByUniqueId(GardenItem arg0,
                                                      GardenItem arg1) {
                            if (arg0.slotIndex > arg1.slotIndex) {
                                return 1;
                            } else if (arg0.slotIndex < arg1.slotIndex) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }

                        @Override
                        public int compare(GardenItem arg0, GardenItem arg1) {
                            return compareByUniqueId(arg0, arg1);
                        }

                    });
        }
    }

    /**
     * Shared by every method here and never locked. It keeps growing across calls until
     * checkItemData resets it.
     */
    private static String log = "";

    public static String getLog() { return log; }

    private static void appendLog(String key, String msg) {
        // Each message starts with a newline, so a non-empty log always begins with "\n".
        log+= "\n" + msg;
        AppUtils.logDebugRaw(key, msg);
    }

    /**
     * Returns true only when all checks pass: no duplicate slotIndex in either state list, both
     * state lists equal to their database lists, and every warehouse item found by its key. A
     * failed check does not stop the run, so the log collects every problem.
     */
    public static boolean checkItemData(Context context) {

        log = "";
        long beforeTime = AppUtils.currentTimeMillis();

        AppUtils.logDebugRaw("checkItemData", "START------------------------------------------------------------------");

        final ItemList itemHanger = new ItemList();
        // A fresh database copy of the STATUS items, used as the reference for the warehouse list
        // in the game state.
        itemHanger.loadItems(context, ItemDatabase.ItemCategory.STATUS, 999999999);
        ItemDataChecker.sortByUniqueId(itemHanger);

        GameState states = GameState.getInstance(context);

        ItemList itemHangerState = states.getItemWarehouse();
        // Numbering has to come before the slotIndex sort, or the warehouse order could not be
        // restored before the lookup below.
        ItemDataChecker.assignIndexes(itemHangerState);
        ItemDataChecker.sortByUniqueId(itemHangerState);

        // 重複のチェック
        boolean result = ItemDataChecker.checkUniqueId(itemHangerState);

        // データの比較
        if(! ItemDataChecker.compareItemLists(itemHanger, itemHangerState)) {
            appendLog("checkItemData", "invalid Hanger Item DB !!!!!!!!!!! ERROR !!!!!!!!!!!!!!");

            result = false;
        }

        // 所持品のdbidとitemidが一致しているか調査
        ItemDataChecker.sortByIndex(itemHangerState);
        if(!ItemDataChecker.checkItemByDBID(context, itemHangerState)) {
            appendLog("checkItemData", "invalid checkItemByDBID !!!!!!!!!!! ERROR !!!!!!!!!!!!!!");

            if(result) {
                result = false;
            }
        }

        // プレゼントボックス
        final ItemList presentBox = new ItemList();
        // Repeats the same load, number, sort and compare steps for the PRESENT category against
        // the game state's present box.
        presentBox.loadItems(context, ItemDatabase.ItemCategory.PRESENT, 999999999);
        ItemDataChecker.sortByUniqueId(presentBox);

        ItemList presentBoxState = states.getPresentBox();
        ItemDataChecker.assignIndexes(presentBoxState);
        ItemDataChecker.sortByUniqueId(presentBoxState);

        if(!checkUniqueId(presentBoxState)) {
            result = false;
        }

        // データの比較
        if(! ItemDataChecker.compareItemLists(presentBox, presentBoxState)) {
            appendLog("checkItemData", "invalid PresentBox Item DB !!!!!!!!!!! ERROR !!!!!!!!!!!!!!");

            result = false;
        }
        // Puts the live present box back in its original order. Its result plays no part in the
        // return value.
        ItemDataChecker.sortByIndex(presentBoxState);

        AppUtils.logSequenceTime(context, beforeTime, "checkItemData");
        AppUtils.logDebugRaw("checkItemData", "END  ------------------------------------------------------------------");

        return result;
    }

    /**
     * Counts each item whose slotIndex equals the one just before it. The list must already be
     * sorted by slotIndex. For 3, 5, 5, 5, 7 the count is 2, because each extra copy is counted
     * once. The total is logged even when it is zero.
     */
    public static boolean checkUniqueId(ItemList list) {

        boolean result = false;

        int duplicatedCount = 0;

        synchronized (list) {
            int lastId = -1;

            for(GardenItem item : list.items) {
                if(lastId == item.slotIndex) {
                    appendLog("checkUniqueId", "DUPLICATED!!!! :" + item.slotIndex + " " + item.getName());
                    duplicatedCount ++;
                }
                lastId = item.slotIndex;
            }
        }

        appendLog("checkUniqueId", "DUPLICATED ERROR:" + duplicatedCount + " ****!!!!");

        if(duplicatedCount == 0)
            result = true;

        return result;
    }

    /**
     * Compares the two lists position by position, so both must be sorted the same way. A size
     * mismatch returns false at once, with only the two sizes logged. errorCount is the total so
     * far. itemErrorCount starts from it, so any difference between the two shows the current item
     * failed. If errorCount is 2 and an item differs in plus and seed, itemErrorCount becomes 4,
     * "error item" is logged, and errorCount carries 4 forward.
     */
    public static boolean compareItemLists(ItemList list1, ItemList list2) {

        boolean result = false;

        ArrayList<GardenItem> items1 = list1.items;
        ArrayList<GardenItem> items2 = list2.items;

        if(items1.size() != items2.size()) {
            appendLog("checkList", String.format("invalidate size DB:%d != List:%d", items1.size(), items2.size() ));
            return result;
        }

        int errorCount = 0;

        int count = items1.size();

        for (int ii = 0; ii < count; ii++) {

            int itemErrorCount = errorCount;

            GardenItem item1 = items1.get(ii);
            GardenItem item2 = items2.get(ii);

            if (item1.slotIndex != item2.slotIndex) {
                appendLog("checkList", String.format("unique_id %d != %d", item1.slotIndex, item2.slotIndex));
                itemErrorCount++;
            }
            if (item1.itemIdOrdinal != item2.itemIdOrdinal) {
                appendLog("checkList", String.format("item_id %d != %d", item1.itemIdOrdinal, item2.itemIdOrdinal));
                itemErrorCount++;
            }
            // effect is compared by identity with !=. Only its ordinal is logged, which is how the
            // enum's value gets printed.
            if (item1.effect != item2.effect) {
                appendLog("checkList", String.format("crystal_type %d != %d", item1.effect.ordinal(), item2.effect.ordinal()));
                itemErrorCount++;
            }
            if (item1.plus != item2.plus) {
                appendLog("checkList", String.format("crystal_plus %d != %d", item1.plus, item2.plus));
                itemErrorCount++;
            }
            if (item1.seed != item2.seed) {
                appendLog("checkList", String.format("color %d != %d", item1.seed, item2.seed));
                itemErrorCount++;
            }
            if (item1.seed2 != item2.seed2) {
                appendLog("checkList", String.format("color2 %d != %d", item1.seed2, item2.seed2));
                itemErrorCount++;
            }
            if (item1.boosted != item2.boosted) {
                appendLog("checkList", String.format("flag_equip %b != %b", item1.boosted, item2.boosted));
                itemErrorCount++;
            }
            if (item1.cursed != item2.cursed) {
                appendLog("checkList", String.format("flag_cursed %b != %b", item1.cursed, item2.cursed));
                itemErrorCount++;
            }
            if (item1.identified != item2.identified) {
                appendLog("checkList", String.format("flag_identified %b != %b", item1.identified, item2.identified));
                itemErrorCount++;
            }
            if (item1.dungeonId != item2.dungeonId) {
                appendLog("checkList", String.format("dungeon_id %d != %d", item1.dungeonId, item2.dungeonId));
                itemErrorCount++;
            }
            if (item1.dungeonFloor != item2.dungeonFloor) {
                appendLog("checkList", String.format("dungeon_floor %d != %d", item1.dungeonFloor, item2.dungeonFloor));
                itemErrorCount++;
            }
            if (item1.nameId != item2.nameId) {
                appendLog("checkList", String.format("name_id %d != %d", item1.nameId, item2.nameId));
                itemErrorCount++;
            }
            if (item1.power != item2.power) {
                appendLog("checkList", String.format("count_use %d != %d", item1.power, item2.power));
                itemErrorCount++;
            }
            if (item1.slotDamage != item2.slotDamage) {
                appendLog("checkList", String.format("punch_damage %d != %d", item1.slotDamage, item2.slotDamage));
                itemErrorCount++;
            }
            if (item1.effectMask != item2.effectMask) {
                appendLog("checkList", String.format("flag_magic %d != %d", item1.effectMask, item2.effectMask));
                itemErrorCount++;
            }
            if (item1.treasureId != item2.treasureId) {
                appendLog("checkList", String.format("treasure_item_id %d != %d", item1.treasureId, item2.treasureId));
                itemErrorCount++;
            }
            // compareTo calls item1.name, so item1.name must be non-null, and a null item2.name
            // would throw as well.
            if (item1.name.compareTo(item2.name) != 0) {
                appendLog("checkList", String.format("client_name %s != %s", item1.name, item2.name));
                itemErrorCount++;
            }

            // This log runs before the equipment checks, so an item that differs only in its wear
            // data is not reported here.
            if (errorCount != itemErrorCount) {
                appendLog("checkList", "error item: " + item1.getName() + ":" + item1.slotIndex);
            }

            // The labeled block lets a one-sided null end the equipment comparison early. Going on
            // would mean dereferencing the null side.
            equip_compare:
            {
                DungeonEntity c1 = item1.wear;
                DungeonEntity c2 = item2.wear;

                // When both items have no wear, there is nothing to compare and no error is
                // counted.
                if ((c1 != null) || (c2 != null)) {

                    if (((c1 == null) && (c2 != null)) ||
                            ((c1 != null) && (c2 == null))) {
                        appendLog("checkList", "equip is invalid");
                        itemErrorCount++;
                        break equip_compare;
                    }

                    if (c1.state != c2.state) {
                        appendLog("checkList", String.format("equip plus_num %d != %d", c1.state, c2.state));
                        itemErrorCount++;
                    }
                    if (c1.depth != c2.depth) {
                        appendLog("checkList", String.format("equip max_plus_num %d != %d", c1.depth, c2.depth));
                        itemErrorCount++;
                    }
                    if (c1.info != c2.info) {
                        appendLog("checkList", String.format("equip info 1 != 2"));
                        itemErrorCount++;
                    }
                    if (c1.kind != c2.kind) {
                        appendLog("checkList", String.format("equip kind 1 != 2"));
                        itemErrorCount++;
                    }

                    CrystalSlots s1 = c1.inventory;
                    CrystalSlots s2 = c2.inventory;

                    if ((s1 != null) || (s2 != null)) {

                        // Exactly one side has no slot container. That counts as one error, and
                        // the per-slot checks are skipped.
                        if (((s1 == null) && (s2 != null)) ||
                                ((s1 != null) && (s2 == null))) {
                            appendLog("checkList", "slot is invalid");
                            itemErrorCount++;
                            break equip_compare;
                        }

                        if (s1.getMaxSlotNum() != s2.getMaxSlotNum()) {
                            appendLog("checkList", String.format("equip max_slot_num %d != %d", s1.getMaxSlotNum(), s2.getMaxSlotNum()));
                            itemErrorCount++;
                        }
                        if (s1.getMaxSlotExpandNum() != s2.getMaxSlotExpandNum()) {
                            appendLog("checkList", String.format("equip max_slot_expand_num %d != %d", s1.getMaxSlotExpandNum(), s2.getMaxSlotExpandNum()));
                            itemErrorCount++;
                        }

                        ArrayList<CrystalSlot> l1 = s1.getSlots();
                        ArrayList<CrystalSlot> l2 = s2.getSlots();

                        if ((l1 != null) || (l2 != null)) {

                            // A missing slot list on only one side counts as one error. Unlike the
                            // checks above, it does not break out, but nothing else runs after it
                            // in this block.
                            if (((l1 == null) && (l2 != null)) ||
                                    ((l1 != null) && (l2 == null))) {
                                appendLog("checkList", "getSlot_list is invalid");
                                itemErrorCount++;
                            } else {

                                // If the two slot lists differ in length, no slot is compared one
                                // by one. The log reuses the expand-number label for the two
                                // sizes.
                                if (l1.size() != l2.size()) {
                                    appendLog("checkList", String.format("equip max_slot_expand_num %d != %d", l1.size(), l2.size()));
                                    itemErrorCount++;
                                } else {

                                    int count2 = l1.size();
                                    for (int kk = 0; kk < count2; kk++) {

                                        CrystalSlot b1 = l1.get(kk);
                                        CrystalSlot b2 = l2.get(kk);

                                        if (b1.getStoneId() != b2.getStoneId()) {
                                            appendLog("checkList", String.format("equip getItemUniqueId %d != %d", b1.getStoneId(), b2.getStoneId()));
                                            itemErrorCount++;
                                        }
                                        // The crystal id is compared by identity and logged by
                                        // ordinal.
                                        if (b1.getCrystalId() != b2.getCrystalId()) {
                                            appendLog("checkList", String.format("equip getCrystal_id %d != %d", b1.getCrystalId().ordinal(), b2.getCrystalId().ordinal()));
                                            itemErrorCount++;
                                        }
                                        if (b1.getCrystalPower() != b2.getCrystalPower()) {
                                            appendLog("checkList", String.format("equip getCrystal_power %d != %d", b1.getCrystalPower(), b2.getCrystalPower()));
                                            itemErrorCount++;
                                        }
                                    }
                                    // This compares with the item's total, so the NG line also
                                    // reports items whose earlier, non-equipment fields differed.
                                    // It is reached only when both slot lists exist and are the
                                    // same length.
                                    if (errorCount != itemErrorCount) {
                                        appendLog("checkList", String.format("NG: %s (UID:%d)", item1.getName(), item1.slotIndex));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The count for the next item starts from this item's total.
            errorCount = itemErrorCount;
        }

        appendLog("checkList", "ERROR: " + errorCount + " *************");
        if(errorCount == 0)
            result = true;

        return result;
    }

    /**
     * Sets each item's boosted flag to whether the item is in use. First it checks whether any
     * party character holds the item's slotIndex. Only when none does, it looks through every
     * item's wear slots for a stone with that slotIndex. An item is saved only when its flag
     * changes. A use count of 2 or more is logged but not repaired.
     */
    public static void repairEquipFlags(Context context, ItemList list) {

        PartyManager party = GameState.getInstance(context).characterStore;
        synchronized (list) {
            for(GardenItem item : list.items) {
                int equipCount = 0;
                boolean equipped = false;
                for(PartyMember character : party.getCharacters()) {
                    if(character.hasItemById(item.slotIndex))
                    {
                        equipCount ++;
                        equipped = true;
                    }
                }
                // If a character already holds the item, the slots are never searched, so
                // equipCount then counts only characters.
                if(equipCount == 0) {
                    // スロットからも検索する
                    for(GardenItem tmpItem : list.items) {
                        if(tmpItem.wear != null && tmpItem.wear.inventory != null) {
                            for(CrystalSlot slot : tmpItem.wear.inventory.getSlots()) {
                                if(slot.getStoneId() == item.slotIndex) {
                                    equipCount ++;
                                    equipped = true;
                                }
                            }
                        }
                    }
                }

                if(equipped != item.boosted) {
                    appendLog("checkUniqueId", "REPAIR EQUIP_FLAG :" + item.getName() + " " + item.slotIndex + " : " + item.boosted + " > " + equipped);
                    item.boosted = equipped;

                    // Saves the item to the database under the list's own saveSlot, so the repair
                    // lasts.
                    ItemDatabase.saveItem(context, list.saveSlot, item);
                }
                if(equipCount >= 2) {
                    appendLog("checkUniqueId", "INVALID COUNT EQUIP :" + equipCount);
                }
            }
        }
    }

    /**
     * Gives every duplicate after the first a free slotIndex and saves it, then restores the
     * original order. lastId is not updated after a repair, so in a run of 5, 5, 5 the second and
     * third items are both compared with 5 and both get new ids.
     */
    public static void repairItemData(Context context, ItemList state) {

        ItemDataChecker.assignIndexes(state);
        ItemDataChecker.sortByUniqueId(state);

        int lastId = -1;
        for(GardenItem item : state.items) {
            if(lastId == item.slotIndex) {

                final int oldId = item.slotIndex;
                // Once this item gets a new id, the list is no longer fully sorted by slotIndex.
                // That is harmless here, because only lastId matters for the rest of the loop.
                item.slotIndex = state.findFreeId();

                ItemDatabase.saveItem(context, state.saveSlot, item);

                appendLog("checkUniqueId", "REPAIR ID :" + oldId + " > " + item.slotIndex);
                continue;
            }

            lastId = item.slotIndex;
        }

        // This duplicate count runs on the list as it stands after the repairs, which now holds
        // the newly assigned ids.
        ItemDataChecker.checkUniqueId(state);
        ItemDataChecker.sortByIndex(state);
    }

    /**
     * For each item, loads the STATUS rows stored under the item's lastUsedTime, the value logged
     * as dbid. Exactly one row must come back. A null result, zero rows and more than one row each
     * fail. Every item is checked even after a failure, so all problems are logged. The database
     * is opened once for the whole loop and closed after it.
     */
    public static boolean checkItemByDBID(Context context, ItemList list) {

        boolean result = true;
        ItemDatabase db = new ItemDatabase(context);

        synchronized (list) {

            int count = list.items.size();

            for(int ii = 0; ii < count; ii++) {
                GardenItem item = list.items.get(ii);

                ArrayList<GardenItem> items = db.loadItem(context, ItemDatabase.ItemCategory.STATUS, item.lastUsedTime);

                if(items == null) {
                    appendLog("checkItemByDBID", "NOT FOUND :" + item.getName() + " dbid:" + item.lastUsedTime);
                    result = false;
                } else if(items.size() > 1) {
                    appendLog("checkItemByDBID", "DUPLICATED ITEM :" + items.size() + "*** " + item.getName() + " dbid:" + item.lastUsedTime);
                    result = false;
                } else if(items.size() == 0) {
                    appendLog("checkItemByDBID", "NOT FOUND (count=0):" + item.getName() + " dbid:" + item.lastUsedTime);
                    result = false;
                } else {

                    GardenItem dbItem = items.get(0);
                    // Because this is an else-if chain, a slotIndex mismatch is reported only when
                    // the itemIdOrdinal values match.
                    if(item.itemIdOrdinal != dbItem.itemIdOrdinal) {
                        appendLog("checkItemByDBID", "DIFFERENCE ITEM_ID :" + item.getName() + " dbid:" + item.lastUsedTime + " != " + dbItem.getName());
                        result = false;

                    } else if(item.slotIndex != dbItem.slotIndex) {
                        appendLog("checkItemByDBID", "DIFFERENCE UNIQUE_ID :" + item.getName() + " dbid:" + item.lastUsedTime + " uid:" + item.slotIndex + " != " + dbItem.getName() + " uid:" + dbItem.slotIndex);
                        result = false;
                    }
                }
            }
        }

        db.close();

        return result;
    }
}
