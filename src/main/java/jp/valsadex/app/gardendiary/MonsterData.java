/*
 * Holds one monster's parsed stats, equipment values, resistances, flags and drop tables, and
 * rolls drops from those tables. Both roll methods walk their list, add each entry's weight to a
 * running sum and pick the first entry whose sum exceeds a single random roll.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

import jp.valsadex.app.gardendiary.MagicManager.MagicType;

class MonsterData {
    /**
     * MonsterTable treats monster ids at or above this ordinal as client monsters.
     */
    public final static int clientIdStart = MonsterTable.MonsterSpecies.CLIENT_000.ordinal();

    int monsterId;
    int dungeonId;
    String nameJp;
    String nameEn;
    int strength;
    int stamina;
    int intelligence;
    int charm;
    int eyesight;
    int agility;
    int spirituality;
    int calcSample;
    int bonusPointUnit;

    int weapon;
    int shield;
    int armor;
    int escapeRate;

    int playerAtk;
    int playerWeaponAtk;
    int playerDef;
    int playerShield;
    int playerHp;

    int recommendedStamina;
    int food;
    int gold;

    boolean antiFire, antiParalysis, antiPoison, antiSleep, antiConfuse, antiSteal, antiBinding;
    int flags = 0;

    ArrayList<Coordinate> itemDrops = new ArrayList<>();
    ArrayList<MagicInfo> magicDrops = new ArrayList<>();


    /**
     * Magic weights are percentages against randomInt(100). With weights 30 and 20, a roll of 35
     * passes the first sum (30) and lands on the second (sum 50). A roll of 60 matches neither, so
     * NONE is returned, as it is for an empty list.
     */
    public MagicType rollMagicType() {
        MagicType type = MagicType.NONE;
        if (magicDrops.size() > 0) {
            int roll = AppUtils.randomInt(100);
            int sum = 0;
            for (MagicInfo option: magicDrops) {
                sum += option.level;
                if (roll < sum) {
                    type = option.type;
                    break;
                }
            }
        }
        return type;
    }

    public MagicInfo findMagicDrop(MagicType type) {
        for (MagicInfo info: magicDrops) {
            if (info.type == type) {
                return info;
            }
        }
        return null;
    }

    /**
     * Uses the same cumulative scheme in per-mille: each Coordinate carries its weight in row and
     * the item id in column, and 0 means no drop. Weights 100 and 250 give 10% and 25% odds.
     */
    public int rollItemId() {
        int droppedId = 0;

        if (itemDrops.size() > 0) {
            int roll = AppUtils.randomInt(1000);
            int percent = 0;

            for(Coordinate option: itemDrops) {
                percent += option.row;
                if (roll < percent) {
                    droppedId = option.column;
                    break;
                }
            }
        }

        return droppedId;
    }

    public String getName() {
        return AppUtils.isJapaneseLocale() ? nameJp : this.nameEn;
    }
}
