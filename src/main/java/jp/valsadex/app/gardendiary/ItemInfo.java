/*
 * Describes one item kind shared by its GardenItem copies: localized names and descriptions, a
 * category, and many numeric stats. Its helpers pick Japanese or English text by the device
 * locale. They also classify the category as equipment, usable or material. GardenItem relies on
 * these for naming, power-up and slot logic, and getValue relies on them for pricing.
 */
package jp.valsadex.app.gardendiary;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;

public class ItemInfo {
    ItemId itemIdType;
    String nameBase;
    String nameBaseEn;
    String descriptionEn;
    String descriptionJa;
    String unidentifiedNameEn;
    String unidentifiedNameJa;
    public ItemCategory category;
    int value;
    boolean stackable;
    boolean isFood;
    int hitRate;
    int critRate;
    int usesLeft;
    int power;
    int range;
    int maxCount;
    int maxCharge;
    int maxStack;
    int speed;
    int order;
    int rank;
    int weight;
    int maxPower;
    int maxDurability;
    int durability;
    int maxDamage;
    /**
     * Base effect flags of the kind. GardenItem.hasEnchant treats a copy mask that differs from
     * this one as an enchant.
     */
    int effectMask = 0;
    /**
     * A positive value makes GardenItem.hasSpecialState true.
     */
    int toolId;
    int stealResist;
    int sleepResist;
    int paralysisResist;
    int poisonResist;
    int defense;
    int evasion;
    /**
     * ItemId ordinal compared in matchesItemId and used by GardenItem.getEffectType.
     */
    int itemIdOrdinal;
    int fireResist;
    int confuseResist;
    int maxRate;
    int maxLevel;
    boolean canSwim = false;
    boolean canFly = false;
    int rarity = 0;
    boolean startsCursed;
    int growth;
    int luck;
    int magic;
    /**
     * Highest equipment state. GardenItem treats a state equal to a positive maxValue as powered
     * up, caps depth at it, and adds it to baseValue for the slot ceiling.
     */
    int maxValue;
    /* Add Slot Item */
    int baseValue; // slot level
    /**
     * Also serves as the ItemSubtype ordinal in getSubtype.
     */
    int iconId;
    int iconIndex;
    int price;
    boolean usableOnField;
    int waterEffect;
    int nutrientEffect;
    int bacteriaEffect;
    int potionHp;
    int potionMp;
    int potionSp;
    int potionSt;
    int weaponPower;
    int armorPower;
    int shieldPower;
    int slotCount;
    int strength;
    int stamina;
    int intelligence;
    int charm;
    int eyesight;
    int agility;
    int spirituality;
    int maxHp;
    int maxMp;
    int maxSp;
    int maxStress;

    public boolean isCategory(ItemCategory _category) {
        return category == _category;
    }

    public boolean matchesItemId(ItemId id) {
        return (itemIdOrdinal == id.ordinal());
    }

    public String getName() {
        // Japanese locales get the Japanese text and any other locale the English text;
        // getUnidentifiedName and getDescription follow the same rule.
        String mojiretsu = nameBase;
        if (!AppUtils.isJapaneseLocale()) {
            mojiretsu = nameBaseEn;
        }
        return mojiretsu;
    }

    public String getUnidentifiedName() {
        String mojiretsu = unidentifiedNameJa;
        if (!AppUtils.isJapaneseLocale()) {
            mojiretsu = unidentifiedNameEn;
        }
        return mojiretsu;
    }

    public String getDescription() {
        String mojiretsu = descriptionJa;
        if (!AppUtils.isJapaneseLocale()) {
            mojiretsu = descriptionEn;
        }
        return mojiretsu;
    }

    public boolean isEquipment() {
        // The five wearable categories return true. NORMAL and categories not listed, such as
        // WATER and FOSSIL, reach default and return false.
        boolean res = false;
        switch (category) {
            case WEAPON:
            case SHIELD:
            case ARMOR:
            case ACCESSORY:
            case TOOL:
                res = true;
                break;
            case NONE:
            case FOOD:
            case POTION:
            case MINERAL:
            case JUWEL:
            case POWER_STONE:
            case COLOR_STONE:
            case MATERIAL_BIOLOGY:
            case MATERIAL_MINERAL:
            case MONSTER:
            case TICKET:
            case TREASURE_BOX:
            case INSECT:
            case FISH:
            case SOUL:
            case UNKNOWN:
            default:
                res = false;
                break;
        }
        return res;
    }

    public boolean isUsable(){
        // Equipment counts as usable, as do color stones, monsters, treasure boxes, insects, fish
        // and souls. Water, fossils and the rest do not.
        boolean res = false;
        if (isEquipment()) {
            res = true;
        } else {
            switch (category) {
                case COLOR_STONE:
                case MONSTER:
                case TREASURE_BOX:
                case INSECT:
                case FISH:
                case SOUL:
                    res = true;
                    break;
                default:
                    res = false;
            }
        }
        return res;
    }

    public boolean canSwim() {
        return canSwim;
    }

    public boolean canFly() {
        return canFly;
    }

    public boolean isStackable() {
        return stackable;
    }

    public boolean isFood() {
        return isFood;
    }

    public enum ItemCategory {
        NONE,
        WEAPON,
        SHIELD,
        ARMOR,
        ACCESSORY,
        TOOL,
        NORMAL,

        FOOD,
        POTION,
        MINERAL,
        // ----
        JUWEL,
        POWER_STONE,
        COLOR_STONE,
        MATERIAL_BIOLOGY,
        MATERIAL_MINERAL,
        // ----
        MONSTER,
        TICKET,
        TREASURE_BOX,
        INSECT,
        FISH,
        SOUL,
        WATER,
        FOSSIL,
        // ----
        UNKNOWN;
    }

    public enum ItemSubtype {
        NONE,
        WEAPON,
        SHIELD,
        ARMOR,
        ACCESSORY,
        TOOL,
        // ----
        GRASS,
        POTION,
        MINERAL,
        STONE,
        SCROLL,
        MYSTERY,
        MONSTER,
        TICKET,
        BOX,
        FOOD,
        INSECT,
        FISH,
        SOUL,
        WATER,
        FOSSIL,
        MUSHROOM,
        HUMMER,
        DAWSING_ROD,
        MATERIAL,
        MIRROR,
        BONE,
        INSECT_PARTS,
        EGG,
        SCALES,
        BOOK,
        DOLL,
        MEET,
        PICK,
        INSECT_NET,
        FISHING_ROD,
        TRAP,
        CHARM,
        BOTTLE,
        CHISEL,
        TRANSPARENT,
        RAINBOW_PIECE,
        SCISSORS,
        NEEDLE,
        SICKLE,
        PLATE,
        BEAUTIFUL_CRYSTAL,
        GRAY_CLOVER,
        MATERIAL_STONE,
        MATERIAL_IRON,
        MATERIAL_SOIL,
        MATERIAL_ANIMAL,
        // ----
        MAX;
    }

    public ItemSubtype getSubtype() {
        // iconId has to be a valid ItemSubtype ordinal; an out-of-range id throws
        // ArrayIndexOutOfBoundsException.
        return ItemSubtype.values()[iconId];
    }

    public boolean startsCursed() {
        return startsCursed;
    }

    public long getMaxValue() {
        // Multiplies before dividing, so price 100 gives 200/3 = 66, unlike
        // GardenItem.getSellPrice, which divides first.
        return (price * 2) / 3;
    }

    public boolean isMaterial()
    {
        // There is no default branch: every category not listed, including MATERIAL_BIOLOGY and
        // MATERIAL_MINERAL, falls through to false.
        switch(this.category) {
            case MINERAL:
            case MONSTER:
            case INSECT:
            case FISH:
            case SOUL:
            case WATER:
            case FOSSIL:
                return true;
        }
        return false;
    }

    public boolean hasBonus() {
        // Only the poison, paralysis and sleep resistances count; fire, confuse and steal
        // resistances are not checked.
        return poisonResist != 0 || paralysisResist != 0 || sleepResist != 0;
    }

    public int getValue() {
        // Materials are valued at twice price; everything else at a third of value, rounded
        // down.
        return (isMaterial()) ? price * 2 : value / 3;
    }
}
