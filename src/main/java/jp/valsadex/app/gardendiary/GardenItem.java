/*
 * Holds one owned copy of an item: a shared ItemInfo template plus the copy's own state, such as
 * identification, curse, plus value, effect mask, slot damage and an optional equipment state in
 * wear. Prices, display names and icons are worked out from that state together with the template.
 * Unidentified copies fall back to generic names and halved prices. applyAction first passes the
 * item to the warehouse ItemList's upgradeItem and then changes wear or slot damage according to
 * the action kind. resetState rebuilds the copy through ItemList.initItem and puts back the few
 * fields that must survive. isHighlighted and refreshStatus read the global GameState through
 * peekInstance.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import jp.valsadex.app.gardendiary.ItemInfo.ItemCategory;

public class GardenItem {

    /**
     * Item kinds by ordinal. itemIdOrdinal here and in ItemInfo hold these ordinals, so inserting
     * or reordering constants changes which kind a stored number means. MAX ends the list.
     */
    public enum ItemId {
        NONE,
        HARB,
        BALL_PEN,
        CARDBOARD_SHIELD,
        WORK_SHIRT,
        TICKET_OF_MAKING_CHARACTER,
        TREASURE_BOX,
        CARDBOARD_BOX,
        HEAL_STONE,
        HEALTH_STONE,
        STEAL_STONE,
        IDENTIFY_STONE,
        REVIVE_STONE,
        LIFE_STONE,
        FIRE_STONE,
        THUNDER_STONE,
        POISON_STONE,
        SLEEP_STONE,
        CONFUSE_STONE,
        ANTI_FIRE_STONE,
        ANTI_PARALYSIS_STONE,
        ANTI_POISON_STONE,
        ANTI_SLEEP_STONE,
        ANTI_CONFUSE_STONE,
        TOOTH_OF_ANIMAL,
        TAIL_OF_ANIMAL,
        MEET_OF_ANIMAL,
        BONE_OF_ANIMAL,
        FEATHER_OF_BEETLE,
        TUSK_OF_BEETLE,
        INSECT_NET,
        PICK,
        FISHING_ROD,
        TRAP,
        CHARM,
        EMPTY_BOTTLE,
        CHISEL,
        SHELL_FOSSIL,
        FEM_FOSSIL,
        AMBER,
        SAP_CHAFER,
        GRASSHOPPER,
        BLUR_BUTTERFLY,
        CRAWFISH,
        UNIO_DOUGLASIAE,
        LOACH,
        BROWN_RAT,
        MUD_CRAB,
        MUD_SNAKE,
        WATER_OF_NATURE,
        MINERAL_WATER,
        MIRACULOUS_WATER,
        IGNIS_FATUUS,
        SOUL_OF_TADPOLE,
        GRAPHITE,
        CUPRITE,
        QUARTZ,
        COBWEB,
        COLORING_CRYSTAL,
        RAINBOW_COLORED_CRYSTAL,
        POWER_UP_CRYSTAL,
        POWER_UP_CRYSTAL_G,
        POWER_UP_CRYSTAL_X,
        ANTI_STEAL_STONE,
        PHOLIOTA_NAMEKO,
        AMANITA,
        COLORING_HARB,
        BEAUTIFUL_STONE,
        SYNTHETIC_MAGIC_MIRROR,
        CRAFT_HAMMER,
        SLOT_PUNCHER,
        SLOT_REPAIR_BALL,
        PIPE_WRENCH,
        WOOD_PANEL,
        DOWSING_ROD,
        VENOM,
        METAMERE,
        SLOT_RING,
        RING_OF_HORSE,
        TICKET_OF_REAL_ESTATE,
        LATERITE,
        PIECE_OF_WOOD,
        IRON_SCRAPS,
        PEBBLE,
        BUILDING_STONE,
        CRAY,
        FIREWOOD,
        IRON_MATERIAL,
        WIRE,
        PIECE_OF_BOARD,
        SOME_SEED_0,
        SOME_EGG_0,
        TICKET_OF_CHEAT_1DAY,
        TICKET_OF_CHEAT_7DAYS,
        TICKET_OF_RESET_PARAMETER,
        NORMAL_SWORD,
        NORMAL_SHIELD,
        NORMAL_ARMOR,
        SAW_CHOPPER,
        HARD_METAMERE,
        GRASS_STONE,
        MUSHROOM_STONE,
        MUSHROOM,
        MIMOSA,
        PEPPERMINT,
        MAGIC_MUSHROOM,
        LILY_OF_THE_VALLEY,
        SOFT_FEELER,
        FLABBY_SKIN,
        BIG_SCISSORS,
        GOOD_MEAT,
        COMMON_MEAT,
        WARM_FUR,
        RAINBOW_FRAGMENT,
        BIG_BONE,
        GREAT_MEAT,
        DURABLE_SENSE_OF_TOUCH,
        DURABLE_FISHING_ROD,
        LONG_SENSE_OF_TOUCH,
        LEG_OF_INSECT,
        SHARP_NEEDLE,
        LONG_SPEAR,
        WINGS_OF_INSECT,
        TERRIBLE_SICKLE,
        NAIL_OF__BEAST,
        LUSTROUS_SKIN,
        TAIL_OF_BEAST,
        WINGS_OF_BUTTERFLY,
        PINION,
        TUSK_OF_BEAST,
        HORN_OF_BEAST,
        BIG_SCALE,
        MEAT_OF_DEMON,
        TUSK_OF_DEMON,
        ANYTHING_UNMANAGEABLE,
        DIRTY_WHITE_ROBE,
        WHITE_ROBE,
        CLEAN_WATER,
        RING_OF_THE_LAKE,
        BEAUTY_WINGS_OF_BUTTERFLY,
        DIRTY_SYRINGE,
        SMALL_CRANIAL_BONES,
        ROTTEN_ENTRAILS,
        DOLL_HAND,
        DOLL_FOOT,
        DOLL_HEAD,
        SKELETON_SWORD,
        SKELETON_SHIELD,
        REGRET_DROP,
        DIRTY_NIGHT_CLOTHES,
        CLEAN_PAJAMAS,
        DIRTY_BANDAGE,
        CLEAN_BANDAGE,
        SMALL_SCALE,
        SCALES_ARMOR,
        GRUDGE_DROP,
        MATAGI_AXE,
        PLATE_OF_MONSTER,
        PLATE_SHIELD,
        OLD_ALBUM,
        CLASS_DIARY,
        STAGNATING_FOOTPRINT,
        DOLL_ARMS,
        DOLL_LEGS,
        DOLL_LIMBS,
        RESTORED_DOLL,
        GRUDGE_DOLL,
        PRETTY_DOLL,
        TALKING_DOLL,
        GRUDGE_SOUL,
        HOMESICKNESS_SOUL,
        STAGNATING_SOUL,
        FILTH_LUMP,
        AMAZING_CRYSTAL,
        GREAT_SCISSORS,
        CRAB_CHOPPER,
        EXCELLENT_CHISEL,
        COAL_MINERS_PICK,
        OLD_PICKS_SHAFT,
        OLD_PICKS_HEAD,
        INVISIBLE_SPLINTER,
        INVISIBLE_SWORD,
        SMALL_GHOST,
        DISPELL_CRYSTAL,
        BRICK,
        ANIMAL_FECES,
        MONSTER_FECES,
        MANURE,
        SOIL_DISINFECTANT,
        CRUSH_HAMMER,
        LANDFILL_SAND,
        LANDFILL_WASTE,
        DIGGING_SHOVEL,
        TICKET_OF_RULE_LOTTERY,
        TICKET_OF_AD_FREE_7_DAYS,
        TICKET_OF_AD_FREE_30_DAYS,
        GARLIC,
        FISH_MINT,
        HEN_OF_THE_WOODS,
        BONE_BLADE,
        IRON_SWORD,
        SCALES_SHIELD,
        IRON_SHIELD,
        BONE_MAIL,
        IROM_ARMOR,
        BRACELET_OF_BONE,
        METAL_NECKLACE,
        BRACELET_OF_RESIST_POISON,
        NECKLACE_OF_RESIST_PARALYSIS,
        EARRINGS_OF_RESIST_SLEEP,
        RING_OF_SANITY,
        WEIRD_STONE,
        GREEN_EXTRACT,
        REDDISH_YELLOW_EXTRACT,
        BRILLIANT_MUSHROOM,
        BRILLIANT_GRASS,
        BLESSING_STONE,
        SPELL_STONE,
        SOME_SEED_1,
        CUT_DOWN_SICKLE,
        EARRINGS_OF_DOLPHIN,
        WOODEN_SWORD,
        SOME_EGG_1,
        SOME_EGG_2,
        IRON_STICK,
        BORN_STICK,
        TREASURE_EGG,
        AZURE_GECKO,
        WILD_CHICKEN,
        BIG_SPARROW,
        SPARROW,
        HYBRID_BITTERLING,
        RIVER_SHRIMP,
        MUD_FROG,
        CATFISH,
        METASEQUOIA_FOSSIL,
        AMMONITE_FOSSIL,
        TRILOBITE_FOSSIL_,
        MAGNETITE,
        ZIRCON,
        FLUORITE,
        NEPHRITE,
        DANGEROUS_WATER,
        SHINING_WATER,
        SPRINGS_WINE,
        STAG_BEETLE,
        JEWEL_BEETLE,
        SINGING_CRICKET,
        CAT_GHOST,
        DOG_GHOST,
        COW_GHOST,
        PIG_GHOST,
        FIREBALL,
        TWISTED_MIST,
        JET_BLACK_SWALLOWTAIL,
        BIG_SNAIL,
        HORN_PILL_BUG,
        OCELLUS_LAMPREY,
        WHITE_SABRE,
        WILD_ONION,
        SOME_SEED_3,
        SOME_SEED_4,
        SCALES_GAUNTLETS,
        IRON_GAUNTLETS,
        SCALES_HELM,
        VIKING_GAUNTLETS,
        KNIGHT_GAUNTLETS,
        VIKING_HELM,
        WOODEN_WAND,
        WIZARD_WAND,
        SKIN_SHIELD,
        DOWN_JACKET,
        FUR_CLOAK,
        FLUFFY_PONCHO,
        RAINBOW_ARMOR,
        LOST_DIARY,
        COOL_INSECT_NET,
        STURDY_TRAP,
        GOOD_CHARM,
        BEAUTIFUL_EMPTY_BOTTLE,
        INSECT_ARMOR,
        DELICIOUS_MILK,
        POTATO,
        TURNIP,
        SOME_SEED_5,
        FIRE_DROP,

        MAX;
    }

    /**
     * Upgrade kinds that applyAction switches on. NORMAL and POWER_G share one branch, and MAX
     * reaches default, which changes nothing after upgradeItem.
     */
    public enum ItemAction {
        NORMAL,
        POWER_G,
        POWER_X,
        ADD_SLOT,
        REPAIR_SLOT_DAMAGE,
        MAX;
    }

    /**
     * Turns an ordinal back into an ItemId. An index outside the array, for example -1 or one past
     * MAX, is caught and gives NONE instead of throwing.
     */
    public static ItemId itemAt(int i) { ItemId value; try { value = ItemId.values()[i]; } catch (Exception e) { value = ItemId.NONE; } return value; }

    /**
     * Effects that ItemManager.hasFlag tests against an effect mask, either this copy's mask or
     * the template's.
     */
    public enum StatusEffect {
        NONE,
        ANTI_STEAL,
        ANTI_FIRE,
        ANTI_POISON,
        ANTI_PARALYSIS,
        ANTI_SLEEP,
        ANTI_CONFUSE,
        IDENTIFY,
        RETURN,
        FLY,
        HEAL,
        AID,
        ELIXIR,
        STEAL,
        FIRE,
        POISON,
        PARALYSIS,
        SLEEP,
        CONFUSE,
        GRASS,
        MUSHROOM,
        HIGH_HEAL,
        HIGH_AID,
        HIGH_ELIXIR,
        HIGH_STEAL,
        HIGH_FIRE,
        HIGH_POISON,
        HIGH_PARALYSYS,
        HIGH_SLEEP,
        HIGH_CONFUSE,
        HIGH_RETURN,
        MAX;
    }

    /**
     * Unlike itemAt, this indexes values() directly, so an out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException. The effect itself comes from ItemManager.getActionByStone.
     */
    static StatusEffect effectOf(int i) { StatusEffect value; value = ItemManager.getActionByStone(ItemId.values()[i]); return value; }

    int nameId;
    public ItemInfo info = null;
    /**
     * Equipment state holding state, depth and inventory. A null value means the item cannot be
     * equipped (see cannotEquip); getDisplayName, getMaxSlots and isPowerUp read it only when it
     * is present.
     */
    DungeonEntity wear = null;

    /**
     * Carried unchanged across resetState.
     */
    long lastUsedTime = -1;

    /**
     * Matched against the cursor in ItemAdapter and passed to PartyMember.hasItemById. It is set
     * to -1 when a failed ADD_SLOT deletes the item, and it is kept across resetState.
     */
    int slotIndex = -1;
    /**
     * Read back through getItemId, so an out-of-range value yields NONE.
     */
    int itemIdOrdinal = 0;
    StatusEffect effect = StatusEffect.NONE;
    /**
     * For jewels, this replaces the wear state as the number shown in angle brackets by
     * getDisplayName.
     */
    int plus = 0;
    /**
     * Random at construction; only seed, not seed2, is kept across resetState.
     */
    int seed = AppUtils.randomColor();
    int seed2 = AppUtils.randomColor();
    boolean boosted = false;
    boolean cursed = false;
    boolean identified = false;
    int dungeonId = 0;
    int dungeonFloor = 0;
    int savedLevel = -1;
    /**
     * Current slot count, shown as the numerator in a tool's name. refreshStatus refills it to
     * getMaxSlots.
     */
    public int power = 0;

    /**
     * Counts successful ADD_SLOT actions since the last repair. It drives getDamageRatio and is
     * zeroed by REPAIR_SLOT_DAMAGE.
     */
    int slotDamage = 0;
    /**
     * When non-empty, it is combined with the item name through ItemManager.personNameFormat.
     */
    String name = "";
    /**
     * Effect flags on this copy. hasEffect tests them, canCombine counts them, and hasEnchant
     * compares them with info.effectMask.
     */
    int effectMask = 0;
    /**
     * Kind id passed to ItemList.initItem by resetState; 0 makes it roll a fresh one from the
     * treasure table.
     */
    int treasureId = 0;
    /**
     * Seeds the random roll of the next ADD_SLOT and is replaced right after that roll.
     */
    long timestamp = newSeed();

    boolean dirty = false;
    boolean reserved = false;
    /** Position kept by ItemDataChecker.assignIndexes so sortByIndex can restore the order. */
    int index = 0;
    /** Set by CraftRecipes.findMatchingItems: a same-kind merge, which needs a craft hammer. */
    boolean sameKindMatch = false;
    /** Set by CraftRecipes.findMatchingItems: a merge that needs the magic mirror. */
    boolean mirrorMatch = false;
    /** Left out of repeated crafting. */
    boolean excluded = false;
    /** Newly got equipment, shown as new on the party screens. */
    boolean marked = false;
    /** Added up by mirror merges, at most 2. */
    int reinforceLevel = 0;

    /**
     * Starts from the template value. When the copy is unidentified, treasure boxes and jewels
     * take the value of the cardboard box or the beautiful stone instead.
     */
    public long getPrice()
    {
        long fullPrice;

        fullPrice = info.value;

        // check identified
        if (!isIdentified()) {
            if (info.matchesItemId(ItemId.TREASURE_BOX)) {
                // ＊＊＊がはいってる箱
                fullPrice = ItemManager.getInstance().getItemByStone(ItemId.CARDBOARD_BOX).value;
            }
            if (info.isCategory(ItemCategory.JUWEL)) {
                // きれいな石
                fullPrice = ItemManager.getInstance().getItemByStone(ItemId.BEAUTIFUL_STONE).value;
            }
            // Halving applies to every unidentified item, not only the two substituted kinds, and
            // it rounds down: a value of 101 prices at 50.
            fullPrice /= 2;
        }
        return fullPrice;
    }

    public long getSellPrice()
    {
        // Dividing before multiplying rounds down early: a price of 100 sells for 100/3*2 = 66,
        // and a price of 50 sells for 32.
        return getPrice() / 3 * 2;
    }

    /**
     * Finds the first party member holding this slotIndex and returns whether that member is
     * working. It returns false when there is no GameState or character store yet, or when nobody
     * holds the item.
     */
    private boolean isHighlighted() {
        if (GameState.peekInstance() != null && GameState.peekInstance().characterStore != null) {
            for (PartyMember cd : GameState.peekInstance().characterStore.getCharacters()) {
                if (cd.hasItemById(slotIndex)) {
                    return cd.isWorking();
                }
            }
        }
        return false;
    }

    public String getName()
    {
        // Passes forceStatus false, though getDisplayName may still override it for boosted items
        // that have a tool id.
        return getDisplayName(false);
    }

    /**
     * itemDepth is passed to String.format but neither format uses it, so only itemState shows.
     * For example, "Sword" at state 2 becomes "Sword+2", and a jewel with plus 5 becomes
     * "Stone<5>". State 0 and unidentified items show the bare name.
     */
    public String getDisplayName(boolean forceStatus)
    {
        int itemState = 0;
        int itemDepth = 0;

        if (wear != null) {
            itemState = wear.state;
            itemDepth = wear.depth;
        }

        // Jewels show their own plus value instead of the worn state.
        boolean isJuwel = info.isCategory(ItemCategory.JUWEL);
        if (isJuwel) {
            itemState = plus;
        }
        String format = "%s%+d";
        // For boosted items with a tool id, forceStatus is replaced outright by isHighlighted, so
        // the caller's argument no longer counts.
        if (hasSpecialState() && isBoosted()) {
            boolean highlighted = isHighlighted();
            forceStatus = highlighted;
        }

        String itemName = info.getName();
        // Unidentified items drop the state, so the format below collapses to the bare generic
        // name.
        if (!isIdentified()) {
            itemState = 0;
            itemDepth = 0;
            itemName = info.getUnidentifiedName();
        }

        if (isJuwel){
            format = "%s<%d>";
        }
        itemName = String.format((itemState == 0 || !isIdentified())? "%s" : format, itemName, itemState, itemDepth);

        // add prefix
        if (name != null && name.length() > 0) {
            // The person-name format receives the owner name first and the built item name second.
            itemName = String.format(ItemManager.personNameFormat, name, itemName);
        }

        // add '*'
        if (isPowerUp() && isIdentified()) {
            // The star for a fully powered item wins over the enchant mark, so a name gets at most
            // one of the two prefixes.
            itemName = "★" + itemName;
        } else if(hasEnchant()) {
            itemName = "＊" + itemName;
        }


        // if tool -> add slots info
        if (info.isCategory(ItemCategory.TOOL) && isIdentified()) {
            // Tools append current and maximum slots, for example power 2 of 4 gives "(2/4)". With
            // forceStatus set, the current count is hidden as "(?/4)".
            int maxPower = getMaxSlots();
            if(forceStatus) {
                itemName += String.format("(?/%d)", maxPower);
            } else {
                itemName += String.format("(%d/%d)", power, maxPower);
            }
        }
        return itemName;
    }

    public boolean hasEffect(StatusEffect e)
    {
        // Tests this copy's mask, which can differ from the template mask tested by
        // hasEffectOnItem.
        return (ItemManager.hasFlag(e, effectMask));
    }

    // at most three effect bits may be set on the combined mask
    public boolean canCombine(GardenItem b)
    {
        // The OR merges both masks, so a flag set on both counts once. For example, 0b0110 and
        // 0b0011 give 0b0111: three bits, which is still allowed.
        String res = Integer.toBinaryString( effectMask | b.effectMask );
        int ctr = 0;

        for(int i = 0; i < res.length(); i++) {
            ctr += (res.substring(i, i+1).compareTo("1") == 0) ? 1: 0;
        }

        return (ctr <= 3);
    }

    public boolean hasEnchant() {
        // True only for an identified copy whose mask is positive and differs from the template's.
        // A negative mask, with the sign bit set, counts as no enchant.
        return (effectMask > 0 && isIdentified() && effectMask != info.effectMask);
    }

    /**
     * The base slot level plus the worn state, kept within [0, baseValue + maxValue]. Example:
     * base 2, state 5, maxValue 3 gives 7, clamped to 5.
     */
    public int getMaxSlots() {
        int state = info.baseValue;
        if (wear != null) {
            state += wear.state;
        }
        state = AppUtils.clampInt(state, 0, info.baseValue + info.maxValue);
        return state;
    }

    public static long newSeed()
    {
        // Current time plus a random offset. It is used for the initial timestamp and again after
        // each ADD_SLOT roll.
        return AppUtils.currentTimeMillis() + AppUtils.randomColor();
    }

    public boolean hasSpecialState()
    {
        // Any positive toolId counts; zero or a negative value does not.
        return (info.toolId > 0);
    }

    public boolean isPowerUp()
    {
        // In debug mode every worn equipment counts as powered up. Otherwise the state must equal
        // maxValue, and maxValue 0 never qualifies.
        if (info.isEquipment() && wear != null) {
            if(GameState.isDebugEnabled()) {
                return true;
            }
            if (wear.state == info.maxValue && info.maxValue > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isDamaged()
    {
        // Only worn items whose inventory reports damage return true. Items without wear or
        // without an inventory are never damaged.
        if (wear != null && wear.inventory != null && wear.inventory.isDamaged()) {
            return true;
        }
        return false;
    }

    /**
     * treasureId 0 means a new id is drawn from the treasure table for this zone and floor.
     * dungeonId must then be a valid Zone ordinal.
     */
    public void resetState()
    {
        int itemId = treasureId;
        if (itemId == 0) {
            itemId = DungeonTables.getTreasureParData((Dungeon.Zone.values()[dungeonId]), dungeonFloor).rollValue();
        }

        // initItem rewrites the whole item, so these fields are copied aside first and restored
        // after it.
        int __slotIndex = slotIndex;
        boolean __cursed = cursed;
        int __seed = seed;
        int __savedLevel = savedLevel;
        long __lastUsedTime = lastUsedTime;
        ItemList.initItem(this, itemId, dungeonId, dungeonFloor);
        slotIndex = __slotIndex;
        cursed = __cursed;
        seed = __seed;
        savedLevel = __savedLevel;
        // Identification is cleared instead of restored, so a reset item has to be identified
        // again.
        identified = false;
        lastUsedTime = __lastUsedTime;
    }

    /**
     * The warehouse's upgradeItem runs before the kind-specific change. NORMAL, POWER_G and
     * POWER_X dereference wear. REPAIR_SLOT_DAMAGE and a successful ADD_SLOT also use
     * wear.inventory.
     */
    public void applyAction(Context context, ItemAction powerUpType) {
        ItemList list = GameState.getInstance(context).itemWarehouse;

        list.upgradeItem(this, powerUpType);

        switch (powerUpType) {
            case NORMAL:
            case POWER_G:
                // The clamp range [state, depth] lets state rise by one but not past depth: state
                // 2 with depth 3 becomes 3, and state 3 with depth 3 stays 3.
                wear.state = AppUtils.clampInt(wear.state + 1, wear.state, wear.depth);
                break;
            case POWER_X:
                // Raises the ceiling for state by one, up to the template's maxValue.
                wear.depth = AppUtils.clampInt(wear.depth + 1, 0, info.maxValue);
                break;
            case ADD_SLOT:
                // The roll uses the seed held in timestamp. That seed is replaced on the next
                // line, so the following attempt draws from a new seed.
                AppUtils.setRandomSeed(timestamp);
                timestamp = newSeed();
                // Success unlocks a slot and adds one damage. Failure deletes the item from the
                // warehouse and sets slotIndex to -1.
                if (AppUtils.rollPercent(getDamageRatio())) {
                    wear.inventory.unlock();
                    slotDamage++;
                } else {
                    list.deleteItem(this, true);
                    slotIndex = -1;
                }
                break;
            case REPAIR_SLOT_DAMAGE:
                slotDamage = 0;
                wear.inventory.repair(list);
                break;
            default:
                break;
        }
    }

    public int getDamageRatio()
    {
        // Success chance in percent for ADD_SLOT: 100 while slotDamage is 0 or 1, then
        // 50/(slotDamage-1) with integer division. Damage 2 gives 50, 3 gives 25, 4 gives 16, and
        // 52 or more gives 0.
        if(slotDamage < 2) {
            return 100;
        }

        int rate = 50 / ((slotDamage - 2) + 1) ;
        return rate;
    }

    StatusEffect getEffectType()
    {
        // Looks the effect up through the template's ordinal, not through this copy's
        // itemIdOrdinal.
        return effectOf(this.info.itemIdOrdinal);
    }

    public void refreshStatus()
    {
        // For tools with wear, power is refilled to the maximum slot count before the status
        // item is saved.
        if (info.isCategory(ItemCategory.TOOL) && wear != null) {
            power = getMaxSlots();
            // Takes its context from the GameState returned by peekInstance, so that instance has
            // to exist.
            ItemDatabase.saveItem(GameState.peekInstance().getContext(), ItemDatabase.ItemCategory.STATUS, this);
        }
    }

    public int getIconRes() {
        int iconRes = 0;
        // Boosted takes priority and picks the equip icon, or its curse variant. An unboosted
        // cursed item shows the curse icon only once identified; otherwise the normal icon is
        // used.
        if (isBoosted()) {
            iconRes = R.drawable.image_item_status_equip;
            if (isCursed()) {
                iconRes = R.drawable.image_item_status_equip_curse;
            }
        } else if (isCursed() && isIdentified()) {
            iconRes = R.drawable.image_item_status_curse;
        } else {
            iconRes = R.drawable.image_item_status_normal;
        }
        return iconRes;
    }

    public boolean isBoosted() {
        return boosted;
    }

    /** Only an item with an equipment state can go into an equipment slot. */
    public boolean cannotEquip() {
        return wear == null;
    }

    public ItemId getItemId() {
        // Out-of-range ordinals map to NONE through itemAt.
        return itemAt(itemIdOrdinal);
    }

    public boolean hasEffectOnItem(StatusEffect effect) {
        // Tests the template's base mask, not the copy's own mask.
        return ItemManager.hasFlag(effect, info.effectMask);
    }

    public boolean isCursed() {
        return cursed;
    }

    public boolean isIdentified() {
        return identified;
    }

}
