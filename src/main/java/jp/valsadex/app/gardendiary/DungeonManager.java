/*
 * Loads the dungeon table from the dungeon.csv asset once per process into a singleton list, then
 * keeps each dungeon's unlock and clear progress in the default SharedPreferences. loadTable
 * parses the rows, assigns zones by row order, loads saved progress and evaluates the unlock
 * rules. After each quest, recordClear stores floor and clear counts, and update re-evaluates the
 * unlock rules and saves when anything changed. Lookups by Zone rely on the list index matching
 * the zone ordinal. The random pickers choose among unlocked dungeons outside the early zones.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import util.csv.asset.loader.CsvLoader;

public class DungeonManager {
    private static DungeonManager instance = null;
    /**
     * Lazily creates the single instance on the first call; later calls ignore their context
     * argument.
     */
    public static DungeonManager getInstance(Context context) {
        if (instance == null) {
            instance = new DungeonManager(context);
        }
        return instance;
    }
    /**
     * Stores the application context, which outlives any single Activity, and loads the table
     * immediately.
     */
    DungeonManager(Context context) {
        this.appContext = context.getApplicationContext();
        loadTable(this.appContext);
    }

    /**
     * Column order of dungeon.csv. Parsing walks the fields in this order, so each constant's
     * ordinal is its field position. DUMMY_* columns are skipped except DUMMY_LV, which fills
     * level, and DUMMY_BP_UNIT_PLUS, which is read only from the first row.
     */
    enum Column {
        DUMMY,
        ID,
        NAME,
        NAME_EN,
        DUMMY_DESC,
        MAX_FLOOR,
        FLOOR_MINUTES,
        FLOOR_EVENT_COUNT,
        DUMMY_TIME,
        DUMMY_EVENT_COUNT_ALL,
        DUMMY_LV,
        EXP,
        DUMMY_EXPSUM,
        DUMMY_BP_UNIT_PLUS,
        DUMMY_BP_PAR_HOUR,
        DUMMY_SUM_BP,
        DUMMY_SUM_HOUR,
        DUMMY_DIR,
        DIR,
        DUMMY_ADD_CONDITION_TYPE,
        ADD_CONDITION_TYPE,
        DUMMY_ADD_CONDITION_DUNGEON,
        ADD_CONDITION_DUNGEON,
        ADD_CONDITION_FLOOR,
        ADD_CONDITION_COUNT,
        FLAG_WATER,
        MAX
    }

    public ArrayList<Dungeon> dungeons = null;
    Dungeon firstDungeon = null;
    Context appContext;

    /**
     * Defaults to 1000 until the first CSV row overrides it.
     */
    private long bpUnit = 1000;

    public long getBpUnit() { return this.bpUnit; }

    /**
     * The index goes through AppUtils.clampIndex, with the list size as the upper bound, before
     * the lookup.
     */
    public Dungeon getDungeon(int dungeonIndex) {
        dungeonIndex = AppUtils.clampIndex(dungeonIndex, 0, this.dungeons.size());
        return this.dungeons.get(dungeonIndex);
    }

    /**
     * Works because loadTable gives the dungeon at index n the zone with ordinal n.
     */
    public Dungeon getDungeonInZone(Dungeon.Zone zone) {
        return getDungeon(zone.ordinal());
    }

    public boolean hasFlag(Dungeon.Zone zone, QuestUtils.QuestType questType) {
        return getDungeonInZone(zone).hasFlag(questType);
    }

    /**
     * Returns the unlocked dungeons in table order as a new list, so callers may remove from it.
     */
    public ArrayList<Dungeon> getAddedDungeons() {
        ArrayList<Dungeon> addedDungeons = new ArrayList<Dungeon>();
        for (Dungeon dungeon : this.dungeons) {
            if (dungeon.isAdded())
                addedDungeons.add(dungeon);
        }
        return addedDungeons;
    }

    /**
     * Does its work only on the first call; a non-null list means the table is already loaded.
     */
    public void loadTable(Context context) {
        if (this.dungeons != null)
            return;

        this.dungeons = new ArrayList<Dungeon>();
        String[][] cols = CsvLoader.load(context, "dungeon.csv");
        int rowIndex = 0;
        Dungeon dungeon;
        Dungeon.Zone zone = Dungeon.Zone.NONE;
        for(String[] col: cols) {
            Column colIndex = Column.DUMMY;
            ++rowIndex;
            // The first row is a settings row: only its DUMMY_BP_UNIT_PLUS field is read, as
            // bpUnit, and no dungeon is made from it.
            if (rowIndex == 1) {
                this.bpUnit = AppUtils.parseInt(col[Column.DUMMY_BP_UNIT_PLUS.ordinal()]);
                AppUtils.logDebugObject(this, "loadTable: bp_unit = " + this.bpUnit);
                continue;
            }

            dungeon = new Dungeon();
            // Zone follows row order: the second CSV row gets NONE, the third
            // CAVE_IN_ZONE_OF_WASTELAND, and so on.
            dungeon.zone = zone;
            // decode csv
            for (String csvCol: col) {
                // Fields past FLAG_WATER are ignored, and a row with fewer fields leaves the
                // remaining members at their defaults.
                if (colIndex == Column.MAX) break;
                switch (colIndex) {
                    case ID:
                        dungeon.dungeonId = AppUtils.parseInt(csvCol);
                        break;
                    case NAME:
                        dungeon.name = csvCol;
                        break;
                    case NAME_EN:
                        dungeon.nameEn = csvCol;
                        break;
                    case MAX_FLOOR:
                        dungeon.maxFloor = AppUtils.parseInt(csvCol);
                        break;
                    case FLOOR_MINUTES:
                        dungeon.floorMinutes = AppUtils.parseInt(csvCol);
                        // Debug builds shorten every floor to one minute.
                        if (AppUtils.isDebug()) {
                            dungeon.floorMinutes = 1;
                        }
                        break;
                    case FLOOR_EVENT_COUNT:
                        dungeon.floorEventCount = AppUtils.parseInt(csvCol);
                        break;
                    case DUMMY_LV:
                        dungeon.level = AppUtils.parseInt(csvCol);
                        break;
                    case EXP:
                        dungeon.exp = AppUtils.parseInt(csvCol);
                        break;
                    case DIR:
                        // Values are enum ordinals; a number outside the enum range throws
                        // ArrayIndexOutOfBoundsException.
                        dungeon.dir = Dungeon.Direction.values()[AppUtils.parseInt(csvCol)];
                        break;
                    case ADD_CONDITION_TYPE:
                        dungeon.addCondition = Dungeon.AddCondition.values()[AppUtils.parseInt(csvCol)];
                        break;
                    case ADD_CONDITION_DUNGEON:
                        dungeon.addConditionDungeon = AppUtils.parseInt(csvCol);
                        break;
                    case ADD_CONDITION_FLOOR:
                        dungeon.addConditionFloor = AppUtils.parseInt(csvCol);
                        break;
                    case ADD_CONDITION_COUNT:
                        dungeon.addConditionCount = AppUtils.parseInt(csvCol);
                        AppUtils.logDebugObject(this, "ADD_CONDITION_COUNT:" + csvCol);
                        break;
                    case FLAG_WATER:
                        dungeon.water = AppUtils.isNonZeroInt(csvCol);
                        break;
                }
                // Advances to the next column for each CSV field.
                colIndex = Column.values()[colIndex.ordinal() + 1];
            }

            // 表の制限
            switch(dungeon.addCondition) {
                case CLEAR:
                case COUNT:
                    // 前提座標のエリア最大階と、開放階が違う場合は修正しておく
                    Dungeon subDungeon = this.dungeons.get(dungeon.addConditionDungeon);
                    if (dungeon.addConditionFloor > subDungeon.maxFloor)
                        dungeon.addConditionFloor = subDungeon.maxFloor;
                    break;
            }
            // eldest is first.
            this.dungeons.add(dungeon);
            AppUtils.logDebugObject(this, dungeon.getDisplayName() + " :max " + dungeon.maxFloor);
            // Moves to the next zone for the next row. The check below requires exactly
            // Zone.MAX.ordinal() dungeon rows (33), so the last row gets LOST_CHILD_CEMETERY.
            zone = Dungeon.Zone.values()[zone.ordinal() + 1];
        }
        if (Dungeon.Zone.MAX.ordinal() != this.dungeons.size()) {
            AppUtils.logDebugRaw("Dungeon", "invalidate table!!!!!!!!!!!!!!!!!!");
            // Dividing by zero throws ArithmeticException, so loading stops whenever the dungeon
            // row count differs from the zone count.
            int error = rowIndex / 0;
        }
        this.firstDungeon = this.dungeons.get(0);
        // Progress is loaded before updateAddedFlags so the unlock rules see saved clear counts.
        // Passing null credits no quest and skips the RANDOM discovery rolls.
        loadProgress(context);
        updateAddedFlags(null);
    }

    public void loadProgress(Context context) {
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
        for (Dungeon dungeon : this.dungeons) {
            // Keys are per dungeon id; for example, id 7 gives "dungeon007flag_added",
            // "dungeon007max_clear_floor" and so on. Missing keys read as false or 0.
            String key = String.format("dungeon%03d", dungeon.dungeonId);
            dungeon.added = config.getBoolean(key + "flag_added", false);
            dungeon.maxClearFloor = config.getInt(key + "max_clear_floor", 0);
            dungeon.clearCount = config.getInt(key + "clear_count", 0);
            dungeon.extermination = config.getBoolean(key + "flag_extermination", false);
            dungeon.flags = config.getInt(key + "flag_clear_quest", 0);
        }
    }

    public void saveProgress(Context context) {
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = config.edit();
        for (Dungeon dungeon : this.dungeons) {
            String key = String.format("dungeon%03d", dungeon.dungeonId);
            editor.putBoolean(key + "flag_added", dungeon.added);
            editor.putInt(key + "max_clear_floor", dungeon.maxClearFloor);
            editor.putInt(key + "clear_count", dungeon.clearCount);
            editor.putBoolean(key + "flag_extermination", dungeon.extermination);
            editor.putInt(key + "flag_clear_quest", dungeon.flags);
        }
        // commit() writes synchronously, blocking the calling thread until done.
        editor.commit();
    }

    /**
     * Re-evaluates every dungeon's unlock rule and returns true if any added flag changed. This
     * method only ever sets added to true, so unlocks are never undone here. With a non-null
     * quest, the ids of newly unlocked dungeons are appended to quest.addDungeonIds. Each
     * addConditionDungeon must be a valid list index, since it is looked up for every rule.
     */
    public boolean updateAddedFlags(Quest2 quest) {
        GardenMap garden = GardenMap.getInstance(this.appContext);
        int gateCount = garden.countKind(MapObjectData.ObjectType.DUNGEONS_GATE);
        boolean needSave = false;
        for (Dungeon dungeon : this.dungeons) {
            boolean prevAdded = dungeon.added;
            Dungeon subDungeon = this.dungeons.get(dungeon.addConditionDungeon);
            AppUtils.logDebugObject(this,
                    String.format("updateDungeonInfo: %s add_type:%s floor:%d dungeon_id:%d count:%d flag_added:%b subdun:%s",
                            dungeon.getDisplayName(), dungeon.addCondition.toString(), dungeon.addConditionFloor,
                            dungeon.addConditionDungeon, dungeon.addConditionCount, dungeon.added,
                            subDungeon.getDisplayName()));
            switch (dungeon.addCondition) {
                case DEFAULT:
                    dungeon.added = true;
                    break;
                case GARDEN:
                    // ダンジョン番号まで解放済みか?
                    if (dungeon.dungeonId == 0)
                        break;
                    // Unlocked once the garden holds at least as many dungeon gates as the id; for
                    // example, 3 gates unlock ids 1 to 3. Id 0 never unlocks this way.
                    if (dungeon.dungeonId <= gateCount) {
                        dungeon.added = true;
                        break;
                    }
                    break;
                case EXTERMINATED:
                    // handled by indeepender function.
                    break;
                case RANDOM:
                    // Discovery needs the finished quest to be in the prerequisite zone and to
                    // target at least addConditionFloor; each party member then gets a roll.
                    if (quest != null && quest.dungeon.zone == subDungeon.zone) {
                        // 対象に前提エリアが含まれているか
                        if (quest.goalFloor >= dungeon.addConditionFloor) {
                            for (PartyMember member : quest.partyMembers) {
                                // Integer arithmetic: trap evasion 12, luck 35 and zone ordinal 9
                                // give 12 + 3 - 9 = 6. A rate of 0 or less skips the roll.
                                int discovery_rate = member.getParam(PartyMember.Param.TRAP_EVASION_RATE) +
                                        member.getParam(PartyMember.Param.LUCKY) / 10 -
                                        dungeon.zone.ordinal();
                                AppUtils.logDebugObject(this, "updateDungeonInfo: RANDOM: discovery_rate = " +
                                        member.name + " " + discovery_rate);
                                if (discovery_rate > 0 && AppUtils.isAbovePercentRoll(discovery_rate)) {
                                    dungeon.added = true;
                                    AppUtils.logDebugObject(this, "updateDungeonInfo: RANDOM: " + subDungeon.getDisplayName() + " " +
                                            member.name + " is discovery!");
                                }
                            }
                        }
                    }
                    // Apart from the rolls, enough full clears of the prerequisite also unlock the
                    // dungeon; zero clears never do, even when addConditionCount is 0.
                    if (subDungeon.clearCount == 0)
                        break;
                    // 前提エリアが一定回数以上踏破している場合は出現
                    if (subDungeon.clearCount >= dungeon.addConditionCount) {
                        dungeon.added = true;
                        AppUtils.logDebugObject(this, "updateDungeonInfo: RANDOM: " + subDungeon.getDisplayName() + " is discovery! " +
                                "ClearCount/AddTypeCount" + dungeon.clearCount + "/" + subDungeon.addConditionCount);
                    }
                    break;
                case CLEAR:
                    // 無条件クリア
                    if (dungeon.addConditionFloor == 0) {
                        // Floor 0 means any full clear of the prerequisite counts; otherwise the
                        // prerequisite's deepest cleared floor must reach addConditionFloor.
                        if (subDungeon.clearCount > 0) {
                            dungeon.added = true;
                        }
                    } else {
                        if (subDungeon.maxClearFloor >= dungeon.addConditionFloor)
                            dungeon.added = true;
                    }
                    break;
                // Both thresholds must hold; for example, floor 10 and count 3 need maxClearFloor
                // of at least 10 and clearCount of at least 3.
                case COUNT:
                    // クリア階数
                    if (subDungeon.maxClearFloor < dungeon.addConditionFloor)
                        break;
                    if (subDungeon.clearCount < dungeon.addConditionCount)
                        break;
                    // 開放
                    dungeon.added = true;
                    break;
            }
            // 差分あるか?
            if (prevAdded != dungeon.added) {
                // Ids are recorded only when a quest is supplied, but the change still requests a
                // save.
                if (quest != null)
                    quest.addDungeonIds.add(dungeon.dungeonId);
                needSave = true;
            }
        }
        return needSave;
    }

    /**
     * Linear search by the dungeonId field, not by list index, over the unlocked dungeons.
     */
    public boolean isDungeonAdded(int id) {
        for (Dungeon dungeon : getAddedDungeons()) {
            if (dungeon.dungeonId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks uniformly among unlocked dungeons whose zone is REBORN_FOREST or later. At least one
     * must exist, because Random.nextInt(0) throws IllegalArgumentException.
     */
    public Dungeon.Zone pickRandomZone() {
        ArrayList<Dungeon> addedDungeons = getAddedDungeons();
        // Removing from the end keeps the remaining indices valid.
        for (int i = addedDungeons.size() - 1; i >= 0; --i) {
            if (addedDungeons.get(i).zone.ordinal() < Dungeon.Zone.REBORN_FOREST.ordinal()) {
                addedDungeons.remove(i);
            }
        }
        int zoneIndex = addedDungeons.get(AppUtils.sharedRandom.nextInt(addedDungeons.size())).zone.ordinal();
        return Dungeon.Zone.values()[zoneIndex];
    }


    public Dungeon pickRandomDungeon() {
        ArrayList<Dungeon> addedDungeons = getAddedDungeons();
        for (int i = addedDungeons.size() - 1; i >= 0; --i) {
            if (addedDungeons.get(i).zone.ordinal() < Dungeon.Zone.REBORN_FOREST.ordinal()) {
                addedDungeons.remove(i);
            }
        }
        return addedDungeons.get(AppUtils.sharedRandom.nextInt(addedDungeons.size()));
    }


    /**
     * Like pickRandomZone but limited to dungeons with at least one full clear; falls back to
     * REBORN_FOREST when there are none.
     */
    public Dungeon.Zone pickClearedZone() {
        ArrayList<Dungeon> clearedDungeons = new ArrayList<Dungeon>();
        for (Dungeon dungeon : this.dungeons) {
            if (dungeon.isAdded() && dungeon.clearCount > 0) {
                if (dungeon.zone.ordinal() >= Dungeon.Zone.REBORN_FOREST.ordinal())
                    clearedDungeons.add(dungeon);
            }
        }
        if (clearedDungeons.size() == 0)
            return Dungeon.Zone.REBORN_FOREST;
        int zoneIndex = clearedDungeons.get(AppUtils.sharedRandom.nextInt(clearedDungeons.size())).zone.ordinal();
        return Dungeon.Zone.values()[zoneIndex];

    }

    public int countAddedDungeons() {
        int count = 0;
        for (Dungeon dungeon : this.dungeons) {
            if (dungeon.isAdded())
                ++count;
        }
        return count;
    }

    /**
     * Sums full clears over unlocked dungeons only.
     */
    public int countClears() {
        int count = 0;
        for (Dungeon dungeon : this.dungeons) {
            if (dungeon.isAdded()) {
                count += dungeon.clearCount;
            }
        }
        return count;
    }

    /**
     * Synchronized with update so that progress changes and saves from different threads do not
     * interleave. A deeper conquestFloor raises maxClearFloor, and reaching exactly maxFloor
     * counts as a full clear and sets the quest type's bit. The progress is always saved
     * afterwards.
     */
    public void recordClear(Quest2 quest) {
        synchronized(this) {
            Dungeon dungeon = getDungeonInZone(quest.dungeonType);

            // 最大踏破階記録
            if (dungeon.maxClearFloor < quest.conquestFloor) {
                dungeon.maxClearFloor = quest.conquestFloor;
                AppUtils.logDebugObject(this, "max_clear_floor:" + dungeon.maxClearFloor);
            }

            // 最深階なら
            if (dungeon.maxFloor == quest.conquestFloor) {
                // クリア回数追加
                dungeon.clearCount++;
                AppUtils.logDebugObject(this, "clear count:" + dungeon.clearCount);
                // このダンジョンで特別なクエストをしたかどうかのフラグ
                dungeon.setFlag(quest.questType);
            }
            AppUtils.logDebugObject(this, String.format("curent %d: max_floor:%d " +
                            "max_clear_floor:%d clear_count:%d", quest.conquestFloor, dungeon.maxFloor,
                    dungeon.maxClearFloor, dungeon.clearCount));
            saveProgress(this.appContext);
        }
    }

    /**
     * Applies the extermination rule only when the party was disbanded, then the normal rules. The
     * non-short-circuit |= runs updateAddedFlags even when the first step changed something, and
     * progress is saved once if either step did.
     */
    public void update(final Quest2 quest) {
        synchronized(this) {
            boolean dirty = false;
            // 特別ギミック
            if (quest.isPartyDisbanded()) {
                dirty |= updateExterminated(quest);
            }
            // 通常ギミック
            dirty |= updateAddedFlags(quest);
            if (dirty)
                saveProgress(this.appContext);
        }
    }

    /**
     * Clears the EXTERMINATION bit on the CLOSEDOWN_FACILITIES dungeon in memory only; nothing is
     * saved here.
     */
    public void exterminate() {
        getDungeonInZone(Dungeon.Zone.CLOSEDOWN_FACILITIES).clearFlag(QuestUtils.QuestType.EXTERMINATION);
    }

    /**
     * Unlocks EXTERMINATED dungeons when the disbanded quest's dungeon id equals
     * addConditionDungeon and the reached floor is at least addConditionFloor.
     */
    private boolean updateExterminated(Quest2 quest) {
        int dungeonType = quest.dungeon.dungeonId;
        // Adds one before comparing; for example, a currentFloor of 4 is checked as floor 5.
        int currentFloor = quest.currentFloor + 1;
        boolean dirty = false;
        int dungeonId = 0;
        for (Dungeon dungeon : this.dungeons) {
            boolean prevAdded = dungeon.added;
            switch (dungeon.addCondition) {
                case EXTERMINATED:
                    // 規定階層以上か
                    if (currentFloor >= dungeon.addConditionFloor) {
                        // パーティ全滅は該当するダンジョンか
                        if (dungeonType == dungeon.addConditionDungeon) {
                            dungeon.added = true;
                            dirty = true;
                        }
                    }
                    break;
            }
            // 差分あるか?
            if (prevAdded != dungeon.added) {
                // Records the dungeon's list position, counted by dungeonId below, not its
                // dungeonId field.
                quest.addDungeonIds.add(dungeonId);
            }
            ++dungeonId;
        }
        return dirty;
    }
}
