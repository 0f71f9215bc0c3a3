/*
 * Builds the list of quests offered at a given time and handles items picked up during a quest.
 * buildQuests seeds the shared random generator from the time rounded by alignToSlot, so calls
 * within one slot draw the same random sequence. It creates quests in phases: free and collection
 * quests for later zones, random quests of unlocked types, free quests for earlier zones, rescue
 * quests for characters and one closedown extermination quest, then drops duplicate quest codes.
 * Each quest passes through createQuestWithLevel, where its type's handler prepares it.
 * pickupItemFrom offers an item to the picker and then the party, sharing the bonusApplied flag
 * with tryAddItem.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class QuestUtils {

    /**
     * Ordinals index the quest_name and quest_name_for_filename string arrays, so the order must
     * match those resources.
     */
    public enum QuestType {
        FREE,
        COLLECTION,
        GUARD,
        EXTERMINATION,
        TREASURE,
        RESCUE,
        MAX
    }

    /**
     * Rounds down to a generation slot: with an active task, minutes are halved, so 13:47:30
     * becomes 13:23:00; otherwise it becomes 13:00:00.
     */
    public static long alignToSlot(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);

        if (GameState.hasActiveTask(GameState.peekInstance().getContext())) {
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) / 2);
        } else {
            cal.set(Calendar.MINUTE, 0);
        }
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public static String getQuestName(Context context, QuestType type) {
        return AppUtils.getStringArrayItem(context, R.array.quest_name, type.ordinal());
    }

    // Joins the given parts around a fixed middle fragment
    public static String combine(String part1, String part2, String part3, String part4) {
        return part4 + part2 + "JoNoFALaycFSbCtG4z5yb4WPE89k48fQbPrLR+mXS9f" + part1 + part3;
    }

    /**
     * The order of this list matters: getRandomQuestType and the count of random quests both skip
     * its first two entries.
     */
    public static ArrayList<QuestType> getQuestTypes(Context context) {
        GoldBarManager gbm = GoldBarManager.getInstance(context);
        return gbm.getUnlockedQuests();
    }

    public static ArrayList<Quest2> buildQuests(Context context, long timeMillis) {

        AppUtils.isDebug();

        long generateTime = alignToSlot(timeMillis);

        // The generator is reseeded before each phase so that one phase's draws do not shift the
        // random sequence of the next when the number of dungeons or quests changes.
        AppUtils.setRandomSeed(generateTime);
        ArrayList<Quest2> quests = new ArrayList<>();

        ArrayList<QuestType> questTypes = getQuestTypes(context);

        int questId = 0;
        boolean isCloseDownOpen = false;
        DungeonManager dm = DungeonManager.getInstance(context);
        for (Dungeon dungeon : dm.dungeons) {

            if (dungeon.isAdded() == false)
                continue;

            // Only zones from REBORN_FOREST onward get their free quest here; earlier zones get
            // theirs after the random quests.
            if (dungeon.zone.ordinal() < Dungeon.Zone.REBORN_FOREST.ordinal())
                continue;

            Quest2 quest = createQuest(context, QuestType.FREE, dungeon.zone);
            quest.dungeon = dungeon;
            quest.questNumber = questId++;
            quest.generationTime = generateTime;
            quest.generationId = quest.questNumber;
            quests.add(quest);

            if (questTypes.contains(QuestType.COLLECTION)) {
                quest = createQuest(context, QuestType.COLLECTION, dungeon.zone);
                quest.dungeon = dungeon;
                quest.questNumber = questId++;
                quest.generationTime = generateTime;
                quest.generationId = quest.questNumber;
                quests.add(quest);
            }

            // The closedown extermination quest is added at the end only when extermination is
            // unlocked and that zone does not yet have its EXTERMINATION flag.
            if (dungeon.isInZone(Dungeon.Zone.CLOSEDOWN_FACILITIES)
                    && dungeon.hasAnyFlag()) {
                if (hasQuestType(context, QuestType.EXTERMINATION)
                        && !DungeonManager.getInstance(context).hasFlag(dungeon.zone,
                        QuestUtils.QuestType.EXTERMINATION)) {
                    isCloseDownOpen = true;
                }
            }
        }

        AppUtils.setRandomSeed(generateTime);

        if (questTypes.size() > 2) {
            // Two quests per added dungeon for each unlocked type beyond the first two, capped at
            // 20; for example, 4 types and 3 dungeons give (4 - 2) * 3 = 6.
            int questCount = (questTypes.size() - 2) * dm.getAddedDungeons().size();
            questCount = AppUtils.clampInt(questCount, 0, 20);
            for (int i = 0; i < questCount; i++) {
                Quest2 quest = createQuest(context, getRandomQuestType(context), dm.pickRandomZone());
                quest.questNumber = questId++;
                quest.generationTime = generateTime;
                quest.generationId = quest.questNumber;
                quests.add(quest);
            }
        }

        AppUtils.setRandomSeed(generateTime);

        for (Dungeon dungeon : dm.dungeons) {

            if (dungeon.isAdded() == false)
                continue;

            if (dungeon.zone.ordinal() >= Dungeon.Zone.REBORN_FOREST.ordinal())
                continue;

            Quest2 quest = createQuest(context, QuestType.FREE, dungeon.zone);
            quest.dungeon = dungeon;
            quest.questNumber = questId++;
            quest.generationTime = generateTime;
            quest.generationId = quest.questNumber;
            quests.add(quest);
        }

        CharacterStore cs = CharacterStore.getInstance(context);
        QuestManager2 qm = QuestManager2.getInstance(context);
        for (PartyMember character : cs.getCharacters()) {
            boolean isHit = false;
            // A character who already has a rescue quest in QuestManager2 gets no new one.
            for (Quest2 quest : qm.quests) {
                if (quest.questType == QuestType.RESCUE) {
                    if (quest.clientPartyId == character.getUniqueId()) {
                        isHit = true;
                    }
                }
            }
            if (isHit)
                continue;

            // Seeding from the character's temp id makes the zone pick and the quest preparation
            // depend on the character, not on the slot time.
            AppUtils.setRandomSeed(character.getTempId());

            // The stored dungeon id is used as a Zone ordinal; NONE falls back to a zone picked by
            // DungeonManager.pickClearedZone.
            Dungeon.Zone zone = Dungeon.Zone.values()[character.getParam(PartyMember.Param.RESQUE_DUNGEON_ID)];
            if (zone == Dungeon.Zone.NONE)
                zone = dm.pickClearedZone();
            Quest2 quest = createQuest(context, QuestType.RESCUE, zone);
            quest.questNumber = questId++;
            quest.generationTime = generateTime;
            quest.generationId = quest.questNumber;
            quest.clientPartyId = character.getUniqueId();
            quest.clientName = character.name;
            quests.add(quest);
        }

        if (isCloseDownOpen) {
            Dungeon.Zone zone = Dungeon.Zone.CLOSEDOWN_FACILITIES;
            Dungeon dungeon = DungeonManager.getInstance(context).getDungeonInZone(zone);

            int level = dungeon.maxFloor;
            boolean isAdd = true;

            // It is skipped if a generated extermination quest in that zone already targets the
            // deepest floor.
            for (Quest2 quest : quests) {
                if (quest.questType == QuestType.EXTERMINATION && quest.dungeon.isInZone(zone)) {
                    int floor = level;
                    if (floor == quest.goalFloor) {
                        isAdd = false;
                        break;
                    }
                }
            }

            if (isAdd) {
                Quest2 quest = createQuestWithLevel(context, QuestType.EXTERMINATION, zone, level);
                quest.questNumber = questId++;
                quest.generationTime = generateTime;
                quest.generationId = quest.questNumber;
                quests.add(quest);
            }
        }

// 生成したクエストの重複を取り除く
        for (Quest2 quest : quests) {
            quest.generationId = quest.getQuestCode();
        }
        // The loop walks backward and removes a quest when an earlier one has the same code,
        // keeping the first. Codes A, B, A lose index 2, giving A, B; removal at i leaves lower
        // indices untouched.
        for (int i = quests.size() - 1; i > 0; i--) {
            int generationId = quests.get(i).generationId;
            for (int j = i - 1; j >= 0; j--) {
                if (quests.get(j).generationId == generationId) {
                    quests.remove(i);
                    break;
                }
            }
        }

        if (AppUtils.isDebug())
            AppUtils.setRandomDisabled(false);

        return quests;
    }

    public static Quest2 createQuest(Context context, QuestType type, Dungeon.Zone zone) {
        return createQuestWithLevel(context, type, zone, 0);
    }

    /**
     * A level of 0 leaves the goal floor to the handler's prepare, and a zone of NONE is replaced
     * by a random zone. prepare runs after goalFloor and initQuestInfo, and questLocation is read
     * after prepare, because rewardItem may be set there.
     */
    public static Quest2 createQuestWithLevel(Context context, QuestType type, Dungeon.Zone zone, int level) {

        Quest2 quest = new Quest2();

        quest.questType = type;
        DungeonManager dm = DungeonManager.getInstance(context);
        quest.dungeonType = zone != Dungeon.Zone.NONE ? zone :
                dm.pickRandomZone();

        quest.goalFloor = level;

        quest.initQuestInfo(context);
        quest.questHandler.prepare(quest);

        quest.questLocation = type == QuestType.COLLECTION ?
                context.getResources().getText(R.string.quest_reward_point_exchange).toString() :
                ItemManager.getInstance(context).getItemName(quest.rewardItem);

        return quest;
    }

    public static void pickupItem(Quest2 quest, int itemId) {
        // The picker is chosen uniformly from partyMembers, so the list must not be empty.
        int idx = AppUtils.randomInt(quest.partyMembers.size());
        PartyMember pickupCharacter = quest.partyMembers.get(idx);
        pickupItemBy(quest, itemId, pickupCharacter);
    }

    public static void pickupItemBy(Quest2 quest, int itemId, PartyMember pickUpper) {
        pickupItemFrom(quest, itemId, pickUpper, false);
    }

    private static boolean bonusApplied = false;

    /**
     * An itemId of 0 means no item. The picker tries first; if that fails and the picker is alive,
     * the item is identified and a failure warning is logged. Each party member, the picker
     * included, then tries in list order. If none takes the item, weightOverCount is raised and a
     * give-up entry is logged.
     */
    public static void pickupItemFrom(Quest2 quest, int itemId, PartyMember pickUpper, boolean isAdd) {

        if (itemId == 0)
            return;

        GardenItem item = ItemList.createItem(itemId, quest.dungeonType.ordinal(), quest.currentFloor);

        ItemManager.getInstance().getItemName(itemId);

        // Reset for each pickup so that the gem bonus below is rolled at most once, however many
        // members are tried.
        bonusApplied = false;

        // 拾った本人が持てるなら、本人が持つ
        if (tryAddItem(quest, pickUpper, item, isAdd))
            return;

        if (pickUpper.isDead() == false) {
            pickUpper.identifyItem(quest, item);

            quest.battleLog.setIconType(GameLog.LogIcon.ITEM);
            quest.battleLog.setLogType(GameLog.LogType.WARNING);
            int messageId = isAdd ? R.string.log_format_pickup_item_failed_add : R.string.log_format_pickup_item_failed;
            quest.battleLog.addLog(messageId, pickUpper.name, item.getName());
        }

        // ピックアップした人がいっぱいならみんなにわたす
        for (PartyMember character : quest.partyMembers) {
            if (tryAddItem(quest, character, item, false))
                return;
        }

        // アイテムを持ちきれない場合は、諦める
        ++quest.weightOverCount;

        quest.battleLog.setIconType(GameLog.LogIcon.ITEM);
        quest.battleLog.setLogType(GameLog.LogType.NORMAL);
        quest.battleLog.addLog2(R.string.log_format_pickup_item_giveup, item.getName());
    }

    /**
     * Dead characters are rejected before the bonus check, so they never use up the one bonus
     * roll.
     */
    private static boolean tryAddItem(Quest2 quest, PartyMember character, GardenItem item, boolean isAdd) {

        // 死んでいる人には渡さない
        if (character.isDead())
            return false;

        if (item.isIdentified() == false) {
            if (!bonusApplied) {

                bonusApplied = true;

                // An unidentified JUWEL item can gain up to +2: one roll against LUCKY / 2, for
                // example 15 for LUCKY 30, and one against SPIRITUALITY. The bonus stays on the
                // item even if this character cannot take it.
                if (item.info.category == ItemInfo.ItemCategory.JUWEL) {
                    int ident = 0;
                    if (AppUtils.isAbovePercentRoll(character.getParam(PartyMember.Param.LUCKY) / 2))
                        ++ident;
                    if (AppUtils.isAbovePercentRoll(character.getParam(PartyMember.Param.SPIRITUALITY)))
                        ++ident;
                    item.plus += ident;
                }
            }
        }

        // When inventory.isHaveItem reports false, this character is skipped and the caller tries
        // the next one.
        if (character.inventory.isHaveItem(character, item.itemIdOrdinal) == false)
            return false;

        character.identifyItem(quest, item);

        character.inventory.addItem(item);

        int messageId = isAdd ? R.string.log_format_pickup_item_add : R.string.log_format_pickup_item;
        quest.battleLog.setIconType(GameLog.LogIcon.ITEM);
        quest.battleLog.setLogType(GameLog.LogType.ITEM);
        quest.battleLog.addLog(messageId, character.name, item.getName());

        return true;
    }

    public static String getQuestFileName(Context context, QuestType type) {
        return AppUtils.getStringArrayItem(context, R.array.quest_name_for_filename, type.ordinal());
    }

    /**
     * 先頭の2種類を除いた解放済みクエスト種別からランダムに1つ選ぶ
     */
    public static QuestType getRandomQuestType(Context context) {

        ArrayList<QuestType> types = getQuestTypes(context);

        int count = types.size() - 2;
        // With two or fewer unlocked types there is nothing to draw from, so FREE is returned.
        if (count <= 0) {
            return QuestType.FREE;
        }

        Random rnd = AppUtils.sharedRandom;

        // With FREE, COLLECTION, GUARD, EXTERMINATION unlocked, count is 2 and the pick is index 2
        // or 3. The draw uses sharedRandom, so it follows the seed set in buildQuests.
        return types.get(rnd.nextInt(count) + 2);
    }

    public static boolean hasQuestType(Context context, QuestType type) {
        for (QuestUtils.QuestType t :
                QuestUtils.getQuestTypes(context)) {
            if (t == type)
                return true;
        }

        return false;
    }

}
