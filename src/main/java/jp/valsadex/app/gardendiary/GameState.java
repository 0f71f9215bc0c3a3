/*
 * Holds the player's gold, food, lost count, start time and sister name, plus the warehouse and
 * present-box item lists, as one lazily built instance. Building it runs load, which reads the
 * numbers from AppPrefs preferences. load then brings up the parts, object, map, dungeon, item and
 * growth tables in a fixed order and times each step. save writes the scalar values back, while
 * the item lists and party are written by their own methods. Static helpers keep notification and
 * fullscreen flags in preferences, and tryRescueCharacter moves one party member into the rescue
 * store at each 13-day threshold.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import jp.valsadex.crypto.AppPrefs;

/**
 * シングルトンで、ゴールド、パーティーメンバ、アイテム所持状態などを管理します。
 */
public class GameState {
	private long food = 0;
	private long gold = 0;
	private long expUnit = 1000;
	private long startTime = 0;
	private long lostCount = 0;
	private String sisterName = "";
	/**
	 * Set by the constructor to the application context of the instance being built.
	 */
	public static Context appContext;

	/**
	 * Both lists are created by load and stay null until then.
	 */
	ItemList itemWarehouse = null;
	ItemList presentBox = null;
	// マイパーティー
	public PartyManager characterStore = null;

	private boolean loaded = false;
	private Context context;
	private static boolean debugEnabled;
	/**
	 * Guards instance creation and peekInstance.
	 */
	private static Object lock = new Object();
	private static GameState instance = null;

	/**
	 * All preference, file and database reads for the instance happen here through load.
	 */
	GameState(Context context) {
		this.context = context.getApplicationContext();
		appContext = this.context;
		load(this.context);
	}

	/**
	 * Double-checked creation under both the class monitor and lock.
	 */
	public static synchronized GameState getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				// 2重チェック
				if (instance == null) {
					GameState work = new GameState(context);
					// Attached only after load has returned, so nothing during load may use
					// characterStore.
					work.characterStore = PartyManager.getInstance(context);
					// load() の中で instance は work に設定済み
					ItemDataChecker.repairEquipFlags(context, instance.itemWarehouse);
					instance = work;
				}
			}
		}
		return instance;
	}

	/**
	 * Each notification setter writes a boolean preference that the matching getter reads, with
	 * false as the default.
	 */
	public static void setNotifyEnabled(Context context, boolean isEnabled) {
		AppUtils.putPrefBoolean(context, "status.notify", isEnabled);
	}

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void setNotifyVibration(Context context, boolean isEnabled) {
		AppUtils.putPrefBoolean(context, "status.notify.vibration", isEnabled);
	}

	public static void setNotifySound(Context context, boolean isEnabled) {
		AppUtils.putPrefBoolean(context, "status.notify.sound", isEnabled);
	}

	public static void setNotifyLight(Context context, boolean isEnabled) {
		AppUtils.putPrefBoolean(context, "status.notify.light", isEnabled);
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void setFullscreen(Context context, boolean isFullScreen) {
		AppUtils.putPrefBoolean(context, "status.flag.fullscreen", isFullScreen);
	}

	public static boolean isNotifyEnabled(Context context) {
		return AppUtils.getPrefBoolean(context, "status.notify", false);
	}

	/**
	 * Debug builds only: enabling adds one ticket to CheatTicketStore unless it has expired, and
	 * disabling clears all tickets. That store's isActive is what hasActiveTask reports; release
	 * builds do nothing here.
	 */
	public static void setTaskAlarm(Context context, boolean enabled) {
		if (AppUtils.isDebug() == true) {
			CheatTicketStore store = CheatTicketStore.getInstance(context);
			if (enabled == true) {
				if (store.isExpired() == false) {
					store.addTickets(1);
				}
			} else {
				store.clearTickets();
			}
		}
	}

	public static boolean isNotifyVibration(Context context) {
		return AppUtils.getPrefBoolean(context, "status.notify.vibration", false);
	}

	/**
	 * Returns the current instance without creating one, so the result may be null.
	 */
	public static GameState peekInstance() {
		synchronized (lock) {
			return instance;
		}
	}

	/**
	 * Same debug-only pattern as setTaskAlarm, applied to AdFreeManager.
	 */
	public static void setDMailAlarm(Context context, boolean enabled) {
		if (AppUtils.isDebug() == true) {
			AdFreeManager store = AdFreeManager.getInstance(context);
			if (enabled == true) {
				if (store.isExpired() == false) {
					store.addTickets(1);
				}
			} else {
				store.clearTickets();
			}
		}
	}

	public static boolean isNotifySound(Context context) {
		return AppUtils.getPrefBoolean(context, "status.notify.sound", false);
	}

	/**
	 * True as soon as load assigns instance, which happens partway through loading.
	 */
	public static boolean isInitialized() {
		return instance != null;
	}

	public static boolean isNotifyLight(Context context) {
		return AppUtils.getPrefBoolean(context, "status.notify.light", false);
	}

	/**
	 * After this, the next getInstance builds a new object and loads it from storage.
	 */
	public static void clearInstance() {
		instance = null;
	}

	public static boolean isFullscreen(Context context) {
		return AppUtils.getPrefBoolean(context, "status.flag.fullscreen", false);
	}

	// Hands its placeholder on unchanged: the hidden key is neither built nor decoded here.
	public static String getUniqueKey() {
		return "REPLACE_WITH_KEY";
	}

	/**
	 * BarManager shortens its visit interval while this is true.
	 */
	public static boolean hasActiveTask(Context context) {
		return CheatTicketStore.getInstance(context).isActive();
	}

	public Context getContext() {
		return context;
	}

	public String addItem(Context context, GardenItem item, boolean showToast) {
		return addItemWithMessage(context, item, showToast, false);
	}

	/**
	 * The item goes into the warehouse when its weight fits and putPresentBox is false. Otherwise
	 * it goes to the front of the present box, which load gives a 999,999,999 capacity. Neither
	 * list is saved here; refreshStatusItems and refreshPresentItems do that.
	 */
	public String addItemWithMessage(Context context, GardenItem item, boolean showToast,
			boolean putPresentBox) {
		int strResId;
		// Clears any previous slot index before the item joins a list.
		item.slotIndex = -1;
		if (itemWarehouse.canAddWeight(item.info.weight) && (putPresentBox == false)) {
			itemWarehouse.addItem(item);
			strResId = R.string.toast_format_add_item_to_warehouse;
		} else {
			presentBox.insertItem(item, 0);
			strResId = R.string.toast_format_add_item_to_present_box;
		}

		String format = context.getString(strResId);
		String message = String.format(format, item.getName());
		// Identified items also have their id passed to ItemManager.markIdentifiedAndSave.
		if (item.isIdentified())
			ItemManager.getInstance(context).markIdentifiedAndSave(context,
					item.itemIdOrdinal);
		if (showToast == true) {
			AppUtils.showToastShort(context, message, 1);
		}
		// The message is returned whether or not a toast was shown.
		return message;
	}

	public void setExpUnit(long unitLevel) {
		expUnit = unitLevel;
	}

	public void setSisterName(Context context, String name) {
		sisterName = name;
		// 即保存
		save(context);
	}

	/**
	 * Deducts the price through consumeGold when enough gold is held. Otherwise gold is unchanged
	 * and a short-money toast is shown. Nothing is saved.
	 */
	public boolean hasEnoughGold(Activity activity, long price) {
		if (consumeGold(price) == true) {
			// 金あり
			return true;
		}

		// 金なし
		AppUtils.showToastLong(activity, R.string.msg_money_is_short, 0);
		return false;
	}

	public ItemList getItemWarehouse() {
		return itemWarehouse;
	}

	/**
	 * expUnit is written only in debug builds, and the commit is synchronous. The start time is
	 * not written here; load stores it once.
	 */
	public void save(Context context) {
		SharedPreferences.Editor edit = AppPrefs.AppPreferences(context.getApplicationContext()).edit();
		edit.putLong("status.gold", gold);
		edit.putLong("status.food", food);
		edit.putLong("status.lost.count", lostCount); // 喪失回数
		if (AppUtils.isDebug() == true) {
			edit.putLong("status.expunit", expUnit);
		}
		edit.putString("status.name.sister", sisterName);
		edit.commit();
	}

	/**
	 * Subtracts only when the whole amount is available; it never takes part of it.
	 */
	public boolean consumeFood(long amount) {
		if (food >= amount) {
			food -= amount;
			return true;
		}
		return false;
	}

	public ItemList getPresentBox() {
		return presentBox;
	}

	/**
	 * Saves the preference values first, then the party.
	 */
	public void saveAndFlush(Context ctx) {
		save(ctx);
		saveCharacters(ctx);
	}

	public boolean consumeGold(long amount) {
		if (gold >= amount) {
			gold -= amount;
			return true;
		}
		return false;
	}

	/**
	 * Goes through setFood, so the sum is clamped with bounds 0 and 999,999,999.
	 */
	public void addFood(long addition) {
		setFood(food + addition);
	}

	/**
	 * Defaults when nothing is stored: 5,000 gold, 5,000 food, lost count 0 and a random name from
	 * sister_default_name.
	 */
	public void load(Context context) {
		// ms
		long nowTime = AppUtils.currentTimeMillis();
		Context appCtx = context.getApplicationContext();
		SharedPreferences prefs = AppPrefs.AppPreferences(appCtx);
		// 所持金
		gold = AppUtils.clampLongValue(prefs.getLong("status.gold", 5000), 0,
				999999999999L);
		// 食料
		food = AppUtils.clampLongValue(prefs.getLong("status.food", 5000), 0,
				999999999L);
		// 喪失回数
		lostCount = prefs.getLong("status.lost.count", 0);
		// 開始時刻(ms)
		startTime = prefs.getLong("status.start_time", 0);
		// On first launch the start time becomes now and is stored at once, since save never
		// writes it and tryRescueCharacter counts days from it.
		if (startTime == 0) {
			startTime = AppUtils.currentTimeMillis();
			AppUtils.putPrefLong(appCtx, "status.start_time", startTime);
		}
		// 姉の名前
		sisterName = prefs.getString("status.name.sister",
				AppUtils.randomStringArrayItem(appCtx, R.array.sister_default_name));
		// ダンジョン最大経験値の基準
		if (AppUtils.isDebug() == true) {
			expUnit = prefs.getLong("status.expunit", expUnit);
		}
		AppUtils.logSequenceTime(this, nowTime, "load start");

		// パーツ
		long stepTime = AppUtils.currentTimeMillis();
		// Parts and object tables load before the map, and the map loads before the warehouse,
		// whose capacity is map.storageCapacity().
		PartsCatalog.getInstance(appCtx);
		AppUtils.logSequenceTime(this, stepTime, "MapPartsTable");

		// オブジェクト(「木」とか)
		stepTime = AppUtils.currentTimeMillis();
		MapObjectTable.loadTable(appCtx);
		AppUtils.logSequenceTime(this, stepTime, "MapObjectTable");

		// マップ
		stepTime = AppUtils.currentTimeMillis();
		// Published before the map and dungeon are built, so any getInstance call made while they
		// load returns this partly loaded object instead of starting another load.
		instance = this;
		GardenMap map = GardenMap.getInstance(appCtx);
		AppUtils.logSequenceTime(this, stepTime, "MapData");

		// ダンジョン
		stepTime = AppUtils.currentTimeMillis();
		DungeonManager dm = DungeonManager.getInstance(appCtx);
		AppUtils.logSequenceTime(this, stepTime, "Dungeon");

		stepTime = AppUtils.currentTimeMillis();
		expUnit = dm.getBpUnit();
		DungeonTables.init(appCtx);
		AppUtils.logSequenceTime(this, stepTime, "DungeonTable");

		// アイテム管理ロード
		stepTime = AppUtils.currentTimeMillis();
		itemWarehouse = new ItemList();
		itemWarehouse.loadItems(appCtx, ItemDatabase.ItemCategory.STATUS,
				map.storageCapacity());
		// Passes the freshly loaded warehouse to ItemManager.markAllIdentified, so it must come
		// after loadItems.
		ItemManager.getInstance(appCtx).markAllIdentified(appCtx, itemWarehouse);
		AppUtils.logSequenceTime(this, stepTime, "itemList");

		stepTime = AppUtils.currentTimeMillis();
		presentBox = new ItemList();
		presentBox.loadItems(appCtx, ItemDatabase.ItemCategory.PRESENT, 999999999);
		AppUtils.logSequenceTime(this, stepTime, "itemListPresent");

		stepTime = AppUtils.currentTimeMillis();
		// デバッグ時は所持金を加算
		if (AppUtils.debugOr(false)) {
			gold += 1000000L;
		}
		GrowthCalculator.getInstance(appCtx);
		AppUtils.logSequenceTime(this, stepTime, "CharacterParam");

		AppUtils.currentTimeMillis();
		AppUtils.logSequenceTime(this, nowTime,
				"---------------------*** All loading time");
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Goes through setGold, clamped with bounds 0 and 999,999,999,999.
	 */
	public void addGold(long addition) {
		setGold(gold + addition);
	}

	public String getSisterName() {
		return sisterName;
	}

	public void setFood(long newValue) {
		food = AppUtils.clampLongValue(newValue, 0, 999999999L);
	}

	public void setGold(long newValue) {
		gold = AppUtils.clampLongValue(newValue, 0, 999999999999L);
	}

	/**
	 * 経過日数に応じて、パーティーからキャラクターを1人救出対象に移します。
	 * @param force trueなら日数の条件を満たしたものとして扱う
	 * @return 移したキャラクター。なければnull
	 */
	public PartyMember tryRescueCharacter(Context context, boolean force) {
		PartyMember ret = null;
		// 開始からの経過日数
		long currentDays = (AppUtils.currentTimeMillis() - startTime) / 86400000L;

		// 強制時は次の喪失日数に設定
		if (force == true) {
			// Sets the day count to exactly the next threshold; with lostCount 2 it becomes 39, so
			// the 13-day check passes.
			currentDays = (lostCount + 1) * 13;
		}
		// Returns null until one full day (86,400,000 ms) has passed since the start time.
		if (currentDays <= 0) {
			return ret;
		}
		CharacterStore charStore = CharacterStore.getInstance(context);
		// 13日ごとに1人
		if ((lostCount + 1) * 13 <= currentDays) {
			// パーティーが3人以上で、救出待ちが3人未満のときだけ
			int memberCount = characterStore.getCharacters().size();
			if (memberCount >= 3
					&& charStore.getCount() < 3) {
				PartyMember chara = (PartyMember) characterStore.getCharacters().get(
						AppUtils.randomInt(memberCount));
				// If the random member has no unique ID, is working or has new equipment, nothing
				// changes and null is returned. lostCount is not raised, so a later call can try
				// again.
				if (chara.hasNoUniqueId() == false && chara.isWorking() == false
						&& chara.hasNewEquip() == false) {
					// 救出先のダンジョン
					chara.setParam(PartyMember.Param.RESQUE_DUNGEON_ID, DungeonManager.getInstance(context).pickClearedZone().ordinal());
					chara.hasEquip();
					// The party and resting lists are saved without the character before it joins
					// the rescue store; lostCount then moves the next threshold 13 days further.
					characterStore.dischargeCharacter(context, chara);
					// 確実にセーブ
					characterStore.saveParty(context);
					// 休養キャラからも外して保存する
					BarManager sub = BarManager.getInstance(context);
					sub.removeMember(chara);
					sub.saveSubParty(context);

					charStore.addCharacter(chara);
					lostCount++;
					save(context);
					ret = chara;
				}
			}
		}
		return ret;
	}

	public long getExpUnit() {
		return expUnit;
	}

	/**
	 * Writes the warehouse to the STATUS category; call this after changing it.
	 */
	public void refreshStatusItems(Context appContext) {
		itemWarehouse.saveItems(appContext, ItemDatabase.ItemCategory.STATUS);
	}

	public long getGold() {
		return gold;
	}

	/**
	 * Writes the present box to the PRESENT category.
	 */
	public void refreshPresentItems(Context activityContext) {
		presentBox.saveItems(activityContext, ItemDatabase.ItemCategory.PRESENT);
	}

	public long getFood() {
		return food;
	}

	public void saveCharacters(Context activity) {
		characterStore.saveParty(activity);
	}

	public PartyMember tryRescue(Context context) {
		return tryRescueCharacter(context, false);
	}

	public boolean isLoaded() {
		synchronized (this) {
			return loaded;
		}
	}
}
