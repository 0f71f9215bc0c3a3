/*
 * Holds one dungeon's row from the dungeon table together with its saved progress. DungeonManager
 * fills the table fields while parsing the CSV, and fills the progress fields (added,
 * maxClearFloor, clearCount, extermination, flags) from preferences. reset() returns the progress
 * fields other than flags to their defaults. Quest types are tracked as bits in flags, one bit per
 * QuestType ordinal.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class Dungeon {
    /**
     * Unlock rule evaluated by DungeonManager.updateAddedFlags and updateExterminated; its value
     * is read by ordinal from the CSV.
     */
    enum AddCondition {
        NONE,
        DEFAULT,
        CLEAR,
        COUNT,
        EXTERMINATED,
        RANDOM,
        GARDEN,
        MAX
    }

    /**
     * The ordinal indexes the R.array.dungeon_floor_format strings used by formatFloor.
     */
    enum Direction {
        DOWN,
        UP,
        SECTOR,
        BLOCK,
        AREA,
        CLASS,
        MAX
    }

    /**
     * Zones are assigned in CSV row order, so a zone's ordinal equals its dungeon's index in
     * DungeonManager's list; REBORN_FOREST marks the first non-early zone.
     */
    public enum Zone {
        NONE,
        CAVE_IN_ZONE_OF_WASTELAND,
        ABOLISHED_BUILDING_BASEMENT,
        ABOLISHED_BUILDING,
        ABOLISHED_BUILDING_DUNGEON,
        CAVE_OF_THE_DESERT,
        CULVERT_OF_THE_DESERT,
        EARTH_LAKE_OF_THE_DARKNESS,
        REBORN_FOREST,
        CAVE_IN_CITY,
        DIED_SEWER,
        ANCIENT_DISLOCATION,
        UNDER_GROUND_LAKE,
        ABANDONED_MANSION,
        ROTTEN_MANSION,
        AIR_RAID_SHELTER,
        OLD_COAL_MINE_SHAFT,
        INTERCROSSING_GRASSY_PLAIN,
        GHOST_TOWN,
        HAUNTED_HOUSE,
        UNINHABITED_SCHOOL,
        MEDICAL_OFFICE_TRACE,
        SLUDGE_LAKE,
        HOLE_LAKE,
        DEATH_PRECIPITATION,
        ABOLISHED_GALLERY,
        RED_FOREST,
        BLACK_FOREST,
        UNTRODDEN_PARADISE,
        LABORATORY_RUINS,
        CLOSEDOWN_FACILITIES,
        SECRET_ANIMAL_HOSPITAL,
        LOST_CHILD_CEMETERY,
        MAX
    }
    int dungeonId;
    Zone zone;
    String name;
    String nameEn;
    int maxFloor;
    int floorMinutes;
    int floorEventCount;
    int exp;
    Direction dir;
    AddCondition addCondition;
    int addConditionDungeon;
    int addConditionFloor;
    int addConditionCount;
    int level;
    boolean water;
    boolean added = false;
    int maxClearFloor = 0;
    int clearCount = 0;
    boolean extermination = false;
    int flags = 0;

    public String getDisplayName() {
        return AppUtils.isJapaneseLocale() ? this.name : this.nameEn;
    }

    /**
     * For example, a dungeon whose dir is UP uses the second format item with intVal substituted.
     */
    public String formatFloor(Context context, int intVal) {
        return String.format(AppUtils.getStringArrayItem(context, R.array.dungeon_floor_format,
                this.dir.ordinal()), intVal);
    }

    public boolean isInZone(Zone zone) {
        return this.zone == zone;
    }

    /**
     * Tests bit questType.ordinal(); for ordinal 3 it checks mask 8.
     */
    public boolean hasFlag(QuestUtils.QuestType questType) {
        return (this.flags & (1 << questType.ordinal())) != 0;
    }
    public boolean hasAnyFlag() {
        return this.flags != 0;
    }

    public boolean isWater() { return this.water; }

    /**
     * The saved extermination flag: the last-floor battle then takes the dungeon's boss from the
     * extermination table.
     */
    public boolean isBoss() { return this.extermination; }

    public void setFlag(QuestUtils.QuestType questType) {
        this.flags |= (1 << questType.ordinal());
    }
    public void clearFlag(QuestUtils.QuestType questType) {
        this.flags &= ~(1 << questType.ordinal());
    }

    public boolean isAdded() { return this.added; }
    /**
     * True for zones with ordinals below REBORN_FOREST, that is NONE through
     * EARTH_LAKE_OF_THE_DARKNESS.
     */
    public boolean isEarlyZone() { return this.zone.ordinal() < Zone.REBORN_FOREST.ordinal(); }
    /**
     * Leaves flags untouched.
     */
    public void reset() {
        this.added = false;
        this.maxClearFloor = 0;
        this.clearCount = 0;
        this.extermination = false;
    }
}
