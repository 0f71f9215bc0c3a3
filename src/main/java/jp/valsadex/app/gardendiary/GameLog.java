/*
 * Collects game log lines in memory and saves or loads them per sheet through LogStorage. Callers
 * first set the state that gets stamped onto each line: time, turn, log type (which picks the
 * color) and icon. They then call an addLog or addLog2 variant. That variant builds the text from
 * a string resource, or from a random or indexed string-array item, and passes it to addEntry,
 * which records a LogEntry with that state plus the quest's current floor. getCurrentIndex reports
 * how far the quest's battle log has been reached at the present time.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

public class GameLog {

	// colorResources の並びと一致させること＞＜
	enum LogType {
		NORMAL,
		INFO,
		ITEM,
		BATTLE,		//戦闘
		DEAD,		//死亡
		ENEMMY_DEAD,	// エネミーが死亡
		FLOOR,
		EXIT,
		WARNING,
		DEBUG,
		BATTLE_OWN,	// 戦闘・自分
		MAX
	}

	// アイコン選択番号と一致させること＞＜
	enum LogIcon {
		NORMAL,
		BATTLE,
		ITEM,
		DEAD,
		STAIRS,
		WARNING,
		WALKING,
		MAGIC,
		MAX
	}

	private LogCallback callback = null;
	ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
	private Context context;
	private Quest2 quest;
	private boolean enabled = false;
	private long time;
	private long turn;
	private Dungeon.Zone state = Dungeon.Zone.NONE;
	private int colorRes = -1;
	private int iconIndex = R.drawable.image_icon_log;

    /**
     * Indexed by LogIcon ordinal: eight drawables, one for each icon before MAX.
     */
    private static int iconResources[] = {
    	R.drawable.image_icon_log,
    	R.drawable.image_icon_log_battle,
    	R.drawable.image_icon_log_item,
    	R.drawable.image_icon_log_dead,
    	R.drawable.image_icon_log_stairs,
    	R.drawable.image_icon_log_warning,
    	R.drawable.image_icon_log_walking,
    	R.drawable.image_icon_log_magic,
    };
    
    /**
     * Out-of-range indexes fall back to the NORMAL icon. For example, 8 (MAX) or -1 both return
     * the first drawable.
     */
    public static int getIconRes(int index) {
    	if (index < 0 || index >= LogIcon.MAX.ordinal()) {
    		index = LogIcon.NORMAL.ordinal();
    	}
    	return iconResources[index];
    }

	/**
	 * Each color resource is resolved once here, so setLogType only does an array lookup.
	 * colorValues is declared further down but is already usable, because field initializers run
	 * before this body.
	 */
	GameLog(Context context, Quest2 quest) {
		this.context = context.getApplicationContext();
		this.quest = quest;
		this.state = quest.dungeonType;
		this.colorValues = new int[colorResources.length];
    	for (int i = 0; i < colorResources.length; i++) {
    		this.colorValues[i] = context.getResources().getColor(this.colorResources[i]);
    	}
		// While this flag is true, getCurrentIndex ignores timestamps and returns the last entry.
		enabled = GameState.hasActiveTask(this.context);
	}

	/**
	 * The format is a random item of the string array resId, so repeated calls can word the same
	 * event differently.
	 */
	public String getFormattedString(int resId, String value) {
		String format = getFormat(resId);
		return String.format(format, value);
	}

	/**
	 * Returns item rand of the string array resId as it stands; no format arguments are applied.
	 */
	public String getFormattedString(int resId, int rand) {
		return AppUtils.getStringArrayItem(context, resId, rand);
	}

	public String getFormat(int resId) {
		return AppUtils.randomStringArrayItem(context, resId);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Works on quest.battleLog rather than this instance's entries. It scans forward and keeps the
	 * last entry whose time is not after now. For example, with times 10, 20, 30 and now 25, it
	 * returns 1. It returns 0 when the list is empty or the first entry is still in the future.
	 * When enabled, it returns size-1, which is -1 for an empty log.
	 */
	public int getCurrentIndex() {
		long now = AppUtils.currentTimeMillis();

		if (enabled) {
			return quest.battleLog.entries.size() -1;
		}

		int index = 0;
		int last = 0;
		for (int i = 0; i < quest.battleLog.entries.size(); i++) {
			index = i;
			if (quest.battleLog.entries.get(i).time > now) {
				break;
			}
			last = index;
		}
		if (index > 0 && index == quest.battleLog.entries.size()) {
			index = index -1;
		} else {
			index = last;
		}

		return index;
	}

	/**
	 * Uses a plain string resource as the format, unlike addLog(int, String), which picks from a
	 * string array.
	 */
	public void addLog(int resId, int rand) {
		String text = formatString(resId, rand);
		addEntry(text);
	}

	public String formatString(int resId, int rand) {
		return String.format(context.getString(resId), rand);
	}

	public void addLog(int resId, String value) {
		// Picks a random array item, so resId must name a string array, not a single string.
		String format = AppUtils.randomStringArrayItem(context, resId);
		String text = String.format(format, value);
		addEntry(text);
	}

	public void addLog(int resId) {
		// The empty value fills the item's string placeholder, letting arrays without arguments
		// share the same path.
		addLog(resId, "");
	}

	public void addLog(int resId, String value1, String value2) {
		String text = formatString(resId, value1, value2);
		addEntry(text);
	}
	
	// 文字列1
	// 文字列1・数値1・数値2
	public void addLog(int resId, String value1, int value2, int value3) {
		addEntry(formatString(resId, value1, value2, value3));
	}

	// 文字列1・数値1・数値2・数値3
	public void addLog(int resId, String value1, int value2, int value3, int value4) {
		addEntry(formatString(resId, value1, value2, value3, value4));
	}
	
	// 文字列1・文字列2
	// 文字列1・文字列2・数値
	public void addLog(int resId, String value1, String value2, int value3) {
		addEntry(this.formatString(resId, value1, value2, value3));
	}

	// 文字列1・文字列2・数値1・数値2・数値3
	public void addLog(int resId, String value1, String value2, int value3, int value4, int value5) {
		addEntry(formatString(resId, value1, value2, value3, value4, value5));
	}

	// 文字列1・文字列2・文字列3・数値
	public void addLog(int resId, String value1, String value2, String value3, int value4) {
		addEntry(formatString(resId, value1, value2, value3, value4));
	}
	
	/**
	 * Adds a plain string resource as it stands, with no formatting.
	 */
	public void addLog2(int resId) {
		addEntry(getString(resId));
	}
	
	public void addLog2(int resId, String value1) {
		addEntry(formatString(resId, value1));
	}
	
	public void addLog2(int resId, int value1) {
		addEntry(getFormattedString(resId, value1));
	}
	
	/**
	 * Locks on this instance, the same lock the callback registration uses. A null text is
	 * ignored. The time, color, icon and turn stamped are whatever the setters last stored, so set
	 * them before adding.
	 */
	public void addEntry(String text) {
		synchronized (this) {
			if (text != null) {
				// currentFloor is zero-based; the entry stores it plus one, so floor 0 is logged
				// as 1.
				LogEntry entry = new LogEntry(time, text, colorRes, iconIndex, quest.currentFloor+1, turn);
				entries.add(entry);
				if (AppUtils.isDebugOnly()) {
					AppUtils.logDebugRaw("Log", AppUtils.formatTimeOfDay(time) + text);
				}
			}
		}
	}

	public String formatString(int resId, String value1, int value2) {
		String text = context.getString(resId);
		return String.format(text, value1, value2);
	}
	
	public String formatString(int resId, String value1, int value2, int value3) {
		String text = context.getString(resId);
		return String.format(text, value1, value2, value3);
	}

	public String formatString(int resId, String value1, int value2, int value3, int value4) {
		String text = context.getString(resId);
		return String.format(text, value1, value2, value3, value4);
	}
	
	// 文字列・文字列
	public String formatString(int resId, String value1, String value2) {
		String text = context.getString(resId);
		return String.format(text, value1, value2);
	}
	
	// 文字列・文字列・数値
	public String formatString(int resId, String value1, String value2, int value3) {
		String format = context.getString(resId);
		return String.format(format, value1, value2, value3);
	}

	// 文字列・文字列・数値・数値・数値
	public String formatString(int resId, String value1, String value2, int value3, int value4, int value5) {
		String format = context.getString(resId);
		return String.format(format, value1, value2, value3, value4, value5);
	}

	// 文字列・文字列・文字列・数値
	public String formatString(int resId, String value1, String value2, String value3, int value4) {
		String format = context.getString(resId);
		return String.format(format, value1, value2, value3, value4);
	}

	// 文字列 *1.抽出して渡す
	public String formatString(int resId, String value1, String value2, String value3) {
		String format = context.getString(resId);
    	String text = String.format(format, value1, value2, value3);
		return text;
	}

	// 文字列 *3.抽出して渡す
	public String formatString(int resId, String value1, String value2, String value3,
			                   int value4, int value5, int value6) {
		String format = context.getString(resId);
    	String text = String.format(format, value1, value2, value3, value4, value5, value6);
		return text;
	}
	
	public String getString(int textId) {
		return context.getString(textId);
	}
	
	// パーティのステータス
	public void addPartyStatusLog(ArrayList<PartyMember> memebers) {
		String text = "";
		for (PartyMember data : memebers) {
			if (text.length() > 0) {
				text += "\n";
			}
			text += String.format(getString(R.string.log_format_battle_party_status),
					                        data.name,
					                        data.getParam(PartyMember.Param.HP),
					                        data.getParam(PartyMember.Param.MP),
					                        data.getParam(PartyMember.Param.SP));
			if (AppUtils.isDebug()) {
				text += " B.SPD:" + data.getParam(PartyMember.Param.TEMP_BATTLE_SPD);
				text += " EVR:" + data.getParam(PartyMember.Param.ATTACK_EVASION_RATE);
			}
		}
		// The NORMAL color stays set for later entries until the caller changes it.
		setLogType(LogType.NORMAL);
		addEntry(text);
	}

	public void setLogType(LogType type) {
		// The ordinal must be below MAX, because colorValues has one slot per color resource and
		// MAX has none, so passing MAX throws ArrayIndexOutOfBoundsException.
		colorRes = colorValues[type.ordinal()];
	}

	public void setTurn(long turn) {
		this.turn = turn;
	}

	public void setTime(long time) {
		this.time = time;
	}

	interface LogCallback {
	}

	public void registerCallback(LogCallback callback) {
		AppUtils.logDebugObject(this, "registerCallback <<<<<<<<<<<<<<<<<<<");
		synchronized (this) {
			this.callback = callback;
		}
	}

	public void unregisterCallback() {
		AppUtils.logDebugObject(this, "unregisterCallback >>>>>>>>>>>>>>>>>>>");
		synchronized (this) {
			callback = null;
		}
	}

	// アイコンを決定
	public void setIconType(LogIcon logIcon) {
		// Stores the ordinal, which getIconRes later maps back to a drawable.
		this.iconIndex = logIcon.ordinal();
	}

	public void setCheatMode(boolean cheatMode) {
		// Setting this makes getCurrentIndex treat the whole battle log as already reached.
		this.enabled = cheatMode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The sheet number becomes link_id in the questlog table. LogStorage.saveEntries deletes that
	 * sheet's old rows before inserting, so the sheet is replaced rather than appended to.
	 */
	public void saveLogs(Context context, int sheetNo) {
		AppUtils.logDebugRaw("Log", "save -------------------------------");
		
		synchronized (LogStorage.lock) {
			LogStorage store = new LogStorage(context);
			store.saveEntries(entries, LogStorage.TableType.QUEST, sheetNo);
			store.close2();
		}
		AppUtils.logDebugRaw("Log", "save end-------------------------------");
	}

	/**
	 * Replaces the entries list with a new one from storage, discarding anything added since the
	 * last save.
	 */
	public void loadLogs(Context context, int sheetNo) {
		AppUtils.logDebugRaw("Log", "load -------------------------------");
		
		synchronized (LogStorage.lock) {
			LogStorage store = new LogStorage(context);
			entries = store.loadEntries(LogStorage.TableType.QUEST, sheetNo);
			store.close2();
		}
	}

	public String formatString(int resId, String value1) {
		String format = context.getString(resId);
    	String text = String.format(format, value1);
		return text;
	}

	/**
	 * Resolved color values in LogType ordinal order; filled by the constructor.
	 */
	int[] colorValues;
    private static int[] colorResources = {
    	R.color.log_normal,
    	R.color.log_info,
    	R.color.log_item,
    	R.color.log_battle,
    	R.color.log_dead,
    	R.color.log_dead_enemy,
    	R.color.log_floor,
    	R.color.log_exit,
    	R.color.log_warning,
    	R.color.log_debug,
    	R.color.log_battle_own,
    };
};
