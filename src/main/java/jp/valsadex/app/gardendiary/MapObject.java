/*
 * Keeps the live state of one object on a map cell: hit points, health condition, stored water and
 * milk, two random colour genes, and the watered and milked marks. Its fixed parameters come from
 * the MapObjectData row at index typeId in MapObjectTable.objects. setType must run before data is
 * read, and createWithType does this before filling hp from the row's maxHp. milk and drawWater
 * first mark the object and save the cell, then move stones into the warehouse through storeItems.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class MapObject {

	enum HealthState {
		NORMAL, //*<< 普通。
		FINE, //*<< 良好。
		ANNUI,
		DESEASE, //*<< 病気。
		DEAD, //*<< 死亡。
		MAX;
	}

	MapObjectData data;
	int typeId = 0; //*<< 種別ID。
	int slot = 0;
	int pendingCount = 0;

	/**
	 * Tries moveNum times and adds a stone only when the warehouse has room, without stopping
	 * early; with moveNum 5 and room for 3, waterCount is 3. When nothing fits, the storage-full
	 * message is used and the name stays empty.
	 */
	private void storeItems(Context context, int messageId, GardenItem.ItemId stoneId, int moveNum, boolean withToastFlag) {
		if (withToastFlag) {
			AppUtils.showToastLong(context, messageId, 0);
		}

		ItemList mainItems = GameState.getInstance(context).itemWarehouse;
		int waterCount = 0;
		GardenItem waterStone = null;
		for (int i = 0; i < moveNum; i++) {
			if (mainItems.hasCapacityFor(stoneId)) {
				waterStone = ItemList.createSlotItem(stoneId);
				mainItems.addItem(waterStone);
				waterCount += 1;
			}
		}

		int msgId = R.string.garden_msg_storage_is_full;
		String waterStoneName = "";
		if (waterCount > 0) {
			msgId = R.string.garden_msg_draw_water_result;
			// The name comes from the last stone created; every stone shares stoneId, so any one
			// of them would give the same name.
			waterStoneName = waterStone.getName();
		}
		if (withToastFlag) {
			AppUtils.showToastShort(context,
					String.format(context.getString(msgId), waterCount, waterStoneName), 0);
		}
	}

	int maxHp = 0;
	int hp = 0; //*<< 現在の体力。
	HealthState condition = HealthState.NORMAL; //*<< 体調。
	int geneA = AppUtils.randomColor();
	int geneB = AppUtils.randomColor();
	int sickDays = 0;
	int deadDays = 0;

	int water = 0; //!< 蓄積されている水(0..100)
	int milk = 0;
	boolean watered = false; //*<< 既に水やり済み。
	boolean milked = false; //*<< 既に搾乳済み。
	boolean checked = false;

	static public MapObject create(MapObjectData.ObjectType typeId) {
		return createWithType(typeId.ordinal());
	}

	public static MapObject createWithType(int typeId) {
		MapObject obj = new MapObject();
		obj.setType(typeId);
		// hp and maxHp both start at the row's full maxHp.
		obj.hp = obj.maxHp = obj.data.maxHp;
		return obj;
	}

	public MapObjectData getData() {
		return MapObjectTable.objects.get(typeId);
	}

	public void changeHp(float amountPercent) {
		// The change is a percentage of the current maxHp, truncated: with maxHp 50, -20 gives
		// -10. If truncation gives 0 (maxHp 3 with -20 gives -0.6), the step becomes -1 or +1, so
		// an amount of 0 also heals 1.
		int rate = (int) ((maxHp / 100.f) * amountPercent);
		if (rate == 0) {
			rate = amountPercent < 0.f ? -1 : 1;
		}
		// Every call raises maxHp by one until it reaches the row's maxHp, so a reduced maxHp
		// recovers over repeated changes.
		if (maxHp < data.maxHp) {
			maxHp += 1;
		}
		hp = AppUtils.clampInt(hp + rate, 0, maxHp);
	}

	public void setType(int typeId2) {
		typeId = typeId2;
		data = getData();
	}

	/* 搾乳. */
	public void milk(Context context, MapCell cell, boolean withToastFlag) {

		markMilked();
		cell.refreshView(context);

		int moveNum = getMilkAmount();
		storeItems(context, R.string.garden_msg_milking, GardenItem.ItemId.DELICIOUS_MILK, moveNum, withToastFlag);
	}

	public String getName() {
		return data.getName();
	}

	/* 灌水. */
	public void addWater(float amount) {
		water = (int) AppUtils.clampFloat(water + (amount * 1.0f), 0, 100);
	}

	/* 井戸から汲み上げる. */
	public void drawWater(Context context, MapCell cell, boolean withToastFlag) {

		forceWatered();
		cell.refreshView(context);

		int moveNum = getWaterAmount();
		storeItems(context, R.string.garden_msg_draw_water, GardenItem.ItemId.MINERAL_WATER, moveNum, withToastFlag);
	}

	public boolean isType(MapObjectData.ObjectType typeId2) {
		return this.typeId == typeId2.ordinal();
	}

	/* ダメージを受ける. */
	public void damage() {
		switch (condition) {
		case DEAD: /*FALL_THROUGH*/
		case DESEASE:
			break;
		default:
			changeHp(-20.f);
			break;
		}
	}

	/**
	 * Hours 0 to 0 mean the object never rests; loadTable already turns that pair into 0 to 24.
	 */
	public boolean isRestingAt(int hour) {
		boolean result = false;
		if (data.moveHourStart == 0 && data.moveHourEnd == 0) {
			result = false;
		}
		else {
			result = !isActiveAt(hour);
		}

		return result;
	}

	public void heal() {
		switch (condition) {
		case DEAD:
		case DESEASE:
			break;
		default:
			changeHp(60.f);
			break;
		}
	}

	/**
	 * The bounds are inclusive. An end above 24 wraps past midnight: with start 20 and end 30,
	 * hours 20 to 23 and 0 to 6 are active.
	 */
	public boolean isActiveAt(int hour) {
		boolean result = false;

		MapObjectData data = getData();
		if (data.moveHourEnd <= 24) {
			if (data.moveHourStart <= hour && hour <= data.moveHourEnd) {
				result = true;
			}
		} else {
			// 終了時刻が翌日にまたがる場合.
			if (data.moveHourStart <= hour
					|| hour <= data.moveHourEnd - MapObjectTable.DAY_HOURS) {
				result = true;
			}
		}
		return result;
	}

	public float getWater() {
		// Returns the stored water, 0..100, as a float.
		return water / 100.f * 100;
	}

	public float getHpPercent() {
		if (maxHp == 0) {
			return 0.f;
		}
		return (hp / (float) maxHp) * 100;
	}

	public boolean isDisease() {
		return condition == HealthState.DESEASE;
	}

	/* 死亡させる. */
	public void die() {
		condition = HealthState.DEAD;
		setType(MapObjectData.ObjectType.CARCASS.ordinal());
		// The object now uses the CARCASS row, so hp and maxHp reset to that row's value.
		hp = maxHp = data.maxHp;
		sickDays = deadDays = 0;
	}

	/**
	 * Example with desease 50: water of 50 or more can trigger disease through the roll, a sick
	 * object can recover below 25, and a NORMAL object becomes FINE at 10 or less. A disease roll
	 * that succeeds returns early and skips the switch below.
	 */
	public void updateHealth() {
		if (hp == 0 && !isCarcass()) {
			die();
			return;
		}
		float water = getWater();

		float desease = getData().desease;
		if (desease > 0.f && water >= desease) {
			if (AppUtils.isAbovePercentRoll(MapObjectTable.HEALTH_DESEASE_PERCENT)) { //30%の確率で発病する.
				condition = HealthState.DESEASE;
				return;
			}
		}

		switch (condition) {
		case DESEASE:
			if (water < desease / 2.f) {
				if (AppUtils.isAbovePercentRoll(MapObjectTable.HEALTH_CURE_PERCENT)) { //70%の確率で治る.
					condition = HealthState.NORMAL;
				}
			}
			break;
		case NORMAL:
			if (water <= desease / 5.f) {
				condition = HealthState.FINE;
			}
			break;
		default:
			break;
		}
	}

	public boolean isCarcass() {
		return isType(MapObjectData.ObjectType.CARCASS);
	}

	public boolean canMoveParts() {
		return data.flagMoveParts;
	}

	public boolean isSalable() {
		return data.flagSalable;
	}

	public boolean canWater() {
		return !watered && data.flagDynamic && !isCarcass();
	}

	public void markWatered() {
		if (!watered) {
			watered = true;
		}
	}

	public boolean canDrawWater() {
		// Shares the watered flag with canWater, so after drawWater the well cannot be drawn again
		// until that flag is cleared.
		return isType(MapObjectData.ObjectType.WELL) && !watered;
	}

	public void forceWatered() {
		watered = true;
	}

	public boolean canMilk() {
		return !milked && isType(MapObjectData.ObjectType.COW);
	}

	public void markMilked() {
		milked = true;
	}

	public void decreaseMilk() {
		milk = AppUtils.nonNegative(milk - 2);
	}

	public int getMilkAmount() {
		// One tenth of milk, kept within 1..10: milk 0 gives 1, 45 gives 4, and 200 gives 10.
		return AppUtils.clampInt(milk / 10, 1, 10);
	}

	public GardenItem createDrop() {
		// The dropped item is the row's sameItemId and carries both genes, with a random plus from
		// randomInt(10).
		GardenItem meat = ItemList.createSlotItem(data.sameItemId);
		meat.seed = geneA;
		meat.seed2 = geneB;
		meat.power = 0;
		meat.plus = AppUtils.randomInt(10);
		return meat;
	}

	public int getWaterAmount() {
		return MapObjectTable.WATER_DRAWING_NUM;
	}

}
