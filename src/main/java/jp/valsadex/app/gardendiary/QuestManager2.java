/*
 * Keeps the in-memory list of current quests for the whole app, saved as a list of quest numbers
 * under one preference key and rebuilt from each quest's stored data. startQuest gives a quest the
 * lowest free number, marks its party working and saves the numbers. removeQuest pauses the
 * quest's runner, breaks worn-out tools, saves the characters, passes the quest to QuestManager's
 * records and saves again. Each quest's runner and log playback threads are created once by
 * startQuestThreads; later calls only re-register callbacks. Changes to the list happen inside
 * synchronized(this) blocks, while several read loops iterate without the lock.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class QuestManager2 {
	private static QuestManager2 instance;

	private Context context;
	ArrayList<Quest2> quests = new ArrayList<Quest2>();
	
	/**
	 * The checks run in order and stop at the first failure, so only one reason is logged: empty
	 * party, goal floor 0, or empty battle log.
	 */
	private boolean isInvalidQuest(Quest2 quest){
		String msg;
		//--- 異常発生
		if (quest.partyIdList.size() == 0) {
			msg = "isInvalidQuestInfo: party size = 0";
		} else
		if (quest.goalFloor == 0) {
			msg = "isInvalidQuestInfo: floor_goal = 0";
		} else
		if (quest.battleLog.entries.size() == 0) {
			msg = "isInvalidQuestInfo: log size = 0";
		} else {
			return false;
		}

		AppUtils.logDebugObject(this, msg);
		AppUtils.showDebugToast(context,msg);
		
		return true;
	}
	
	private void loadQuests(Context context) {
		synchronized (this) {
			// クエストの番号リストを取得し、ロードする
			String val = AppUtils.getPrefString(context, "QuestManager.list.id", "");
			ArrayList<Integer> list = AppUtils.parseIntList(val);
			quests.clear();
			if(list == null)
				return;
			
			for(int eachqid : list){
				Quest2 quest = new Quest2();
				quest.loadQuestData(context, eachqid);
				
				// A dropped quest stays out of memory, and its number disappears from preferences
				// the next time saveQuestIds writes only the loaded quests.
				if (isInvalidQuest(quest)) {
					AppUtils.logDebugObject(this, "DETECTED INVALID QUEST INFO !!!!!!!!!!!!!!");
					AppUtils.showDebugToast(context, "DETECTED INVALID QUEST INFO !! ID:" + eachqid);
					continue;
				}
				
				quests.add(quest);
			}
		}
	}


	/**
	 * Returns the lowest non-negative number that no quest uses. Example: with numbers 0, 1 and 3
	 * in use it returns 2. startQuest calls it while holding the lock, together with the add.
	 */
	public int nextQuestId() {
		for (int i = 0;; i++) {
            boolean exists = false;
            for ( Quest2 quest : quests ) {
            	if (i == quest.questNumber) {
            		exists = true;
            		break;
            	}
            }
            if (!exists) return i;
		}
	}

	/**
	 * Fills in times and the party, calls the handler's onAbort, sets up the members, adds the
	 * quest under a new number, sets it RUNNING, loads it and saves the number list, then returns
	 * the number.
	 */
	public int startQuest(Context context, Quest2 quest, int[] partyIdValues, int floorValue) {
		quest.goalFloor = floorValue;
		
		// クエスト情報の初期化
		long currentTime = AppUtils.currentTimeMillis();
		quest.startTime = currentTime;
		quest.lastUpdateTime = currentTime;
		
		// The end time is floorMinutes * goalFloor minutes after the start, with the *60*1000
		// done in long. For example, 5 minutes per floor and 10 floors gives 50 min = 3,000,000
		// ms.
		quest.endTime = currentTime + (long) (quest.dungeon.floorMinutes * quest.goalFloor) * 60*1000;
		// メンバーの初期化
		if (quest.partyMembers == null) {quest.partyMembers = new ArrayList<PartyMember>();}
		quest.partyMembers.clear();
		// パーティの初期化
		if (quest.partyIdList == null) {quest.partyIdList = new ArrayList<Integer>();}
		quest.partyIdList.clear();
		for ( int each : partyIdValues ) {
			quest.partyIdList.add(each);
		}
		
		quest.questHandler.onAbort(quest);
		
		// パーティー情報の退避
		for ( Integer id : quest.partyIdList ) {
			// The result is used without a check, so each id in partyIdValues must resolve to a
			// member.
			PartyMember member = PartyManager.getInstance(context).findByPartyId(id);
			member.setWorking(true);
			member.resetStats();
			
			member.addParam(PartyMember.Param.COUNT_QUEST,1);
			// Stress and reliability are copied into the *_QUEST_PREV params before the quest
			// runs.
			member.setParam(PartyMember.Param.STRESS_QUEST_PREV,member.getParam(PartyMember.Param.STRESS));
			member.setParam(PartyMember.Param.RELIABILITY_QUEST_PREV,member.getParam(PartyMember.Param.RELIABILITY));
			quest.partyMembers.add(member);
		}
		
		synchronized (this) {
			// Choosing the number and adding the quest in the same lock keeps two starts from
			// taking the same number.
			quest.questNumber = nextQuestId();
			
			quests.add(quest);
		}
		
		quest.status = Quest2.QuestStatus.RUNNING;
		
		quest.loadQuest(context);
		
		saveQuestIds(context);
		
		return quest.questNumber;
	}
	



	public String removeQuest(Context context, int questNumber) {

		return removeQuest(context, questNumber, null);
	}

	/**
	 * Returns the handler's summary plus one line for each broken tool. It returns null when no
	 * quest has that number, or when the summary is null and no tool broke.
	 */
	public String removeQuest(Context context, int questNumber, LogStorage.TrimListener trimListener) {		
		synchronized (this) {
			
			Quest2 quest = findQuest(questNumber);
			if ( quest == null ) {
				return null;
			}
			
			// 一時停止
			if (quest.dungeonEvent != null) {
				quest.dungeonEvent.pause();
			}
		
			
			// クエスト別にクリア
			String errmsg = quest.questHandler.getSummary(context, quest);
			
			

			// remove relies on Quest2 equality. If that fails, the fallback searches for a quest
			// with the same generationId, generationTime and questNumber.
			boolean removeSuccess = quests.remove(quest);
			if(!removeSuccess){
				AppUtils.logDebugObject(this, "Quest remove failed !!!!!!!!!!!!!!!!!!!!!"+quest.generationId+" "+ quest.generationTime + " " + quest.questNumber);
				
				Quest2 findQuest = null;
				for ( Quest2 rem: quests ) {
					if ( (rem.generationId == quest.generationId) && (rem.generationTime == quest.generationTime) && (rem.questNumber == quest.questNumber))
					{
						findQuest = rem;
					}
				}
				quests.remove(findQuest);
				AppUtils.logDebugObject(this, "Quest remove success !!!!!!!!!!!!!!!!!!!!!"+findQuest.toString());
			}
			
			
			// クエストアイテムは削除する
			ItemDatabase.deleteByLinkId(context, ItemDatabase.ItemCategory.QUEST_INFO , quest.questNumber);
			
			// 道具の耐久度をチェック
			if ( quest.partyMembers != null ) {
				for ( PartyMember member : quest.partyMembers ) {
					member.setWorking(false);
					
					GardenItem item = member.getEquipItem(ItemInfo.ItemCategory.TOOL);
					// A tool breaks when it is not powered up and its power has reached 0. errmsg
					// starts as "" when the summary was null, and each break adds a newline and a
					// message.
					if (item != null && !item.isPowerUp() && (0 == item.power)){
						if ( null == errmsg ) {
							errmsg = "";
						}
						errmsg += "\n";
						// アイテム消滅
						errmsg += quest.battleLog.formatString(R.string.log_format_collect_item_broken,member.name,item.info.getName());
						member.breakEquip(ItemInfo.ItemCategory.TOOL);
					}
				}

			}
			
			
			
			// Saved after the working flags are cleared and tools broken, so the stored characters
			// reflect both changes.
			GameState.getInstance(context).characterStore.saveCharacters(context, quest.partyMembers);
			
			AppUtils.logDebugObject(this, "Party working flag = false !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!1!");
			
			QuestManager.getInstance(context).addRecord(quest,trimListener);
	
			saveQuestIds(context);
	
			return errmsg;
		}
	}

	public Quest2 findQuest(int questNumber) {
		for ( Quest2 quest : quests ) {
			if (quest.questNumber == questNumber){
				return quest;
			}
		}
		
		return null;
	}



	/**
	 * The runner and the playback thread are created and started only when absent, so repeated
	 * calls never start a second thread. Existing threads only get the non-null callbacks
	 * re-registered. Returns the quest's runner.
	 */
	public QuestRunner startQuestThreads(Context context, Quest2 quest, GameLog.LogCallback logCallback,
			LogPlaybackThread.EntryCallback entryCallback) {
		if (quest.dungeonEvent == null){
			quest.dungeonEvent = new QuestRunner(context,quest);
			if (logCallback != null && quest.battleLog != null){
				quest.battleLog.registerCallback(logCallback);
			}
			quest.dungeonEvent.start();

		} else {
			if (logCallback != null && quest.battleLog != null){
				quest.battleLog.registerCallback(logCallback);
			}
		}
		
		if (quest.playback == null){
			quest.playback = new LogPlaybackThread(context,quest);
			if (entryCallback != null) {
				quest.playback.setCallback(entryCallback);
			}
			quest.playback.start();
		} else {
			if (entryCallback != null){
				quest.playback.setCallback(entryCallback);
			}
		}
		
		return quest.dungeonEvent;
	}


	/**
	 * クエストのスレッドの起動
	 */
	public void startAllThreads(Context context, GameLog.LogCallback logCallback, LogPlaybackThread.EntryCallback entryCallback) {
		// Quests are loaded from preferences only when the list is empty, so an empty list is
		// reloaded on every call.
		if ( quests.size() == 0 ) {
			loadQuests(context);
		}
		
		for ( Quest2 quest : quests ){
			startQuestThreads(context, quest, logCallback, entryCallback);
		}
	}
	
	/**
	 * Unlike startQuestThreads, this passes null callbacks through unchanged, and any exception
	 * stops the loop silently.
	 */
	public void updateThreadListeners(GameLog.LogCallback logCallback, LogPlaybackThread.EntryCallback entryCallback){
		try{
		for ( Quest2 quest : quests ){
			if (quest.battleLog != null){
				quest.battleLog.registerCallback(logCallback);
			}
			if (quest.playback != null){
				quest.playback.setCallback(entryCallback);
			}
		}
		}catch(Exception e){
		}
	}


	public boolean hasQuest(long generationTime, int generationId) {
		for (Quest2 quest : quests) {
			if (quest.generationTime == generationTime 
					&& quest.generationId == generationId){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Gathers the party ids of every quest member, then checks each character outside that set. A
	 * working character that is not high rank is reset to not working and saved. A high-rank
	 * character is collected and removed from the party in the second loop. Returns true if either
	 * case occurred.
	 */
	public boolean checkInvalidQuestStatus(Activity activity) {
		
		AppUtils.logDebugObject(this, "isCheckInvalidQuestStatus: checking ......................");
		
		boolean invalidState = false;
		synchronized (this) {
			
		Set partySet = new HashSet();

		for ( Quest2 quest : quests){
			for ( PartyMember eachmember : quest.partyMembers ) {
				partySet.add(eachmember.getParam(PartyMember.Param.PARTY_ID));
			}
		}

		PartyManager party = PartyManager.getInstance(activity);
		ArrayList<PartyMember> allChars = party.getCharacters();
		ArrayList<PartyMember> cleanup = new ArrayList<PartyMember>(); 
		

		for ( PartyMember eachChar : allChars) {

			if (partySet.contains(eachChar.getParam(PartyMember.Param.PARTY_ID))) {
				continue;
			} else {
				//--- パーティに存在しないのに発見中のステータスの場合は解除する
				if (eachChar.isWorking() && !eachChar.isHighRank()) {
					invalidState = true;
					

					AppUtils.logDebugObject(this, "isCheckInvalidQuestStatus: INVALID STATUS!!! NO WORKING!!!!!");
					eachChar.setWorking(false);
					party.saveCharacter(activity, eachChar);
					
					String s = String.format(activity.getString(R.string.quest_find_lost_character_format), eachChar.name);
					AppUtils.showToastShort(activity, s, 1);
					
					if (AppUtils.isDebug())
						MessageDialog.createCharacterFromText(activity, 0, null, s);
				}
					
				
				if (eachChar.isHighRank()) {
					//--- ハイランクは削除
					invalidState = true;
					
					AppUtils.logDebugObject(this, "isCheckInvalidQuestStatus: INVALID STATUS!!! LEFT CLIENT!!!!!");
					cleanup.add(eachChar);
				} 
			}
			
		}
		
		for (PartyMember eachChar : cleanup) {
			//--- パーティから外す
			party.removeCharacterFromParty(activity, eachChar, true);
			
			

			String s = String.format(activity.getString(R.string.quest_find_lost_client_format), eachChar.name);
			AppUtils.showToastShort(activity, s, 1);
			
			if (AppUtils.isDebug())
				MessageDialog.createCharacterFromText(activity, 0, null, s);
			
		}

		}
		AppUtils.logDebugObject(this, "isCheckInvalidQuestStatus: checking RESULT: invalid state is " + invalidState);

		return invalidState;
	}

	/**
	 * Writes the joined numbers under the same key that loadQuests reads.
	 */
	public void saveQuestIds(Context context) {
		synchronized (this) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (Quest2 quest : quests) {
				list.add(quest.questNumber);
			}
			
			AppUtils.putPrefString(context, "QuestManager.list.id", AppUtils.joinIntegers(list));
		}
	}

	/**
	 * Uses the stored status field, whereas hasUnfinishedQuest asks getStatus(); any status other
	 * than the three finished ones counts as active.
	 */
	public boolean hasActiveQuest() {
		boolean ret = false;
		for (Quest2 quest : quests) {
			switch(quest.status) {
			case COMPLETED:
			case FAILED:
			case STOPPED:
				// ignore
				break;
			default:
				ret = true;
				break;
			}
		}
		return ret;
	}	

	/**
	 * Threads are paused, not discarded, so startQuestThreads later finds them non-null and only
	 * re-registers callbacks.
	 */
	public void stopAll(Context context) {
		for (Quest2 quest : quests) {
			if (quest.dungeonEvent != null){
				quest.dungeonEvent.pause();
			}
			if (quest.playback != null){
				quest.playback.pause();
			}
		}
		
		saveQuestIds(context);
	}
	
	public boolean hasUnfinishedQuest() {
		boolean hasUnfinished = false;
		for (Quest2 quest : quests){
			switch(quest.getStatus()){
			case COMPLETED:
			case STOPPED:
			case FAILED:
				//ignore
				break;
			default:
				hasUnfinished = true;
				break;
			}
		}
		
		return hasUnfinished;
	}
	
	/**
	 * The application context is kept, so the long-lived singleton holds no Activity. Quests are
	 * loaded at construction.
	 */
	QuestManager2(Context context) {
		this.context = context.getApplicationContext();
		loadQuests(this.context);
	}
	
	/**
	 * Only the context from the first call is used; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static QuestManager2 getInstance(Context context) {
		if (instance == null) {
			instance = new QuestManager2(context);
		}

		return instance;
	}

}
