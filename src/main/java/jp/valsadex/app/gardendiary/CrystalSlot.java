/*
 * Models one crystal socket of an owner item. It holds the uid of a stone item, plus that stone's
 * effect and plus level, copied when the stone is bound. refresh releases the previous stone by
 * clearing its boosted flag, binds the new one, and saves both stones and the owner through
 * ItemDatabase. isValid checks the bound stone against the warehouse, and the static iconFor maps
 * a status effect to its socket icon.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class CrystalSlot {
    /**
     * Effects of one family share an icon, so FIRE and HIGH_FIRE both give the fire icon, while
     * HIGH_AID gives the heal icon rather than the aid one. NONE and any effect not listed fall to
     * the empty icon.
     */
    public static int iconFor(GardenItem.StatusEffect effect) {
        int icon = R.drawable.button_icon_ms_empty;
        switch (effect) {
        case HEAL:
        case HIGH_HEAL:
        case HIGH_AID:
            icon = R.drawable.button_icon_ms_heal;
            break;
        case AID:
            icon = R.drawable.button_icon_ms_aid;
            break;
        case STEAL:
        case HIGH_STEAL:
            icon = R.drawable.button_icon_ms_steal;
            break;
        case IDENTIFY:
            icon = R.drawable.button_icon_ms_identify;
            break;
        case RETURN:
            icon = R.drawable.button_icon_ms_return;
            break;
        case ELIXIR:
        case HIGH_ELIXIR:
            icon = R.drawable.button_icon_ms_elixir;
            break;
        case FLY:
            icon = R.drawable.button_icon_ms_fly;
            break;
        case FIRE:
        case HIGH_FIRE:
            icon = R.drawable.button_icon_ms_fire;
            break;
        case POISON:
        case HIGH_POISON:
            icon = R.drawable.button_icon_ms_poison;
            break;
        case PARALYSIS:
        case HIGH_PARALYSYS:
            icon = R.drawable.button_icon_ms_paralysis;
            break;
        case SLEEP:
        case HIGH_SLEEP:
            icon = R.drawable.button_icon_ms_sleep;
            break;
        case CONFUSE:
        case HIGH_CONFUSE:
            icon = R.drawable.button_icon_ms_confuse;
            break;
        case ANTI_FIRE:
            icon = R.drawable.button_icon_ms_anti_fire;
            break;
        case ANTI_POISON:
            icon = R.drawable.button_icon_ms_anti_poison;
            break;
        case ANTI_PARALYSIS:
            icon = R.drawable.button_icon_ms_anti_paralysis;
            break;
        case ANTI_SLEEP:
            icon = R.drawable.button_icon_ms_anti_sleep;
            break;
        case ANTI_CONFUSE:
            icon = R.drawable.button_icon_ms_anti_confuse;
            break;
        case ANTI_STEAL:
            icon = R.drawable.button_icon_ms_anti_steal;
            break;
        case GRASS:
            icon = R.drawable.button_icon_ms_grass;
            break;
        case MUSHROOM:
            icon = R.drawable.button_icon_ms_mushroom;
            break;
        default:
            break;
        }
        return icon;
    }

    /**
     * Uid of the bound stone in the item list, or -1 when the socket is empty; isEmpty and
     * getStoneId read it directly.
     */
    private int slotIndex = -1;
    /**
     * Copied from the stone at bind time and reset to NONE and 0 on release, so getCrystalId and
     * getCrystalPower need no lookup.
     */
    private GardenItem.StatusEffect effect = GardenItem.StatusEffect.NONE;
    private int level = 0;
    /**
     * The owner item, saved at the end of each refresh because its socket contents change.
     */
    private GardenItem item = null;

    CrystalSlot() {
    }

    public void setType(int index) {
        this.slotIndex = index;
    }

    public void setItem(GardenItem item) {
        this.item = item;
    }

    /**
     * Releases and rebinds the same stone, which reloads effect and level from it.
     */
    public void refresh(ItemList slotSet) {
        refresh(slotSet, this.slotIndex);
    }

    /**
     * The old stone is released before the new uid is stored, so passing -1 only frees the current
     * stone, and passing the current uid releases it and then rebinds it. A uid not found in
     * slotSet leaves the socket empty at -1, with effect NONE and level 0.
     */
    public void refresh(ItemList slotSet, int slot) {
        Context context = GameState.peekInstance().getContext();
        if (this.slotIndex != -1) {
            GardenItem slotItem = slotSet.getItemByUid(this.slotIndex);
            if (slotItem != null) {
                slotItem.boosted = false;
                ItemDatabase.saveItem(context, slotSet.saveSlot, slotItem);
            }
            this.effect = GardenItem.StatusEffect.NONE;
            this.level = 0;
        }
        this.slotIndex = slot;

        if (this.slotIndex != -1) {
            GardenItem slotItem = slotSet.getItemByUid(this.slotIndex);
            if (slotItem != null) {
                slotItem.boosted = true;
                ItemDatabase.saveItem(context, slotSet.saveSlot, slotItem);
                this.effect = slotItem.getEffectType();
                this.level = slotItem.plus;
            } else {
                // 持ち物スロットに見つからなかった
                this.slotIndex = -1;
            }
        }
        if (this.item != null) {
            // オーナーのセーブが必要
            ItemDatabase.saveItem(context, slotSet.saveSlot, this.item);
        }
    }

    // 宝石が入っていれば false、それ以外のアイテムならスロットから外して true を返す
    public boolean isValid() {
        if (this.slotIndex == -1) {
            return true;
        }
        // Looks the stone up in the game's warehouse rather than in a passed list; a uid not found
        // there returns true and changes nothing.
        GardenItem slotItem = GameState.peekInstance().itemWarehouse.getItemByUid(this.slotIndex);
        if (slotItem != null) {
            if (slotItem.info.isCategory(ItemInfo.ItemCategory.JUWEL)) {
                return false;
            } else {
                AppUtils.showDebugToast(GameState.peekInstance().getContext(), "Invalid slot item" + slotItem.getName());
                // A non-JUWEL stone is dropped from the socket, its cached values are reset, and
                // both the stone and the owner are saved under the STATUS category.
                this.slotIndex = -1;
                this.effect = GardenItem.StatusEffect.NONE;
                this.level = 0;
                if (slotItem != null) {
                    ItemDatabase.saveItem(GameState.peekInstance().getContext(),
                                          ItemDatabase.ItemCategory.STATUS, slotItem);
                }
                if (this.item != null) {
                    ItemDatabase.saveItem(GameState.peekInstance().getContext(),
                                          ItemDatabase.ItemCategory.STATUS, this.item);
                }
            }
        }
        return true;
    }

    public int getStoneId() {
        return this.slotIndex;
    }

    public boolean isEmpty() {
        return this.slotIndex == -1;
    }

    public GardenItem.StatusEffect getCrystalId() {
        return effect;
    }

    public int getCrystalPower() {
        return level;
    }

    public int getIconRes() {
        return CrystalSlot.iconFor(effect);
    }
}
