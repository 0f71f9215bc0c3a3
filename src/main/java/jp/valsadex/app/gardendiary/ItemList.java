/*
 * Keeps an ordered list of GardenItem objects with a running total weight and a carrying limit,
 * and builds new items with their randomized DungeonEntity state. Items enter through insertItem,
 * reached from addItem and craftItem. It assigns a free slotIndex, fills in missing info and wear,
 * and adds the item's weight. Once loadItems has set saveSlot, it also writes the item to
 * ItemDatabase at once. Removal goes through deleteItem, which releases crystal slots, unequips
 * party members when this list is the game's item warehouse, and can delete the database row keyed
 * by lastUsedTime. countAvailable and removeItems apply the same availability rule, so a count
 * check matches what removal can actually take.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

public class ItemList {

    private static final String TAG = "jp.valsadex.app.gardendiary.bm";

    // 保存処理に使うアプリケーションコンテキスト
    private Context context;

    // 重量関連
    long weight = 0;
    /**
     * weight is a running sum: insertItem adds to it, deleteItem subtracts from it, and
     * calculateWeight rebuilds it. maxWeight is set by loadItems or setMaxWeight and is the limit
     * used by canAddWeight, hasCapacityForItem and isHaveItem.
     */
    long maxWeight = 0;

    // 保存しているアイテムデータ
    ArrayList<GardenItem> items = new ArrayList<GardenItem>();

    // 自動保存先（アイテムの保存場所と id）
    ItemDatabase.ItemCategory saveSlot = null;
    /**
     * While saveSlot is null, insertItem and removeItems skip their database writes. loadItems
     * sets saveSlot and saveId only after the load finishes.
     */
    int saveId = -1;

    /**
     * ----------------------------------------------------------------------------
     * 最初期のデータ準備関連
     * ----------------------------------------------------------------------------
     */
    /** 初期のアイテムの状態を構築（depth を上限などで決定する） */
    public static DungeonEntity createItemState(GardenItem equipment) {
        // Uses isBaseFixed false, so depth, state and opened slots are all rolled randomly.
        return createItemState(equipment, false);
    }

    /**
     * アイテムの状態を作成する
     */
    public static DungeonEntity createItemState(GardenItem equipment, boolean isBaseFixed) {
        DungeonEntity entity = new DungeonEntity(equipment);
        int min, max;
        int invNum;
        int rand;

        // 基本ステータス
        if (!equipment.hasSpecialState()) {
            // Depth starts at half of maxValue plus a random part of up to a quarter. For example,
            // maxValue 10 gives max 5 and min drawn from randomInt(2), so depth lands near 5 to 6
            // and is clamped to 0..10. With isBaseFixed the random part is ignored and depth is
            // exactly 5.
            max = (equipment.info.maxValue / 2);
            min = AppUtils.randomInt(max / 2);
            entity.depth = AppUtils.clampInt(max + (isBaseFixed ? 0 : min), 0, equipment.info.maxValue);

            // 武器などは最大値
            switch (equipment.info.itemIdType) {
                case NORMAL_SWORD:
                case NORMAL_ARMOR:
                case NORMAL_SHIELD:
                    // Sword, armor and shield types override the rolled depth and always get the
                    // full maxValue.
                    entity.depth = equipment.info.maxValue;
                    break;
            }
        } else {
            // 無条件にMAXな装備
            entity.depth = equipment.info.maxValue;
        }

        // 補正値 state をランダムに決定する（isBaseFixed の場合は 0）
        rand = AppUtils.randomInt(1000);
        // Out of 1000 rolls the chances are: state 4 on 2, state 3 on 5, state -3 on 5, state 2 on
        // 10, state -2 on 10, state 1 on 20, state -1 on 20, and state 0 on the remaining 928.
        if (rand < 2) {
            entity.state = 4;
        } else if (rand < 7) {
            entity.state = 3;
        } else if (rand < 12) {
            entity.state = -3;
        } else if (rand < 22) {
            entity.state = 2;
        } else if (rand < 32) {
            entity.state = -2;
        } else if (rand < 52) {
            entity.state = 1;
        } else if (rand < 72) {
            entity.state = -1;
        } else {
            entity.state = 0;
        }
        // The roll above still happens with isBaseFixed, but its result is discarded here so fixed
        // items always get state 0.
        if (isBaseFixed) {
            entity.state = 0;
        }

        // マイナス補正の装備は呪い扱い
        if (entity.state < 0) {
            // This only ever sets the curse; it never clears one. createSlotItem clears it
            // afterwards for items that are not startsCursed.
            equipment.cursed = true;
        }

        // 特殊属性
        if (equipment.hasSpecialState()) {
            invNum = equipment.getMaxSlots();
            // Power starts near two thirds of the slot maximum, shifted by -1..+1. For example,
            // invNum 3 gives 2 plus (randomInt(3) - 1), clamped to 0..3. Items with no slots keep
            // their existing power.
            if (invNum > 0) {
                // 初期の power 値を決定する
                equipment.power = AppUtils.clampInt((invNum * 2 / 3) + AppUtils.randomInt(3) - 1, 0, invNum);
            }
            if (isBaseFixed) {
                equipment.power = equipment.info.baseValue;
            }
        }

        // インベントリ・スロットなど
        entity.inventory.setMaxExpand(equipment.info.slotCount);
        // The number of opened slots is rolled below half of slotCount, and the upper bound goes
        // up by one when isAbovePercentRoll(20) succeeds. For example, slotCount 4 gives a bound
        // of 2 or 3, and min is randomInt of that bound.
        max = (equipment.info.slotCount / 2) + (AppUtils.isAbovePercentRoll(20) ? +1 : +0);
        if (max > 0) {
            min = AppUtils.randomInt(max);
        } else {
            // When max is 0, randomInt is not called and no slot is opened.
            min = max;
        }

        // ベースのものは無条件に
        if (isBaseFixed) {
            min = 0;
        }

        switch (equipment.info.itemIdType) {
            case SLOT_RING:
                // Slot rings ignore the roll and the base-fixed zero, and open every slot in
                // slotCount.
                min = equipment.info.slotCount;
                break;
        }
        // setMaxExpand must run before this call so that openSlots works against the item's slot
        // count.
        entity.inventory.openSlots(min, true);

        // Install item entity and equipped flag
        entity.item = equipment;
        entity.info = equipment.info;
        entity.kind = equipment.info.category;

        // 作成した状態をアイテムに結び付ける
        equipment.wear = entity;

        // 1% の確率でランダムなフラグを付与する
        if (AppUtils.randomInt(1000) < 10) {
            // This adds a random flag on 10 out of 1000 outcomes. createSlotItem later overwrites
            // effectMask, which drops this flag for items made there.
            equipment.effectMask |= ItemManager.randomFlagValue();
        }
        return entity;
    }

    /** スロット系となるアイテムを生成、冒険用のアイテム */
    public static GardenItem createSlotItem(int id) {
        // Creates the item as if found in zone NONE at level 1, so initItem's treasure roll uses
        // that table.
        GardenItem newItem = createItem(id, Dungeon.Zone.NONE.ordinal(), 1);

        // アイテムの状態をデフォルトにする
        if (!newItem.info.startsCursed()) {
            // Clears any curse from the first random state. startsCursed items keep the curse that
            // initItem set.
            newItem.cursed = false;
        }
        newItem.identified = true;
        if (newItem.wear != null) {
            // Rebuilds the state with isBaseFixed and replaces the wear created in initItem. The
            // result is base depth, state 0, no randomly opened slots, and base power.
            createItemState(newItem, true);
        }

        // 特殊なアイテムはここで初期設定する
        switch (GardenItem.ItemId.values()[id]) {
            case SLOT_RING:
                // Slot rings made here open up to getMaxSlotExpandNum instead of the slotCount
                // used in createItemState.
                newItem.wear.inventory.openSlots(newItem.wear.inventory.getMaxSlotExpandNum(), true);
                break;
        }
        // Resets the flags to the catalogue value and discards any random flag added during state
        // creation.
        newItem.effectMask = newItem.info.effectMask;
        return newItem;
    }

    public static GardenItem createSlotItem(GardenItem.ItemId id) {
        return createSlotItem(id.ordinal());
    }

    /** アイテムの生成を index で行う */
    public static GardenItem createItem(int defaultId, int zone, int level) {
        GardenItem base = new GardenItem();
        // initItem fills the fresh object in place and returns it, so base is the same instance.
        base = initItem(base, defaultId, zone, level);
        return base;
    }

    /** 指定のものとして初期化を行う */
    public static GardenItem initItem(GardenItem base, int defaultId, int zone, int level) {
        base.itemIdOrdinal = defaultId;
        // The item id is an index into ItemManager's item table. An id outside that table fails
        // here, before anything else is set.
        base.info = ItemManager.getInstance().items.get(defaultId);

        // 形状決定のシードを生成
        base.seed = AppUtils.randomColor();
        base.dungeonId = zone;
        base.dungeonFloor = level;
        base.identified = false;
        base.effectMask = base.info.effectMask;

        // Rolls the treasure value from the par table for this zone ordinal and level, so zone
        // must be a valid Dungeon.Zone ordinal.
        base.treasureId = DungeonTables.getTreasureParData(Dungeon.Zone.values()[zone], level).rollValue();

        AppUtils.isDebug();

        // 装備可能アイテムはここで状態を生成する
        if (base.info.isEquipment()) {
            // Only equipment gets a DungeonEntity. Other items keep wear null, which later checks
            // such as deleteItem and craftItem test for.
            createItemState(base);
        }

        // 宝石が発行された時にチャージ済みにする
        if (base.info.category == ItemInfo.ItemCategory.JUWEL) {
            // Jewels start with plus 1, which is the minimum that countAvailable and
            // isAvailableItem accept for jewels.
            base.plus = 1;
        }

        // 呪いの装備
        if (base.info.startsCursed()) {
            // Runs after createItemState, so startsCursed items end up cursed whatever state they
            // rolled.
            base.cursed = true;
        }
        return base;
    }

    /**
     * Matches on slotIndex, the list's unique id, and returns the first hit or null.
     */
    public static GardenItem findItemByUid(ArrayList<GardenItem> base, long whatUid) {
        for (GardenItem item : base) {
            if (item.slotIndex == whatUid) {
                return item;
            }
        }
        return null;
    }

    /** 旧アイテムを装備しているメンバーに新しいアイテムを装備させる */
    private void applyBonusFrom(GardenItem newitem, GardenItem item) {
        // Any member whose equip slot holds the old item's slotIndex is given the new item in the
        // old item's category. A member holding it in several slots gets equipItem once per slot.
        for (PartyMember member : GameState.peekInstance().characterStore.getCharacters()) {
            for (int i = 0; i < member.equipItemIds.length; i++) {
                if (member.equipItemIds[i] == item.slotIndex) {
                    member.equipItem(item.info.category, newitem);
                }
            }
        }
    }

    public int findFreeId() {
        int num = items.size();
        int[] ids = new int[num];

        // 一旦リストに入れる
        for (int index = 0; index < num; index++) {
            GardenItem item = items.get(index);
            ids[index] = item.slotIndex;
        }

        // 並べ替えた id を順に見て、最初の空き番号を探す
        int maxval = 0;
        // Sorting lets one pass find the lowest unused id. For example, ids {-1,0,1,3} skip -1,
        // step maxval 0 to 1 to 2, then return 2 at 3. A duplicate id is passed over, an empty
        // list returns 0, and a gap-free list returns one past the largest id.
        Arrays.sort(ids);
        for (int id : ids) {
            if (maxval == id) {
                // 同じ場合
                maxval++;
            } else if (maxval < id) {
                if (id == -1) {
                    continue;
                }
                // 格納値より大きいので空きがある
                return maxval;
            }
        }
        return maxval;
    }

    /** 指定位置のアイテムを削除する */
    public long removeItemAt(int index, boolean isSave) {
        GardenItem item = items.get(index);
        // Passes isSave as deleteItem's isAutoUpdate, which controls whether the database row is
        // deleted.
        return deleteItem(item, isSave);
    }

    /**
     * アイテムリストにアイテムを追加する。位置指定を指定することで挿入を行う
     */
    public long insertItem(GardenItem newitem, int index) {
        // An index of -1 appends the item. Any other index inserts there and shifts later items
        // back.
        synchronized (this) {
            if (index != -1) {
                items.add(index, newitem);
            } else {
                items.add(newitem);
            }
        }

        if (newitem.slotIndex == -1) {
            // The new item is already in the list with slotIndex -1 here. findFreeId ignores that
            // entry, so the new id never collides with an existing one.
            newitem.slotIndex = findFreeId();
        }
        if (newitem.info == null) {
            // Items whose info was not set get it from the catalogue by itemIdOrdinal, which the
            // isEquipment test below depends on.
            newitem.info = ItemManager.getInstance().items.get(newitem.itemIdOrdinal);
        }

        if (newitem.info.isEquipment()) {
            if (newitem.wear == null) {
                createItemState(newitem);
            }
            // Relinks the entity to this item and its info even when wear already existed, so a
            // loaded or copied state points back to the right object.
            newitem.wear.item = newitem;
            newitem.wear.info = newitem.info;
            newitem.wear.kind = newitem.info.category;
        }
        if (saveSlot != null) {
            // Writes only the new item when a save slot is active. During loadItems saveSlot is
            // null, so this is skipped.
            ItemDatabase.saveItemToLink(context, saveSlot, newitem, saveId);
        }
        // Weight is added incrementally rather than recalculated, so it stays equal to the list
        // sum only if every removal goes through deleteItem or calculateWeight runs.
        this.weight += newitem.info.weight;
        return this.weight;
    }

    /** アイテムの強化に必要な素材を消費する */
    public long upgradeItem(GardenItem items, GardenItem.ItemAction action) {
        GardenItem.ItemAction crystal = action;
        // Maps the action to the consumable it uses up: NORMAL uses POWER_UP_CRYSTAL, POWER_G and
        // POWER_X use their crystals, ADD_SLOT uses SLOT_PUNCHER, and REPAIR_SLOT_DAMAGE uses
        // SLOT_REPAIR_BALL.
        GardenItem.ItemId itemid = itemIdOf(crystal);
        // クリスタルを消費して powerup を実行する
        switch (crystal) {
            case NORMAL:
                // state の絶対値 + 1 個を消費する
                int num = Math.abs(items.wear.state);
                // NORMAL costs the absolute state plus one. For example, state -2 or +2 costs 3
                // crystals, which is the same count getAvailablePowerUps checks with abs(state) <
                // num. If fewer are available, removeItems removes nothing.
                removeItemsOfType(itemid, num + 1);
                break;
            case POWER_G:
            case POWER_X:
            case ADD_SLOT:
            case REPAIR_SLOT_DAMAGE:
                // addSlotItem removes one item of the given type; here it consumes the single
                // special crystal or tool.
                addSlotItem(itemid);
                break;
        }
        long weight = calculateWeight();
        return weight;
    }

    public void setMaxWeight(long value) {
        this.maxWeight = value;
    }

    public String getCapacityText(Context c) {
        // Divides the current weight by a tenth of maxWeight and multiplies by 100. For example,
        // weight 450 with maxWeight 1000 gives 450 / 100 * 100 = 450, which is passed to
        // formatTenths.
        String weightrate = CharacterViews.formatTenths((int) (((float) calculateWeight() / (float) (this.maxWeight / 10)) * 100.f));
        return String.format(c.getString(R.string.quest_result_hanger_percent_format), weightrate, String.valueOf(this.maxWeight / 10));
    }

    /**
     * 指定カテゴリの識別済みアイテムのリストを生成する。
     * NONE なら全アイテム、UNKNOWN なら未識別のアイテムを返す
     */
    public ArrayList<GardenItem> getItemsByType(ItemInfo.ItemCategory category) {
        ArrayList<GardenItem> results = new ArrayList<GardenItem>();
        synchronized (this) {
            for (GardenItem item : items) {
                boolean flag = item.isIdentified();
                // A known item of the asked category matches first. NONE then admits every item
                // regardless of identification, and UNKNOWN admits only unidentified items.
                if (item.info.category == category && flag) {
                    results.add(item);
                } else if (category == ItemInfo.ItemCategory.NONE) {
                    results.add(item);
                } else if (!flag && category == ItemInfo.ItemCategory.UNKNOWN) {
                    results.add(item);
                }
            }
        }
        return results;
    }

    public GardenItem.ItemId itemIdOf(GardenItem.ItemAction action) {
        GardenItem.ItemId expecteditem = GardenItem.ItemId.POWER_UP_CRYSTAL;
        // Any action without a case keeps the POWER_UP_CRYSTAL default.
        switch (action) {
            case NORMAL:
                expecteditem = GardenItem.ItemId.POWER_UP_CRYSTAL;
                break;
            case POWER_G:
                expecteditem = GardenItem.ItemId.POWER_UP_CRYSTAL_G;
                break;
            case POWER_X:
                expecteditem = GardenItem.ItemId.POWER_UP_CRYSTAL_X;
                break;
            case ADD_SLOT:
                expecteditem = GardenItem.ItemId.SLOT_PUNCHER;
                break;
            case REPAIR_SLOT_DAMAGE:
                expecteditem = GardenItem.ItemId.SLOT_REPAIR_BALL;
                break;
        }
        return expecteditem;
    }

    /** アイテムと属性が一致するものを選別する */
    public GardenItem findMatchingItem(int targetItemId, GardenItem base, int rank) {
        synchronized (this) {
            for (GardenItem item : items) {
                // The base object itself is never returned, even when its id matches.
                if (targetItemId != item.itemIdOrdinal || base == item) {
                    continue;
                }
                if (item.isBoosted() || item.isCursed()) {
                    continue;
                }
                // 宝石・その他の条件
                boolean hit = false;
                // Non-jewel, non-equipment items match on id alone. Jewels also need plus equal to
                // rank.
                if (!item.info.isEquipment()) {
                    if (item.info.isCategory(ItemInfo.ItemCategory.JUWEL)) {
                        // rank 一致を実施
                        if (item.plus == rank) {
                            hit = true;
                        }
                    } else {
                        hit = true;
                    }
                } else {
                    // Among equipment, only TOOL items can match, and only when they have no used
                    // slots, state 0, and power below getMaxSlots. All other equipment categories
                    // never match.
                    switch (item.info.category) {
                        case TOOL:
                            if (item.wear.inventory.countUsedSlots() == 0 && item.wear.state == 0 && item.getMaxSlots() > item.power) {
                                hit = true;
                            }
                            break;
                    }
                }
                // 条件を満たした場合
                if (hit) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 引数に合致したアイテムを合わせる・融合する */
    public GardenItem craftItem(Context c, int item1, int item2, int growthlevel, boolean isMagicMirrorUsed) {
        // レシピに従って新しいアイテムを生成する
        GardenItem newitem = CraftRecipes.mergeItems(item1, item2, growthlevel, isMagicMirrorUsed);
        // If the recipe yields nothing, both materials stay in the list unchanged.
        if (newitem == null) {
            AppUtils.logDebugObject(this, "ItemList:craftItem : NULL !!!!!!!!!!!!!!!!");
            return newitem;
        }

        // 素材1 の位置に新しいアイテムを挿入する
        insertItem(newitem, indexOfUid(item1));

        // These lookups run after the insert while both materials are still present. The new item
        // got a different id from findFreeId, so item1 and item2 still resolve to the materials.
        GardenItem base = getItemByUid(item1);
        GardenItem targetitem = getItemByUid(item2);

        ArrayList<Integer> charms = new ArrayList<Integer>();

        // 新しいアイテムが装備品なら、装備品側の素材を base とする
        if (newitem.info.isEquipment() && !base.info.isEquipment() && targetitem.info.isEquipment()) {
            // When the result is equipment, base is swapped to whichever material is equipment, so
            // its crystal slots and bonuses are the ones carried over.
            GardenItem store = base;
            base = targetitem;
            targetitem = store;
        }

        // base のスロットに入っている宝石の uid を控える
        if (base.wear != null && base.wear.inventory != null) {
            // Remembers the stone ids in base's slots in slot order before the materials are
            // deleted and their slots are released.
            for (CrystalSlot crystal : base.wear.inventory.getSlots()) {
                charms.add(crystal.getStoneId());
            }
        }

        // 強化済みの素材の状態を新しいアイテムへ引き継ぐ
        boolean isMod = base.isBoosted() && base.itemIdOrdinal == targetitem.itemIdOrdinal;
        // The boosted state is carried over only when both materials share an item id. A boosted
        // jewel's holding slot is repointed to the new item. Other items move their equipping
        // members to the new item.
        if (isMod) {
            if (base.info.category == ItemInfo.ItemCategory.JUWEL) {
                CrystalSlot crystal = findSocketHolder(base);
                // 宝石が入っているスロットを新しいアイテムに差し替える
                if (crystal != null) {
                    // refresh receives the new item's slotIndex, so the holder's slot now
                    // references the new item instead of the deleted jewel.
                    crystal.refresh(this, newitem.slotIndex);
                }
            } else {
                applyBonusFrom(newitem, base);
            }
        }
        // 合致しないけど魔法の鏡 or 装備品同士
        else if (base.isBoosted() && base.itemIdOrdinal != targetitem.itemIdOrdinal && newitem.mirrorMatch) {
            // A boosted base also passes its equipping members on when the ids differ but a magic
            // mirror matched, or when the result is equipment of base's category.
            applyBonusFrom(newitem, base);
        } else if (base.isBoosted() && newitem.info.isEquipment() && newitem.info.category == base.info.category) {
            applyBonusFrom(newitem, base);
        }

        // 削除を行う
        removeItemById(item1, true);
        // Both materials are deleted with database updates, after the bonus transfer so equipment
        // references are already moved.
        removeItemById(item2, true);

        // 使用した消耗品を消費する
        GardenItem.ItemId spentitem = GardenItem.ItemId.NONE;
        // Only one consumable is charged: the mirror takes priority over the hammer when both
        // flags are set.
        if (newitem.mirrorMatch) {
            spentitem = GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR;
        } else if (newitem.sameKindMatch) {
            spentitem = GardenItem.ItemId.CRAFT_HAMMER;
        }

        // リムーブ
        if (spentitem != GardenItem.ItemId.NONE) {
            // addSlotItem removes one of the spent consumable.
            addSlotItem(spentitem);
        }

        // スロットから受け継ぎ：コンテナ転送（直で挿入を行う）
        if (newitem.wear != null && newitem.wear.inventory != null) {
            int count = 0;
            ArrayList<CrystalSlot> slots = newitem.wear.inventory.getSlots();
            for (int value : charms) {
                // Saved stone ids are placed into the new item's slots from the first slot onward.
                // Ids beyond the new item's slot count are dropped.
                if (slots != null && slots.size() > count) {
                    CrystalSlot slot = slots.get(count);
                    slot.refresh(this, value);
                    count++;
                }
            }
            // Binds the refilled slots to the new item against the game's warehouse list.
            newitem.wear.inventory.bindItem(newitem, GameState.getInstance(c).getItemWarehouse());
        }
        // Saves the new item again so its final slot contents replace what insertItem wrote.
        ItemDatabase.saveItem(c, saveSlot, newitem);
        return newitem;
    }

    public void saveItems(Context c, ItemDatabase.ItemCategory slot) {
        saveItems(c, slot, 0);
    }

    /** アイテムリストを保存する */
    public void saveItems(Context c, ItemDatabase.ItemCategory slot, int id) {
        AppUtils.logDebug(TAG, "save : " + slot.toString() + " id:" + id);
        synchronized (this) {
            ItemDatabase database = new ItemDatabase(c);
            // replaceItems writes the whole list for this slot and id in one call, under this
            // list's lock.
            database.replaceItems(items, slot, id);
            database.close();
        }
    }

    public void loadItems(Context c, ItemDatabase.ItemCategory slot, int maxWeight) {
        loadItems(c, slot, 0, maxWeight);
    }

    /** 指定した保存場所と ID のアイテムを読み込む */
    public void loadItems(Context c, ItemDatabase.ItemCategory slot, int id, int maxWeight) {
        AppUtils.logDebug(TAG, "load : " + slot.toString() + " id:" + id + " max_weight: " + maxWeight);
        // The application context is kept because autosave and item-name lookups use it long after
        // this call.
        this.context = c.getApplicationContext();
        ItemDatabase database = new ItemDatabase(context);

        this.maxWeight = maxWeight;

        // ロード中は自動保存しないよう一旦外す
        this.saveSlot = null;
        // database.loadItems receives this list. Any items it adds while saveSlot is null are not
        // written back through insertItem's saveItemToLink.
        database.loadItems(context, this, slot, id);
        database.close();
        // 自動上書き保存設定も行う
        this.saveSlot = slot;
        this.saveId = id;
    }

    /** countAvailable で数えられるアイテムであれば true */
    private boolean isAvailableItem(GardenItem item) {
        // This is the same rule countAvailable uses, so removeItems' pre-check and its removal
        // loop agree on which items count.
        if (item.isBoosted() || item.isCursed() || item.isDamaged()) {
            return false;
        }
        if (item.info.isEquipment()) {
            if (item.wear.inventory.countUsedSlots() != 0 || item.wear.state != 0) {
                return false;
            }
            // Non-tool equipment passes once it is clean. Tools also need power below getMaxSlots.
            return item.info.category != ItemInfo.ItemCategory.TOOL || item.getMaxSlots() > item.power;
        }
        if (item.info.category == ItemInfo.ItemCategory.JUWEL) {
            // Jewels count only when plus is at least 1.
            return item.plus >= 1;
        }
        return true;
    }

    /** 指定数のアイテムを削除する */
    public boolean removeItems(int itemId, int requireNum) {
        // This is all-or-nothing on the count: if fewer usable items exist than requireNum,
        // nothing is removed and the method returns false.
        if (countAvailable(itemId) < requireNum) {
            return false;
        }
        int curNum = 0;
        int size = items.size();
        ArrayList<Long> updates = new ArrayList<Long>();
        // Walks from the end so that removing an item does not shift the indices still to be
        // visited. This also means the newest-positioned items are consumed first.
        for (int i = size - 1; i >= 0; i--) {
            GardenItem item = items.get(i);
            if (item.itemIdOrdinal != itemId) {
                continue;
            }

            // 壊れ物・仕込品・装備しているもの を除外
            if (!isAvailableItem(item)) {
                continue;
            }
            // In the warehouse, items a character still holds are skipped even though they passed
            // the availability test.
            if (this == GameState.peekInstance().itemWarehouse && GameState.peekInstance().characterStore.findFirstMatching(item.slotIndex) != null) {
                continue;
            }

            // Deletes without a database write. The lastUsedTime keys are collected so that one
            // deleteItems call covers the whole batch.
            deleteItem(item, false);
            updates.add(item.lastUsedTime);
            curNum++;
            if (curNum == requireNum) {
                break;
            }
        }
        if (saveSlot != null) {
            ItemDatabase.deleteItems(this.context, this.saveSlot, updates);
        }
        // Weight is rebuilt from the list after the batch instead of relying on each subtraction.
        calculateWeight();
        return true;
    }

    public boolean removeItemsOfType(GardenItem.ItemId id, int requireNum) {
        int itmeid = id.ordinal();
        return removeItems(itmeid, requireNum);
    }

    /** オプション指定で装備品を考慮し、携帯可否の判定を行う */
    public boolean isHaveItem(PartyMember member, int itemId) {
        ItemInfo after = ItemManager.getInstance().getItem(itemId);
        long totalmax = this.maxWeight;
        int equippedWeight = 0;
        if (member != null) {
            // The member's equipped weight is taken out of the limit. For example, maxWeight 1000
            // with equipped 300 leaves 700, so weight 600 plus an item of 50 gives 650 and passes.
            totalmax -= (equippedWeight = member.getTotalWeight());
        }
        AppUtils.logDebugObject(this, String.format("isHaveItem: now=%d + item=%d == %d  (max=%d, real_max=%d, equip=%d)", this.weight, after.weight, this.weight + after.weight, totalmax, this.maxWeight, equippedWeight));
        // Unlike canAddWeight, this looks the weight up by item id and optionally accounts for a
        // member's gear.
        return this.weight + after.weight <= totalmax;
    }

    /** 全アイテムの重量を計算する */
    public long calculateWeight() {
        long total = 0;
        synchronized (this) {
            for (GardenItem item : items) {
                total += item.info.weight;
            }
        }
        // Replaces the running total with the true sum, which corrects any drift from incremental
        // updates.
        this.weight = total;
        return this.weight;
    }

    /** uid 指定でアイテムを削除する */
    public long removeItemById(int itemId, boolean isAutoUpdate) {
        // An unknown uid gives null, which deleteItem treats as a no-op that returns the current
        // weight.
        GardenItem item = getItemByUid(itemId);
        return deleteItem(item, isAutoUpdate);
    }

    /** 新しいアイテムを追加する */
    public long addItem(GardenItem newitem) {
        return addItem(newitem, false);
    }

    /** 新しいアイテムを追加する。isForce の場合は先頭に挿入する */
    public long addItem(GardenItem newitem, boolean isForce) {
        // isForce inserts at the front, index 0. Otherwise the item is appended.
        return insertItem(newitem, isForce ? 0 : -1);
    }

    /** アイテム名を取得する・パワーアップ用になります */
    public String getPowerUpName(GardenItem.ItemAction action) {
        GardenItem.ItemId id = itemIdOf(action);
        // Needs context, so it should be called after loadItems.
        return ItemManager.getInstance(this.context).getItemName(id.ordinal());
    }

    /** 指定した item_id に一致する & 装備していない物を取得する */
    public GardenItem findFirstItem(int itemId) {
        synchronized (this) {
            for (GardenItem item : items) {
                if (item.itemIdOrdinal != itemId) {
                    continue;
                }
                // Returns the first non-boosted item with this id, or null.
                if (!item.isBoosted()) {
                    return item;
                }
            }
            return null;
        }
    }

    public void addSlotItem(GardenItem.ItemId id) {
        // This removes one usable item of the type, or nothing if none is usable.
        removeItemsOfType(id, 1);
    }

    /** 可能な場合にtrueが帰ってくる */
    public boolean canAddWeight(long add) {
        // Compares only against maxWeight and ignores any member's equipped weight.
        return this.weight + add <= this.maxWeight;
    }

    /** 指定のアイテムを削除して重量再計算します */
    public long deleteItem(GardenItem item, boolean isAutoUpdate) {
        // A null item, or no active GameState, leaves the list and weight untouched.
        if (item == null || GameState.peekInstance() == null) {
            AppUtils.showDebugToast((Context) null, "delItem : data or status is null!");
            return this.weight;
        }

        // もしインベントリ・スロットがあればここで情報を更新
        if (item.wear != null && item.wear.inventory != null) {
            // Slots are released before removal so their crystals are detached while the item is
            // still linked.
            item.wear.inventory.releaseSlots(this);
        }

        // 倉庫のアイテムならメンバーの装備からも外す
        if (this == GameState.peekInstance().itemWarehouse) {
            // Only the warehouse list clears character equipment for the item's slotIndex.
            GameState.peekInstance().characterStore.unequipItem(item.slotIndex);
        }
        synchronized (this) {
            this.items.remove(item);
        }
        if (isAutoUpdate) {
            // Deletes the database row keyed by lastUsedTime. When isAutoUpdate is false, the
            // caller is responsible for the database.
            ItemDatabase.deleteItem(this.context, this.saveSlot, item.lastUsedTime);
        }
        // Clamped at zero. For example, weight 5 with an item of 8 gives max(5 - 8, 0) = 0 instead
        // of a negative total.
        this.weight = AppUtils.clampLong(this.weight - item.info.weight, 0, this.weight);
        return this.weight;
    }

    /** 識別済みの、指定アイテムタイプを取得する */
    public ArrayList<GardenItem> getItemsOfType(GardenItem.ItemId itemtype) {
        ArrayList<GardenItem> value = new ArrayList<GardenItem>();
        synchronized (this) {
            for (GardenItem item : items) {
                boolean flag = item.isIdentified();
                // Unidentified items are left out even when their type matches.
                if (item.info.itemIdType == itemtype && flag) {
                    value.add(item);
                }
            }
        }
        return value;
    }

    /** 指定 uid のアイテムを取得する */
    public GardenItem getItemByUid(int itemuid) {
        synchronized (this) {
            return findItemByUid(items, itemuid);
        }
    }

    /** ItemManager.defaultLimit のアイテムがある場合に true */
    public boolean hasSpecialItem() {
        // indexOfItemType returns -1 when no item has ItemManager.defaultLimit as its id.
        int index = indexOfItemType(ItemManager.defaultLimit);
        return index != -1;
    }

    /** 使用可能なアイテムであれば true を返す */
    public boolean isEquippable(GardenItem item) {
        if (item.info.isUsable()) {
            return true;
        }
        return false;
    }

    /** 指定 item_id のアイテムの位置を返す。無ければ -1 */
    public int indexOfItemType(int itemId) {
        synchronized (this) {
            int index = 0;
            for (GardenItem item : items) {
                if (item.itemIdOrdinal == itemId) {
                    return index;
                }
                index++;
            }
            return -1;
        }
    }

    /** アイテムをパワーアップできるものがあるリストを取得する */
    public ArrayList<GardenItem.ItemAction> getAvailablePowerUps(GardenItem item) {
        ArrayList<GardenItem.ItemAction> actions = new ArrayList<GardenItem.ItemAction>();

        // 装備品以外は選択対象にしない
        if (item.info.isEquipment()) {
            // プラスのみ調査
            if (item.wear.depth > item.wear.state) {
                // NORMAL and POWER_G are offered only while depth exceeds state.
                int num = countOfType(GardenItem.ItemId.POWER_UP_CRYSTAL);
                // 必要なクリスタル数を持っている場合
                if (Math.abs(item.wear.state) < num) {
                    actions.add(GardenItem.ItemAction.NORMAL);
                }
                if (hasAvailable(GardenItem.ItemId.POWER_UP_CRYSTAL_G)) {
                    actions.add(GardenItem.ItemAction.POWER_G);
                }
            }
            // POWER_X is offered only while depth is below the item's maxValue.
            if (hasAvailable(GardenItem.ItemId.POWER_UP_CRYSTAL_X) && item.info.maxValue > item.wear.depth) {
                actions.add(GardenItem.ItemAction.POWER_X);
            }
            if (item.wear.inventory != null && item.wear.inventory.canUnlock()) {
                if (hasAvailable(GardenItem.ItemId.SLOT_PUNCHER)) {
                    actions.add(GardenItem.ItemAction.ADD_SLOT);
                }
                // A repair is offered only when slotDamage is at least 2 and a repair ball is
                // usable.
                if (hasAvailable(GardenItem.ItemId.SLOT_REPAIR_BALL) && item.slotDamage >= 2) {
                    actions.add(GardenItem.ItemAction.REPAIR_SLOT_DAMAGE);
                }
            }
        }
        return actions;
    }

    /** アイテムリストを空にし、重量を 0 にする */
    public void clear() {
        // This clears the list and weight only; it deletes nothing in the database and keeps
        // saveSlot.
        this.items.clear();
        this.weight = 0;
    }

    /** 指定アイテムを追加できる重量の余裕があるかを確認する */
    public boolean hasCapacityFor(GardenItem.ItemId targetid) {
        int targetitem = targetid.ordinal();
        return hasCapacityForItem(targetitem);
    }

    /** isPowerUp なアイテムの数を数える */
    public int countEquipped() {
        synchronized (this) {
            int value = 0;
            for (GardenItem item : items) {
                // Counts items whose isPowerUp is true.
                if (item.isPowerUp()) {
                    value++;
                }
            }
            return value;
        }
    }

    public int countOfType(GardenItem.ItemId id) {
        int itemid = id.ordinal();
        return countAvailable(itemid);
    }

    /** item:重量を加算して可能かどうかを判定する */
    public boolean hasCapacityForItem(int itemid) {
        ItemInfo info = ItemManager.getInstance().getItem(itemid);
        return this.weight + info.weight <= this.maxWeight;
    }

    /** 使用できるパワーアップがあるかどうかを確認する */
    public boolean hasPowerUpOptions(GardenItem item) {
        ArrayList<GardenItem.ItemAction> actions = getAvailablePowerUps(item);
        return actions.size() > 0;
    }

    /** available のアイテムのみの可能数を取得する */
    public int countAvailable(int itemid) {
        synchronized (this) {
            int value = 0;
            for (GardenItem item : items) {
                // Items with another id, or items that are boosted, cursed or damaged, never
                // count.
                if (item.itemIdOrdinal != itemid || item.isBoosted() || item.isCursed() || item.isDamaged()) {
                    continue;
                }

                // equip 品の可能数チェック
                if (item.info.isEquipment()) {
                    switch (item.info.category) {
                        // A TOOL counts only with no used slots, state 0, and power below
                        // getMaxSlots. Other equipment needs only no used slots and state 0.
                        case TOOL:
                            // ツールなら一個でも仕込み済みがあったらダメ
                            if (item.wear.inventory.countUsedSlots() == 0 && item.wear.state == 0 && item.getMaxSlots() > item.power) {
                                value++;
                            }
                            break;

                        default:
                            if (item.wear.inventory.countUsedSlots() == 0 && item.wear.state == 0) {
                                value++;
                            }
                            break;
                    }
                } else if (item.info.category == ItemInfo.ItemCategory.JUWEL) {
                    // Jewels whose plus is below 1 are skipped.
                    if (item.plus < 1) {
                        continue;
                    }
                    value++;
                } else {
                    value++;
                }
            }
            return value;
        }
    }

    /** ジュエルが入っているスロットを探す */
    public CrystalSlot findSocketHolder(GardenItem jewel) {
        // Returns null for non-jewels and for jewels that are not boosted, without scanning.
        if (jewel.info.category != ItemInfo.ItemCategory.JUWEL) {
            return null;
        }
        if (!jewel.isBoosted()) {
            return null;
        }
        synchronized (this) {
            for (GardenItem item : items) {
                if (item.info.isEquipment() && item.wear != null) {
                    for (CrystalSlot slot : item.wear.inventory.getSlots()) {
                        // Returns the first equipment slot whose stone id equals the jewel's
                        // slotIndex. Null slots are skipped.
                        if (slot != null && slot.getStoneId() == jewel.slotIndex) {
                            return slot;
                        }
                    }
                }
            }
            return null;
        }
    }

    public void sortItems() {
        // Reorders the list in place. Positions from indexOfUid or indexOfItemType taken earlier
        // are no longer valid after this.
        ItemManager.sortItems(items);
    }

    /** 指定アイテムが利用可能かを返す */
    public boolean hasAvailable(GardenItem.ItemId id) {
        int res = countOfType(id);
        return res > 0;
    }

    /** 指定 item_id のアイテムの総数を取得する */
    public int countOfItemType(int id) {
        synchronized (this) {
            int value = 0;
            for (GardenItem item : items) {
                if (item.itemIdOrdinal == id) {
                    value++;
                }
            }
            return value;
        }
    }

    /** 水のアイテム有無を確認する */
    public boolean hasWaterItem() {
        return findWaterItem() != null;
    }

    /** アイテムを water_item 属性で取得する */
    public GardenItem findWaterItem() {
        synchronized (this) {
            for (GardenItem item : items) {
                if (!item.isIdentified()) {
                    continue;
                }
                // Returns the first identified item that is usable on the field and whose iconId
                // is the WATER subtype ordinal.
                if (item.info.usableOnField && item.info.iconId == ItemInfo.ItemSubtype.WATER.ordinal()) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 指定 itemType のアイテムが存在しているか確認する */
    public boolean hasItemOfType(int itemId) {
        return countAvailable(itemId) > 0;
    }

    public GardenItem takeWaterItem() {
        GardenItem item = findWaterItem();
        if (item != null) {
            // The water item is deleted with a database update and then returned to the caller.
            deleteItem(item, true);
            return item;
        }
        return null;
    }

    /** 指定 uid のアイテムのリスト内の位置を取得する */
    public int indexOfUid(int itemuid) {
        synchronized (this) {
            int index = 0;
            for (GardenItem item : items) {
                // Returns the list position of the uid, or -1. craftItem passes this to
                // insertItem, where -1 means append.
                if (item.slotIndex == itemuid) {
                    return index;
                }
                index++;
            }
            return -1;
        }
    }
}
