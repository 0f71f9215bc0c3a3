/*
 * Loads the item table from the item.csv asset into ItemInfo rows, keeps one identified flag per
 * item id in preferences, and supplies orderings and price totals for lists of GardenItem. One
 * instance is made by getInstance(Context). Its constructor first installs the status-effect flag
 * table, then reads the CSV, then restores the identified flags. The static lookups into the flag
 * table and into the item list only work after that has happened. Item ids are positions in the
 * loaded list, so getItem, getItemName and the identified array all index by the same number.
 * Display sorting ranks items by identified state, boosted state and a fixed category order, then
 * by finer keys.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;
import jp.valsadex.app.gardendiary.GardenItem.StatusEffect;
import jp.valsadex.app.gardendiary.ItemInfo.ItemCategory;
import jp.valsadex.app.gardendiary.ItemInfo.ItemSubtype;
import jp.valsadex.app.gardendiary.MonsterTable.MonsterColumn;
import lib.util.io.csv.CsvReader;

public class ItemManager {
	/**
	 * Set once by getInstance(Context) and returned as is by getInstance(), so it is null until
	 * the Context overload has run.
	 */
	static private ItemManager instance = null;

	static public int defaultLimit = 5;
	/**
	 * Filled from a string resource only when getInstance(Context) first creates the instance;
	 * stays empty before that.
	 */
	static public String personNameFormat = "";

	/**
	 * The first data row of item.csv, assigned at the end of loadTable once every row has been
	 * added.
	 */
	static ItemInfo firstItem = null;
	
	/**
	 * One flag per ItemId ordinal below MAX, indexed by item id; loadIdentified and
	 * saveIdentified map it one character per id.
	 */
	boolean[] identified = new boolean[ItemId.MAX.ordinal()];
	/**
	 * Null until loadTable runs, and a non-null value is what makes later loadTable calls return
	 * at once; a row's position in this list is the id that getItem and getItemName use.
	 */
	public ArrayList<ItemInfo> items = null;


	/**
	 * A category's position in this array is its rank for getSortRank, indexOfType and
	 * compareItemIds, so reordering entries changes every list sorted by those methods.
	 */
	private static ItemCategory[] typeOrder = {
		ItemCategory.TREASURE_BOX,
		ItemCategory.WEAPON,
		ItemCategory.SHIELD,
		ItemCategory.ARMOR,
		ItemCategory.ACCESSORY,
		ItemCategory.TOOL,
		ItemCategory.TICKET,
		ItemCategory.JUWEL,
		ItemCategory.POWER_STONE,
		ItemCategory.COLOR_STONE,
		ItemCategory.MATERIAL_BIOLOGY,
		ItemCategory.MATERIAL_MINERAL,
		ItemCategory.NORMAL,

		ItemCategory.FOOD,
		ItemCategory.POTION,
		ItemCategory.MINERAL,
		ItemCategory.WATER,
		ItemCategory.INSECT,
		ItemCategory.FISH,
		ItemCategory.SOUL,
		ItemCategory.FOSSIL,
		ItemCategory.MONSTER,
		ItemCategory.NONE,
		ItemCategory.UNKNOWN,
	};
	/**
	 * Compares only the category positions of the two items, so items of the same category return
	 * 0; for example WEAPON (1) against ARMOR (3) gives -1. Both ids must be inside the loaded
	 * list and the instance must exist, because getItem returns null for an out-of-range id and
	 * the category read then fails.
	 */
	public static int compareItemIds(int a, int b)
	{
		ItemManager mgr = ItemManager.getInstance();
		ItemInfo itemA = mgr.getItem(a);
		ItemInfo itemB = mgr.getItem(b);

		int typeA = indexOfType(itemA.category);
		int typeB = indexOfType(itemB.category);

		if (typeA > typeB) {
			return 1;
		} else if (typeA < typeB) {
			return -1;
		}
		return 0;
	}

	/**
	 * Both offsets exceed the length of typeOrder (24), so boosted ranks 0 to 24, unboosted ranks
	 * from 10000 and the unidentified rank 20000 never overlap.
	 */
	static private int unequippedOffset = 10000;
	static private int unusableOrder = 20000;

	/**アイテムリストを表示順にソートする時の優先順位を決める。
	 * リストはこのIDでソートされる。
	 * @param item
	 * @return
	 */
	public static int getSortRank(GardenItem item)
	{
		int idx = 0;
		// All unidentified items share one rank, placing them after every identified item whatever
		// their category.
		if (!item.isIdentified()) {
			idx = unusableOrder;
		} else {
			for (ItemCategory type : typeOrder) {
				if (item.info.category == type) {
					// A boosted WEAPON returns 1, while an unboosted WEAPON returns 10001, so
					// every boosted item sorts ahead of every unboosted one.
					return !item.isBoosted() ? idx + unequippedOffset : idx;
				}
				idx++;
			}
		}
		// Reached for an identified item whose category is not in typeOrder: idx has counted past
		// every entry, so it returns 24 with no unequipped offset.
		return idx;
	}

	/**
	 * Descending order on wear stats: more crystal slots, then state, then depth come first.
	 * Returns 0 unless both items have wear, and power is compared only when lhs is a TOOL.
	 */
	public static int compareItems(GardenItem lhs, GardenItem rhs)
	{
		if (lhs.wear != null && rhs.wear != null) {
			if (lhs.wear.inventory != null && rhs.wear.inventory != null) {
				if (lhs.wear.inventory.count() > rhs.wear.inventory.count()) return -1;
				if (lhs.wear.inventory.count() < rhs.wear.inventory.count()) return +1;
			}
			if (lhs.wear.state > rhs.wear.state) return -1;
			if (lhs.wear.state < rhs.wear.state) return +1;
			if (lhs.wear.depth > rhs.wear.depth) return -1;
			if (lhs.wear.depth < rhs.wear.depth) return +1;

			if (lhs.info.isCategory(ItemCategory.TOOL)) {
				if (lhs.power > rhs.power) return -1;
				if (lhs.power < rhs.power) return +1;
			}
		}
		return 0;
	}


	/**アイテムカテゴリのリストでの上から順位を返す。
	 * @param category
	 * @return
	 */
	static public int indexOfType(ItemCategory category)
    {
		// A category missing from typeOrder makes the loop finish without break, returning the
		// array length (24) and ranking it after every listed category.
		int i = 0;
    	for (ItemCategory order : typeOrder) {
    		if (category == order) break;
    		i++;
    	}
    	return i;
    }

	/**アンダーバー(_)で区切られた文字列の、最初の部分を返す。
	 * 区切り文字が無ければ文字列全体が返る。
	 * 
	 * @param str
	 * @return 
	 */
	static public String getFirstPart(String str)
	{
		// "iron_sword" yields "iron", and a string starting with "_" yields an empty string
		// because split keeps the leading empty piece.
		return str.split("_")[0];
	}


	/** リスト上で選択されているアイテムを処理する。
	 * 選択されているアイテムの総値を返す
	 * @param lvItems
	 * @param lst
	 * @return
	 */
	public static TimeCounter sumCheckedItems(ListView lvItems, ArrayList<GardenItem> lst)
    {
		boolean errEquiped = false;
		TimeCounter counter = new TimeCounter();
		
		for (GardenItem item : lst) {
			// ListView positions are taken from list order, so lst must be the same list, in the
			// same order, that backs lvItems. indexOf returns the first equal element, so two
			// entries equal under equals both read the earlier row's check state.
			int position = lst.indexOf(item);
			if (lvItems.isItemChecked(position)) {
				// Boosted items cannot be counted; their row is unchecked so the selection shown
				// matches the returned totals.
				if (item.isBoosted()) {
					errEquiped = true;
					lvItems.setItemChecked(position, false);
				} else {
					// Food prices go to endTime and all others to startTime. For example, a
					// checked food priced 30 and a checked tool priced 50 give endTime 30,
					// startTime 50 and startCount 2.
					if (item.info.isFood()) {
						counter.endTime += item.getPrice();
					} else {
						counter.startTime += item.getPrice();
					}
					counter.startCount++;
				}
			}
		}
		// The toast appears once after the loop however many boosted rows were unchecked.
		if (errEquiped) {
			AppUtils.showToastLong(lvItems.getContext(), R.string.toast_cannot_exchange_equipped_item, 0);
		}
		return counter;
    }
	
    /**
     * The caller must pass the same lock object that guards changes to lst. endCount adds each
     * item's info.getValue(), not 1 per item.
     */
    public static TimeCounter sumItemPrices(Object lockTarget, ArrayList<GardenItem> lst)
    {
		TimeCounter counter = new TimeCounter();
    	
		// startCount is left at zero here, unlike sumCheckedItems; the food and non-food split is
		// the same.
		synchronized (lockTarget) {
			for (GardenItem item : lst) {
				if (item.info.isFood()) {
					counter.endTime += item.getPrice();
				} else {
					counter.startTime += item.getPrice();
				}
				counter.endCount += item.info.getValue();
			}
		}
		return counter;
    }

    
	/**
	 * One row of the status-effect table, linking an effect to its CSV flag column, monster table
	 * column, bit in an effect mask, stone item, icon view id and usable flag. It is an inner
	 * class, so entries can only be built inside an ItemManager instance.
	 */
	class ItemFlagEntry {
		StatusEffect action;
		CsvColumn column;
		MonsterColumn flag;
		int value;
		ItemId stone;
    	int iconId;
    	boolean usable;
    	
		ItemFlagEntry(
        		StatusEffect action,
        		CsvColumn column,
        		MonsterColumn flag,
        		int value,
        		ItemId stone,
        		int iconId,
        		boolean usable
        		) {
			this.action = action;
			this.column = column;
			this.flag = flag;
			this.value = value;
			this.stone = stone;
			this.iconId = iconId;
			this.usable = usable;
		}
	}
	
    /**
     * Nineteen entries whose values are the distinct single bits 1 << 0 through 1 << 18, so any
     * set of effects fits in one int mask and each bit maps back to exactly one entry.
     */
    private ItemFlagEntry[] defaultEntries ={
        	new ItemFlagEntry(
        			StatusEffect.HEAL,
        			CsvColumn.FLAG_HEAL,
        			MonsterColumn.FLAG_HEAL,
        			1 << 0,
        			ItemId.HEAL_STONE,
        			R.id.imageViewHeal,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.AID,
        			CsvColumn.FLAG_AID,
        			MonsterColumn.FLAG_AID,
        			1 << 1,
        			ItemId.HEALTH_STONE,
        			R.id.imageViewAid,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.STEAL,
        			CsvColumn.FLAG_STEAL,
        			MonsterColumn.FLAG_STEAL,
        			1 << 2,
        			ItemId.STEAL_STONE,
        			R.id.imageViewSteal,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.IDENTIFY,
        			CsvColumn.FLAG_IDENTIFY,
        			MonsterColumn.FLAG_IDENTIFY,
        			1 << 3,
        			ItemId.IDENTIFY_STONE,
        			R.id.imageViewIdentify,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.RETURN,
        			CsvColumn.FLAG_RETURN,
        			MonsterColumn.FLAG_RETURN,
        			1 << 4,
        			ItemId.REVIVE_STONE,
        			R.id.imageViewReturn,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.ELIXIR,
        			CsvColumn.FLAG_ELIXIR,
        			MonsterColumn.FLAG_ELIXIR,
        			1 << 5,
        			ItemId.LIFE_STONE,
        			R.id.imageViewElixir,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.FIRE,
        			CsvColumn.FLAG_FIRE,
        			MonsterColumn.FLAG_FIRE,
        			1 << 6,
        			ItemId.FIRE_STONE,
        			R.id.imageViewFire,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.PARALYSIS,
        			CsvColumn.FLAG_PARALYSIS,
        			MonsterColumn.FLAG_PARALYSIS,
        			1 << 7,
        			ItemId.THUNDER_STONE,
        			R.id.imageViewParalysis,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.POISON,
        			CsvColumn.FLAG_POISON,
        			MonsterColumn.FLAG_POISON,
        			1 << 8,
        			ItemId.POISON_STONE,
        			R.id.imageViewPoison,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.SLEEP,
        			CsvColumn.FLAG_SLEEP,
        			MonsterColumn.FLAG_SLEEP,
        			1 << 9,
        			ItemId.SLEEP_STONE,
        			R.id.imageViewSleep,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.CONFUSE,
        			CsvColumn.FLAG_CONFUSE,
        			MonsterColumn.FLAG_CONFUSE,
        			1 << 10,
        			ItemId.CONFUSE_STONE,
        			R.id.imageViewConfuse,
        			true
        			),
        	new ItemFlagEntry(
        			StatusEffect.ANTI_FIRE,
        			CsvColumn.FLAG_ANTI_FIRE,
        			MonsterColumn.FLAG_ANTI_FIRE,
        			1 << 11,
        			ItemId.ANTI_FIRE_STONE,
        			R.id.imageViewAntiFire,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.ANTI_PARALYSIS,
        			CsvColumn.FLAG_ANTI_PARALYSIS,
        			MonsterColumn.FLAG_ANTI_PARALYSIS,
        			1 << 12,
        			ItemId.ANTI_PARALYSIS_STONE,
        			R.id.imageViewAntiParalysis,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.ANTI_POISON,
        			CsvColumn.FLAG_ANTI_POISON,
        			MonsterColumn.FLAG_ANTI_POISON,
        			1 << 13,
        			ItemId.ANTI_POISON_STONE,
        			R.id.imageViewAntiPoison,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.ANTI_SLEEP,
        			CsvColumn.FLAG_ANTI_SLEEP,
        			MonsterColumn.FLAG_ANTI_SLEEP,
        			1 << 14,
        			ItemId.ANTI_SLEEP_STONE,
        			R.id.imageViewAntiSleep,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.ANTI_CONFUSE,
        			CsvColumn.FLAG_ANTI_CONFUSE,
        			MonsterColumn.FLAG_ANTI_CONFUSE,
        			1 << 15,
        			ItemId.ANTI_CONFUSE_STONE,
        			R.id.imageViewAntiConfuse,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.ANTI_STEAL,
        			CsvColumn.FLAG_ANTI_STEAL,
        			MonsterColumn.FLAG_ANTI_STEAL,
        			1 << 16,
        			ItemId.ANTI_STEAL_STONE,
        			R.id.imageViewAntiSteal,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.MUSHROOM,
        			CsvColumn.FLAG_MUSHROOM,
        			MonsterColumn.FLAG_MUSHROOM,
        			1 << 17,
        			ItemId.MUSHROOM_STONE,
        			R.id.imageViewMushroom,
        			false
        			),
        	new ItemFlagEntry(
        			StatusEffect.GRASS,
        			CsvColumn.FLAG_GRASS,
        			MonsterColumn.FLAG_GRASS,
        			1 << 18,
        			ItemId.GRASS_STONE,
        			R.id.imageViewGrass,
        			false
        			),
        };

	/**
	 * Shared by every static lookup below and assigned from defaultEntries in the constructor;
	 * until then those lookups iterate a null array and throw.
	 */
	static ItemFlagEntry[] flagEntries = null;

	/** アイテムCSVファイルの列
	 *
	 */
    enum CsvColumn {

    	/**
    	 * Declaration order must match item.csv column order, because loadTable advances one
    	 * constant per value read. Adding a constant without a matching column shifts every later
    	 * field, and DUMMY_ columns are read but discarded through the default case.
    	 */
    	DUMMY_NAME,	// 用語名
    	ID,
    	NAME,	// 名前,
    	NAME_EN,
    	DUMMY_ENUMNAME,
    	UNIDENTIFIED_NAME,	// 未鑑定など
    	UNIDENTIFIED_NAME_EN,	// 未鑑定など
    	FLAG_FOOD,
    	DUMMY_TYPE_NAME,	// 用語名
    	TYPE,	// 武や鉱物や魚など
    	DUMMY_ICON_NAME,	// 用語名
    	ICON_ID,
    	DUMMY_TOOL_NAME,	// 用語名
    	TOOL_ID,
    	TOOL_COUNT,
    	PRICE_SALE,
    	PRICE_BUY,
    	WEIGHT,

    	FLAG_PRE_CURSED,
    	FLAG_USE_GARDEN,
    	PERCENT_WATER,
    	PERCENT_NUTRIENT,
    	PERCENT_BACTERIA,

    	// for potion
    	POTION_HP,
    	POTION_MP,
    	POTION_SP,
    	POTION_ST,

    	PARALYSIS,
    	SLEEP,
    	POISON,
    	CONFUSION,

    	WEAPON,
    	ARMOR,
    	SHIELD,
    	DUMMY_MAX_PARAM,
    	MAX_PLUS,
    	DUMMY_MAX_POWER,
    	MAX_SLOT,

    	STRENGTH,
    	STAMINA,
    	INTELLIGENCE,
    	CHARM,
    	EYESIGHT,
    	AGILITY,
    	SPIRITUALITY,

    	PLUS_HP,
    	PLUS_MP,
    	PLUS_SP,
    	PLUS_ST,

    	FLAG_SWIM,
    	FLAG_FLY,

    	FLAG_HEAL,
    	FLAG_AID,
    	FLAG_STEAL,
    	FLAG_IDENTIFY,
    	FLAG_RETURN,
    	FLAG_ELIXIR,
    	FLAG_FIRE,
    	FLAG_PARALYSIS,
    	FLAG_POISON,
    	FLAG_SLEEP,
    	FLAG_CONFUSE,
    	FLAG_ANTI_FIRE,
    	FLAG_ANTI_PARALYSIS,
    	FLAG_ANTI_POISON,
    	FLAG_ANTI_SLEEP,
    	FLAG_ANTI_CONFUSE,
    	FLAG_ANTI_STEAL,
    	FLAG_MUSHROOM,
    	FLAG_GRASS,

    	DESC,
    	DESC_EN,
    	/**
    	 * Reaching MAX stops reading a row, so columns beyond DESC_EN are ignored.
    	 */
    	MAX,
    }

	/**
	 * Kept for resource lookups such as getUnknownName after construction.
	 */
	private Context context;

	/**ファイルからアイテムを読み出す
	 */
	public void loadTable(Context context)
    {
    	// Makes loading happen at most once per instance, since items is only assigned here.
    	if (items != null) return;

    	long start = AppUtils.currentTimeMillis();

		items = new ArrayList<ItemInfo>();
        List<String[]> list = CsvReader.readAsset(context, "item.csv");
        int count = 0;
        for (String[] line : list){
        	++count;
        	// The column state is reset for every row, so a short row cannot carry its position
        	// into the next one.
        	CsvColumn state = CsvColumn.DUMMY_NAME;
            // The first CSV line is the header and is skipped; data rows start at the second line.
            if (count <= 1) continue;

            ItemInfo item = new ItemInfo();
            for (String value : line) {
            	if (state == CsvColumn.MAX) break;
            	switch (state) {
            	case ID:
            		item.itemIdOrdinal = AppUtils.parseInt(value);
            		// ID must be below ItemId.values().length, or the array lookup throws.
            		item.itemIdType = ItemId.values()[item.itemIdOrdinal];
            		break;
            	case NAME_EN:
            		item.nameBaseEn = getFirstPart(value);
            		break;
            	case UNIDENTIFIED_NAME:	// 未鑑定など
            		item.unidentifiedNameJa = value;
            		break;
            	case UNIDENTIFIED_NAME_EN:	// 未鑑定など
            		item.unidentifiedNameEn = value;
            		break;
            	case NAME:	// 名前,
            		item.nameBase = getFirstPart(value);
            		break;
            	case FLAG_FOOD:
            		item.isFood = AppUtils.isNonZeroInt(value);
            		break;
            	case TYPE:	// 武や鉱物や魚など
            		// The TYPE value is used as an ItemCategory ordinal, so it must be below
            		// ItemCategory.values().length or the lookup throws.
            		item.category = ItemCategory.values()[AppUtils.parseInt(value)];
            		break;
            	case ICON_ID:
            		item.iconId = AppUtils.parseInt(value);
            		break;
            	case TOOL_ID:
	            	item.toolId = AppUtils.parseInt(value);
	            	break;
            	case TOOL_COUNT:
	            	item.baseValue = AppUtils.parseInt(value);
	            	break;
            	case PRICE_SALE:
	            	item.value = AppUtils.parseInt(value);
	            	break;
            	case PRICE_BUY:
	            	item.price = AppUtils.parseInt(value);
	            	break;
            	case WEIGHT:
	            	item.weight = AppUtils.parseInt(value);
	            	break;
            	case FLAG_PRE_CURSED:
	            	item.startsCursed = AppUtils.isNonZeroInt(value);
	            	break;
            	case FLAG_USE_GARDEN:
	            	item.usableOnField = AppUtils.isNonZeroInt(value);
	            	break;
            	case PERCENT_WATER:
	            	item.waterEffect = AppUtils.parseInt(value);
	            	break;
            	case PERCENT_NUTRIENT:
	            	item.nutrientEffect = AppUtils.parseInt(value);
	            	break;
            	case PERCENT_BACTERIA:
	            	item.bacteriaEffect = AppUtils.parseInt(value);
	            	break;
            	case POTION_HP:
	            	item.potionHp = AppUtils.parseInt(value);
	            	break;
            	case POTION_MP:
	            	item.potionMp = AppUtils.parseInt(value);
	            	break;
            	case POTION_SP:
	            	item.potionSp = AppUtils.parseInt(value);
	            	break;
            	case POTION_ST:
	            	item.potionSt = AppUtils.parseInt(value);
	            	break;
            	case PARALYSIS:
	            	item.paralysisResist = AppUtils.parseInt(value);
	            	break;
            	case SLEEP:
	            	item.sleepResist = AppUtils.parseInt(value);
	            	break;
            	case POISON:
	            	item.poisonResist = AppUtils.parseInt(value);
	            	break;
            	case CONFUSION:
	            	item.confuseResist = AppUtils.parseInt(value);
	            	break;

            	case WEAPON:
            		item.weaponPower = AppUtils.parseInt(value);
            		break;
              	case ARMOR:
            		item.armorPower = AppUtils.parseInt(value);
            		break;
              	case SHIELD:
            		item.shieldPower = AppUtils.parseInt(value);
            		break;
              	case MAX_PLUS:
	               	item.maxValue = AppUtils.parseInt(value);
              		break;
              	case MAX_SLOT:
	               	item.slotCount = AppUtils.parseInt(value);
	               	break;
              	case STRENGTH:
	               	item.strength = AppUtils.parseInt(value);
	               	break;
              	case STAMINA:
	               	item.stamina = AppUtils.parseInt(value);
	               	break;
              	case INTELLIGENCE:
	               	item.intelligence = AppUtils.parseInt(value);
	               	break;
              	case CHARM:
	               	item.charm = AppUtils.parseInt(value);
	               	break;
              	case EYESIGHT:
	               	item.eyesight = AppUtils.parseInt(value);
	               	break;
              	case AGILITY:
	               	item.agility = AppUtils.parseInt(value);
	               	break;
              	case SPIRITUALITY:
	               	item.spirituality = AppUtils.parseInt(value);
	               	break;
              	case PLUS_HP:
	               	item.maxHp = AppUtils.parseInt(value);
	               	break;
              	case PLUS_MP:
	               	item.maxMp = AppUtils.parseInt(value);
	               	break;
              	case PLUS_SP:
	               	item.maxSp = AppUtils.parseInt(value);
	               	break;
              	case PLUS_ST:
	               	item.maxStress = AppUtils.parseInt(value);
	               	break;

              	case FLAG_SWIM:
	               	item.canSwim = AppUtils.isNonZeroInt(value);
	               	break;
              	case FLAG_FLY:
	               	item.canFly = AppUtils.isNonZeroInt(value);
	               	break;

              	case FLAG_HEAL:
              	case FLAG_AID:
              	case FLAG_STEAL:
              	case FLAG_IDENTIFY:
              	case FLAG_RETURN:
              	case FLAG_ELIXIR:
              	case FLAG_FIRE:
              	case FLAG_PARALYSIS:
              	case FLAG_POISON:
              	case FLAG_SLEEP:
              	case FLAG_CONFUSE:
              	case FLAG_ANTI_FIRE:
              	case FLAG_ANTI_PARALYSIS:
              	case FLAG_ANTI_POISON:
              	case FLAG_ANTI_SLEEP:
              	case FLAG_ANTI_CONFUSE:
              	case FLAG_ANTI_STEAL:
              	case FLAG_MUSHROOM:
              	case FLAG_GRASS:	            		
              		// Each nonzero flag column ORs in its entry's bit, so FLAG_HEAL and FLAG_FIRE
              		// both set gives 1 | 64 = 65. This needs flagEntries to be installed before
              		// loading, or getFlagValue throws.
              		item.effectMask |=
              				(AppUtils.isNonZeroInt(value))
              				? getFlagValue(state)
              				: 0;
              		break;

              	case DESC:
	               	item.descriptionJa = value;
	               	break;
              	case DESC_EN:
	               	item.descriptionEn = value;
	               	break;
            	default:
            		break;
            	}
           		// Advancing after the switch keeps the state one step ahead of the value, so the
           		// next value is read as the next column; fields whose columns a short row lacks
           		// keep their defaults.
           		state = CsvColumn.values()[state.ordinal() + 1];
           		if (value.length() > 0) {
           		}
            }

            // Integer division by zero throws ArithmeticException, so loading stops at the first
            // row whose icon id is not below ItemSubtype.MAX.
            if (item.iconId >= ItemSubtype.MAX.ordinal()) {
            	AppUtils.logDebug("loadTable", "ICON_ID is invalidate! (remenber update enum?)");
            	item.iconId /= 0;
            }

            // For tools the stored maxValue is replaced by remaining capacity. With MAX_PLUS 1 and
            // TOOL_COUNT 10 it becomes 99 - 10 = 89; otherwise it becomes 50 - 10 = 40.
            if (item.category == ItemCategory.TOOL) {
					int max = 50;
					if (item.maxValue == 1) {
						max = 99;
					}
            	item.maxValue = max - item.baseValue;
            }

            // Caches the icon's position in categoryOrder, which sortItems uses as a tie-break
            // key.
            item.iconIndex = indexOfIcon(item.iconId);
            items.add(item);
        }
        // If item.csv has only its header row, items is empty and get(0) throws
        // IndexOutOfBoundsException.
        firstItem = items.get(0);
        AppUtils.logSequenceTime(this, start, "Item");
    }


	/**
	 * An icon type's position here is the iconIndex stored by loadTable, giving the icon order
	 * used by sortItems.
	 */
	static private ItemSubtype[] categoryOrder = {
			ItemSubtype.WEAPON,
			ItemSubtype.SHIELD,
			ItemSubtype.ARMOR,
			ItemSubtype.ACCESSORY,
			ItemSubtype.TOOL,
			ItemSubtype.BOOK,
			ItemSubtype.INSECT_NET,
			ItemSubtype.FISHING_ROD,
			ItemSubtype.TRAP,
			ItemSubtype.BOTTLE,
			ItemSubtype.CHARM,
			ItemSubtype.CHISEL,
			ItemSubtype.PICK,
			ItemSubtype.HUMMER,
			ItemSubtype.DAWSING_ROD,
			ItemSubtype.MIRROR,

			ItemSubtype.MINERAL,
			ItemSubtype.STONE,
			ItemSubtype.SCROLL,
			ItemSubtype.MYSTERY,
			ItemSubtype.MONSTER,
			ItemSubtype.TICKET,
			ItemSubtype.BOX,
			ItemSubtype.FOOD,
			ItemSubtype.INSECT,
			ItemSubtype.FISH,
			ItemSubtype.SOUL,
			ItemSubtype.WATER,
			ItemSubtype.FOSSIL,
			ItemSubtype.BONE,
			ItemSubtype.INSECT_PARTS,
			ItemSubtype.SCALES,
			ItemSubtype.MATERIAL_ANIMAL,
			ItemSubtype.MATERIAL,
			ItemSubtype.MATERIAL_IRON,
			ItemSubtype.MATERIAL_STONE,
			ItemSubtype.MATERIAL_SOIL,
			ItemSubtype.DOLL,
			ItemSubtype.RAINBOW_PIECE,

			ItemSubtype.SCISSORS,
			ItemSubtype.NEEDLE,
			ItemSubtype.SICKLE,
			ItemSubtype.PLATE,

			ItemSubtype.BEAUTIFUL_CRYSTAL,
			ItemSubtype.GRAY_CLOVER,

			ItemSubtype.TRANSPARENT,
			ItemSubtype.POTION,
			ItemSubtype.GRASS,
			ItemSubtype.MUSHROOM,
			ItemSubtype.MEET,
			ItemSubtype.EGG,

			ItemSubtype.NONE,
			ItemSubtype.MAX,
	};

	/**アイテムアイコンタイプリストでの上から順位を返す。
	 * @param iconId アイテムアイコンのID
	 * @return
	 */
	static public int indexOfIcon(int iconId)
    {
		// Matches on ItemSubtype ordinals, so an icon id equal to ItemSubtype.SHIELD.ordinal()
		// gives 1. An id matching nothing runs the loop to its end and returns the array length.
		int i = 0;
    	for (ItemSubtype order : categoryOrder) {
    		if (order.ordinal() == iconId) break;
    		i++;
    	}
    	return i;
    }

	/**
	 * Each findEntryBy method scans flagEntries in order and returns the first match, or null when
	 * no entry has that key.
	 */
	static ItemFlagEntry findEntryByColumn(CsvColumn column)
	{
		for (ItemFlagEntry entry: flagEntries) {
			if (entry.column == column) return entry;
		}
		return null;		
	}

	static ItemFlagEntry findEntryByAction(StatusEffect action)
	{
		for (ItemFlagEntry entry: flagEntries) {
			if (entry.action == action) return entry;
		}
		return null;		
	}

	static ItemFlagEntry findEntryByMonsterColumn(MonsterColumn column)
	{
		for (ItemFlagEntry entry: flagEntries) {
			if (entry.flag == column) return entry;
		}
		return null;		
	}

	static ItemFlagEntry findEntryByStone(ItemId stone)
	{
		for (ItemFlagEntry entry: flagEntries) {
			if (entry.stone == stone) return entry;
		}
		return null;		
	}

	static int getFlagValue(CsvColumn column)
	{
		// Dereferences the result directly, so the column must be one of the nineteen FLAG_
		// columns that have an entry.
		return findEntryByColumn(column).value;
	}
	
	static int getMonsterFlagValue(MonsterColumn column)
	{
		// Same requirement as getFlagValue: a monster column without an entry makes
		// findEntryByMonsterColumn return null and the field read throw.
		return findEntryByMonsterColumn(column).value;
	}
	
	static StatusEffect getActionByStone(ItemId stone)
	{
		ItemFlagEntry entry = findEntryByStone(stone);
		if (entry != null) return entry.action;
		// Stones with no entry map to NONE rather than null, so callers can compare without a null
		// check.
		return StatusEffect.NONE;
	}

	public ItemInfo getItem(int id)
	{
		// Out-of-range ids return null instead of throwing, unlike getItemName.
		if (id < 0 || id >= items.size()) return null;
		return items.get(id);
	}
	
	static public ItemManager getInstance() {
	    // Does not create the instance; it returns null unless getInstance(Context) has already
	    // been called.
	    return instance;
	}

	static public ItemManager getInstance(Context context) {    
	    // The instance is created only on the first call; later calls ignore their context and
	    // return the existing instance.
	    if (instance == null) {
	        instance = new ItemManager(context);
	        personNameFormat = context.getResources().getString(R.string.item_pesronname_format);
	    }
	    return instance;
	}

	ItemManager(Context context){
		this.context = context;
		// Must come before loadTable, because the CSV flag columns call getFlagValue, which
		// searches flagEntries. Field initializers have already built defaultEntries by this
		// point.
		flagEntries = defaultEntries;
        loadTable(context);
		loadIdentified(context);
	}
	
	/**アイテムを並び替える。
	 * @param items
	 */
	public static void sortItems(ArrayList<GardenItem> items)
    {
		// Order: rank group, then name (final for unidentified items), equipment power, icon
		// order, price descending, item id, and for the same id wear stats, uid descending,
		// name, then seed.
		try {
			Collections.sort(items, new Comparator<GardenItem>() {
    			public int compare(final GardenItem lhs, final GardenItem rhs) {
    				int rankA = getSortRank(lhs);
    				int rankB = getSortRank(rhs);
					if (rankA == rankB) {
						final String nameA = lhs.getName();
						final String nameB = rhs.getName();
						int result = nameA.compareTo(nameB);
						
						// Only unidentified items are ordered by name here; identified items use
						// the name comparison later, as a tie-break within the same item id.
						if (!lhs.isIdentified()) {
							if (result > 0) return 1;
							if (result < 0) return -1;
						}
						
						// Computed for every pair but applied only when lhs is equipment. For
						// other items the order falls through to icon, price and id.
						int powerResult = compareEquipPower(lhs, rhs);
						if (lhs.info.isEquipment()) {
							if (powerResult != 0) return powerResult;
						}
						
						// Lower icon positions first, then the higher base price first.
						if (lhs.info.iconIndex < rhs.info.iconIndex) return -1;
						if (lhs.info.iconIndex > rhs.info.iconIndex) return 1;
						
						if (lhs.info.price > rhs.info.price) return -1;
						if (lhs.info.price < rhs.info.price) return 1;
						
						// Items sharing an item id are ordered by wear stats, then higher
						// slotIndex first, then name, then seed ascending. Two items equal in all
						// of these compare as 0.
						if (lhs.itemIdOrdinal == rhs.itemIdOrdinal) {
							if (lhs.wear != null && rhs.wear != null) {
								int wearResult = compareItems(lhs, rhs);
								if (wearResult != 0) return wearResult;
							}
							if (lhs.slotIndex > rhs.slotIndex) return -1;
							if (lhs.slotIndex < rhs.slotIndex) return 1;
							if (result > 0) return 1;
							if (result < 0) return -1;
							if (lhs.seed == rhs.seed) return 0;
							return (lhs.seed < rhs.seed) ? -1 : 1;
						}
						
						// Different ids with every earlier key tied are ordered by ascending item
						// id, so the comparison never returns 0 here.
						return (lhs.itemIdOrdinal < rhs.itemIdOrdinal) ? -1 : 1;
						
					} else if (rankA < rankB) {
						return -1;
					} else {
						return 1;
					}
    			}

    			public boolean equals(Object o) {
    				return super.equals(o);
    			}
			});					
		} catch (Exception e) {
			// Any exception from the sort is swallowed. Only debug builds print it and show a
			// toast, so callers always return normally.
			if (AppUtils.isDebug()) {
				e.printStackTrace();
                AppUtils.showDebugToast(GameState.peekInstance().getContext(), "Sort Exception");
			}
		}
    }

	private static int compareEquipPower(GardenItem lhs, GardenItem rhs)
	{
		// The defaults put rhs's id in a and lhs's id in b, so for categories without a power key
		// a lower id sorts first.
		int a = rhs.itemIdOrdinal;
		int b = lhs.itemIdOrdinal;
		switch (lhs.info.category) {
	    	case WEAPON:
	    		// Weapon, armor and shield powers are compared with lhs in a, so the higher power
	    		// sorts first. If either item lacks wear info, the id defaults stay and only a
	    		// debug log is written.
	    		if (lhs.wear != null && lhs.wear.info != null &&
	    		    rhs.wear != null && rhs.wear.info != null) {
	    			a = lhs.wear.info.weaponPower;
	    			b = rhs.wear.info.weaponPower;
	    		} else {
	    			AppUtils.logDebug("sortEquiｐItem", lhs.getName()+","+rhs.getName());
	    		}
	    		break;
	    	case ARMOR:
	    		if (lhs.wear != null && lhs.wear.info != null &&
	    		    rhs.wear != null && rhs.wear.info != null) {
	    			a = lhs.wear.info.armorPower;
	    			b = rhs.wear.info.armorPower;
	    		} else {
	    			AppUtils.logDebug("sortEquiｐItem", lhs.getName()+","+rhs.getName());
	    		}
	    		break;
	    	case SHIELD:
	    		if (lhs.wear != null && lhs.wear.info != null &&
	    		    rhs.wear != null && rhs.wear.info != null) {
	    			a = lhs.wear.info.shieldPower;
	    			b = rhs.wear.info.shieldPower;
	    		} else {
	    			AppUtils.logDebug("sortEquiｐItem", lhs.getName()+","+rhs.getName());
	    		}
	    		break;
	    	case TOOL:
	    		if (lhs.wear != null && lhs.wear.info != null &&
	    		    rhs.wear != null && rhs.wear.info != null) {
	    			// Tool ids are loaded with rhs in a, reversing the power cases, so the lower
	    			// toolId sorts first.
	    			a = rhs.wear.info.toolId;
	    			b = lhs.wear.info.toolId;
	    		} else {
	    			AppUtils.logDebug("sortEquiｐItem", lhs.getName()+","+rhs.getName());
	    		}
	    		break;
    	default:
    		break;
		}
		// Returns -1 when a is larger. For example, weapon powers 12 and 8 put the 12-power item
		// first.
		if (a > b) return -1;
		if (a < b) return 1;
		return 0;
	}
	
	/**
	 * Sorts by info.price, highest first; equal prices keep their previous order because
	 * Collections.sort is stable.
	 */
	public static void sortByPower(ArrayList<GardenItem> items)
    {
		Collections.sort(items, new Comparator<GardenItem>() {
			public int compare(final GardenItem a, final GardenItem b) {
				
		    	int ia = a.info.price;
		    	int ib = b.info.price;
		    		
				if (ia > ib) return -1;
				if (ia < ib) return 1;
				return 0;
			}

			public boolean equals(Object o) {
				return super.equals(o);
			}
		});
    }
		
	public static void sortItemsByType(
			final GardenItem baseItem,
			final ArrayList<GardenItem> items,
			boolean decendent)
    {
		// The full display sort runs first, and the stable sort below keeps that order among items
		// it treats as equal.
		sortItems(items);
		final int typeOrdinal = baseItem.info.itemIdType.ordinal();
		Collections.sort(items, new Comparator<GardenItem>() {
			public int compare(final GardenItem lhs, final GardenItem rhs) {
				int a = lhs.info.itemIdType.ordinal();
				int b = rhs.info.itemIdType.ordinal();
				// Items whose type matches baseItem move to the front. Two items of other,
				// different types compare as 0 and keep their display order.
				if (a != b) {
					if (a == typeOrdinal) return -1;
					if (b == typeOrdinal) return 1;
					return 0;
				}
				// Items of the same type are ordered by wear stats, and ties keep the sortItems
				// order.
				return compareItems(lhs, rhs);
			}
			public boolean equals(Object o) {
				return super.equals(o);
			}
		});
    }
	
	public static int compareItemsByValue(int a, int b)
    {
		// Category rank decides first; the power keys below are only reached when both items have
		// the same category position.
		int compIds = compareItemIds(a, b);
		if (compIds != 0) return compIds;

		ItemManager mgr = ItemManager.getInstance();
		ItemInfo itemA = mgr.getItem(a);
		ItemInfo itemB = mgr.getItem(b);
		
		int typeA = indexOfType(itemA.category);
		int typeB = indexOfType(itemB.category);

		// Unlike sortItems, powers and tool ids are compared ascending here. Two weapons with
		// powers 12 and 8 return 1, so the 12-power one sorts after. Other categories keep the two
		// equal category positions and return 0.
		switch (itemA.category) {
		case WEAPON:
			typeA = itemA.weaponPower;
			typeB = itemB.weaponPower;
			break;
		case ARMOR:
			typeA = itemA.armorPower;
			typeB = itemB.armorPower;
			break;
		case SHIELD:
			typeA = itemA.shieldPower;
			typeB = itemB.shieldPower;
			break;
		case TOOL:
			typeA = itemA.toolId;
			typeB = itemB.toolId;
			break;
		default:
			break;
		}

		if (typeA > typeB) return 1;
		if (typeA < typeB) return -1;
		return 0;
    }

    public static void sortIds(ArrayList<Integer> lst)
    {
        Collections.sort(lst, new Comparator<Integer> () {
            public int compare(Integer a, Integer b) {
            	// Orders ids by category rank only; ids within one category keep their input order
            	// because Collections.sort is stable.
            	return compareItemIds(a.intValue(), b.intValue());
            }
        });

    }


    public static int randomFlagValue()
	{
		// Returns one entry's single bit, never a combination of effects, provided
		// AppUtils.randomInt stays within the array length.
		return flagEntries[AppUtils.randomInt(flagEntries.length)].value;
	}

    
    public static boolean hasFlag(StatusEffect action, int flagBits)
    {
    	ItemFlagEntry entry = findEntryByAction(action);
    	// Returns false for an action with no entry. For example, FIRE (64) against mask 65 gives
    	// 64 & 65 = 64, so the result is true.
    	return (entry != null && (entry.value & flagBits) != 0);    	
    }
	
	public ItemFlagEntry[] getEntries()
	{
		// Returns the same array the static lookups search, so writing into it changes their
		// results.
		return flagEntries;
	}

	public String getItemName(int itemId)
    {
		// Uses list position directly and throws for an out-of-range id instead of returning null.
		return items.get(itemId).getName();
    }

	public String getItemNameByStone(ItemId stone)
    {
		// Relies on list position equalling the ItemId ordinal, as getItemByStone does.
		return getItemName(stone.ordinal());
    }

	public ItemInfo getItemByStone(ItemId stone)
    {
		// Relies on list position equalling ItemId ordinal.
		return getItem(stone.ordinal());
    }
	
    public String getUnknownName()
    {
    	// Uses the context kept from construction, not one passed by the caller.
    	return context.getString(R.string.item_unknown_name);   	
    }

    private void loadIdentified(Context context)
    {
        // The preference holds one character per item id; a missing preference gives an empty
        // string, leaving every flag false.
        String idlist = AppUtils.getPrefString(context, "item.identify.list", "");

        for (int i = 0; i < idlist.length(); ++i) {
            String s = idlist.substring(i, i + 1);
            if (i < identified.length) {
                // Only "1" marks an id as identified. Characters past the array length are
                // ignored, and ids beyond the string's length stay false; for example, "0110"
                // marks ids 1 and 2.
                identified[i] = (s.compareTo("1") == 0);
            }
        }
        if (AppUtils.isDebug()) {
            AppUtils.logDebugObject(this, "loadIdentifiedList:" + idlist);
        }
    }

    public boolean isIdentified(int itemId)
    {
    	// Only the upper bound is checked, so itemId must not be negative.
    	if (itemId >= identified.length) return false;
    	return identified[itemId];
    }
        
    public boolean isIdentified(ItemId type)
    {
    	int id = type.ordinal();
    	return isIdentified(id);
    }
    
    public void markIdentified(int itemId)
    {
    	// Ids outside the array are ignored silently rather than throwing.
    	if (itemId < 0) return;
    	if (itemId >= identified.length) return;
    	identified[itemId] = true;    	
    }
    
    public void markIdentifiedAndSave(Context context, int itemId)
    {
    	markIdentified(itemId);
    	// Each call rewrites the whole preference string, not just the one id.
    	saveIdentified(context);
    }

    public void markAllIdentified(Context context, ItemList items)
    {
    	// Locks the ItemList object, so other code changing items.items must hold the same lock.
    	synchronized (items) {
	        for (GardenItem item : items.items) {
	        	// An item's type is marked only when that particular item reports itself
	        	// identified.
	        	if (item.isIdentified()) markIdentified(item.itemIdOrdinal);
	        }
        }
        // Saving happens after the lock is released and writes the full array.
        saveIdentified(context);
    }
    
    public void saveIdentified(Context context)
    {
    	String idlist = "";
    	// The string length always equals identified.length, so loadIdentified reads it back one
    	// to one; for example, flags false, true, true give "011".
    	for (int i = 0; i < identified.length; ++i) {
    		idlist += (identified[i]) ? "1" : "0";    		
    	}
        AppUtils.putPrefString(context, "item.identify.list", idlist);
    }
    
    public static String prependSalt(String str)
    {
    	// Returns the fixed constant followed by str unchanged, so "abc" becomes that constant
    	// with "abc" appended.
    	return "6whSJIJARH0KtQxw6u4iGSyO+l6Sw6MpqbwE05pJ83Z3" + str;
    }
    
}
