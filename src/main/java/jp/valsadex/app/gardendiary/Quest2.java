/*
 * Holds the full state of one quest slot and moves it between memory, SharedPreferences and the
 * quest handler. loadQuestData reads every field under a "QuestNN." key prefix, rebuilds the
 * battle log, then calls initQuestInfo. That resolves the dungeon, reloads the party from
 * partyIdList and creates the handler for questType. saveQuest writes the same keys back, together
 * with characters, battle monsters, items and logs. Between these calls, the helpers here turn
 * floor, status and party state into reward amounts, reliability changes, progress and status
 * reports.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.valsadex.crypto.AppPrefs;

public class Quest2 {

	public QuestUtils.QuestType questType;
	public Dungeon.Zone dungeonType = Dungeon.Zone.NONE;
	public int clientId = 0;
	public int rewardItem;
	public String clientName;

	/**
	 * volatile, so a write from one thread is seen by others; getStatus may report RUNNING in
	 * place of this value while the log still holds future entries.
	 */
	public volatile QuestStatus status = QuestStatus.WAIT;
	public long startTime;
	public long endTime;
	public long lastUpdateTime;
	public long rewardPrice;
	public long rewardDeposit;
	public int currentFloor = 0;
	public int goalFloor = 0;
	public int floorStep = 0;
	public EventRoller.RareEvent floorMode = EventRoller.RareEvent.START;

	public int monsterId = 0;

	public ItemList itemList = null;

	/**
	 * Rebuilt from partyIdList by loadPartyMembers, which keeps the same list object; it is null
	 * until then, and the member loops here need it set.
	 */
	public ArrayList<PartyMember> partyMembers = null;

	public ArrayList<Integer> partyIdList = new ArrayList<Integer>();
	/**
	 * -1 when no client party id has been stored, which is also the load default.
	 */
	public int clientPartyId = -1;
	public int clientMagicId = -1;

	public long generationTime = 0;
	public int generationId = 0;

	public boolean battleFlag = false;
	public ArrayList<PartyMember> battleMonsters = new ArrayList<PartyMember>();
	public ArrayList<Integer> battleTurnList = new ArrayList<Integer>();
	public int battleTurnIndex = 0;

	public int weightOverCount = 0;
	public Quest questHandler;

	public ArrayList<PartyMember> battleTurnMembers = new ArrayList<PartyMember>();

	public boolean notifyFlag = false;
	public boolean finishedFlag = false;

	public ArrayList<Integer> addDungeonIds = new ArrayList<Integer>();
	public boolean notifyFinished = false;

	public String questName;
	public String dungeonName;
	public String questLocation;
	public int questNumber;

	public int conquestFloor = -1;

	public Dungeon dungeon;
	public GameLog battleLog;
	public QuestRunner dungeonEvent = null;
	public LogPlaybackThread playback = null;
	public float progress = 0f;
	public MonsterData monsterData = null;
	public boolean checked = false;

	public boolean rewardGot = false;
	// Set when the boss falls (PartyMember.onDeath); ExterminationQuest judges the quest by it, and
	// QuestRunner then lets the party past the last floor without another boss (free mode).
	public boolean rewardGiven = false;
	// Skips the walk of one runner pass; QuestRunner clears it.
	public boolean skipWalk = false;
	/**
	 * Saved by ordinal under "floor.status", so reordering these values changes how stored quests
	 * load.
	 */
	public enum QuestStatus {
		WAIT,
		RUNNING,
		COMPLETED, // result
		FAILED, // result
		STOPPED, // result
		MAX;
	}

	public RuleManager eventInfo = null;

	public String memo = "";

	public boolean canceled = false;
	public PendingIntent pendingIntent = null;

	/**
	 * The deposit is 9% of the reward, truncated, rounded down to tens, and rounded to hundreds
	 * once it reaches 1000: 12345 gives 1111, then 1110, then 1100; 5000 gives 450.
	 */
	public void setRewardAmounts(long reward) {
		this.rewardPrice = reward;
		this.rewardDeposit = (long)((float)reward * 0.09f);
		this.rewardDeposit -= this.rewardDeposit % 10;
		if(this.rewardDeposit >= 1000) {
			this.rewardDeposit -= this.rewardDeposit % 100;
		}
	}

	/**
	 * Adds v scaled against MAX_RELIABILITY and logs only if the reliability percent rose;
	 * battleLog must be set first.
	 */
	private void applyReliabilityBonus(PartyMember character, int v) {
		int befRel = character.getReliabilityPercent();
		character.addParam(PartyMember.Param.RELIABILITY, (int)character.getRatioParam(PartyMember.Param.MAX_RELIABILITY, v));
		int aftRel = character.getReliabilityPercent();
		if(befRel < aftRel) {
			battleLog.setIconType(GameLog.LogIcon.NORMAL);
			battleLog.setLogType(GameLog.LogType.INFO);
			battleLog.addLog(R.string.log_format_quest_clear_plus_reliability, character.name, befRel, aftRel);
		}
	}

	private void ensureBattleLog(Context context) {
		if(this.battleLog == null) {
			this.battleLog = new GameLog(context, this);
		}
	}

	/**
	 * Reliability change for each living, non-high-rank member with a unique id. COMPLETED uses
	 * multiplier × goalFloor × 2 / 3 and STOPPED uses multiplier × (currentFloor + 1) / 2, each
	 * clamped to 1..99. So multiplier 3 with goal floor 10 gives 20, and multiplier 1 stopped on
	 * floor 4 gives 2. FAILED lowers reliability unless beLenient, and WAIT or RUNNING change
	 * nothing.
	 */
	public void applyOutcome(QuestStatus status, boolean beLenient) {
		for(PartyMember character : partyMembers) {
			if(character.isDead()) continue;
			if(character.isHighRank()) continue;
			if(character.hasNoUniqueId()) continue;
			int v = 0;
			switch(status) {
			case COMPLETED:
				v = getRewardMultiplier() * this.goalFloor * 2 / 3;
				break;
			case STOPPED:
				v = getRewardMultiplier() * (this.currentFloor + 1) * 1 / 2;
				break;
			case FAILED:
				if(!beLenient) {
					character.lowerReliability(PartyMember.startLevel, this.battleLog);
				}
				continue;
			default:
				continue;
			}
			v = AppUtils.clampInt(v, 1, 99);
			applyReliabilityBonus(character, v);
		}
	}

	// multiplier by quest type ordinal
	private int getRewardMultiplier() {
		// Tied to the QuestType declaration order, so reordering that enum changes rewards;
		// ordinals past 4 give 0, which the clamp in applyOutcome lifts to 1.
		switch(this.questType.ordinal()) {
		case 0:
		case 1:
			return 1;
		case 2:
			return 3;
		case 3:
		case 4:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Judged by the status getStatus reports, so a stored result still reads unfinished while
	 * getStatus reports RUNNING.
	 */
	public boolean isFinished() {
		QuestStatus st = getStatus();
		switch(st) {
		case COMPLETED:
		case FAILED:
		case STOPPED:
			return true;
		default:
			return false;
		}
	}

	public boolean hasMemberWithItem(ItemInfo item) {
		for(PartyMember character : this.partyMembers) {
			if(character.hasSkillForEquip(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only if another member has one of the conditions checked in collectOtherMembers.
	 */
	public boolean hasOtherMember(PartyMember exceptCharacter) {
		return collectOtherMembers(exceptCharacter, null);
	}

	/**
	 * A member counts only if bound, blind, confused, paralyzed, poisoned or asleep. With a null
	 * list it returns at the first such member; otherwise it collects them all and returns whether
	 * any were found.
	 */
	public boolean collectOtherMembers(PartyMember exceptCharacter, ArrayList<PartyMember> debuffedMembers) {
		boolean isDebuff = false;
		for(PartyMember character : this.partyMembers) {
			if(character == exceptCharacter) continue;
			isDebuff = character.isBound() || character.isBlind() || character.isConfused() || character.isParalyzed() || character.isPoisoned() || character.isAsleep();
			if(isDebuff && debuffedMembers == null) return true;
			if(isDebuff) debuffedMembers.add(character);
		}
		if(debuffedMembers != null && debuffedMembers.size() > 0) return true;
		return false;
	}

	/**
	 * Splits floorMinutes × floorCount into hours and minutes and skips a zero part: 15-minute
	 * floors over 5 floors give 75, shown as 1 hour and 15 minutes; 0 gives an empty string.
	 */
	public String getTimeText(Context context, int floorCount) {
		int minutes = this.dungeon.floorMinutes * floorCount;
		int remMinutes = minutes % 60;
		int hours = (minutes - remMinutes) / 60;
		String text = "";
		if(hours > 0) {
			text += String.format(context.getString(R.string.quest_format_hour), hours);
		}
		if(remMinutes > 0) {
			text += String.format(context.getString(R.string.quest_format_min), remMinutes);
		}
		return text;
	}

	/**
	 * Packs four fields into decimal places: rewardItem 12, type ordinal 1, zone ordinal 3 and
	 * goal floor 25 give 12010325. The parts stay separate only while goalFloor, the zone ordinal
	 * and the type ordinal are each below 100.
	 */
	public int getQuestCode() {
		int code = 0;
		code += this.rewardItem * 1000000;
		code += this.questType.ordinal() * 10000;
		code += this.dungeonType.ordinal() * 100;
		code += this.goalFloor;
		return code;
	}

	public void refreshDeadMembers() {
		for(PartyMember character : this.partyMembers) {
			if(character.isDead()) {
				character.inventory.clear();
			}
		}
	}

	private QuestViewHolder dialogView = null;
	/**
	 * Builds a fresh holder bound to the activity's decor view; refreshDialog reuses that holder,
	 * so showDialog must run before it.
	 */
	public void showDialog(Activity parentActivity, boolean isLandscape) {
		if(dialogView != null) {
			dialogView = null;
		}
		dialogView = new QuestViewHolder();
		QuestListAdapter.bindQuestViews(dialogView, parentActivity.getWindow().getDecorView(), isLandscape);
		QuestListAdapter.bindQuestData(dialogView, this, isLandscape);
		QuestListAdapter.drawPositionBar(dialogView, this, isLandscape);
	}

	public void refreshDialog(Activity parentActivity, boolean isLandscape) {
		QuestListAdapter.bindQuestData(dialogView, this, isLandscape);
		QuestListAdapter.drawPositionBar(dialogView, this, isLandscape);
	}

	public void loadQuest(Context context) {
		saveQuest(context, true);
	}

	/**
	 * Party ids with no match in PartyManager are skipped, so the list can be shorter than
	 * partyIdList; each member found is marked working.
	 */
	void loadPartyMembers(Context context) {
		if(this.partyMembers == null) this.partyMembers = new ArrayList<PartyMember>();
		this.partyMembers.clear();
		if(this.partyIdList == null) return;
		if(this.partyIdList.size() == 0) return;
		PartyManager partyManager = PartyManager.getInstance(context);
		for(Integer partyId : this.partyIdList) {
			PartyMember character = partyManager.findByPartyId(partyId);
			if(character != null) {
				character.setWorking(true);
				partyMembers.add(character);
				AppUtils.logDebugObject(this, "Party working flag = true XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			}
			else {
				AppUtils.logDebugObject(this, "Party is lost @@@@@@@@@@@@@@!!!!!!!!!!!  !!!!!!!!!  !!!!!");
			}
		}
	}

	/**
	 * Keys take the form "Quest03." for quest 3. Enum fields are stored by ordinal and read back
	 * through values(), so a stored ordinal outside the current enum throws. The battle log is
	 * created before loadLogs, and initQuestInfo runs only after the zone, type, reward item and
	 * party ids it reads are loaded.
	 */
	public void loadQuestData(Context context, int questNumber_) {
		SharedPreferences prefs = AppPrefs.AppPreferences(context.getApplicationContext());
		this.questNumber = questNumber_;
		String key = String.format("Quest%02d.", this.questNumber);
		this.partyIdList = AppUtils.parseIntList(prefs.getString(key + "party_id_list", ""));
		if(this.partyIdList == null) this.partyIdList = new ArrayList<Integer>();
		this.questType = QuestUtils.QuestType.values()[prefs.getInt(key + "type", 0)];
		this.dungeonType = Dungeon.Zone.values()[prefs.getInt(key + "type.dungeon", 0)];
		this.startTime = prefs.getLong(key + "start", 0);
		this.endTime = prefs.getLong(key + "end", 0);
		this.lastUpdateTime = prefs.getLong(key + "last_update", 0);
		this.rewardPrice = prefs.getLong(key + "reward.price", 0);
		this.rewardDeposit = prefs.getLong(key + "reward.deposit", 0);
		this.rewardItem = prefs.getInt(key + "reward.item", 0);
		this.clientId = prefs.getInt(key + "client_id", 0);
		this.clientPartyId = prefs.getInt(key + "client_party_id", -1);
		this.clientMagicId = prefs.getInt(key + "client_magic_id", -1);
		this.clientName = prefs.getString(key + "client_name", "");
		this.rewardGot = prefs.getBoolean(key + "flag.reward_get", false);
		this.generationTime = prefs.getLong(key + "quest_generation_time", 0L);
		this.generationId = prefs.getInt(key + "quest_generation_id", 0);
		this.monsterId = prefs.getInt(key + "monster_id", 0);
		this.monsterData = MonsterTable.getInstance(context).getMonster(this.monsterId);
		this.notifyFinished = prefs.getBoolean(key + "notify_finished", false);
		this.conquestFloor = prefs.getInt(key + "floor.conquest", -1);
		this.addDungeonIds = AppUtils.parseIntList(prefs.getString(key + "add_dungeon_list_id", ""));
		if(this.addDungeonIds == null) this.addDungeonIds = new ArrayList<Integer>();
		this.currentFloor = prefs.getInt(key + "floor.current", 0);
		this.goalFloor = prefs.getInt(key + "floor.goal", 0);
		this.floorStep = prefs.getInt(key + "floor.step", 0);
		this.floorMode = EventRoller.RareEvent.values()[prefs.getInt(key + "floor.mode", 0)];
		this.status = QuestStatus.values()[prefs.getInt(key + "floor.status", 0)];
		this.weightOverCount = prefs.getInt(key + "count.weight_over", 0);
		if(prefs.getBoolean(key + "flag.itemlist", false)) {
			this.itemList = new ItemList();
			this.itemList.loadItems(context, ItemDatabase.ItemCategory.QUEST_INFO, this.questNumber, 999999999);
		}

		if(this.battleLog == null)
			this.battleLog = new GameLog(context, this);

		this.battleLog.loadLogs(context, this.questNumber);
		initQuestInfo(context);
		// Battle monsters and turn state are read only when battle.flag was saved as true,
		// matching saveQuest.
		this.battleFlag = prefs.getBoolean(key + "battle.flag", false);
		if(this.battleFlag) {
			this.battleTurnList = AppUtils.parseIntList(prefs.getString(key + "battle.turn.list", ""));
			this.battleTurnIndex = prefs.getInt(key + "battle.turn.index", 0);
			CharacterDatabase db = new CharacterDatabase(context);
			this.battleMonsters.clear();
			db.loadCharactersByLink(this.battleMonsters, CharacterDatabase.TableType.MONSTER, this.questNumber);
			db.close();
			BattleEngine.buildTurnOrder(this, true);
		}
	}

	/**
	 * Locked on this quest so two saves of it do not interleave, and every key here must match
	 * loadQuestData. flag.itemlist records whether items were written, so an empty or null
	 * itemList loads back as null. Logs are saved only when isActive, and commit writes before it
	 * returns.
	 */
	public void saveQuest(Context context, boolean isActive) {
		synchronized(this) {
			GameState.getInstance(context).characterStore.saveCharacters(context, this.partyMembers);

			SharedPreferences.Editor edit = AppPrefs.AppPreferences(context.getApplicationContext()).edit();
			String key = String.format("Quest%02d.", this.questNumber);

			edit.putString(key + "party_id_list", AppUtils.joinIntegers(this.partyIdList));
			edit.putInt(key + "type", this.questType.ordinal());
			edit.putInt(key + "type.dungeon", this.dungeonType.ordinal());
			edit.putLong(key + "start", this.startTime);
			edit.putLong(key + "end", this.endTime);
			edit.putLong(key + "last_update", this.lastUpdateTime);
			edit.putLong(key + "reward.price", this.rewardPrice);
			edit.putLong(key + "reward.deposit", this.rewardDeposit);
			edit.putInt(key + "reward.item", this.rewardItem);
			edit.putInt(key + "client_id", this.clientId);
			edit.putInt(key + "client_party_id", this.clientPartyId);
			edit.putInt(key + "client_magic_id", this.clientMagicId);
			edit.putString(key + "client_name", this.clientName);
			edit.putBoolean(key + "flag.reward_get", this.rewardGot);
			edit.putLong(key + "quest_generation_time", this.generationTime);
			edit.putInt(key + "quest_generation_id", this.generationId);
			edit.putString(key + "add_dungeon_list_id", AppUtils.joinIntegers(this.addDungeonIds));
			edit.putInt(key + "monster_id", this.monsterId);
			edit.putBoolean(key + "notify_finished", this.notifyFinished);
			edit.putInt(key + "floor.conquest", this.conquestFloor);
			edit.putInt(key + "floor.current", this.currentFloor);
			edit.putInt(key + "floor.goal", this.goalFloor);
			edit.putInt(key + "floor.step", this.floorStep);
			edit.putInt(key + "floor.mode", this.floorMode.ordinal());
			edit.putInt(key + "floor.status", this.status.ordinal());
			edit.putInt(key + "count.weight_over", this.weightOverCount);
			edit.putBoolean(key + "battle.flag", this.battleFlag);
			if(this.battleFlag) {
				edit.putString(key + "battle.turn.list", AppUtils.joinIntegers(this.battleTurnList));
				edit.putInt(key + "battle.turn.index", this.battleTurnIndex);
				CharacterDatabase db = new CharacterDatabase(context);
				db.replaceCharactersByLink(this.battleMonsters, CharacterDatabase.TableType.MONSTER, this.questNumber);
				db.close();
			}

			boolean hasItems = false;
			if(this.itemList != null && this.itemList.items.size() > 0) {
				this.itemList.saveItems(context, ItemDatabase.ItemCategory.QUEST_INFO, this.questNumber);
				hasItems = true;
			}

			edit.putBoolean(key + "flag.itemlist", hasItems);
			if(isActive) {
				this.battleLog.saveLogs(context, this.questNumber);
			}

			edit.commit();
			AppUtils.logDebugObject(this, "Quest Saved" + this.questNumber);
		}
	}

	public boolean isPartyDisbanded() {
		if(BattleEngine.allDead(this.partyMembers)) {
			return true;
		}
		return false;
	}

	/**
	 * An empty log gives 0. At the last entry, or with an active task, a finished status gives
	 * 100. Otherwise the current entry's turn is divided by floorMinutes × 50000 × goalFloor:
	 * 10-minute floors and goal floor 4 make 2000000, so turn 500000 gives 25.
	 */
	public float getPercent() {
		int len = this.battleLog.entries.size();
		int pos = this.battleLog.getCurrentIndex();
		if(len == 0) return 0;
		if((pos + 1) >= len || GameState.hasActiveTask(this.battleLog.getContext())) {
			switch(this.status) {
			case COMPLETED:
			case STOPPED:
			case FAILED:
				AppUtils.logDebugObject(this, "getPercent 100 ");
				return 100.0f;
			default:
				break;
			}
		}
		long totalexp = (long)(this.dungeon.floorMinutes * 50000) * this.goalFloor;
		long exp = this.battleLog.entries.get(pos).turn;
		return (float)exp / (float)totalexp * 100.0f;
	}


	/**
	 * WAIT while no log exists. Otherwise it is the stored status, except RUNNING while the last
	 * entry's time is still ahead of now, no task is active and the log is not enabled.
	 */
	public QuestStatus getStatus() {
		QuestStatus sts = QuestStatus.WAIT;
		GameLog log = this.battleLog;
		if(log != null) {
			int pos = log.entries.size();
			long now = AppUtils.currentTimeMillis();
			sts = this.status;
			boolean taskFlag = GameState.hasActiveTask(this.battleLog.getContext());
			if(pos > 0 && log.entries.get(pos - 1).time > now && !taskFlag && !log.isEnabled()) {
				sts = QuestStatus.RUNNING;
			}
		}
		return sts;
	}

	public boolean isHandlerDone() {
		return this.questHandler.canRetry();
	}

	/**
	 * Averages ENCOUNTER_RATE over non-high-rank members and halves it before the roll: rates 40
	 * and 60 give 25. A floor whose event has no battle returns false, and so does a party without
	 * such members, which is checked before the division.
	 */
	public boolean isEncounterLucky() {
		if(DungeonTables.getEvent(this.dungeonType, this.currentFloor).hasNoBattle()) return false;
		int lucky = 0;
		int ct = 0;
		for(PartyMember character : this.partyMembers) {
			if(character.isHighRank()) continue;
			lucky += character.getParam(PartyMember.Param.ENCOUNTER_RATE);
			ct++;
		}
		if(ct == 0) return false;
		lucky /= ct;
		lucky /= 2;
		return AppUtils.isAbovePercentRoll(lucky);
	}

	/**
	 * No reward item means level 0. Otherwise the NEGOTIATION of every member, high rank included,
	 * is summed, and a tenth of the sum bounds the random part: a sum of 45 calls randomInt(4),
	 * then adds 1.
	 */
	public int getNegotiationLevel() {
		if(this.rewardItem == 0) return 0;
		int sbiz = 0;
		for(PartyMember character : this.partyMembers) {
			sbiz += character.getParam(PartyMember.Param.NEGOTIATION);
		}
		return AppUtils.randomInt(sbiz / 10) + 1;
	}

	/**
	 * TREASURE and any unmatched type get FreeQuest; building a GuardQuest also loads its table
	 * cache.
	 */
	public void createQuestHandler(Context context) {
		BaseQuest quest = null;
		switch(this.questType) {
		case TREASURE:
			quest = new FreeQuest(context);
			break;
		case GUARD:
			quest = new GuardQuest(context);
			break;
		case COLLECTION:
			quest = new CollectionQuest(context);
			break;
		case RESCUE:
			quest = new RescueQuest(context);
			break;
		case EXTERMINATION:
			quest = new ExterminationQuest(context);
			break;
		default:
			quest = new FreeQuest(context);
			break;
		}
		this.questHandler = quest;
	}

	/**
	 * With directInit true, only the dungeon, the names and the rule manager are set; the party,
	 * the log and the handler are not touched.
	 */
	void setupQuest(Context context, boolean directInit) {
		this.dungeon = DungeonManager.getInstance(context).getDungeonInZone(this.dungeonType);
		this.questName = AppUtils.getStringArrayItem(context, R.array.quest_name, this.questType.ordinal());
		this.dungeonName = dungeon.getDisplayName();
		this.questLocation = ItemManager.getInstance(context).getItemName(this.rewardItem);

		if(!directInit) {
			loadPartyMembers(context);
			ensureBattleLog(context);
			createQuestHandler(context);
		}

		this.eventInfo = RuleManager.getInstance(context);
	}

	void initQuestInfo(Context context) {
		setupQuest(context, false);
	}

	public boolean hasOtherDead(PartyMember exceptMember) {
		return collectOtherDead(exceptMember, null);
	}

	/**
	 * Same contract as collectOtherMembers, but for dead members other than exceptMember.
	 */
	public boolean collectOtherDead(PartyMember exceptMember, ArrayList<PartyMember> deadMembers) {
		for(PartyMember member : this.partyMembers) {
			if(member != exceptMember && member.isDead()) {
				if(deadMembers == null) return true;
				deadMembers.add(member);
			}
		}
		if(deadMembers != null && deadMembers.size() > 0) return true;
		return false;
	}
}
