/*
 * Runs quests back to back in a background service as a debug test and writes their outcomes to
 * CSV files. onStart reads the settings from the intent. A worker thread then holds a partial wake
 * lock and a foreground notification while it polls the volatile running flag, and the quests
 * themselves run on the main thread through the handler. Each quest goes through startQuest;
 * onNextRound then saves a QuestResult and posts notifyTask after intervalMillis. notifyTask
 * either starts the next quest or ends the run, when the count, the round list or a stop request
 * says so, by writing the CSVs and waiting for a result screen to show them. Clearing running lets
 * the worker thread release the wake lock, restore the quest limit and stop the service.
 */
package jp.valsadex.app.gardendiary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;
import jp.valsadex.app.gardendiary.ItemInfo.ItemCategory;
import jp.valsadex.app.gardendiary.PartyMember.Param;
import jp.valsadex.app.gardendiary.Quest2.QuestStatus;
import jp.valsadex.app.gardendiary.QuestUtils.QuestType;

/**
 * Implements the playback entry callback and the game log callback, so startQuest can register
 * this service on each new quest's logs.
 */
public class DebugAutoQuestService extends Service implements LogPlaybackThread.EntryCallback, GameLog.LogCallback {
	/**
	 * Set in onCreate and cleared by the worker thread when the run ends; requestStop and the
	 * activity registration methods reach the running service through it.
	 */
	private static DebugAutoQuestService  instance 					= null;
	/**
	 * Null while no result screen is attached; waitResultTask keeps polling until it is set.
	 */
	static private DebugAutoQuestResultActivity  resultActivity = null;
	private int questType;		//クエストタイプ
	private int areaIndex;		//フィールド/ダンジョンの指定
	private int floor;		//最深階の指定
	private int[] partyIds;	//冒険者リスト
	private int maxLoopCount;		//連続実行回数
	private boolean useParty;		//ランダムパーティ設定
	private boolean copyPartyData;		//冒険者の設定コピー
	private boolean keepItems;		//アイテム保持
	private boolean useTools;		//ツール使用
	/**
	 * Party ids of the test characters made by buildParty for the current quest; saveResult
	 * discharges them when useParty is on.
	 */
	private int[] partyMembers	= null;
	/**
	 * Set by requestStop and read in notifyTask, so a stop takes effect only after the running
	 * quest has ended and been saved.
	 */
	private boolean stopRequested	= false;	//停止フラグ
	/**
	 * Volatile because the main thread clears it, in deliverResult or on an error in notifyTask,
	 * while the worker thread in mainLoop polls it.
	 */
	private volatile boolean running;


	/**
	 * The quest now in progress; saveResult and both CSV writers read it after the quest ends.
	 */
	private Quest2 currentQuest;
	private QuestManager2 questManager;

	/**
	 * Delay between saving one quest and notifyTask taking the next step; applyIntent replaces it
	 * with the intent's interval.
	 */
	private long intervalMillis = 1000L;

	private int loopCount;			//実行回数
	/**
	 * Counts of each looted item ordinal; notifyTask replaces it with a fresh map at each new
	 * round.
	 */
	private CounterMap itemTally; //集計クラス

	/**
	 * Items made for the test characters by makeTestParams; saveResult deletes them from the
	 * warehouse when useParty is on.
	 */
	private ArrayList<GardenItem> collectedItems = new ArrayList<GardenItem>();
	/**
	 * One entry per finished quest, appended in saveResult and never cleared, so it covers every
	 * round of the run.
	 */
	private ArrayList<QuestResult> results = new ArrayList<QuestResult>();
	/**
	 * Per-dungeon rows, built only when a multi-round run finishes.
	 */
	private ArrayList<ObjectStats> summaries;
	/**
	 * Parameter types for looking up startForeground(int, Notification) by reflection.
	 */
	private static final Class<?>[] startForegroundTypes = new Class[] {
		int.class, Notification.class
	};
	private static final Class<?>[] stopForegroundTypes = new Class[] {
		boolean.class
	};

	private static final Class<?>[] setForegroundTypes = new Class[] {
		boolean.class
	};


	/**
	 * Names for the first four test characters; later ones get dummy plus their one-based
	 * position, so the fifth is dummy5.
	 */
	private static final String[] TEST_NAMES = new String[]{
		"SAKURA","IZUMI","AKO","KANAKO"
	};

	/**
	 * Null when startForeground or stopForeground is not found, which switches postForeground and
	 * cancelNotification to setForeground.
	 */
	private Method startForegroundMethod;
	private Method stopForegroundMethod;

	private Method setForegroundMethod;

	/**
	 * Body of the worker thread that onStart starts. It keeps the service in the foreground and
	 * the CPU awake for the whole run, hands the first quest to the main thread, and tears the run
	 * down once running is cleared.
	 */
	private Runnable mainLoop = new Runnable() {
		@Override
		public void run() {
			AppUtils.isUiThread(DebugAutoQuestService.this, "DebugAutoQuestService::MainLoop");

			showForegroundNotice(0);

			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK ,"jp.valsadex.app.gardendiary" );
			if(wakeLock!=null)
				wakeLock.acquire();

			// Set before the loop below, which would otherwise see false and exit at once.
			running = true;
			handler.post(new Runnable(){
				@Override
				public void run() {
					startQuest();
				}
			});

			// Polls every 100 ms; deliverResult clears the flag after the results are shown, and
			// notifyTask clears it on an exception.
			while (running){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}

			// Teardown: detaches the result screen, clears the static instance, releases the lock,
			// leaves debug mode and puts the quest limit that applyIntent changed back to 10.
			DebugAutoQuestService.unregisterActivity();
			instance = null;
			if(wakeLock!=null)
				wakeLock.release();
			GameState.setDebugEnabled(false);
			QuestManager.getInstance(DebugAutoQuestService.this).setLimit(10);
			// Id 999 matches the notification posted by showForegroundNotice.
			cancelNotification(999);
			stopSelf();
		}
	};

	public static DebugAutoQuestService getInstance() {
		return instance;
	}

	/**
	 * Totals over all results of one dungeon for a summary CSV row; filled by totalsForQuest.
	 */
	class QuestTotals {
		long totalGold			= 0;
		long totalFood			= 0;
		long totalCollect		= 0;
		long maxCollect		= 0;
		int count				= 0;
		ArrayList<GardenItem> rewardItems	= new ArrayList<GardenItem>();
	}




	/**
	 * Groups the results into one ObjectStats per run of consecutive results with the same dungeon
	 * ordinal, which follows the round order of a multi-round run. In each group, count holds
	 * completed quests, score all-dead quests and level all quests. posX holds the success
	 * percent, minValue and bonus the lowest and highest floor reached, posY the mean floor, and
	 * penalty the dungeon's maxFloor.
	 */
	private ArrayList<ObjectStats> buildSummaries(ArrayList<QuestResult> results,
	                                               CounterMap tally) {
		ArrayList<ObjectStats> list = new ArrayList<ObjectStats>();

		ObjectStats	subTotal	= null;
		int lastValue				= -1;
		int floorSum				= 0;
		for (QuestResult result : results) {
			// 行が変わったら表示変更
			if (result.baseValue != lastValue) {
				// A dungeon that reappears after another one starts a new group instead of joining
				// its earlier one.
				lastValue = result.baseValue;
				subTotal = new ObjectStats();
				list.add(subTotal);

				subTotal.kind = lastValue;
				subTotal.label = DungeonManager.getInstance(this).getDungeon(lastValue).getDisplayName();
				subTotal.penalty = DungeonManager.getInstance(this).getDungeon(lastValue).maxFloor;
				floorSum = 0;
			}

			// 成功数、死亡数のカウントを取る
			if (result.active)
				subTotal.count++;
			if (result.hidden)
				subTotal.score++;

			subTotal.level++;
			// Success percent so far: 3 completed out of 5 gives 3/5.0*100 = 60.0.
			subTotal.posX = subTotal.count/(float)subTotal.level*100;

			// 最小、最大階層の評価
			if (subTotal.minValue > result.bonusValue)
				subTotal.minValue  = result.bonusValue;
			if (subTotal.bonus < result.bonusValue)
				subTotal.bonus = result.bonusValue;

			floorSum += result.bonusValue;
			// Running mean of floors reached: floors 2, 4 and 3 give 9/3 = 3.0.
			subTotal.posY = floorSum / (float)subTotal.level;
		}

		return list;
	}



	/**
	 * Sums the cost fields and reward items of every result whose baseValue equals the given
	 * value. writeSummaryCsv passes a summary's dungeon ordinal taken from the same results, so
	 * count is at least one for each of its calls.
	 */
	private QuestTotals totalsForQuest(ArrayList<QuestResult> results, int questType) {
		QuestTotals totals = new QuestTotals();
		for (QuestResult result : results) {
			if (result.baseValue == questType ) {
				// startTime and endTime of the price totals built in saveResult are counted as
				// gold and food, the same values the detail CSV shows as price and food.
				totals.totalGold	+= result.owner.startTime;
				totals.totalFood	+= result.owner.endTime;
				// slot feeds both the collect total and its maximum.
				totals.totalCollect	+= result.slot;
				if (totals.maxCollect < result.slot)
					totals.maxCollect	= result.slot;
				totals.count++;

				// ボーナスを取得
				if (result.item!=null)
					totals.rewardItems.add(result.item);
			}
		}
		return totals;
	}

	/**
	 * Copies the run settings from the start intent and resets the counters. The quest limit
	 * becomes the total number of quests: 3 loops over 2 listed dungeons allows 6.
	 */
	private void applyIntent(Intent intent) {
		this.questType		= DebugAutoQuestActivity.getQuestType(intent);
		this.areaIndex		= DebugAutoQuestActivity.getDungeonType(intent);
		this.floor			= DebugAutoQuestActivity.getFloor(intent);
		this.partyIds		= DebugAutoQuestActivity.getPartyList(intent);
		this.maxLoopCount	= DebugAutoQuestActivity.getCount(intent);
		this.useParty		= DebugAutoQuestActivity.isAutoParty(intent);
		this.copyPartyData	= DebugAutoQuestActivity.isCopyRule(intent);
		this.keepItems		= DebugAutoQuestActivity.isGetItem(intent);
		this.useTools		= DebugAutoQuestActivity.isChargeTool(intent);
		this.intervalMillis	= DebugAutoQuestActivity.getInterval(intent);
		this.questRounds	= DebugAutoQuestActivity.getDungeonList(intent);
		this.loopCount		= 0;
		this.roundIndex			= 0;
		// An absent or empty dungeon list means a single-round run on areaIndex.
		this.multiRound			= ((questRounds!=null) && questRounds.length>0);
		if (this.multiRound){
			QuestManager.getInstance(this).setLimit(maxLoopCount*questRounds.length);
		}else
			QuestManager.getInstance(this).setLimit(maxLoopCount);
		this.itemTally		= new CounterMap();

		GameState.setTaskAlarm(this, true);
		GameState.setDebugEnabled(true);
		questManager	= QuestManager2.getInstance(this);
	}

	/**
	 * Stores the screen that receives progress and results; waitResultTask waits for it before
	 * delivering. While the service exists, the write happens under the service's own lock, the
	 * object that refreshResults, nextQuest and saveResult synchronize on.
	 */
	public static void registerActivity(DebugAutoQuestResultActivity activity) {
		AppUtils.logDebug("registerActivity","***************************************************");
		if(instance!=null)
			synchronized(instance){
				DebugAutoQuestService.resultActivity = activity;;
			}
		else
			DebugAutoQuestService.resultActivity = activity;;
	}

	/**
	 * Only raises the flag. notifyTask reads it after the current quest is saved, then writes the
	 * CSVs and delivers the results as for a normal finish.
	 */
	public static void requestStop() {
		if (instance != null)
			instance.stopRequested = true;
	}

	/**
	 * Makes one fresh test character per given party id, with test stats for the area, and returns
	 * their new party ids in the same order. The original members supply only their diary entries,
	 * and only when copyPartyData is on. Items created by makeTestParams gather in collectedItems,
	 * which is cleared first so it holds only this party's items.
	 */
	private int[] buildParty(int[] partyIds, int areaId) {
		int cnt = partyIds.length;
		partyMembers = new int[cnt];

		PartyManager charRepo = PartyManager.getInstance(this);
		collectedItems.clear();
		for (int i = 0; i < cnt; i++) {
			PartyMember charData = charRepo.createCharacter();

			charData.makeTestParams(this, areaId,  collectedItems);
			// 名前の設定
			charData.name = (i < TEST_NAMES.length) ? TEST_NAMES[i] : "dummy" + (i+1);

			// 必要であれば元データからコピー
			if (copyPartyData) {
				// The original member is found by the same index, so partyIds and the new party
				// match one to one.
				PartyMember org = charRepo.findByPartyId(partyIds[i]);
				charData.diaryEntries.clear();
				for (RuleCard rule : org.diaryEntries)
					charData.diaryEntries.add(rule);
			}

			// Stored in the field as well as returned, because saveResult discharges these
			// characters after the quest.
			partyMembers[i] = charData.getParam(Param.PARTY_ID);
		}
		return partyMembers;

	}




	/**
	 * Writes one Shift_JIS CSV row per summary group, each paired with totalsForQuest over all
	 * results. Cells after the header's last column hold the names of the reward items won in that
	 * dungeon, so rows can be longer than the header.
	 */
	private void writeSummaryCsv(ArrayList<ObjectStats> summaries,
	                             CounterMap tally) {
		// The file name uses the quest type of the most recently started quest.
		String questTypeName = QuestUtils.getQuestFileName(this, currentQuest.questType);

		//ファイル生成
		String path = "autoquest_"+ questTypeName;
		path = buildCsvPath(path);

		ArrayList<String> strList			= new ArrayList<String>();
		final String[] header = new String[]{
			"Quest", "Dungeon", "count", "success", "all dead", "floor average",
			"min", "max", "full", "gold", "g.avarage", "food", "f.avarage",
			"collect", "c.avarage", "c.max", "success_percent", "OK/NG"};

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			OutputStreamWriter writer = new OutputStreamWriter(out, "Shift_JIS");

			CSVWriter csvWriter = new CSVWriter(writer);

			// ヘッダー
			csvWriter.writeNext(header);

			for (ObjectStats subTotal : summaries) {
				// Rated OK at a success rate of 60 percent or more.
				String isOK = isSuccessRate(subTotal.posX) ? "OK" : "NG";
				QuestTotals	totals	= totalsForQuest(results, subTotal.kind);

				strList.clear();
				strList.add(questTypeName); // クエスト
				strList.add(subTotal.label); // ダンジョン
				// Header versus fields: count is level, success is count, all dead is score, floor
				// average is posY, min and max are minValue and bonus, and full is penalty.
				strList.add(String.valueOf(subTotal.level));
				strList.add(String.valueOf(subTotal.count));
				strList.add(String.valueOf(subTotal.score));
				strList.add(String.valueOf(subTotal.posY));
				strList.add(String.valueOf(subTotal.minValue));
				strList.add(String.valueOf(subTotal.bonus));
				strList.add(String.valueOf(subTotal.penalty));
				strList.add(String.valueOf(totals.totalGold));
				// The long division truncates before the scaling, so the value is a whole number:
				// 25 gold over 2 runs gives 12, then 120, then 12.
				strList.add(String.valueOf((int)(totals.totalGold/totals.count*10)/10));
				strList.add(String.valueOf(totals.totalFood));
				strList.add(String.valueOf((int)(totals.totalFood/totals.count*10)/10));
				strList.add(String.valueOf(totals.totalCollect));
				strList.add(String.valueOf((int)(totals.totalCollect/totals.count*10)/10));
				strList.add(String.valueOf(totals.maxCollect));
				// Cuts the percent to a whole number: 66.6 becomes 666, then 66.
				strList.add(String.valueOf((int)(subTotal.posX*10)/10));
				strList.add(isOK);

				for(GardenItem item:totals.rewardItems){
					strList.add(item.getName());
				}

				csvWriter.writeNext(strList.toArray(new String[strList.size()]));

				AppUtils.logDebugObject(this, "putResultMulti" + String.format("%s:%s count:%d" + "(success:%d alldead:%d) floor:%d avrage:%f min/max %d%d %f%%: %s",
					questTypeName, subTotal.label, subTotal.level, subTotal.count, subTotal.score,
					subTotal.penalty, subTotal.posY, subTotal.minValue, subTotal.bonus,
					subTotal.posX, isOK));			}

			csvWriter.flush();
			// Closing the CSV writer also closes the stream. The finally block closes the stream
			// again for the case where an exception came before this point; closing a
			// FileOutputStream that is already closed does nothing.
			csvWriter.close();
		} catch ( FileNotFoundException ex ) {
			ex.printStackTrace();
			AppUtils.showToastShort( resultActivity, "FileNotFoundException", Toast.LENGTH_LONG );
		} catch ( UnsupportedEncodingException ex ) {
			ex.printStackTrace();
			AppUtils.showToastShort( resultActivity, "UnsupportedEncodingException", Toast.LENGTH_LONG );
		} catch ( IOException ex ) {
			ex.printStackTrace();
			AppUtils.showToastShort( resultActivity, "IOException", Toast.LENGTH_LONG );
		} finally {
			if (out != null)
				try { out.close(); } catch (IOException ex) {}
		}
	}


	/**
	 * Threshold for the OK/NG column: 60.0 passes and 59.9 fails.
	 */
	public static boolean isSuccessRate(float posX) {
		return posX >= 60f;
	}

	/**
	 * Tells the attached screen it is finished before dropping it; the worker thread calls this
	 * when the run ends.
	 */
	public static void unregisterActivity() {
		AppUtils.logDebug("unregisterActivity", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		if(instance!=null)
			synchronized(instance){
				if(resultActivity!=null){
					resultActivity.setFinished(true);
					DebugAutoQuestService.resultActivity=null;
				}
			}
		else
			DebugAutoQuestService.resultActivity = null;
	}




	/**
	 * Writes one Shift_JIS CSV row per quest, in run order. After the fixed columns, each looted
	 * item ordinal adds a pair of cells: its name and how many were looted.
	 */
	private void writeDetailCsv(ArrayList<QuestResult> results,
	                            CounterMap tally) {
		String questTypeName = QuestUtils.getQuestFileName(this, currentQuest.questType);

		//ファイル生成
		String path = "autoquest_"+ questTypeName + "_detail";
		path = buildCsvPath(path);

		ArrayList<String> strList			= new ArrayList<String>();



		final String[] header = new String[]{
			"Quest", "Dungeon", "OK/NG", "to floor", "last", "all dead", "price",
			"food", "point", "reward", "item"};



		DungeonManager areaRepo = DungeonManager.getInstance(this);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			OutputStreamWriter writer = new OutputStreamWriter(out, "Shift_JIS");

			CSVWriter csvWriter = new CSVWriter(writer);

			// ヘッダー
			csvWriter.writeNext(header);

			for(QuestResult result : results){
				Dungeon area = areaRepo.getDungeon(result.baseValue);

				strList.clear();
				strList.add(questTypeName); // クエスト
				strList.add(areaRepo.getDungeon(result.baseValue).getDisplayName()); // ダンジョン
				// ○ marks a completed quest and × a failed one.
				strList.add(result.active ? "○":"×");
				// to floor is the dungeon's maxFloor; last is the floor reached as saveResult
				// stored it, currentFloor plus one.
				strList.add(String.valueOf(area.maxFloor));
				strList.add(String.valueOf(result.bonusValue));
				strList.add(result.hidden ? "○":"");
				strList.add(String.valueOf(result.owner.startTime));
				strList.add(String.valueOf(result.owner.endTime));
				strList.add(String.valueOf(result.owner.endCount));
				// reward is the quest's rewardPrice, which saveResult keeps in the result's
				// timestamp field.
				strList.add(String.valueOf(result.timestamp));

				// ボーナスを取得
				strList.add((result.item==null) ? "": result.item.getName());

				for(Integer key : result.equipment.keySet()){
					strList.add(ItemManager.getInstance(this).getItemName(key));
					strList.add(String.valueOf(result.equipment.get(key)));
				}
				csvWriter.writeNext(strList.toArray(new String[strList.size()]));
			}
			csvWriter.flush();
			csvWriter.close();
		} catch ( FileNotFoundException ex ) {
			ex.printStackTrace();
			AppUtils.showToastShort( resultActivity, "FileNotFoundException", Toast.LENGTH_LONG );
		} catch ( UnsupportedEncodingException ex ) {
			ex.printStackTrace();
			AppUtils.showToastShort( resultActivity, "UnsupportedEncodingException", Toast.LENGTH_LONG );
		} catch ( IOException ex ) {
			ex.printStackTrace();
			AppUtils.showToastShort( resultActivity, "IOException", Toast.LENGTH_LONG );
		} finally {
			if (out != null)
				try { out.close(); } catch (IOException ex) {}
		}
	}

	/**
	 * Each playback entry only refreshes the result screen's info; it does not move the run
	 * forward.
	 */
	@Override
	public void onEntry(int id) {
		AppUtils.logDebug(this, "callbackUpdate");
		AppUtils.isUiThread(this, "DebugAutoQuestService::callbackUpdate");
		refreshResults();
	}



	/**
	 * Builds and launches one quest on the main thread. A negative questType picks a random type.
	 * In a multi-round run the dungeon comes from the list at roundIndex; otherwise areaIndex 0
	 * picks a random added dungeon, with the random index shifted up by one, and a floor of 0 or
	 * less picks a random floor.
	 */
	private  void startQuest(){
		AppUtils.logDebug(this, "startQuest------------------------------------");
		AppUtils.isUiThread(this, "DebugAutoQuestService::startQuest");
		QuestType qt = (questType < 0) ?
			QuestType.values()[AppUtils.randomInt(QuestType.MAX.ordinal())] :
			QuestType.values()[questType];
		DungeonManager areaRepo = DungeonManager.getInstance(this);
		Dungeon.Zone areaId;

		if(multiRound){
			areaId = Dungeon.Zone.values()[questRounds[roundIndex]];
		}else{
			// 0 はランダム指定
			areaId = (areaIndex == 0) ?
				Dungeon.Zone.values()[AppUtils.randomInt(areaRepo.getAddedDungeons().size() - 1) + 1]
				: Dungeon.Zone.values()[areaIndex];
		}
		Dungeon area = DungeonManager.getInstance(this).getDungeonInZone(areaId);

		int lastFloor = (floor > 0) ? floor : AppUtils.randomInt(area.maxFloor)+1;
		// A multi-round run always targets the dungeon's bottom floor, overriding any floor
		// setting.
		if(multiRound)
			lastFloor = area.maxFloor;

		//行動パーティー生成
			int[] partyIds	= this.partyIds;
			// Reset for each quest; buildParty refills it when useParty is on.
			partyMembers = null;
			if (useParty)
				partyIds = buildParty(partyIds, areaId.ordinal());

			//クエスト生成
			currentQuest = QuestUtils.createQuestWithLevel(this, qt, areaId, lastFloor );
			// クエストマネージャーにクエストを登録
			QuestManager2 qm = QuestManager2.getInstance(this);
			// Registers the quest and party with the manager. The returned number is only logged
			// here; saveResult later removes the quest by currentQuest.questNumber.
			int questNumber = qm.startQuest(this, currentQuest, partyIds, lastFloor);
			AppUtils.logDebug(this, "add quest: " + currentQuest.generationTime + "/" + currentQuest.generationId + " id:" + questNumber);

			// Runs refreshStatus on each member's equipped tool; members with no tool are skipped.
			if (useTools) {
				for (PartyMember charData : currentQuest.partyMembers) {
					GardenItem tool = charData.getEquipItem(ItemCategory.TOOL);
					if (tool != null)
						tool.refreshStatus();
				}
			}

			// スレッドを起動
			QuestManager2 questMgr = QuestManager2.getInstance(this);
			// The threads are started before the callbacks below are registered on the quest's
			// logs.
			questMgr.startAllThreads(this, this, this);
			// スレッドにリスナーを設定
			questMgr.updateThreadListeners(this, this);

			// コールバックを登録
			currentQuest.battleLog.registerCallback(this);
			currentQuest.playback.setCallback(this);

			// Posted, so the screen is handed the new quest after startQuest has returned.
			handler.post(new Runnable() {
				public void run() {
					synchronized (this) {
						if (resultActivity != null)
							resultActivity.showLog(currentQuest);
					}
				}
			});
		AppUtils.logDebug(this, "startQuest-------------------------------  END");
	}

	/**
	 * Locks the service, the lock registerActivity also takes, so the screen reference cannot
	 * change during the call.
	 */
	private void refreshResults() {
		synchronized(this){
			if (resultActivity != null)
				resultActivity.updateInfo();
		}
	}


	/**
	 * Ends one quest: stops all quest threads, counts the loop, reports progress, saves the result
	 * and schedules notifyTask after intervalMillis.
	 */
	private void nextQuest(){
		AppUtils.logDebug(this, "next -------------------------------  START");
		AppUtils.isUiThread(this, "DebugAutoQuestService::next");

		questManager.stopAll(this);
		loopCount++;

		synchronized(this){
			if(resultActivity!=null)
				resultActivity.updateProgress(loopCount);
		}
		saveResult();

		handler.postDelayed(notifyTask, intervalMillis);

		AppUtils.logDebug(this, "next  -------------------------------  END");
	}
	/**
	 * True when the intent carried a non-empty dungeon list.
	 */
	private boolean multiRound;

	/**
	 * Created with the service object, so its posts run on the thread that constructed the
	 * service, the main thread.
	 */
	private Handler handler	= new Handler();
	/**
	 * Decides what follows a saved quest. With 3 loops and 2 listed dungeons: after the third
	 * quest of round 0, loopCount is 3 and roundIndex is not the last, so the round advances and
	 * the count resets; after the third quest of round 1 the run finishes. A stop request finishes
	 * at once, whatever the counts. Any exception clears running, which ends the run without
	 * writing results.
	 */
	Runnable notifyTask = new Runnable() {
        public void run() {
        	AppUtils.logDebug(this, "run : setnotify -------------------------------  START");
            try {
            	boolean isFinish = loopCount >= maxLoopCount;

        		if ((isFinish && (!multiRound || (multiRound && roundIndex == questRounds.length -1 )) ) || stopRequested) {
        			if (multiRound){
        				summaries	= buildSummaries(results, itemTally);
        				writeSummaryCsv(summaries,  itemTally);
        			}
        			// The detail file is written for every run and the summary file only for
        			// multi-round runs.
        			writeDetailCsv(results,  itemTally);
        			AlarmNotification.scheduleAlarm(DebugAutoQuestService.this, currentQuest);
        			// The results are shown only after a result screen registers.
        			handler.postDelayed(waitResultTask, 100);
        		} else{
        			if(isFinish && multiRound){
        				roundIndex++;
        				loopCount =0;
        				// Each round gets its own item tally, so the tally shown at the end covers
        				// only the last round.
        				itemTally		= new CounterMap();
        			}
        			startQuest();
        		}
            }catch(Exception e){
            	if(AppUtils.isDebug())
            		e.printStackTrace();
            	running = false;
            }
    		AppUtils.logDebug(this, "run : setnotify -------------------------------  END");

        }
    };
    /**
     * Polls once a second until a result screen is registered, then delivers.
     */
    Runnable waitResultTask = new Runnable() {
        public void run() {
    		if(resultActivity==null)
    			handler.postDelayed(waitResultTask,  1000);
    		else
    			deliverResult();
    	}
    };
	private int[] questRounds = null;
	private int roundIndex = 0;

	/**
	 * Shows the per-dungeon summaries for a multi-round run, or else every result with the item
	 * tally. It then clears running so the worker thread tears the service down.
	 */
	private void deliverResult(){
		AppUtils.isUiThread(this, "DebugAutoQuestService::waitNotifyResult");

		synchronized(this){
			if(resultActivity!=null){
				if(multiRound)
					resultActivity.showMultiResult(summaries);
				else
					resultActivity.showResult(results, itemTally);
			}
		}
		running = false;
	}

	/**
	 * Moves the run on to its next step through nextQuest.
	 */
	public void onNextRound() {
		nextQuest();
	}

/**
 * 	クエスト終了処理
 */
	private  void saveResult(){
		AppUtils.logDebug(this, "saveResult -------------------------------  START");
		AppUtils.isUiThread(this, "DebugAutoQuestService::saveResult");

		//集計クラス
		QuestResult result	= new QuestResult();
		// Records the dungeon ordinal, the floor reached as currentFloor plus one, whether all
		// members died and whether the quest completed.
		result.baseValue			= currentQuest.dungeonType.ordinal();
		result.bonusValue		= currentQuest.currentFloor+1;
		result.hidden				= BattleEngine.allDead(currentQuest.partyMembers);
		result.active				= (currentQuest.status==QuestStatus.COMPLETED);
		// Runs before the loop below reads itemList.items.
		QuestResultActivity.moveItemsToTemp(currentQuest);

		GameState state =GameState.getInstance(this);
		ItemList inventory	= state.getItemWarehouse();
		GardenItem item;

		for (GardenItem toutItem : currentQuest.itemList.items) {
			// Each looted item is counted in both this quest's counter and the run's tally.
			result.equipment.addCount(toutItem.itemIdOrdinal, 1);
			itemTally.addCount(toutItem.itemIdOrdinal, 1);

			// Loot reaches the real warehouse only with the player's own party and keepItems set.
			// Items of the listed categories are added only if their weight fits and are otherwise
			// dropped. Any other category is turned into food if it is food, else into gold.
			if (!useParty && keepItems) {
				switch(toutItem.info.category){
				case WEAPON:case SHIELD:case ARMOR:case ACCESSORY:case TOOL: case NORMAL:case JUWEL:case POWER_STONE:case COLOR_STONE:case MATERIAL_BIOLOGY:
				case MATERIAL_MINERAL:case MONSTER:case TICKET:case TREASURE_BOX:
					if(inventory.canAddWeight(toutItem.info.weight)){
						item = ItemList.createItem(toutItem.itemIdOrdinal, toutItem.dungeonId, toutItem.dungeonFloor );
				// 鑑定済みにしておく
						item.identified = true;
						inventory.addItem(item);
					}

					break;
				default:
					if(toutItem.info.isFood()){
						state.addFood(toutItem.info.value);
					}else{
						state.addGold(toutItem.info.value);
					}
				}
			}
		}
			// コスト計算
			result.owner	= ItemManager.sumItemPrices(currentQuest.itemList, currentQuest.itemList.items);
			result.timestamp	= currentQuest.rewardPrice;

			// A reward is given only for a completed quest with a non-zero rewardItem id; it is
			// created uncursed and identified on the quest's currentFloor.
			if (result.active && currentQuest.rewardItem != 0 ) {
				// 報酬を入れる
				item = ItemList.createItem(currentQuest.rewardItem, currentQuest.dungeonType.ordinal(), currentQuest.currentFloor);
				item.cursed	= false;
				item.identified = true;
				currentQuest.itemList.addItem (item, true);
				// 宝箱なら状態を戻す
				if (item.itemIdOrdinal == ItemId.TREASURE_BOX.ordinal() ){
					item.resetState();
					// 鑑定済み
					item.identified = true;
				}
				result.item	= item;
			}

		// Appended before the screen update below, so the screen's summary includes this quest.
		results.add(result);

			// 信頼度とストレスを戻す
			for (PartyMember charData : currentQuest.partyMembers) {
				// Reliability goes back to its maximum and stress to zero, so the next quest with
				// the same party starts from the same condition.
				charData.setParam(Param.RELIABILITY, charData.getParam(Param.MAX_RELIABILITY));
				charData.setParam(Param.STRESS, 0);
			}

			QuestResultActivity.getBonusPointString(this, currentQuest);

			int questNumber = currentQuest.questNumber;
			synchronized(this){
				if(resultActivity!=null)
					resultActivity.updateSummary(results);
				// クエストマネージャーからクエストを削除
				questManager.removeQuest(this, questNumber);
				AppUtils.logDebug(this, "remove quest !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}

			// The test characters from buildParty are discharged and their generated items
			// deleted, so each loop leaves no extra characters or items behind.
			if (useParty) {
				PartyManager charRepo = PartyManager.getInstance(this);
				for (int charId : partyMembers)
					charRepo.dischargeCharacter(this, charRepo.findByPartyId(charId));
				for (GardenItem partyItem : collectedItems)
					GameState.getInstance(this).getItemWarehouse().deleteItem(partyItem, true);
			}



		AppUtils.logDebug(this, "saveResult -------------------------------  END");
	}

	/**
	 * Returns a path in the autotest folder of external storage, with the current time in the form
	 * yyyyMMdd_kkmm put before the name and .csv added after it; creates the folder if it does not
	 * exist.
	 */
	public String buildCsvPath(String fileName) {
		String path = Environment.getExternalStorageDirectory() + "/GardenDiary/autotest/" ;
		Calendar cal  = Calendar.getInstance();
		fileName = DateFormat.format("yyyyMMdd_kkmm", cal ).toString() + fileName;
		fileName += ".csv";

		File dir = new File(path);
		if(!dir.exists())
			dir.mkdirs();

		return path+fileName;
	}

	/**
	 * Each start rereads the settings and starts a new worker thread running mainLoop.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		AppUtils.logDebug(this, "onStart() id:" + startId);
		AppUtils.isUiThread(this, "DebugAutoQuestService::onStart");
		applyIntent(intent);

		new Thread(mainLoop).start();
	}

	/**
	 * Binding is not supported; the service is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Publishes the static instance before any start intent is handled, and resolves the
	 * foreground methods the worker thread uses.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		AppUtils.logDebug(this, "onCreate() ###################################");

		//自分を登録
		instance	= this;

		initForegroundMethods();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.logDebug(this, "onDestroy() ##############################");
	}


	/**
	 * Puts the service in the foreground with the given notification: through startForeground when
	 * it was found, or else setForeground(true) plus a manual notify.
	 */
	void postForeground(int id, Notification notification) {
		if (startForegroundMethod != null) {
			foregroundArgs[0] = Integer.valueOf(id);
			foregroundArgs[1] = notification;
			invokeReflective(startForegroundMethod, foregroundArgs);
		} else {
			// Fall back on the old API.
			falseArgs[0] = Boolean.TRUE;
			// falseArgs is shared with cancelNotification and carries TRUE here.
			invokeReflective(setForegroundMethod, falseArgs);
			notificationManager.notify(id, notification);
		}
	}

	/**
	 * Posts the ongoing notice with id 999; tapping it opens HomeActivity.
	 */
	void showForegroundNotice(long time) {

		String text = getResources().getText(R.string.foreground_service_started).toString();

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), 0);

		// Set the info for the views that show in the notification panel.
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(getText(R.string.app_name))  // the label of the entry
				.setContentText(text) // the contents of the entry
				.setSmallIcon(R.drawable.icon_working)  // the icon for the status bar
				.setWhen(System.currentTimeMillis()) // the time stamp
				.setContentIntent(contentIntent) // The intent to send when the entry is clicked
				.build();
		postForeground(999, notification);
	}

	/**
	 * Looks up the foreground methods by reflection; getMethod also finds public inherited
	 * methods. startForeground and stopForeground are used only if both are found. Otherwise
	 * setForeground is required, and without it this throws IllegalStateException.
	 */
	public void initForegroundMethods() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


		try {
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundTypes);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundTypes);
			return;
		} catch (NoSuchMethodException e) {

			// startForeground がなければ setForeground を使う
			startForegroundMethod = null;
			stopForegroundMethod = null;
		}

		try {
			setForegroundMethod = getClass().getMethod("setForeground", setForegroundTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}
	private NotificationManager notificationManager;
	private Object[] falseArgs = new Object[1];
	private Object[] foregroundArgs = new Object[2];

	/**
	 * Calls the method on this service; a failure of the call is logged and ignored.
	 */
	void invokeReflective(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			AppUtils.logDebugRaw("ApiDemos","Unable to invoke method : " + e.getMessage());
		} catch (IllegalAccessException e) {
			AppUtils.logDebugRaw("ApiDemos","Unable to invoke method : " + e.getMessage());
		}
	}

	/**
	 * Leaves the foreground and removes the notification: stopForeground(true) when it was found,
	 * or else cancel by id and setForeground(false).
	 */
	void cancelNotification(int id) {
		if (stopForegroundMethod != null) {
			trueArgs[0] = Boolean.TRUE;
			invokeReflective(stopForegroundMethod, trueArgs);
		} else {
			notificationManager.cancel(id);
			falseArgs[0] = Boolean.FALSE;
			invokeReflective(setForegroundMethod, falseArgs);
		}
	}
	private Object[] trueArgs = new Object[1];

}
