/*
 * Runs the guard quest around a client character and a goal floor. The constructor loads
 * guard_table.csv once into a static cache, and prepare picks the client, the goal floor and the
 * rewards from the cached row for the zone and floor. onAbort adds the client to the party.
 * checkStatus and isAvailable judge the run by the first high-rank member and the other living
 * members. getSummary discharges the client party afterwards.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import lib.csv.table.io.CsvReader;

import jp.valsadex.app.gardendiary.Quest2.QuestStatus;

public class GuardQuest extends BaseQuest implements Quest {

	public GuardQuest(Context context) {
		// prepare reads only the static cache this call fills, so a GuardQuest must be constructed
		// before any prepare call.
		super(context, R.string.quest_quard, R.string.quest_guard_format_success, R.string.quest_guard_format_success_complete, R.string.quest_guard_format_failure_complete);
		loadGuardTable(context, "guard_table.csv");
	}

	/**
	 * Shared by all instances; once it is set, later loads return it without reading any file,
	 * whatever name is passed.
	 */
	private static ArrayList<GuardTableRow> guardTableCache = null;

	/**
	 * Skips the header row and rows too short to reach PERCENT; minValue holds the zone id and
	 * maxValue holds the floor cap that findGuardRow compares.
	 */
	private ArrayList<GuardTableRow> loadGuardTable(Context context, String tableFileName) {
		if(guardTableCache != null) return guardTableCache;
		List<String[]> strList = CsvReader.readRows(context.getApplicationContext(), tableFileName);
		ArrayList<GuardTableRow> tt = new ArrayList<GuardTableRow>();
		int i = 0;
		for(String[] strRow : strList) {
			i++;
			if(i <= 1) continue;
			if(strRow.length < GuardTableColumn.PERCENT.ordinal()) continue;
			GuardTableRow tr = new GuardTableRow();
			tr.minValue = AppUtils.parseInt(strRow[GuardTableColumn.DUNGEON_ID.ordinal()]);
			tr.maxValue = AppUtils.parseInt(strRow[GuardTableColumn.FLOOR.ordinal()]);
			tr.reward = AppUtils.parseInt(strRow[GuardTableColumn.REWARD.ordinal()]);
			tr.perExistItem = AppUtils.parseInt(strRow[GuardTableColumn.PER_EXIST_ITEM.ordinal()]);
			// Weighted item entries start at the ID column and repeat every ChanceColumn.MAX
			// cells; the loop ends at the end of the row or at a group whose first cell parses to
			// zero or less.
			int j = GuardTableColumn.ID.ordinal();
			while(true) {
				if(strRow.length <= j) break;
				if(AppUtils.parseInt(strRow[j]) <= 0) break;
				WeightedEntry entry = new WeightedEntry();
				entry.value = AppUtils.parseInt(strRow[j + DungeonTables.ChanceColumn.ID.ordinal()]);
				entry.weight = AppUtils.parseInt(strRow[j + DungeonTables.ChanceColumn.PERCENT.ordinal()]);
				tr.entries.add(entry);
				j += DungeonTables.ChanceColumn.MAX.ordinal();
			}
			tt.add(tr);
		}
		guardTableCache = tt;
		return tt;
	}

	/**
	 * Takes the first row of the zone whose floor cap is at least floor, so a zone's rows must
	 * rise by floor: with caps 5 and 10, floor 7 gets the 10 row and floor 3 gets the 5 row.
	 */
	private GuardTableRow findGuardRow(ArrayList<GuardTableRow> tt, Dungeon.Zone zone, int floor) {
		for(GuardTableRow tr : tt) {
			if(tr.minValue != zone.ordinal()) continue;
			if(floor <= tr.maxValue) {
				return tr;
			}
		}
		AppUtils.logDebug("getTableParData", zone.name() + "floor:" + floor);
		// no matching row: fail hard with an ArithmeticException
		int k = floor / 0;
		return null;
	}

	private GuardTableRow findCachedGuardRow(Dungeon.Zone zone, int floor) {
		return findGuardRow(guardTableCache, zone, floor);
	}

	/**
	 * True when no member is both below high rank and alive, which includes an empty party.
	 */
	private boolean allMembersFinished(Quest2 quest) {
		int ct = 0;
		for(PartyMember character : quest.partyMembers) {
			if(character.isHighRank()) continue;
			if(character.isDead()) continue;
			ct++;
		}
		return ct == 0;
	}

	/**
	 * Returns the dead state of the first high-rank member, so it is true only if that member is
	 * dead, and false when there is none.
	 */
	private boolean isClientAlive(Quest2 quest) {
		for(PartyMember character : quest.partyMembers) {
			if(character.isHighRank()) {
				return character.isDead();
			}
		}
		return false;
	}

	@Override
	public String getSummary(Context context, Quest2 quest) {
		super.getSummary(context, quest);
		PartyManager.getInstance(context).dischargeByPartyId(context, quest.clientPartyId, true);
		PartyMember dead = null;
		// The loop keeps the last high-rank member, which is then removed from the quest party;
		// the method always returns null.
		for(PartyMember character : quest.partyMembers) {
			if(!character.isHighRank()) continue;
			dead = character;
		}
		if(dead != null) {
			quest.partyMembers.remove(dead);
		}
		return null;
	}

	@Override
	public String getMessage(Quest2 quest, boolean started) {
		return String.format(getFormat(started), quest.clientName, quest.dungeon.formatFloor(context, quest.goalFloor));
	}

	@Override
	public void prepare(Quest2 quest) {
		AppUtils.logDebugObject(this, "init: " + quest.questHandler.getName() + " " + quest.dungeon.getDisplayName() + " maxfl:" + quest.dungeon.maxFloor);

		quest.clientName = NameValidator.randomName(context);
		MonsterTable mt = MonsterTable.getInstance(context);
		MonsterData md = mt.getMonster(MonsterData.clientIdStart + quest.dungeonType.ordinal());
		quest.clientMagicId = 0;
		if(md.magicDrops.size() > 0) {
			quest.clientMagicId = AppUtils.sharedRandom.nextInt(md.magicDrops.size());
		}

		// A zero goal floor is drawn from the upper half: maxFloor 10 gives stairsMin 5 and a
		// floor from 6 to 10. maxFloor must be at least 1, since nextInt(0) throws.
		if(quest.goalFloor == 0) {
			int stairsMin = quest.dungeon.maxFloor / 2;
			quest.goalFloor = AppUtils.sharedRandom.nextInt(quest.dungeon.maxFloor - stairsMin) + stairsMin + 1;
		}
		GuardTableRow tr = findCachedGuardRow(quest.dungeonType, quest.goalFloor);
		quest.setRewardAmounts(tr.reward);
		if(AppUtils.rollPercent(tr.perExistItem)) {
			quest.rewardItem = tr.rollRandom();
		}
	}

	@Override
	public void onAbort(Quest2 quest) {
		// Builds the client from the same monster id as prepare and adds its party id to
		// partyIdList, so loadPartyMembers puts it in the quest party.
		PartyMember character = MonsterTable.createMonster(context, MonsterData.clientIdStart + quest.dungeonType.ordinal(), quest);
		character.name = quest.clientName;
		PartyManager partyManager = PartyManager.getInstance(context);
		partyManager.addCharacterWithUniqueId(character, true);
		quest.clientPartyId = character.getParam(PartyMember.Param.PARTY_ID);
		quest.partyIdList.add(quest.clientPartyId);

		AppUtils.logDebugObject(this, "client_name: info/chr " + quest.clientName + " / " + character.name);
		AppUtils.logDebugObject(this, "client_id: party/unique " + quest.clientPartyId + " / " + character.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID));
	}

	@Override
	public QuestStatus checkStatus(Quest2 quest) {
		QuestStatus status = QuestStatus.COMPLETED;
		int logid = R.string.log_format_quest_guard_success;
		GameLog.LogType logtype = GameLog.LogType.INFO;
		// Fails if the first high-rank member is dead, the quest was stopped, or no other living
		// member remains; only success adds to LEAD_CLIENT_NUM.
		if(isClientAlive(quest) || quest.status == QuestStatus.STOPPED || allMembersFinished(quest)) {
			status = QuestStatus.FAILED;
			logtype = GameLog.LogType.DEAD;
			logid = R.string.log_format_quest_guard_failure;
		}
		else {
			AchievementManager.addValue(quest.battleLog.getContext(), Achievement.AchievementType.LEAD_CLIENT_NUM, 1);
		}
		quest.battleLog.setIconType(GameLog.LogIcon.NORMAL);
		quest.battleLog.setLogType(logtype);
		quest.battleLog.addLog2(logid, quest.clientName);
		return status;
	}

	@Override
	public boolean isAvailable(Quest2 quest) {
		if(isClientAlive(quest)) return false;
		if(allMembersFinished(quest)) return false;
		return true;
	}

	@Override
	public String getFailureMessage(Quest2 quest) {
		return String.format(getCompleteMessage(), quest.clientName, quest.dungeon.formatFloor(context, quest.goalFloor));
	}

	/**
	 * Cells are read by these ordinals, so reordering breaks loading of guard_table.csv; the DUMMY
	 * columns are never read.
	 */
	private enum GuardTableColumn {
		DUNGEON_ID,
		FLOOR,
		DUMMY_DUNGEON_NAME,
		REWARD,
		PER_EXIST_ITEM,
		DUMMY_SUM,
		ID,
		DUMMY_DATA_NAME,
		PERCENT,
		MAX;
	}

	class GuardTableRow extends WeightedTable {
		public int dungeonId = 0;
		public int reward = 0;
		public int perExistItem = 0;
		public GuardTableRow() {
			super();
		}
	}

}
