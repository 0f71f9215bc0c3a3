/*
 * Keeps a list of quest log records from LogStorage and flattens Quest2 objects to and from lists
 * of longs ordered by QuestColumn. A lazily created singleton stores the application context and
 * loads all records when it is built. addRecord builds a record, inserts it with the current limit
 * and reloads every record. loadDetails reads a record's history only when it is absent, and
 * restoreQuest attaches that history to a new GameLog. Every LogStorage access is done while
 * holding LogStorage.lock.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

/**
 * クエスト管理
 */
public class QuestManager
{

	//********************************************************************************************//
	//
	//	変数定義（メンバ変数）
	//
	//********************************************************************************************//

	// staticメンバとstaticメソッド
	// -----のはじまり-----

	/**
	 * シングルトンインスタンス
	 */
	private static QuestManager instance = null;
	/**
	 * インスタンス取得
	 *
	 * @param context コンテキスト
	 * @return インスタンス
	 */
	public static QuestManager getInstance(Context context) {
		// The instance is created on the first call only; the constructor turns the given context
		// into the application context.
		if(instance == null) {
			instance = new QuestManager(context);
		}
		return instance;
	}


    /**
     * Produces one long per QuestColumn before MAX, in enum order, which is 18 values. Enums are
     * stored as ordinals and the reward flag as 1 or 0; for example, rewardGot true puts 1 at
     * index 16.
     */
    private ArrayList<Long> toValues(Quest2 quest) {
        ArrayList<Long> values = new ArrayList<Long>();

        for(int i=0; i<QuestColumn.MAX.ordinal(); i++) {
            // Resetting the value on each column means any column without a case stores 0.
            long value = 0;

            switch(QuestColumn.values()[i]) {
                case ID:
                    value = quest.questNumber;
                    break;
                case QUEST_TYPE:
                    value = quest.questType.ordinal();
                    break;
                case DUNGEON_TYPE:
                    value = quest.dungeonType.ordinal();
                    break;
                case START_TIME:
                    value = quest.startTime;
                    break;
                case END_TIME:
                    value = quest.endTime;
                    break;
                case LAST_UPDATE_TIME:
                    value = quest.lastUpdateTime;
                    break;
                case REWARD_PRICE:
                    value = quest.rewardPrice;
                    break;
                case CONTRACT_DEPOSIT:
                    value = quest.rewardDeposit;
                    break;
                case REWARD_ITEM_ID:
                    value = quest.rewardItem;
                    break;
                case CLIENT_ID:
                    value = quest.clientId;
                    break;
                case FLOOR_CURRENT:
                    value = quest.currentFloor;
                    break;
                case FLOOR_GOAL:
                    value = quest.goalFloor;
                    break;
                case FLOOR_STEP_DISTANCE:
                    value = quest.floorStep;
                    break;
                case STATUS:
                    value = quest.status.ordinal();
                    break;
                case COUNT_WEIGHT_OVER:
                    value = quest.weightOverCount;
                    break;
                case FLOOR_MODE:
                    value = quest.floorMode.ordinal();
                    break;
                case FLAG_REWARD_GET:
                    value = quest.rewardGot ? 1 : 0;
                    break;
                case MONSTER_ID:
                    value = quest.monsterId;
                    break;
            }/// : switch end .

            values.add(value);
        }/// : for end .

        return values;
    }/// : method end .


    /**
     * The position in the list selects the column, so the list must follow QuestColumn order. A
     * shorter list leaves the later fields at Quest2 defaults, and int fields are narrowed with
     * casts.
     */
    public static Quest2 fromValues(Context context, ArrayList<Long> values) {
        Quest2 quest = new Quest2();

        long value = 0;

        int i = 0;

        for(Long one : values) {
            value = one;

            switch(QuestColumn.values()[i]) {
                case ID:
                    quest.questNumber = (int)value;
                    break;
                case QUEST_TYPE:
                    quest.questType = QuestUtils.QuestType.values()[(int)value];
                    break;
                case DUNGEON_TYPE:
                    quest.dungeonType = Dungeon.Zone.values()[(int)value];
                    break;
                case START_TIME:
                    quest.startTime = value;
                    break;
                case END_TIME:
                    quest.endTime = value;
                    break;
                case LAST_UPDATE_TIME:
                    quest.lastUpdateTime = value;
                    break;
                case REWARD_PRICE:
                    quest.rewardPrice = value;
                    break;
                case CONTRACT_DEPOSIT:
                    quest.rewardDeposit = value;
                    break;
                case REWARD_ITEM_ID:
                    quest.rewardItem = (int)value;
                    break;
                case CLIENT_ID:
                    quest.clientId = (int)value;
                    break;
                case FLOOR_CURRENT:
                    quest.currentFloor = (int)value;
                    break;
                case FLOOR_GOAL:
                    quest.goalFloor = (int)value;
                    break;
                case FLOOR_STEP_DISTANCE:
                    quest.floorStep = (int)value;
                    break;
                case STATUS:
                    quest.status = Quest2.QuestStatus.values()[(int)value];
                    break;
                case COUNT_WEIGHT_OVER:
                    quest.weightOverCount = (int)value;
                    break;
                case FLOOR_MODE:
                    quest.floorMode = EventRoller.RareEvent.values()[(int)value];
                    break;
                case FLAG_REWARD_GET:
                    quest.rewardGot = value == 1;
                    break;
                case MONSTER_ID:
                    quest.monsterId = (int)value;
                    // The monster data is looked up from MonsterTable as soon as the ID is read.
                    quest.monsterData = MonsterTable.getInstance(context).getMonster(quest.monsterId);
                    break;
            }/// : switch end .

            i++;
        }/// : for end .

        // setupQuest runs only after every field has been assigned from the list.
        quest.setupQuest(context, true);

        return quest;
    }/// : method end .


	// -----のおわり-----
	// staticメンバとメソッド

	// （定数、列挙）---------------------------------------------------------------[]

	/**
	 * DB上のカラムとの対応
	 */
    enum QuestColumn {
	    /**
	     * Declaration order defines the index of each field in stored value lists, so reordering
	     * or inserting constants changes how existing lists are read. MAX is only the count.
	     */
	    ID,
        QUEST_TYPE,
        DUNGEON_TYPE,
        START_TIME,
        END_TIME,
        LAST_UPDATE_TIME,
        REWARD_PRICE,
        CONTRACT_DEPOSIT,
        REWARD_ITEM_ID,
        CLIENT_ID,
        FLOOR_CURRENT,
        FLOOR_GOAL,
        FLOOR_STEP_DISTANCE,
        STATUS,
        COUNT_WEIGHT_OVER,
        FLOOR_MODE,
        FLAG_REWARD_GET,
        MONSTER_ID,
        MAX
    }/// : enum end .

	// 変数（インスタンス変数）-----------------------------------------------------[]
    /**
     * コンテキスト
     */
    private Context appContext;

	/**
	 * 上限数
	 */
    private int limit = 10;

	/**
	 * データ
	 */
    ArrayList<QuestRecord> records = new ArrayList<QuestRecord>();


	//********************************************************************************************//
	//
	//	メソッド定義
	//
	//********************************************************************************************//

	// （コンストラクタ）-----------------------------------------------------------[]
	QuestManager(Context context) {
        // デフォルトのコンテキスト
        appContext = context.getApplicationContext();

        // Records are loaded immediately, using the application context stored just above.
        reload(appContext);
	}// : method end .


	//********************************************************************************************//
	//
	//	メソッド定義
	//
	//********************************************************************************************//

	// （さ行）---------------------------------------------------------------------[]
    public void setLimit(int limit) {
        // The new limit is passed to insertQuestLog on the next addRecord.
        this.limit = limit;
    }


	/**
	 * 追加
	 *
	 * @param quest クエスト
	 * @param reason 保存種別
	 */
    public void addRecord(Quest2 quest, LogStorage.TrimListener reason) {
        QuestRecord r = new QuestRecord();
        // The record shares the quest's entry list and party list by reference; they are assigned,
        // not copied.
        r.history = quest.battleLog.entries;
        // timestamps receives the full QuestColumn-ordered value list from toValues.
        r.timestamps = this.toValues(quest);
        r.quest = quest;
        r.characters = quest.partyMembers;
        r.memo = quest.clientName;

        for(PartyMember chr : r.characters) {
            r.names.add(chr.name);
        }

        AppUtils.logDebugObject(this, "add : @@@@@@@@@@@@@@@@@@@@@@@@@ chr size:" + quest.partyMembers.size());

        // The insert and the reload happen under one lock. records is replaced by the list read
        // back from storage, so r itself is not the object kept in records.
        synchronized(LogStorage.lock) {
            LogStorage storage = new LogStorage(appContext);
            storage.insertQuestLog(r, limit, reason);
            // 再読み込み
            records = storage.loadQuestLogs();
            storage.close2();
        }
    }/// : method end .


	/**
	 * 再読み込み
	 *
	 * @param context コンテキスト
	 */
	public void reload(Context context) {
        // Replaces records with whatever loadQuestLogs returns.
        synchronized(LogStorage.lock) {
            LogStorage storage = new LogStorage(context);
            records = storage.loadQuestLogs();
            storage.close2();
        }
	}/// : method end .


	/**
	 * 詳細読み込み
	 */
	public void loadDetails(Context context, QuestRecord record) {
        // 既に読み込み済みの場合
        if(record.history != null) return;

        // Records whose history is already set are returned before this point, so history is read
        // only once per record, from the HISTORY table by record.id.
        synchronized(LogStorage.lock) {
            LogStorage storage = new LogStorage(context);
            record.history = storage.loadEntries(LogStorage.TableType.HISTORY, record.id);
            storage.close2();
        }
	}/// : method end .


    /**
     * record.history is used as-is; call loadDetails first, or a record read from storage may
     * still have null history.
     */
    public void restoreQuest(Context context, QuestRecord record) {
        // ログを復元
        record.quest.battleLog = new GameLog(context, record.quest);
        record.quest.battleLog.entries = record.history;
    }


}/// : class end .
