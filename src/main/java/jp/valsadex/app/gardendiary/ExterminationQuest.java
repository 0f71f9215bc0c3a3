/*
 * Defines a quest to defeat a monster on a chosen floor, driven by a CSV table loaded once and
 * shared by every instance. prepare picks a goal floor when none is set, then finds the table row
 * for the zone and floor. That row gives the target monster, the reward id and a chance of a rare
 * reward item drawn from the row's weighted entries. checkStatus treats the quest as won only if a
 * reward was given, and it writes the outcome to the battle log.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ExterminationQuest extends BaseQuest implements Quest {

    /**
     * Static, so the first load serves all instances, and getRow reads it directly; a constructor
     * must have run before getRow is called.
     */
    private static ArrayList<TableRow> tableCache = null;

    public ExterminationQuest(Context context) {
        super(context, R.string.quest_extermination, R.string.quest_extermination_format_success,
                R.string.quest_extermination_format_success_complete,
                R.string.quest_extermination_format_failure_complete);

        loadTable(context, "extermination_table.csv");
    }

    /**
     * The ordinals give the CSV column positions: for example, MONSTER_ID is column 5, and ID, at
     * 8, starts the repeating reward entries.
     */
    private enum TableColumn
    {
        DUNGEON_ID,
        FLOOR,
        DUMMY_DUNGEON_NAME,
        REWARD,
        PER_EXIST_ITEM,
        MONSTER_ID,
        DUMMY_MONSTER_NAME,
        DUMMY_SUM,
        ID,
        DUMMY_DATA_NAME,
        PERCENT,

        MAX
    }

    /**
     * WeightedTable's minValue and maxValue are reused here to hold the dungeon id and the highest
     * floor the row covers.
     */
    class TableRow extends WeightedTable {
        public int minCount = 0;
        public int rewardId = 0;
        public int existItemChance = 0;
        public int monsterId = 0;
    }

    /**
     * Returns the cache when present, so the fileName of later calls is ignored. Otherwise it
     * skips the header row and rows with fewer than 10 columns, and it parses each remaining row.
     */
    private ArrayList<TableRow> loadTable(Context context, String fileName) {
        if (tableCache != null)
            return tableCache;

        // 新規にファイルの中身を元にリストを生成します。
        List<String[]> tableList = lib.csv.asset.io.CsvAssetReader.readAll(context.getApplicationContext(), fileName);
        ArrayList<TableRow> list = new ArrayList<TableRow>();
        int x = 0;
        for (String[] rowData : tableList) {
            x++;
			/*1行目はデータ名なので*/
            if (x == 1)
                continue;

            int num = rowData.length;
            if (num < TableColumn.PERCENT.ordinal()) {
                /*列数が足りない場合*/
                continue;
            }
            TableRow data = new TableRow();
            data.minValue = AppUtils.parseInt(rowData[TableColumn.DUNGEON_ID.ordinal()]);
            data.maxValue = AppUtils.parseInt(rowData[TableColumn.FLOOR.ordinal()]);
            data.rewardId = AppUtils.parseInt(rowData[TableColumn.REWARD.ordinal()]);
            data.existItemChance = AppUtils.parseInt(rowData[TableColumn.PER_EXIST_ITEM.ordinal()]);
            data.monsterId = AppUtils.parseInt(rowData[TableColumn.MONSTER_ID.ordinal()]);

            // Reads reward entries in blocks of ChanceColumn.MAX columns from column 8 until the
            // row ends or an id of 0 or less appears; each entry's weight sets its share in
            // rollRandom.
            int col = TableColumn.ID.ordinal();
            while (num > col) {
                int id = AppUtils.parseInt(rowData[col]);
                if (id <= 0)
                    break;

                WeightedEntry entry = new WeightedEntry();
                entry.value = AppUtils.parseInt(rowData[col + DungeonTables.ChanceColumn.ID.ordinal()]);
                entry.weight = AppUtils.parseInt(rowData[col + DungeonTables.ChanceColumn.PERCENT.ordinal()]);
                data.entries.add(entry);
                col += DungeonTables.ChanceColumn.MAX.ordinal();
            }
            list.add(data);

        }

        tableCache = list;
        return list;
    }

    /**
     * Returns the first row for the zone whose highest floor is at least level, so rows for a zone
     * must be ordered by ascending floor: with rows for floors 5 and 10, level 7 picks the floor
     * 10 row.
     */
    private TableRow findRow(ArrayList<TableRow> list, Dungeon.Zone zone, int level) {
        for (TableRow data : list) {
            if (data.minValue != zone.ordinal())
                continue;

            if (level <= data.maxValue) {
                return data;
            }
        }

        AppUtils.logDebugObject("getTableParData", zone.toString() + ":" + level);
        int x = level / 0;
        return null;
    }

    @Override
    public String getSummary(Context context, Quest2 quest) {
        return super.getSummary(context, quest);
    }

    @Override
    public String getMessage(Quest2 quest, boolean isCompleted) {
        // The format receives the monster name and the formatted goal floor, so monsterData must
        // be set by assignDungeon first.
        return String.format(getFormat(isCompleted), quest.monsterData.getName(), quest.dungeon.formatFloor(context, quest.goalFloor));
    }

    protected TableRow getRow(Dungeon.Zone zone, int floor) {
        return findRow(tableCache, zone, floor);
    }

    @Override
    public void prepare(Quest2 quest) {
        // A goal floor of 0 means none was requested: a roll of 0 to 40 out of 0 to 99 (41
        // percent) picks the deepest floor, otherwise a uniform floor from 1 to maxFloor, for
        // example 1 to 10 when maxFloor is 10. This needs quest.dungeon.
        if (quest.goalFloor == 0) {
            quest.goalFloor = AppUtils.sharedRandom.nextInt(100) <= 40 ? quest.dungeon.maxFloor : AppUtils.sharedRandom.nextInt(quest.dungeon.maxFloor) + 1;
        }

        // The row is looked up by dungeonType, not by quest.dungeon, and the goal floor must be
        // settled before this lookup.
        assignDungeon(quest);

        TableRow row = getRow(quest.dungeonType, quest.goalFloor);

        quest.setRewardAmounts(row.rewardId);

        // レアアイテムもある程度はありうる
        if (AppUtils.rollPercent(row.existItemChance)) {
            quest.rewardItem = row.rollRandom();
        }

    }

    @Override
    public void onAbort(Quest2 quest) {
        super.onAbort(quest);
    }

    /**
     * Success depends only on rewardGiven; only a success adds one to the EXAMINATION_BOSS_NUM
     * achievement. The icon and log type are set before addEntry so that the entry takes them.
     */
    @Override
    public Quest2.QuestStatus checkStatus(Quest2 quest) {
        Quest2.QuestStatus status = Quest2.QuestStatus.COMPLETED;
        String message = getMessage(quest, true);
        GameLog.LogType type = GameLog.LogType.INFO;
        if (quest.rewardGiven == false) {
            status = Quest2.QuestStatus.FAILED;
            message = getFailureMessage(quest);
            type = GameLog.LogType.DEAD;
        } else {
            AchievementManager.addValue(quest.battleLog.getContext(), Achievement.AchievementType.EXAMINATION_BOSS_NUM, 1);
        }

        quest.battleLog.setIconType(GameLog.LogIcon.NORMAL);
        quest.battleLog.setLogType(type);
        quest.battleLog.addEntry(message);
        return status;
    }

    @Override
    public boolean isAvailable(Quest2 quest) {
        return super.isAvailable(quest);
    }

    @Override
    public String getFailureMessage(Quest2 quest) {
        return String.format(getCompleteMessage(), quest.monsterData.getName(), quest.dungeon.formatFloor(context, quest.goalFloor));
    }

    public void assignDungeon(Quest2 quest) {
        // A monster id of 0 in the row falls back to the zone's weighted monster table, which is
        // passed goalFloor - 1.
        quest.monsterId = getRow(quest.dungeonType, quest.goalFloor).monsterId;
        if (quest.monsterId == 0) {
            WeightedTable data = DungeonTables.getMonsterParData(quest.dungeonType, quest.goalFloor - 1);
            quest.monsterId = data.rollValue();
        }

        quest.monsterData = MonsterTable.getInstance(context).getMonster(quest.monsterId);
    }
}
