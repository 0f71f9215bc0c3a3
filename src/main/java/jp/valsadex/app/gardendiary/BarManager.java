/*
 * Keeps the resting characters (the sub party) and decides who appears in the bar. The resting
 * list is read from CharacterDatabase when the single instance is built, and saveSubParty writes
 * back only the marked characters. refreshBar rebuilds the visitor list: it drops unmarked
 * characters, copies the marked ones into a candidate list, then fills a headcount taken from
 * GoldBarManager's capacity and scaled by the hour. That headcount is a mix of newly created
 * characters and candidates moved over by moveToBar. A timestamp written by markComeBarTime lets
 * callers space out bar visits.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 休養キャラクターと酒場の客を管理します。
 */
public class BarManager {
	// 酒場の状況
	enum BarCongestion {
		/**
		 * getCongestionText looks its text up by ordinal, so this order must match the
		 * bar_congestion string array; MAX is a count marker, not a state.
		 */
		FULL, MANY, HALF, FEW, NOBODY, MAX
	}

	/** シングルトン */
	private static BarManager instance;

	/**
	 * 休養キャラ
	 */
	private ArrayList<PartyMember> subParty = new ArrayList<PartyMember>();

	/**
	 * 酒場に来ている客
	 */
	private ArrayList<PartyMember> barVisitors = new ArrayList<PartyMember>();
	/**
	 * 酒場に来る候補のマーク済みキャラ
	 */
	private ArrayList<PartyMember> activeMembers = new ArrayList<PartyMember>();
	/**
	 * Limit used by hasRoom: once 50 or more resting characters are marked, there is no room.
	 */
	private int maxMarked = 50;

	// 時間帯ごとの来客率(%)
	private static final int[] hourWeights = { 100, 100, 80, 40, 10, 30, 50, 70,
	70, 50, 30, 50, 100, 100, 60, 80, 40, 60, 80, 80, 100, 100, 100, 100 };

	/**
	 * Application context stored by the constructor and used for preferences, the database and new
	 * characters.
	 */
	private Context context;
	
	/**
	 * Keeps the application context rather than the caller's, then fills subParty from the
	 * SUB_PARTY table.
	 */
	BarManager(Context context) {
		this.context = context.getApplicationContext();
		loadSubParty(this.context);
	}

	/**
	 * Builds the one instance on the first call; later calls ignore their context argument.
	 */
	public static BarManager getInstance(Context context) {
		if (instance == null) {
			instance = new BarManager(context);
		}
		return instance;
	}

	/**
	 * Scales a headcount by the weight for the current hour of day (24 entries, hours 0 to 23).
	 * The integer product is divided by 100f and truncated: at hour 4 (weight 10) a base of 5
	 * gives 0.5, cut to 0, then raised to 1.
	 */
	private int scaleByHour(int baseCount) {
		Calendar instance = Calendar.getInstance();
		int hour = instance.get(Calendar.HOUR_OF_DAY);
		int scaled = (int) (baseCount * hourWeights[AppUtils.clampIndex(hour, 0,
				hourWeights.length)] / 100f);
		if (scaled == 0)
			scaled = 1;
		return scaled;
	}

	/**
	 * 前回、他キャラを酒場に登場させた時間（ms）
	 */
	private long getPrevComeBarTime() {
		// Reads the key that markComeBarTime writes; it gives 0 when never written, so the first
		// check finds no recent visit.
		return AppUtils.getPrefLong(context, "SubParty.prev_come_bar_time", 0);
	}

	/**
	 * Walks the list backwards so a removal does not shift indices still to be visited.
	 */
	private void removeInactive() {
		// マークされていないキャラを外す
		for (int i = subParty.size() - 1; i >= 0 ; i--) {
			if (subParty.get(i).isMarked() == false) {
				subParty.remove(i);
			}
		}
	}

	/**
	 * Returns the live list, so callers' changes affect what is saved.
	 */
	public ArrayList<PartyMember> getSubParty() {
		return subParty;
	}


	/**
	 * Out-of-range indices are ignored; removing from activeMembers means a candidate can be
	 * seated at most once per refresh.
	 */
	public void moveToBar(int idx) {
		if (idx >= 0 && idx < activeMembers.size()) {
			PartyMember chr = activeMembers.remove(idx);
			barVisitors.add(chr);
		}
	}

	/**
	 * The new character is also appended to subParty by createAndRegister; its TYPE_NPC parameter
	 * holds the type's ordinal, which hasNpcVisitor matches.
	 */
	public void addNpcVisitor(PartyMember.NpcType type) {
		PartyMember add = createAndRegister(context);
		add.setParam(PartyMember.Param.TYPE_NPC, type.ordinal());
		barVisitors.add(add);
	}

	/**
	 * Adds to both the resting list and the current candidates, then writes the marked characters
	 * to the database at once.
	 */
	public void addMember(PartyMember chara) {
		// ファイルに保存する
		subParty.add(chara);
		activeMembers.add(chara);
		saveSelf();
	}

	/**
	 * Linear search of the resting list; returns the first match or null.
	 */
	public PartyMember findByUniqueId(int uniqueId) {
		for (PartyMember chara : subParty) {
			if (chara.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID) == uniqueId)
				return chara;
		}
		return null;
	}

	public void loadSubParty(Context context) {
		CharacterDatabase db = new CharacterDatabase(context);
		db.loadCharacters(subParty, CharacterDatabase.TableType.SUB_PARTY);
		db.close();
	}

	/**
	 * Removes the character from all three lists without saving; GameState.tryRescueCharacter
	 * follows up with saveSubParty.
	 */
	public void removeMember(PartyMember chara) {
		PartyManager.removeCharacter(subParty, chara);
		PartyManager.removeCharacter(barVisitors, chara);
		PartyManager.removeCharacter(activeMembers, chara);
	}

	/**
	 * マーク済みキャラがまだ上限未満か
	 */
	public boolean hasRoom() {
		// Counts characters with FLAG_MARKED set; with maxMarked at 50, 49 marked gives true and
		// 50 gives false.
		int count = 0;
		for (PartyMember chara : subParty) {
			if (chara.isFlagSet(PartyMember.Param.FLAG_MARKED))
				count++;
		}
		return count < maxMarked;
	}

	public boolean hasNpcVisitor(PartyMember.NpcType type) {
		for (PartyMember chara : barVisitors) {
			if (chara.getParam(PartyMember.Param.TYPE_NPC) == type.ordinal())
				return true;
		}
		return false;
	}

	public void saveSelf() {
		saveSubParty(context);
	}

	/**
	 * Replaces the whole SUB_PARTY table with the marked characters, so unmarked characters in
	 * subParty are not kept in storage.
	 */
	public void saveSubParty(Context context) {
		// マークされているキャラだけ保存
		ArrayList<PartyMember> marked = collectActive();
		// debug
		if (AppUtils.isDebug()) {
			PartyMember.logPartyStats(marked);
		}
		AppUtils.logDebugTagged(this, "save", "marked chr count:"
				+ marked.size());
		CharacterDatabase db = new CharacterDatabase(context);
		db.replaceCharacters(marked, CharacterDatabase.TableType.SUB_PARTY);
		db.close();
	}

	/**
	 * Builds a new list on each call, in subParty order; refreshBar uses it as a fresh candidate
	 * list.
	 */
	public ArrayList<PartyMember> collectActive() {
		ArrayList<PartyMember> marked = new ArrayList<PartyMember>();
		for (PartyMember chara : subParty) {
			if (chara.isMarked() == true)
				marked.add(chara);
		}
		return marked;
	}

	/**
	 * Builds a character that is in no list yet: the bonus base is AppUtils.randomInt(30) shifted
	 * down by 15, then details, stats and a default name are filled in.
	 */
	public PartyMember createCharacter(Context context) {
		PartyMember newChr = new PartyMember();
		newChr.setBonusBase(AppUtils.randomInt(30) - 15);
		newChr.refreshDetail(context);
		newChr.refreshStats();
		// デフォルト名をセット
		newChr.setDefaultName(context);
		return newChr;
	}

	/**
	 * Takes the next unique ID from the party manager held by GameState and appends the character
	 * to subParty, where it is saved later only if it becomes marked.
	 */
	public PartyMember createAndRegister(Context context) {
		PartyMember charData = createCharacter(context);
		int uniqueId = GameState.getInstance(context).characterStore
				.nextUniqueId();
		charData.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, uniqueId);
		subParty.add(charData);
		// 同じIDの古い画像ファイルを消す
		context.deleteFile(charData.getImageFileName(context));
		return charData;
	}

	/**
	 * True when the last recorded visit is at most one hour (3,600,000 ms) old, or ten minutes
	 * (600,000 ms) while a task is active; a visit 30 minutes ago counts normally but not during a
	 * task.
	 */
	public boolean isBarRecentlyVisited() {
		// ミリ秒で判定
		long prevTime = getPrevComeBarTime();
		long allowTime = 3600000L;
		// タスク作業中は間隔を短くする
		if (GameState.hasActiveTask(context)) {
			allowTime = 600000L;
		}
		if (AppUtils.currentTimeMillis() - prevTime <= allowTime) {
			return true;
		}
		return false;
	}

	/**
	 * 最大人数まで酒場にキャラを配置します。
	 * @return 配置した人数
	 */
	public int refreshBar(Context context) {
		// Visitors from the last refresh are not carried over; the candidates are rebuilt from the
		// current marks.
		barVisitors.clear();
		// マークされていないキャラを外す
		removeInactive();

		activeMembers = collectActive();
		// 定員
		int park = GoldBarManager.getInstance(context).getCapacity();
		// For example, capacity 10 at hour 3 (weight 40) gives 4 seats.
		int personDropCount = scaleByHour(park);
		GoldBarManager pad = GoldBarManager.getInstance(context);
		// Caps how many new visitors in this refresh may be turned into special characters.
		int npcMax = pad.getAddedCharacters();
		int mixedPerson = 0;
		for (int i = 0; i < personDropCount; ++i) {
			// Seat 0 always gets a new character. Later seats get a new one when no candidates
			// remain or the 50 roll passes; otherwise they get a random marked candidate.
			if (i == 0 || activeMembers.size() == 0
					|| AppUtils.isAbovePercentRoll(50)) {
				PartyMember work = createAndRegister(context);
				barVisitors.add(work);
				// Only new characters after seat 0 can be converted, each on a 40 roll and while
				// mixedPerson is below npcMax; TYPE_NPC then holds the GoldBarManager character
				// level.
				if (i != 0 && AppUtils.isAbovePercentRoll(40)) {
					if (mixedPerson < npcMax) {
						work.setParam(PartyMember.Param.TYPE_NPC,
								pad.getCharacterLevel());
						mixedPerson++;
					}
				}
			} else {
				// 休養キャラから選ぶ
				int idx = AppUtils.randomInt(activeMembers.size());
				moveToBar(idx);
			}
		}
		// Debug builds add one visitor for each NpcType except NORMAL and MAX on top of the
		// headcount, and the returned size counts them.
		if (AppUtils.isDebug()) {
			// 全NPC展示
			for (PartyMember.NpcType type : PartyMember.NpcType.values()) {
				if (type == PartyMember.NpcType.NORMAL || type == PartyMember.NpcType.MAX)
					continue;
				addNpcVisitor(type);
			}
		}
		// 配置した人数を返却
		return barVisitors.size();
	}

	/**
	 * Stamps the current time that isBarRecentlyVisited compares against.
	 */
	public void markComeBarTime() {
		AppUtils.putPrefLong(context, "SubParty.prev_come_bar_time",
				AppUtils.currentTimeMillis());
	}

	/**
	 * 酒場に来る候補のマーク済みキャラ
	 */
	public ArrayList<PartyMember> getActiveList() {
		return activeMembers;
	}

	/**
	 * 酒場の飲食物を読み込み
	 * 
	 * @param context
	 * @return
	 */
	public ArrayList<BarPrice> loadBarPrices(Context context) {
		// Each entry is split on commas: field 0 is the name and field 1 is parsed as the price.
		// An entry with no comma has no field 1, so the index throws.
		ArrayList<BarPrice> result = new ArrayList<BarManager.BarPrice>();
		String[] itemList = context.getResources().getStringArray(
				R.array.bar_price_list);
		for (String item : itemList) {
			String[] pair = item.split(",");
			result.add(new BarPrice(pair[0], AppUtils.parseLong(pair[1])));
		}
		return result;
	}

	/**
	 * 混雑状況の文字列を取得
	 * 
	 * @param context
	 * @return
	 */
	public String getCongestionText(Context context) {
		int capacity = GoldBarManager.getInstance(context).getCapacity();
		int person = barVisitors.size();
		float rate = 0f;
		if (capacity != 0) {
			// The division is integer before the float conversion: 3 of 8 gives 37, which is HALF;
			// 6 of 8 gives 75, which is MANY; 8 of 8 is FULL. With capacity 0 the rate stays 0, so
			// any visitor reads as FEW.
			rate = 100 * person / capacity;
		}
		BarCongestion per = BarCongestion.NOBODY;
		if (person == 0) {
			per = BarCongestion.NOBODY;
		} else if (rate < 25f) {
			per = BarCongestion.FEW;
		} else if (rate < 50f) {
			per = BarCongestion.HALF;
		} else if (person == capacity) {
			per = BarCongestion.FULL;
		} else {
			per = BarCongestion.MANY;
		}
		// FULL, MANY, HALF, FEW, NOBODY,
		String result = AppUtils.getStringArrayItem(context, R.array.bar_congestion,
				per.ordinal());

		return result;
	}

	/**
	 * Name and price from one bar_price_list entry; as an inner class, each instance holds its
	 * BarManager.
	 */
	class BarPrice {
		String name;
		long price;

		BarPrice(String name, long price) {
			this.name = name;
			this.price = price;
		}
	}

	/**
	 * Live list of seated visitors, refilled by refreshBar and addNpcVisitor.
	 */
	public ArrayList<PartyMember> getVisitors() {
		return barVisitors;
	}
}
