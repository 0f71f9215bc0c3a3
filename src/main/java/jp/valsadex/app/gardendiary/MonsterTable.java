/*
 * Loads monster.csv once into a process-wide singleton list of MonsterData and builds PartyMember
 * opponents from it. getInstance creates the table on first use, and its constructor runs
 * loadMonsters. createMonsterScaled then reads a row by id, copies and optionally multiplies its
 * stats, derives bonus points from the quest floor and type, rolls up to three item drops and may
 * rename client monsters. The CSV is read by position: each cell is matched to the next
 * MonsterColumn constant, so the enum's order is the file's column layout. defaultMonster, the
 * first data row, answers lookups with out-of-range ids.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

import jp.valsadex.app.gardendiary.PartyMember.Param;
import lib.csv.asset.reader.CsvAssetReader;

public class MonsterTable {
    /**
     * getInstance builds this shared table lazily; later calls reuse it and ignore the Context
     * they pass.
     */
    private static MonsterTable instance = null;
    public ArrayList<MonsterData> monsters = null;
    private int lastLoadedIndex = 0;
    private int lastLoadedCount = 0;
    /**
     * Set to the first data row at the end of loadMonsters; getMonster returns it for ids outside
     * the list.
     */
    static MonsterData defaultMonster;

    MonsterTable(Context context) {
        loadMonsters(context);
    }

    public static String withPrefix(String body) {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCg" + body;
    }

    public static MonsterTable getInstance(Context context) {
        if (instance == null) {
            instance = new MonsterTable(context);
        }
        return instance;
    }


    /**
     * Unscaled variant: stats and bonus points are copied as read, and the boss flag is set to
     * false.
     */
    public static PartyMember createMonster(
            Context context, int monsterId, Quest2 quest) {
        return createMonsterScaled(context, monsterId, quest, false);
    }

    /**
     * Multiplies by a float and narrows back through the compound assignment, which truncates.
     * Stamina 7 becomes 70, and any other stat of 7 becomes 24 (24.5 truncated). Unscaled input is
     * returned unchanged.
     */
    public static int scaleStat(Param stat, int base, boolean scaled) {
        if (scaled) {
            switch (stat) {
                case STAMINA:
                    base *= 10.0f;
                    break;
                default:
                    base *= 3.5f;
                    break;
            }
        }
        return base;
    }


    public static PartyMember createMonsterScaled(
            Context context, int monsterId, Quest2 quest, boolean scaled) {
        MonsterTable table = MonsterTable.getInstance(context);
        MonsterData master = table.getMonster(monsterId);

        PartyMember chara = new PartyMember();
        chara.name = master.getName();

        // Every primary stat goes through scaleStat, so a scaled monster gets 10x stamina and 3.5x
        // every other stat.
        chara.setParam(Param.STRENGTH, scaleStat(Param.STRENGTH, master.strength, scaled));
        chara.setParam(Param.STAMINA, scaleStat(Param.STAMINA, master.stamina, scaled));
        chara.setParam(Param.INTELLIGENCE, scaleStat(Param.INTELLIGENCE, master.intelligence, scaled));
        chara.setParam(Param.CHARM, scaleStat(Param.CHARM, master.charm, scaled));
        chara.setParam(Param.EYESIGHT, scaleStat(Param.EYESIGHT, master.eyesight, scaled));
        chara.setParam(Param.AGILITY, scaleStat(Param.AGILITY, master.agility, scaled));
        chara.setParam(Param.SPIRITUALITY, scaleStat(Param.SPIRITUALITY, master.spirituality, scaled));
        // The boss flag mirrors the scaled argument, tying boss status to the stat multipliers.
        chara.setFlag(Param.FLAG_BOSS, scaled);
        // Logged here with the freshly copied values and again after the body and stat refresh
        // below, so the two logs can be compared.
        chara.logStats(monsterId);

        // Bonus points grow linearly with depth: a unit of 20 on floor 2 gives 20 * 3 = 60.
        int bonusPointBase = master.bonusPointUnit * (quest.currentFloor + 1);
        int propClient = 0;
        // Any quest type without a case here leaves propClient at 0, so the base passes through
        // unchanged.
        switch (quest.questType) {
            case EXTERMINATION:
                propClient = (int)((double)bonusPointBase * 0.1);
                break;
            case COLLECTION:
                propClient = (int)((double)bonusPointBase * 0.05);
                break;
            case GUARD:
                propClient = (int)((double)bonusPointBase * 0.15);
                break;
            case RESCUE:
                propClient = (int)((double)bonusPointBase * 0.2);
                break;
        }
        // For example, a base of 60 on a RESCUE quest adds (int)(60 * 0.2) = 12, giving 72, and a
        // scaled boss then gets (int)(72 * 3.5f) = 252. The casts truncate, so a base of 9 on
        // COLLECTION adds 0.
        int bonusPointClient = bonusPointBase + propClient;
        AppUtils.logDebugRaw(
                "getMonsterCharacter",
                String.format("QUEST:%s BP:%d -> %d",
                        quest.questType.toString(), bonusPointBase, bonusPointClient));
        chara.setParam(Param.BONUS_POINT, scaleStat(Param.BONUS_POINT, bonusPointClient, scaled));

        chara.randomizeBody(context, true, true);
        chara.refreshStats();
        chara.resetStats();


        chara.logStats(monsterId);
        // Discards whatever the new character carries, so its inventory holds only the drops
        // rolled below.
        chara.inventory.items.clear();

        // One guaranteed draw plus two independent chances gives 1 to 3 draws. Each draw can still
        // yield nothing when rollItemId returns 0 or createItem returns null.
        int itemCount = 1;
        if (AppUtils.isAbovePercentRoll(50)) {
            itemCount ++;
        }
        if (AppUtils.isAbovePercentRoll(25)) {
            itemCount ++;
        }
        for (int i = 0; i < itemCount; i ++) {
            int itemId = master.rollItemId();
            if (itemId != 0) {
                // The item is generated for the quest's dungeon type ordinal and current floor.
                GardenItem item = ItemList.createItem(itemId,
                        quest.dungeonType.ordinal(),
                        quest.currentFloor);
                if (item != null) {
                    chara.inventory.items.add(item);
                    AppUtils.logDebugRaw("getMonsterCharacter", "add item:" + item.getName());
                }
            }
        }
        chara.master = master;
        chara.setParam(Param.MONSTER_ID, monsterId);

        // Only client-range ids that carry at least one magic drop take the quest client's name;
        // other client rows keep their CSV name.
        int magicDropCount = master.magicDrops.size();
        if (monsterId >= MonsterData.clientIdStart && magicDropCount > 0) {
            chara.name = quest.clientName;
        }

        return chara;
    }

    /**
     * Indexes by list position, not by the parsed ID column. CSV rows must therefore be ordered so
     * that data row n holds monster n. An id that clampIndex changes falls back to defaultMonster.
     */
    public MonsterData getMonster(int monsterId) {
        if (AppUtils.clampIndex(monsterId, 0, monsters.size()) != monsterId) {
            return defaultMonster;
        }
        return monsters.get(monsterId);
    }

    /**
     * Linear scan that returns the first row whose dungeon id matches, or null when none does.
     */
    public MonsterData findByDungeonId(int dungeonId) {
        for (MonsterData data: monsters) {
            if (data.dungeonId == dungeonId) {
                return data;
            }
        }
        return null;
    }

    /**
     * Positional CSV schema: loadMonsters starts each row at DUMMY_NAME and steps one constant per
     * cell. The constants must therefore follow the file's column order exactly, and inserting or
     * removing one shifts every later column. Constants without a case in the parser are read past
     * and dropped. Several DUMMY_ ones are still stored, though: the calc sample, player stats,
     * dungeon id and recommended stamina. Reaching MAX ends the row, so extra cells are ignored.
     */
    enum MonsterColumn {
        DUMMY_NAME, ID, NAME_JP, NAME_EN, DUMMY_HP, DUMMY_MP, DUMMY_SP, DUMMY_ST,
        DUMMY_ATK, DUMMY_EVR, DUMMY_SPD, DUMMY_HAV, DUMMY_TVR, DUMMY_IDT, DUMMY_ENC, DUMMY_NGR, DUMMY_LUK,
        STR, STM, INT, CHM, EYE, AGI, SPR, DUMMY_SUM, DUMMY_SUM_CALC_SAMPLE,
        DUMMY_LV, BONUS_POINT_UNIT, DUMMY_SP_CLIENT,
        WEAPON, ARMOR, SHIELD, ESCAPE_RATE,
        DUMMY_PLAYER_ATK,
        DUMMY_PLAYER_WEAPON_ATK,
        DUMMY_PLAYER_DEF,
        DUMMY_PLAYER_SHIELD,
        DUMMY_PLAYER_HP,
        DUMMY_PARAM_MON_DAMAGE,
        DUMMY_PARAM_DAMAGE_COUNT,
        DUMMY_PARAM_DAMAGE_COUNT_BOSS,
        DUMMY_PARAM_PLAYER_DAMAGE,
        DUMMY_PARAM_PLAYER_DAMAGE_BOSS,
        DUMMY_PARAM_ATK_USE_BP,
        DUMMY_PARAM_USE_POWUP_CRYSTAL,
        GOLD, FOOD, ANTI_STEAL,ANTI_FIRE,ANTI_POISON,ANTI_PARALYSIS,ANTI_SLEEP,ANTI_CONFUSE,ANTI_BINDING,DUMMY_NOITEM_PERCENT,
        /**
         * Each item and magic group must keep its order: the id cell opens a pending drop, and the
         * later percent cell completes and stores it.
         */
        ITEM1_ID, DUMMY_ITEM1_NAME, ITEM1_PERCENT,
        ITEM2_ID, DUMMY_ITEM2_NAME, ITEM2_PERCENT,
        ITEM3_ID, DUMMY_ITEM3_NAME, ITEM3_PERCENT,
        ITEM4_ID, DUMMY_ITEM4_NAME, ITEM4_PERCENT,
        MAGIC1_ID, DUMMY_MAGIC1_NAME, MAGIC1_NAME_JP, MAGIC1_NAME_EN, MAGIC1_PERCENT,
        MAGIC2_ID, DUMMY_MAGIC2_NAME, MAGIC2_NAME_JP, MAGIC2_NAME_EN, MAGIC2_PERCENT,
        MAGIC3_ID, DUMMY_MAGIC3_NAME, MAGIC3_NAME_JP, MAGIC3_NAME_EN, MAGIC3_PERCENT,
        DUMMY_DUNGEON_NAME, DUMMY_DUNGEON_ID, DUMMY_LV_ORG, DUMMY_RECOMMEND_STAMINA_PLUS, DUMMY_RECOMMEND_STAMINA,
        FLAG_HEAL, FLAG_AID, FLAG_STEAL, FLAG_IDENTIFY, FLAG_RETURN, FLAG_ELIXIR, FLAG_FIRE, FLAG_PARALYSIS, FLAG_POISON, FLAG_SLEEP, FLAG_CONFUSE,
        FLAG_ANTI_FIRE, FLAG_ANTI_PARALYSIS, FLAG_ANTI_POISON, FLAG_ANTI_SLEEP, FLAG_ANTI_CONFUSE, FLAG_ANTI_STEAL,
        FLAG_MUSHROOM, FLAG_GRASS,

        MAX
    }

    /**
     * Ordinals serve as monster ids, and only position counts, not the numbers inside the names.
     * CLIENT_000's ordinal becomes MonsterData.clientIdStart, so adding or removing any constant
     * before it moves that boundary.
     */
    enum MonsterSpecies {
        NONE, BITE_INCECT, PIXY, TURTLE_DRAGON, WEAK_BAT, SOIL_SPIDER, SPOTTED_SNAKE, SCALE_LEECH,
        SCARF_PYTHON,
        RAINBOW_MILLIPEDE,
        THIN_MOUSE,
        EAR_MOLE,
        OGRE_CENTIPEDE,
        DITCH_QUEEN_CRAB,
        HOLE_HYDRA,
        KILLER_CRAWFISH,
        JUMP_GOAT,
        RAINBOW_GILLS_EARTHWORM,
        MADNESS_CATFISH,
        IMPURITY_SALAMANDER,
        ARMOR_SPIDER,
        LARGE_CAMEL_CRICKET,
        NUMBNESS_GECKO,
        QUEEN_MOSQUITO,
        ARROWHEAD_LONGLEGS,
        ADDER,
        JUDGMENT_MANTIS,
        SPIDER_FLY,
        TWO_WAYS_CENTIPEDES,
        MONO_EYES_MUMMY,
        MOLE_CRICKET_MOLE,
        BIG_WHITE_EARTHWORM,
        ORANGUTAN_GRASSHOPPER,
        RAINBOW_COLOR_MOTH,
        DEEP_RED_LIZARD,
        LONG_TAIL_WOLF,
        SIX_LEGS_HYENAS,
        HORN_WILD_BOAR,
        HYENA_MONKEY,
        CREST_VULTURE,
        WISP,
        RESTLIGEISTS,
        HIGH_WRAITH,
        CONFUSION_DOLL,
        FLYING_KNIFE,
        ABSENT_MASTER,
        DANCING_LIMBS,
        REVOLVING_CHAIR,
        SINGING_PIANO,
        INSANE_MOUSE,
        TWIST_CLASSROOM,
        USELESS_NURSE,
        CURSED_DOCTOR,
        BROKEN_PATIENT,
        LOST_CHILDREN,
        EIGHT_EYES_CHINAFISH,
        SILVER_EEL,
        INVERSE_CATFISH,
        HIPPOPOTAMUS_FROG,
        IMPURITY_MASTER,
        OGRE_LUGWORM,
        ETERNAL_WATER_BUG,
        EREBUS_BUTTERFLY,
        AMBUSH_CRAB,
        ZOMBIE_FISH,
        TWISTED_BONE,
        SPOTTED_LINE_SHRIMP,
        MARSH_HELL,
        SKELETON,

        PHANTOM,
        ELF_FIRE,
        WANDERING_COAL_MINER,
        LAPIS_LAZULI_ROUGE_BUTTERFLY,
        RED_HAIR_WOLF,
        IMMOVABLE_DOLL,
        VIOLENTLY_DEER,
        LONELY_MATAGI,
        DARK_DISTORTED_MOTH,
        WANDERING_DOLL,
        UNRULY_HORSE,
        DARK_WITCH,
        BLACK_MARKETEER,
        GREATER_HORN_LAPIS_LAZULI_DEER,
        RAINBOW_HIPPOPOTAMUS,
        SPOTTED_HORSE,
        BROCADE_GORILLA,
        MANDALA_MOTH,
        MOUSE_BAT,
        SNAKE_LIZARD,
        WHITE_ROBE_ZOMBIE,
        WILD_BOAR_RABBIT,
        COW_CROW,
        WOLF_CAT,
        LOGGERHEAD,
        WICKED_EYES_CHIMERA,
        FLAME_FAIRY,
        HELL_MESSENGER,
        SEPSIS_DRAGON,
        FAIRY_DEVIL,
        INVISIBLE_GOD_OF_DEATH,
        SPLITTING_STING,
        SWIMMING_STRAW_ROPE,
        PURPLE_ANT_LION,
        OROCHI_EARTHWORM,
        TRUTH_AND_VIRTUAL_IMAGE,
        FOOT_OF_THE_DEVIL,


        DUMMY_098, DUMMY_100, DUMMY_101, DUMMY_102, DUMMY_103, DUMMY_104, DUMMY_105, DUMMY_106, DUMMY_107,
        DUMMY_108, DUMMY_109, DUMMY_110, DUMMY_111, DUMMY_112, DUMMY_113, DUMMY_114, DUMMY_115, DUMMY_116, DUMMY_117, DUMMY_118, DUMMY_119,
        DUMMY_120, DUMMY_121, DUMMY_122, DUMMY_123, DUMMY_124, DUMMY_125, DUMMY_126, DUMMY_127, DUMMY_128, DUMMY_129,
        DUMMY_130, DUMMY_131, DUMMY_132, DUMMY_133, DUMMY_134, DUMMY_135, DUMMY_136, DUMMY_137, DUMMY_138, DUMMY_139,
        DUMMY_140, DUMMY_141, DUMMY_142, DUMMY_143, DUMMY_144, DUMMY_145, DUMMY_146, DUMMY_147, DUMMY_148, DUMMY_149,
        DUMMY_150, DUMMY_151, DUMMY_152, DUMMY_153, DUMMY_154, DUMMY_155, DUMMY_156, DUMMY_157, DUMMY_158, DUMMY_159,
        DUMMY_160, DUMMY_161, DUMMY_162, DUMMY_163, DUMMY_164, DUMMY_165, DUMMY_166, DUMMY_167, DUMMY_168, DUMMY_169,
        DUMMY_170, DUMMY_171, DUMMY_172, DUMMY_173, DUMMY_174, DUMMY_175, DUMMY_176, DUMMY_177, DUMMY_178, DUMMY_179,
        DUMMY_180, DUMMY_181, DUMMY_182, DUMMY_183, DUMMY_184, DUMMY_185, DUMMY_186, DUMMY_187, DUMMY_188, DUMMY_189,
        DUMMY_190, DUMMY_191, DUMMY_192,
        CLIENT_000, CLIENT_001, CLIENT_002, CLIENT_003, CLIENT_004, CLIENT_005, CLIENT_006, CLIENT_007,
        CLIENT_008, CLIENT_009, CLIENT_010, CLIENT_011, CLIENT_012, CLIENT_013, CLIENT_014, CLIENT_015,
        CLIENT_016, CLIENT_017, CLIENT_018, CLIENT_019, CLIENT_020, CLIENT_021, CLIENT_025, CLIENT_026,
        CLIENT_027, CLIENT_028, CLIENT_022, CLIENT_023, CLIENT_024, CLIENT_029, CLIENT_032, CLIENT_030,
        CLIENT_031, MAX
    }


    /**
     * Parses the asset only once; a later call returns immediately because monsters is already
     * non-null.
     */
    public void loadMonsters(Context context) {
        if (monsters != null) {
            return;
        }

        // Obtains the ItemManager singleton before parsing, ahead of the getMonsterFlagValue calls
        // made for the flag columns.
        ItemManager.getInstance(context);

        final long startTime = AppUtils.currentTimeMillis();
        monsters = new ArrayList<>();
        MonsterColumn column;
        int lineNum = 0;
        // Pending drop slots shared across the cells of a row: an id cell opens one, and the
        // matching name or percent cells finish it.
        MagicInfo magicDrop = null;
        Coordinate droppedItem = null;

        for(String[] items: CsvAssetReader.readRows(context, "monster.csv")) {
            // Each row restarts at the first schema column.
            column = MonsterColumn.DUMMY_NAME;
            lineNum ++;
            // skip the header row
            if (lineNum <= 1) {
                continue;
            }

            MonsterData monster = new MonsterData();
            // A row shorter than the schema leaves the remaining fields at their defaults; a
            // longer one stops at MAX.
            for(String item: items) {
                if (column == MonsterColumn.MAX) {
                    break;
                }
                switch (column) {
                    // Clearing pending drops at the start of every row stops a drop left
                    // unfinished by a short previous row from being completed by this row's cells.
                    case DUMMY_NAME:
                        droppedItem = null;
                        magicDrop = null;
                        break;
                    case ID:
                        monster.monsterId = AppUtils.parseInt(item);
                        break;
                    case NAME_JP:
                        monster.nameJp = item;
                        break;
                    case NAME_EN:
                        monster.nameEn = item;
                        break;
                    case STR:
                        monster.strength = AppUtils.parseInt(item);
                        break;
                    case STM:
                        monster.stamina = AppUtils.parseInt(item);
                        break;
                    case INT:
                        monster.intelligence = AppUtils.parseInt(item);
                        break;
                    case CHM:
                        monster.charm = AppUtils.parseInt(item);
                        break;
                    case EYE:
                        monster.eyesight = AppUtils.parseInt(item);
                        break;
                    case AGI:
                        monster.agility = AppUtils.parseInt(item);
                        break;
                    case SPR:
                        monster.spirituality = AppUtils.parseInt(item);
                        break;
                    case DUMMY_SUM_CALC_SAMPLE:
                        monster.calcSample = AppUtils.parseInt(item);
                        break;
                    case WEAPON:
                        monster.weapon = AppUtils.parseInt(item);
                        break;
                    case BONUS_POINT_UNIT:
                        monster.bonusPointUnit = AppUtils.parseInt(item);
                        break;
                    case SHIELD:
                        monster.shield = AppUtils.parseInt(item);
                        break;
                    case ARMOR:
                        monster.armor = AppUtils.parseInt(item);
                        break;
                    case ESCAPE_RATE:
                        monster.escapeRate = AppUtils.parseInt(item);
                        break;
                    case DUMMY_PLAYER_ATK:
                        monster.playerAtk = AppUtils.parseInt(item);
                        break;
                    case DUMMY_PLAYER_WEAPON_ATK:
                        monster.playerWeaponAtk = AppUtils.parseInt(item);
                        break;
                    case DUMMY_PLAYER_DEF:
                        monster.playerDef = AppUtils.parseInt(item);
                        break;
                    case DUMMY_PLAYER_SHIELD:
                        monster.playerShield = AppUtils.parseInt(item);
                        break;
                    case DUMMY_PLAYER_HP:
                        monster.playerHp = AppUtils.parseInt(item);
                        break;
                    case GOLD:
                        monster.gold = AppUtils.parseInt(item);
                        break;
                    case FOOD:
                        monster.food = AppUtils.parseInt(item);
                        break;
                    case ANTI_STEAL:
                        monster.antiSteal = AppUtils.isNonZeroInt(item);
                        break;
                    case ANTI_FIRE:
                        monster.antiFire = AppUtils.isNonZeroInt(item);
                        break;
                    case ANTI_POISON:
                        monster.antiPoison = AppUtils.isNonZeroInt(item);
                        break;
                    case ANTI_PARALYSIS:
                        monster.antiParalysis = AppUtils.isNonZeroInt(item);
                        break;
                    case ANTI_SLEEP:
                        monster.antiSleep = AppUtils.isNonZeroInt(item);
                        break;
                    case ANTI_CONFUSE:
                        monster.antiConfuse = AppUtils.isNonZeroInt(item);
                        break;
                    case ANTI_BINDING:
                        monster.antiBinding = AppUtils.isNonZeroInt(item);
                        break;
                    case DUMMY_DUNGEON_ID:
                        monster.dungeonId = AppUtils.parseInt(item);
                        break;
                    case DUMMY_RECOMMEND_STAMINA:
                        monster.recommendedStamina = AppUtils.parseInt(item);
                        break;
                    case ITEM1_ID:
                    case ITEM2_ID:
                    case ITEM3_ID:
                    case ITEM4_ID:
                        // An id of 0 leaves droppedItem null, so the following percent cell is
                        // skipped and no empty drop is stored. The Coordinate holds the item id in
                        // column and, once completed, its per-mille weight in row.
                        int itemId = AppUtils.parseInt(item);
                        if (itemId != 0) {
                            droppedItem = new Coordinate();
                            droppedItem.column = itemId;
                        }
                        break;
                    case ITEM1_PERCENT:
                    case ITEM2_PERCENT:
                    case ITEM3_PERCENT:
                    case ITEM4_PERCENT:
                        if (droppedItem != null) {
                            droppedItem.row = AppUtils.parseInt(item);
                            monster.itemDrops.add(droppedItem);
                            droppedItem = null;
                        }
                        break;
                    case MAGIC1_ID:
                    case MAGIC2_ID:
                    case MAGIC3_ID:
                        int magicId = AppUtils.parseInt(item);
                        if (magicId != 0) {
                            magicDrop = new MagicInfo();
                            // The id indexes MagicType by ordinal, so an id outside the enum's
                            // range throws ArrayIndexOutOfBoundsException and aborts loading.
                            magicDrop.type = MagicManager.MagicType.values()[magicId];
                        }
                        break;
                    case MAGIC1_NAME_JP:
                    case MAGIC2_NAME_JP:
                    case MAGIC3_NAME_JP:
                        if (magicDrop != null) {
                            // name takes the Japanese name and altName the English one.
                            magicDrop.name = item;
                        }
                        break;
                    case MAGIC1_NAME_EN:
                    case MAGIC2_NAME_EN:
                    case MAGIC3_NAME_EN:
                        if (magicDrop != null) {
                            magicDrop.altName = item;
                        }
                        break;
                    case MAGIC1_PERCENT:
                    case MAGIC2_PERCENT:
                    case MAGIC3_PERCENT:
                        if (magicDrop != null) {
                            // The percent is stored in level, which MonsterData.rollMagicType sums
                            // against randomInt(100).
                            magicDrop.level = AppUtils.parseInt(item);
                            monster.magicDrops.add(magicDrop);
                            magicDrop = null;
                        }
                        break;

                    // flags
                    case FLAG_HEAL:
                    case FLAG_AID:
                    case FLAG_STEAL:
                    case FLAG_IDENTIFY:
                    case FLAG_RETURN:
                    case FLAG_ELIXIR:
                    case FLAG_FIRE:
                    case FLAG_PARALYSIS:
                    case FLAG_POISON:
                    case FLAG_SLEEP:
                    case FLAG_CONFUSE:
                    case FLAG_ANTI_FIRE:
                    case FLAG_ANTI_PARALYSIS:
                    case FLAG_ANTI_POISON:
                    case FLAG_ANTI_SLEEP:
                    case FLAG_ANTI_CONFUSE:
                    case FLAG_ANTI_STEAL:
                    case FLAG_MUSHROOM:
                    case FLAG_GRASS:
                        // Each nonzero flag cell ORs in the bit that ItemManager maps for this
                        // column, so flags ends up with every flag set in the row.
                        monster.flags |= (AppUtils.isNonZeroInt(item) ? ItemManager.getMonsterFlagValue(column) : 0);
                        break;
                }

                item.length();
                // advance to the next CSV column
                column = MonsterColumn.values()[column.ordinal() + 1];
            }
            // Rows are appended in file order, and getMonster uses that order as the id.
            monsters.add(monster);
        }

        // The first data row doubles as the fallback; an asset with no data rows makes get(0)
        // throw IndexOutOfBoundsException.
        defaultMonster = monsters.get(0);
        // Debug output of the fallback row's flag bits and of whether its ANTI_CONFUSE flag is
        // set, checked through ItemManager.hasFlag.
        AppUtils.logDebugObject(this, "nasi anti_confuse: "
                + defaultMonster.flags + ":"
                + ItemManager.hasFlag(GardenItem.StatusEffect.ANTI_CONFUSE, defaultMonster.flags)
                + "*******************");
        // Logs the elapsed load time measured from startTime.
        AppUtils.logSequenceTime(this, startTime, "Monster");
    }

}
