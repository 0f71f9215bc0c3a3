/*
 * Loads the dungeon lookup tables from CSV assets into static lists and answers lookups by zone
 * and zero-based floor. Each loader skips the header row and reads cells by position, using the
 * column enums as offsets. Every lookup returns the first row whose zone cell equals the zone's
 * ordinal and whose floor cell is at least floor+1, so row order within a zone decides which band
 * applies. init must run before any getter, because the static lists stay null until then.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import lib.csv.asset.io.CsvAssetReader;

import java.util.ArrayList;
import java.util.List;

public class DungeonTables {

    /**
     * Filled by init; each row's minValue holds the zone id and maxValue the last one-based floor
     * it covers.
     */
    static ArrayList<WeightedTable> itemTable,monsterTable,treasureTable;
    static ArrayList<WeightedTableSet> collectTable;
    static ArrayList<EventRoller> eventTable;
    /**
     * Fresh EventRoller that findEvent returns when no event row matches.
     */
    static EventRoller defaultEvent;

    /**
     * Parses one weighted table per data row: zone id, last floor and count, then repeating
     * ID/name/percent triples from column 5.
     */
    public static ArrayList<WeightedTable> loadParTable(Context context, String filename)  {

        List<String[]> rows= CsvAssetReader.readAll(context,filename);
        ParRowColumn column;
        ArrayList<WeightedTable> dst = new ArrayList<>();

        int count=0;
        for (String[] cs : rows) {
                count++;
                // The first row is the header.
                if (count==1) continue;
                // Rows shorter than seven cells carry no usable data and are dropped.
                if (cs.length < ParRowColumn.PERCENT.ordinal()) continue;

                WeightedTable entry=new WeightedTable();
                column=ParRowColumn.DUNGEON_ID;
                entry.minValue = AppUtils.parseInt(cs[column.ordinal()]);
                column=ParRowColumn.FLOOR;
                entry.maxValue = AppUtils.parseInt(cs[column.ordinal()]);
                column=ParRowColumn.COUNT;
                entry.totalWeight = AppUtils.parseInt(cs[column.ordinal()]);
                column=ParRowColumn.ID;
                int index = column.ordinal();
                // Triples repeat until the cells run out or an ID cell parses to zero or less. For
                // example, the row 1,3,a,2,s,10,x,60,11,y,40 gives zone 1, floors up to 3,
                // totalWeight 2, and entries {10,60} and {11,40}.
                while(cs.length > index) {
                    if (AppUtils.parseInt(cs[index])<=0) break;
                    WeightedEntry e=new WeightedEntry();
                    ChanceColumn chance=ChanceColumn.ID;
                    e.value = AppUtils.parseInt(cs[index + chance.ordinal()]);
                    chance=ChanceColumn.PERCENT;
                    e.weight = AppUtils.parseInt(cs[index + chance.ordinal()]);
                    entry.entries.add(e);
                    // ChanceColumn.MAX is 3, the width of one ID/name/percent triple.
                    index +=ChanceColumn.MAX.ordinal();
                }
                dst.add(entry);
        }
        return dst;
    }

    private static EventRoller findEvent(ArrayList<EventRoller> table, Dungeon.Zone zone, int floor) {

        for(EventRoller data:table) {
            if (data.lastRoll != zone.ordinal()) continue;
            // floor is zero-based and eventCount is the last one-based floor of the band: with
            // rows for floors 5 and 10 in the same zone, floor 6 fails 7<=5 and matches the second
            // row.
            if ((floor+1) <=data.eventCount) {
                return data;
            }
        }
        return defaultEvent;
    }

    public static EventRoller getEvent(Dungeon.Zone zone, int floor) {

        return findEvent(eventTable, zone, floor);
    }

    public static void init(Context context) {
        AppUtils.logDebugRaw("DungeonTable","init start");
        // The event table loads before defaultEvent is set; findEvent only reads defaultEvent, so
        // both must be ready before getEvent is called.
        eventTable = loadEventTable(context,"event_table.csv");
        defaultEvent = new EventRoller();
        itemTable = loadParTable(context,"item_table.csv");
        monsterTable = loadParTable(context,"monster_table.csv");
        treasureTable = loadParTable(context,"treasure_table.csv");
        collectTable = loadCollectTable(context,"collect_table.csv");
    }

    /**
     * Maps every cell of a data row to the EventColumn at the same position, so a row may hold at
     * most as many cells as EventColumn has constants.
     */
    public static ArrayList<EventRoller> loadEventTable(Context context, String filename)  {

        List<String[]> rows= CsvAssetReader.readAll(context,filename);
        ArrayList<EventRoller> dst = new ArrayList<>();

        int count=0;
        for (String[] cs : rows) {
            count++;
            if (count==1) continue;
            EventRoller entry=new EventRoller();
            int index=0;
            for(String sn:cs) {
                int v = AppUtils.parseInt(sn);
                // Weights are appended in column order, so list index i of each group matches the
                // i-th constant of that group; the rows give 11 event, 8 trap, 15 spring, 7
                // collection and 5 rare weights.
                switch (EventColumn.values()[index]) {
                    case TYPE:
                        entry.lastRoll = v; break;
                    case FLOOR:
                        entry.eventCount = v; break;
                    case EVENT_ITEM:
                    case EVENT_BATTLE:
                    case EVENT_TRAP:
                    case EVENT_DOOR:
                    case EVENT_SPRING:
                    case EVENT_DIG:
                    case EVENT_THIEF:
                    case EVENT_SEXUAL_WOMAN:
                    case EVENT_RUFFIAN:
                    case EVENT_KIDNAP:
                    case EVENT_EARTHQUAKE:
                        entry.eventWeights.add(v);
                        break;
                    case TRAP_HP:
                    case TRAP_MP:
                    case TRAP_SP:
                    case TRAP_ST:
                    case TRAP_PIT:
                    case TRAP_POISON:
                    case TRAP_SLEEP:
                    case TRAP_PARALYSIS:
                        entry.trapWeights.add(v);
                        break;
                    case SPRING_HP:
                    case SPRING_MP:
                    case SPRING_SP:
                    case SPRING_ST:
                    case SPRING_POISON:
                    case SPRING_SLEEP:
                    case SPRING_PARALYSIS:
                    case SPRING_ALL:
                    case SPRING_STR:
                    case SPRING_STM:
                    case SPRING_INT:
                    case SPRING_CHM:
                    case SPRING_EYE:
                    case SPRING_AGI:
                    case SPRING_SPR:
                        entry.springWeights.add(v);
                        break;
                    case COLLECTION_ROCK:
                    case COLLECTION_INSECT:
                    case COLLECTION_WATER:
                    case COLLECTION_NEST:
                    case COLLECTION_MYSTERY_SPOT:
                    case COLLECTION_MEDICINE:
                    case COLLECTION_FOSSILE:
                        entry.collectionWeights.add(v);
                        break;
                    case RARE_MONSTER_HOUSE:
                    case RARE_GALAXY_LIGHT:
                    case RARE_POWER_ROAD:
                    case RARE_SPRING:
                    case RARE_SAUNA_HELL:
                        entry.rareWeights.add(v);
                        break;
                    // TYPE/FLOOR aside, the DUMMY name and sum columns land here and are dropped.
                    default:
                        break;
                }
                index++;
            }
            dst.add(entry);
        }
        return dst;
    }

    /**
     * Same first-match rule as findEvent, but with no fallback row.
     */
    private static WeightedTable findParData(ArrayList<WeightedTable> table, Dungeon.Zone zone, int floor) {

        for(WeightedTable data:table) {
            if (data.minValue != zone.ordinal()) continue;
            if (floor+1 <=data.maxValue) {
                return data;
            }
        }

        AppUtils.logDebugRaw("getTableParData",zone.name()+"floor:"+floor);
        // deliberately crashes when no table row matches
        int crash= floor/0;
        return null;
    }

    public static WeightedTable getMonsterParData(Dungeon.Zone zone, int floor) {

        return findParData(monsterTable,zone,floor);
    }

    /**
     * Like loadParTable, but after the zone and floor cells each CollectionType except MAX gets a
     * fixed block of four ID/name/percent triples.
     */
    public static ArrayList<WeightedTableSet> loadCollectTable(Context context, String filename)  {

        List<String[]> rows= CsvAssetReader.readAll(context,filename);
        CollectColumn column;
        ParRowColumn prcolumn;
        ArrayList<WeightedTableSet> dst = new ArrayList<>();

        int count=0;
        for (String[] cs : rows) {
            count++;
            if (count==1) continue;
            if (cs.length < ParRowColumn.PERCENT.ordinal()) continue;

            WeightedTableSet entry=new WeightedTableSet();
            prcolumn=ParRowColumn.DUNGEON_ID;
            entry.countMin = AppUtils.parseInt(cs[prcolumn.ordinal()]);
            prcolumn=ParRowColumn.FLOOR;
            entry.countMax = AppUtils.parseInt(cs[prcolumn.ordinal()]);
            prcolumn=ParRowColumn.ID;
            int index = prcolumn.ordinal();
            // Sheets are read in CollectionType declaration order, which must match the CSV column
            // order.
            for(EventRoller.CollectionType sheet:EventRoller.CollectionType.values()) {
                if (sheet==EventRoller.CollectionType.MAX) continue;
                PartySlot dataset=new PartySlot();
                dataset.sheet=sheet;
                // Always exactly four entries per sheet, even when an ID cell is zero, unlike
                // loadParTable's early stop.
                for(int i=0;i<4;i++) {
                    WeightedEntry e=new WeightedEntry();
                    column=CollectColumn.ID;
                    e.value = AppUtils.parseInt(cs[index + column.ordinal()]);
                    column=CollectColumn.PERCENT;
                    e.weight = AppUtils.parseInt(cs[index + column.ordinal()]);
                    dataset.items.add(e);
                    index +=CollectColumn.MAX.ordinal();
                }
                entry.tables.add(dataset);
                // Skips one separator cell after each sheet, so a sheet spans 13 cells: the first
                // reads 5..16, cell 17 is skipped and the next begins at 18.
                index++;
            }
            dst.add(entry);
        }
        return dst;
    }

    public static WeightedTable getItemParData(Dungeon.Zone zone, int floor) {

        return findParData(itemTable,zone,floor);
    }

    public static WeightedTable getTreasureParData(Dungeon.Zone zone, int floor) {

        return findParData(treasureTable,zone,floor);
    }

    /**
     * Applies findParData's matching rule to the collect table; countMin holds the zone id and
     * countMax the last floor.
     */
    public static WeightedTableSet getCollectData(Dungeon.Zone zone, int floor) {

        for(WeightedTableSet data:collectTable) {
            if (data.countMin != zone.ordinal()) continue;
            if (floor+1 <=data.countMax) {
                return data;
            }
        }

        AppUtils.logDebugRaw("getCollectTable",zone.name()+"floor:"+floor);
        // deliberately crashes when no table row matches
        int crash= floor/0;
        return null;
    }

    /**
     * Only DUNGEON_ID, FLOOR, COUNT and ID serve as read positions; PERCENT's ordinal is the
     * minimum row length.
     */
    enum ParRowColumn {
        DUNGEON_ID,     //0
        FLOOR,          //1
        DUMMY_DUNGEON_NAME, //2
        COUNT,          //3
        DUMMY_SUM,          //4
        ID,             //5
        DUMMY_DATA_NAME,     //6
        PERCENT,        //7
        MAX
    }

    /**
     * Offsets inside one triple; MAX is the stride to the next triple.
     */
    public enum ChanceColumn {
        ID,
        DUMMY_DATA_TYPE,
        PERCENT,
        MAX
    }

    /**
     * Positions must match the event CSV columns exactly, since loadEventTable assigns cells by
     * index alone.
     */
    enum EventColumn {
        TYPE,
        FLOOR,
        DUMMY_NAME,
        DUMMY_SUM,
        EVENT_ITEM,
        EVENT_BATTLE,
        EVENT_TRAP,
        EVENT_DOOR,
        EVENT_SPRING,
        EVENT_DIG,
        EVENT_THIEF,
        EVENT_SEXUAL_WOMAN,
        EVENT_RUFFIAN,
        EVENT_KIDNAP,
        EVENT_EARTHQUAKE,
        DUMMY_TRAP_SUM,
        TRAP_HP,
        TRAP_MP,
        TRAP_SP,
        TRAP_ST,
        TRAP_PIT,
        TRAP_POISON,
        TRAP_SLEEP,
        TRAP_PARALYSIS,
        DUMMY_SPRING_SUM,
        SPRING_HP,
        SPRING_MP,
        SPRING_SP,
        SPRING_ST,
        SPRING_POISON,
        SPRING_SLEEP,
        SPRING_PARALYSIS,
        SPRING_ALL,
        SPRING_STR,
        SPRING_STM,
        SPRING_INT,
        SPRING_CHM,
        SPRING_EYE,
        SPRING_AGI,
        SPRING_SPR,
        DUMMY_TOOLGET_SUM,
        COLLECTION_ROCK,
        COLLECTION_INSECT,
        COLLECTION_WATER,
        COLLECTION_NEST,
        COLLECTION_MYSTERY_SPOT,
        COLLECTION_MEDICINE,
        COLLECTION_FOSSILE,
        DUMMY_RARE_EVENT_SUM,
        RARE_MONSTER_HOUSE,
        RARE_GALAXY_LIGHT,
        RARE_POWER_ROAD,
        RARE_SPRING,
        RARE_SAUNA_HELL,
        MAX
    }

    /**
     * Same triple layout as ChanceColumn, used by loadCollectTable.
     */
    enum CollectColumn {
        ID,
        DUMMY_DATA_NAME,
        PERCENT,
        MAX
    }
}
