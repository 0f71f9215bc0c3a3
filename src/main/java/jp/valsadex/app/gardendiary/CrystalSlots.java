/*
 * Holds an owner item's list of crystal sockets with two counts: unlockedCount, the sockets
 * granted, and capacity, the most that may be granted. Sockets are built all at once by openSlots
 * or one at a time by unlock, each bound to the current owner item. bindItem, repair and
 * releaseSlots pass an item list to each socket's refresh.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

public class CrystalSlots {

    private ArrayList<CrystalSlot> slots = new ArrayList<CrystalSlot>();
    private int unlockedCount;
    private int capacity;
    private GardenItem item;

    private void addSlot() {
        CrystalSlot slot = new CrystalSlot();
        slot.setItem(item);
        slots.add(slot);
    }

    public int count() {
        return slots.size();
    }

    /**
     * Only records the count; the socket list is left unchanged.
     */
    public void setMax(int slots) {
        openSlots(slots, false);
    }

    public void openSlots(int slots, boolean build) {
        this.unlockedCount = slots;
        if (build) {
            this.slots.clear();
            for (int i = 0; i < slots; i++) {
                addSlot();
            }
        }
    }

    public void add(GardenItem item) {
        // Only replaces the owner field; sockets already created keep their previous owner until
        // bindItem runs.
        this.item = item;
    }

    public void bindItem(GardenItem item, ItemList slotSet) {
        this.item = item;
        for (CrystalSlot slot: slots) {
            slot.setItem(item);
            slot.refresh(slotSet);
        }
    }

    public void repair(ItemList slotSet) {
        if (slots.size() == 0) {
            return;
        }
        // Frees the last socket's stone before removing the socket, then saves the owner.
        slots.get(slots.size() - 1).refresh(slotSet, -1);
        slots.remove(slots.size() - 1);
        ItemDatabase.saveItem(GameState.peekInstance().getContext(), slotSet.saveSlot, item);
    }

    public void setMaxExpand(int slots) {
        this.capacity = slots;
    }

    public void releaseSlots(ItemList slotSet) {
        for (CrystalSlot slot: slots) {
            slot.refresh(slotSet, -1);
        }
    }

    public boolean canUnlock() {
        return this.unlockedCount < this.capacity;
    }

    /**
     * After adding, unlockedCount is reset to the list size, so it tracks the built sockets rather
     * than adding one to the old count.
     */
    public boolean unlock() {
        if (!canUnlock()) {
            return false;
        }
        addSlot();
        this.unlockedCount = slots.size();
        ItemDatabase.saveItem(GameState.peekInstance().getContext(),
                ItemDatabase.ItemCategory.STATUS, item);
        return true;
    }

    public int getMaxSlotNum() {
        return this.unlockedCount;
    }

    public int getMaxSlotExpandNum() {
        return this.capacity;
    }

    public ArrayList<CrystalSlot> getSlots() {
        return slots;
    }

    public int countUsedSlots() {
        int used = 0;
        for (CrystalSlot slot: slots) {
            if (!slot.isEmpty()) {
                used++;
            }
        }
        return used;
    }

    /**
     * Stops at the first socket whose isValid returns false, which is one holding a JUWEL stone;
     * sockets checked before it may have had non-JUWEL stones cleared.
     */
    public boolean isDamaged() {
        for (CrystalSlot slot: slots) {
            if (!slot.isValid()) {
                return true;
            }
        }
        return false;
    }
}
