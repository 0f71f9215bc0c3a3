/*
 * Tests of quest rules that call game logic directly rather than driving screens: quest creation,
 * BattleEngine turns, magic, saving and reloading, the quest log history and the odds tables. Most
 * tests build a quest with newQuest, then fix parameters such as zero luck, huge HP or an escape
 * rate above 100 so that a random outcome becomes predictable. The persistence tests save a quest,
 * or restart the app, and compare the reloaded quest field by field. The last test checks how a
 * weighted table maps a roll to a value, and that every floor's tables resolve to real items and
 * monsters.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules quests rest on: battle, saving and loading a quest, trimming the log history, and the odds tables. */
@RunWith(RobolectricTestRunner.class)
public class QuestRulesTest {

	/** A free quest in the first dungeon, taken on by the player alone; its runner is not started. */
	private static Quest2 newQuest(HomeActivity home) {
		// The last argument of startQuest, 3, takes the place where the boss test passes the
		// dungeon's maxFloor.
		Quest2 quest = QuestUtils.createQuest(home, QuestUtils.QuestType.FREE, Dungeon.Zone.CAVE_IN_ZONE_OF_WASTELAND);
		int player = GameState.getInstance(home).characterStore.getPlayer().getParam(PartyMember.Param.PARTY_ID);
		QuestManager2.getInstance(home).startQuest(home, quest, new int[] { player }, 3);
		return quest;
	}

	private static String lastLine(Quest2 quest) {
		// Throws if the log is empty; callers use it only after something has been logged.
		return quest.battleLog.entries.get(quest.battleLog.entries.size() - 1).message;
	}

	@Test
	public void battleTakesTurnsBySpeedUntilOneSideIsDown() {
		HomeActivity home = playFirstStart();
		Quest2 quest = newQuest(home);
		BattleEngine.startEncounter(home, quest);
		assertTrue(quest.battleFlag);
		// There is one turn slot for the single player plus one for each monster.
		assertEquals(1 + quest.battleMonsters.size(), quest.battleTurnMembers.size());
		for (int i = 0; i < quest.battleTurnMembers.size(); i++) {
			PartyMember actor = quest.battleTurnMembers.get(i);
			// battleTurnList holds each actor's TEMP_BATTLE_LIST_ID in the same order, and the
			// order never rises in battle speed.
			assertEquals(actor.getParam(PartyMember.Param.TEMP_BATTLE_LIST_ID), (int) quest.battleTurnList.get(i));
			if (i > 0) assertTrue(quest.battleTurnMembers.get(i - 1).getParam(PartyMember.Param.TEMP_BATTLE_SPD) >= actor.getParam(PartyMember.Param.TEMP_BATTLE_SPD));
		}

		int turns = 0;
		while (BattleEngine.executeBattle(quest)) assertTrue("the battle ends", ++turns < 2000);
		assertFalse(quest.battleFlag);
		// Three endings are valid: the party falls and is disbanded, every monster flees, or every
		// monster dies; anything else fails.
		if (BattleEngine.allDead(quest.partyMembers)) {
			assertTrue(quest.isPartyDisbanded());
		} else if (quest.battleMonsters.isEmpty()) {
			assertEquals(home.getString(R.string.log_format_battle_escape_all_monster), lastLine(quest));
		} else if (BattleEngine.allDead(quest.battleMonsters)) {
			assertTrue(quest.battleLog.entries.stream().anyMatch(e -> e.message.equals(home.getString(R.string.log_format_battle_win))));
		} else {
			fail("the battle ended with both sides standing: " + lastLine(quest));
		}
	}

	@Test
	public void partyThatBeatsTheLastFloorsBossComesOut() {
		HomeActivity home = playFirstStart();
		HomeQuestJobsTest.strengthenPlayer(home);
		int player = GameState.getInstance(home).characterStore.getPlayer().getParam(PartyMember.Param.PARTY_ID);
		// Keeping the text before the first '%' leaves the fixed part of the boss line, so
		// startsWith matches it whatever monster is named.
		String boss = home.getString(R.string.log_format_battle_encount_monster_boss).split("%")[0];
		for (QuestUtils.QuestType type : new QuestUtils.QuestType[] { QuestUtils.QuestType.EXTERMINATION, QuestUtils.QuestType.FREE }) {
			Quest2 quest = QuestUtils.createQuest(home, type, Dungeon.Zone.CAVE_IN_ZONE_OF_WASTELAND);
			QuestManager2.getInstance(home).startQuest(home, quest, new int[] { player }, quest.dungeon.maxFloor);
			new QuestRunner(home, quest).run();
			assertTrue(type + " boss beaten", quest.rewardGiven);
			assertEquals(type.toString(), Quest2.QuestStatus.COMPLETED, quest.status);
			// Floors are numbered from zero, so the last floor is maxFloor - 1, as in the floor
			// loop of the odds test.
			assertEquals(quest.dungeon.maxFloor - 1, quest.currentFloor);
			assertTrue(quest.battleLog.entries.stream().filter(e -> e.message.startsWith(boss)).count() <= 3);
			// Removing the quest lets the next quest type start without it.
			QuestManager2.getInstance(home).removeQuest(home, quest.questNumber);
		}
	}

	@Test
	public void sleepingTargetTakesDoubleDamageAndWakesUp() {
		HomeActivity home = playFirstStart();
		Quest2 quest = newQuest(home);
		PartyMember alex = quest.partyMembers.get(0);
		PartyMember monster = MonsterTable.createMonster(home, 1, quest);
		// With 9999 HP one hit cannot kill, so the HP drop equals the damage exactly.
		monster.setParam(PartyMember.Param.MAX_HP, 9999);
		monster.setParam(PartyMember.Param.HP, 9999);
		quest.battleMonsters.add(monster);
		BattleEngine.buildTurnOrder(quest, false);
		// Both luck values are zeroed so the damage worked out from the getters matches the attack
		// that follows.
		alex.setParam(PartyMember.Param.LUCKY, 0);
		monster.setParam(PartyMember.Param.LUCKY, 0);
		monster.setParam(PartyMember.Param.COUNT_SLEEP, 3);
		// A sleeping target takes double damage: for example, attack 30 against defence 20 gives 2
		// * (30 - 10) = 40, and a negative difference counts as 0.
		int hit = 2 * Math.max(0, alex.getAttackPowerWithLuck(false) - monster.getDefencePowerWithLuck(false) / 2);

		BattleEngine.performAttack(quest, alex);
		assertEquals(9999 - hit, monster.getParam(PartyMember.Param.HP));
		// The hit wakes the monster, and the last log line names it.
		assertFalse(monster.isAsleep());
		assertTrue(lastLine(quest).contains(monster.name));
	}

	@Test
	public void questSavedMidBattleLoadsBackAndFightsOn() {
		HomeActivity home = playFirstStart();
		Quest2 quest = newQuest(home);
		BattleEngine.startEncounter(home, quest);
		for (PartyMember monster : quest.battleMonsters) {
			monster.setParam(PartyMember.Param.STAMINA, 60); // no side falls in the first turn
			monster.resetStats();
		}
		// executeBattle returns true, so the fight is still going when the quest is saved.
		assertTrue(BattleEngine.executeBattle(quest));
		// The distinctive value 1234 shows that floorStep survives the round trip.
		quest.floorStep = 1234;
		quest.saveQuest(home, true);

		Quest2 loaded = new Quest2();
		loaded.loadQuestData(home, quest.questNumber);
		assertEquals(quest.questType, loaded.questType);
		assertEquals(quest.dungeonType, loaded.dungeonType);
		assertEquals(quest.goalFloor, loaded.goalFloor);
		assertEquals(1234, loaded.floorStep);
		assertEquals(quest.floorMode, loaded.floorMode);
		assertEquals(Quest2.QuestStatus.RUNNING, loaded.status);
		// Party members come back as the same shared objects, while monsters are rebuilt and
		// compared by name, HP and rank.
		assertSame(quest.partyMembers.get(0), loaded.partyMembers.get(0));
		assertTrue(loaded.battleFlag);
		assertEquals(quest.battleTurnIndex, loaded.battleTurnIndex);
		assertEquals(quest.battleTurnList, loaded.battleTurnList);
		assertEquals(quest.battleMonsters.size(), loaded.battleMonsters.size());
		for (int i = 0; i < quest.battleTurnMembers.size(); i++) {
			PartyMember before = quest.battleTurnMembers.get(i), after = loaded.battleTurnMembers.get(i);
			assertEquals(before.name, after.name);
			assertEquals(before.getParam(PartyMember.Param.HP), after.getParam(PartyMember.Param.HP));
			assertEquals(before.isLowRank(), after.isLowRank());
		}
		// The loop runs over the original's entries, so the loaded log must hold at least as many,
		// each with the same message and time.
		for (int i = 0; i < quest.battleLog.entries.size(); i++) {
			assertEquals(quest.battleLog.entries.get(i).message, loaded.battleLog.entries.get(i).message);
			assertEquals(quest.battleLog.entries.get(i).time, loaded.battleLog.entries.get(i).time);
		}

		int turns = 0;
		while (BattleEngine.executeBattle(loaded)) assertTrue("the battle ends", ++turns < 2000);
		assertTrue(BattleEngine.allDead(loaded.battleMonsters) || BattleEngine.allDead(loaded.partyMembers) || loaded.battleMonsters.isEmpty());
	}

	@Test
	public void runningQuestComesBackAfterARestartAndGoesOn() {
		HomeActivity home = playFirstStart();
		Quest2 quest = HomeQuestJobsTest.startQuest(home);
		// A null itemList counts as nothing found.
		int found = quest.itemList == null ? 0 : quest.itemList.items.size();

		HomeActivity again = launchHome(); // a new process: every quest is read back from storage
		Quest2 loaded = QuestManager2.getInstance(again).findQuest(quest.questNumber);
		// A different object shows the quest was read from storage, not reused.
		assertNotSame(quest, loaded);
		assertEquals(quest.status, loaded.status);
		assertEquals(quest.endTime, loaded.endTime);
		assertEquals(quest.currentFloor, loaded.currentFloor);
		assertEquals(found, loaded.itemList == null ? 0 : loaded.itemList.items.size());
		assertEquals(quest.battleLog.entries.size(), loaded.battleLog.entries.size());
		assertEquals(lastLine(quest), lastLine(loaded));
		// The status field already matches the original's, while getStatus still reports RUNNING.
		assertEquals(Quest2.QuestStatus.RUNNING, loaded.getStatus());
		assertTrue(GameState.getInstance(again).characterStore.getPlayer().isWorking());

		HomeQuestJobsTest.watchAd(again);
		assertTrue(loaded.isFinished());
		// After watchAd the loaded quest is finished, and the reported status equals the
		// original's status field.
		assertEquals(quest.status, loaded.getStatus());
	}

	@Test
	public void logHistoryKeepsTheNewestTenQuestsWithTheirLogs() throws InterruptedException {
		HomeActivity home = playFirstStart();
		QuestManager history = QuestManager.getInstance(home);
		long oldest = 0;
		// Eleven records go into a history that keeps ten.
		for (int i = 0; i < 11; i++) {
			Quest2 quest = QuestUtils.createQuest(home, QuestUtils.QuestType.FREE, Dungeon.Zone.CAVE_IN_ZONE_OF_WASTELAND);
			quest.questNumber = i;
			quest.partyMembers = new ArrayList<>(GameState.getInstance(home).characterStore.getCharacters());
			quest.battleLog.addEntry("first line of quest " + i);
			quest.battleLog.addEntry("last line of quest " + i);
			history.addRecord(quest, null);
			// The oldest record's id is kept so the test can later check that its stored log lines
			// are gone.
			if (i == 0) oldest = history.records.get(0).id;
			Thread.sleep(2); // records are ordered by the time they were added
		}

		// Records run newest first: index 0 is quest 10, index 9 is quest 1, and quest 0 is
		// dropped.
		assertEquals(10, history.records.size());
		assertEquals(10, history.records.get(0).quest.questNumber);
		assertEquals(1, history.records.get(9).quest.questNumber);
		assertEquals("Alex", history.records.get(0).names.get(0));
		QuestRecord newest = history.records.get(0);
		history.loadDetails(home, newest);
		// The log is not held in the record; loadDetails and restoreQuest bring it back from
		// storage in order.
		history.restoreQuest(home, newest);
		assertEquals("first line of quest 10", newest.quest.battleLog.entries.get(0).message);
		assertEquals("last line of quest 10", newest.quest.battleLog.entries.get(1).message);
		LogStorage storage = new LogStorage(home);
		// Dropping the oldest record also deletes its entries from the HISTORY table.
		assertTrue(storage.loadEntries(LogStorage.TableType.HISTORY, oldest).isEmpty());
		storage.close2();
	}

	@Test
	public void aFleeingMonsterLeavesTheNextActorItsTurn() {
		HomeActivity home = playFirstStart();
		Quest2 quest = newQuest(home);
		PartyMember alex = quest.partyMembers.get(0);
		PartyMember runner = MonsterTable.createMonster(home, 1, quest);
		PartyMember next = MonsterTable.createMonster(home, 2, quest);
		// An escape rate above 100, and speed one higher than the player's, make the runner flee
		// on its turn.
		runner.master.escapeRate = 101;
		runner.setParam(PartyMember.Param.SPEED, alex.getParam(PartyMember.Param.SPEED) + 1);
		quest.battleMonsters.add(runner);
		quest.battleMonsters.add(next);
		BattleEngine.buildTurnOrder(quest, false);
		// The turn order is overwritten as runner, next, player, starting at index 0, so the
		// runner acts first.
		quest.battleTurnMembers.clear();
		quest.battleTurnMembers.add(runner);
		quest.battleTurnMembers.add(next);
		quest.battleTurnMembers.add(alex);
		quest.battleTurnIndex = 0;
		BattleEngine.executeBattle(quest);
		assertFalse(quest.battleMonsters.contains(runner));
		// Once the runner is removed, the turn index must point at the next monster instead of
		// skipping it.
		assertSame(next, quest.battleTurnMembers.get(quest.battleTurnIndex));
	}

	@Test
	public void drainWithNoEnemyLeftSpendsNoMp() {
		HomeActivity home = playFirstStart();
		Quest2 quest = newQuest(home);
		PartyMember alex = quest.partyMembers.get(0);
		alex.setParam(PartyMember.Param.MAX_MP, 50);
		alex.setParam(PartyMember.Param.MP, 50);
		assertTrue(quest.battleMonsters.isEmpty());
		// With no monster present, the drain is refused and the player's MP of 50 is left
		// untouched.
		assertFalse(MagicManager.getInstance(home).castSuckingBlood(quest, alex));
		assertEquals(50, alex.getParam(PartyMember.Param.MP));
	}

	@Test
	public void monsterHealerHealsTheWoundedNotTheDead() {
		HomeActivity home = playFirstStart();
		Quest2 quest = newQuest(home);
		int healerId = 1;
		while (MonsterTable.getInstance(home).getMonster(healerId).findMagicDrop(MagicManager.MagicType.HEAL) == null) healerId++;
		PartyMember healer = MonsterTable.createMonster(home, healerId, quest);
		PartyMember dead = MonsterTable.createMonster(home, 1, quest);
		PartyMember hurt = MonsterTable.createMonster(home, 1, quest);
		for (PartyMember m : new PartyMember[] { healer, dead, hurt }) {
			m.setParam(PartyMember.Param.MAX_HP, 100);
			m.setParam(PartyMember.Param.HP, 100);
			(healer.isLowRank() ? quest.battleMonsters : quest.partyMembers).add(m);
		}
		healer.setParam(PartyMember.Param.INTELLIGENCE, 50);
		healer.setParam(PartyMember.Param.MAX_MP, 50);
		healer.setParam(PartyMember.Param.MP, 50);
		// One ally is dead at 0 HP and one is hurt at 20 of 100, so the heal has to pick the
		// living one.
		dead.setParam(PartyMember.Param.HP, 0);
		hurt.setParam(PartyMember.Param.HP, 20);
		assertTrue(healer.isLowRank() || healer.isHighRank());
		assertTrue(MagicManager.getInstance(home).castHealAuto(quest, healer, false));
		assertTrue(dead.isDead());
		assertTrue(hurt.getParam(PartyMember.Param.HP) > 20);
	}

	@Test
	public void shelterOpensAfterThreeCityCaveClears() {
		HomeActivity home = playFirstStart();
		DungeonManager dungeons = DungeonManager.getInstance(home);
		Dungeon shelter = dungeons.getDungeonInZone(Dungeon.Zone.AIR_RAID_SHELTER);
		assertFalse(shelter.added);
		dungeons.getDungeonInZone(Dungeon.Zone.CAVE_IN_CITY).clearCount = 3;
		// updateAddedFlags returns true when a flag changed; three clears of the city cave make
		// the shelter available.
		assertTrue(dungeons.updateAddedFlags(null));
		assertTrue(shelter.added);
	}

	@Test
	public void oddsTablesCoverEveryRollOnEveryFloor() {
		WeightedTable table = new WeightedTable();
		// With weights 600 and 400, rolls 0–599 give 7 and 600–999 give 8, while 1000, past the
		// total, throws ArithmeticException.
		for (int[] row : new int[][] { { 7, 600 }, { 8, 400 } }) {
			WeightedEntry entry = new WeightedEntry();
			entry.value = row[0];
			entry.weight = row[1];
			table.entries.add(entry);
		}
		assertEquals(7, table.pickByRoll(0));
		assertEquals(7, table.pickByRoll(599));
		assertEquals(8, table.pickByRoll(600));
		assertEquals(8, table.pickByRoll(999));
		assertThrows(ArithmeticException.class, () -> table.pickByRoll(1000));

		HomeActivity home = playFirstStart();
		int floors = 0;
		for (Dungeon dungeon : DungeonManager.getInstance(home).dungeons) {
			for (int floor = 0; floor < dungeon.maxFloor; floor++) {
				String where = dungeon.zone + " floor " + floor;
				EventRoller events = DungeonTables.getEvent(dungeon.zone, floor);
				for (ArrayList<Integer> weights : java.util.Arrays.asList(events.eventWeights, events.trapWeights, events.springWeights, events.collectionWeights)) {
					// Each weight list must add up to at least 1000 so that any roll from 0 to 999
					// lands on an entry.
					assertTrue(where, weights.stream().mapToInt(Integer::intValue).sum() >= 1000);
				}
				// eventWeights has one weight for each EventType before the MAX entry.
				assertEquals(where, EventRoller.EventType.MAX.ordinal(), events.eventWeights.size());
				for (WeightedTable odds : java.util.Arrays.asList(DungeonTables.getItemParData(dungeon.zone, floor), DungeonTables.getTreasureParData(dungeon.zone, floor))) {
					// Roll 999, the top of the range, must resolve to a known item in both the
					// item and treasure tables.
					assertNotNull(where, ItemManager.getInstance(home).getItem(odds.pickByRoll(999)));
				}
				int monster = DungeonTables.getMonsterParData(dungeon.zone, floor).pickByRoll(999);
				// The picked monster id must name a monster whose own monsterId matches it.
				assertEquals(where, monster, MonsterTable.getInstance(home).getMonster(monster).monsterId);
				WeightedTableSet collect = DungeonTables.getCollectData(dungeon.zone, floor);
				for (EventRoller.CollectionType type : EventRoller.CollectionType.values()) {
					// MAX is skipped because it is not a collection type with its own table.
					if (type != EventRoller.CollectionType.MAX) assertNotNull(where + " " + type, ItemManager.getInstance(home).getItem(collect.pickEntry(type, 999)));
				}
				floors++;
			}
		}
		// More than 30 floors across all dungeons must have been checked.
		assertTrue(floors > 30);
	}
}
