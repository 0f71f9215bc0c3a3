/*
 * Builds a static table of every map object type from the obj.csv asset, one MapObjectData per
 * data row. The two header lines are skipped. Each field goes to the column named by the
 * ObjectColumn constant at its position, so the enum order must match the CSV layout. After a row
 * is parsed, zero-interval checks throw on rows that would move, make or grow with no interval,
 * and a 0 to 0 active window is widened to the full day. The table is loaded only once, and
 * lookups by typeId use list position, so the rows must appear in id order starting at 0.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

import util.csv.asset.reader.CsvLoader;

/**
 * マップ上の物体の一覧全てを保持するクラスです。
 */
public class MapObjectTable {

	/**
	 * Indexed by position, so getObject(typeId) and MapObject.getData rely on row order matching
	 * the ids.
	 */
	public static ArrayList<MapObjectData> objects;
	public static MapObjectData getObject(int typeId) { return objects.get(typeId); }

	static PartRecord soilTable = new PartRecord();

	/**
	 * The chance passed to the roll that can make a wet object sick in MapObject.updateHealth.
	 */
	public static final int HEALTH_DESEASE_PERCENT = 30;
	/**
	 * The chance passed to the roll that can cure a sick object once its water falls below half
	 * its disease threshold.
	 */
	public static final int HEALTH_CURE_PERCENT = 70;
	/**
	 * The number of mineral water stones a single drawWater tries to store.
	 */
	public static final int WATER_DRAWING_NUM = 5;

	public static final int DAY_HOURS = 24;


	static public void loadTable(Context context) {
		// A non-null list means the table is already loaded, so later calls do nothing.
		if (objects != null) {
			return;
		}
		objects = new ArrayList<MapObjectData>();

		Iterable<String[]> iterable = CsvLoader.readAsset(context, "obj.csv");

		int linenum = 0;
		for (String[] fields : iterable) {
			linenum += 1;
			// Each row starts its column walk from the first constant, dummy_name.
			ObjectColumn column = ObjectColumn.dummy_name;

			if (linenum <= 2) { //先頭2行はヘッダーなのでスキップする.
				continue;
			}
			MapObjectData rec = new MapObjectData();

			// Both material slots are allocated before parsing, so rows that lack material columns
			// still hold Point2 objects.
			for (int i = 0; i < rec.materials.length; i++) {
				rec.materials[i] = new Point2();
			}

			for (String field : fields) { //１行フィールド分だけforeachループ.
				// Extra fields beyond desc_en are ignored.
				if (column == ObjectColumn.MAX) {
					break; //フィールド数が合わねぇ.
				}
				switch (column) {
				case id: //id列目.
					rec.typeId = AppUtils.parseInt(field);
					// Converts the id straight to an ObjectType, so an id outside the enum throws
					// ArrayIndexOutOfBoundsException and stops the load.
					rec.objectType = MapObjectData.ObjectType.values()[rec.typeId];
					break;
				case name: //nameフィールド列(日本語).
					rec.name = ItemManager.getFirstPart(field);
					break;
				case name_en: //nameフィールド列(英語).
					rec.nameEn = ItemManager.getFirstPart(field);
					break;
				case desc: //*<< 説明(日本語).
					rec.desc = field;
					break;
				case desc_en: //*<< 説明(英語).
					rec.descEn = field;
					break;
				case charm: //魅力列目.
					rec.charm = AppUtils.parseInt(field);
					break;
				case price: //価格列目.
					rec.price = AppUtils.parseInt(field);
					break;
				case image_id: //図形列目.
					rec.imageId = AppUtils.parseInt(field);
					AppUtils.logDebugRaw("MapObjectTable:load",
										 String.format("id: %d: image_id:%d", rec.typeId, rec.imageId));
					break;
				case max_hp: //max_hp列目.
					rec.maxHp = AppUtils.parseInt(field);
					break;
				case str: //str列目.
					rec.strength = AppUtils.parseInt(field);
					break;
				case group: //group列目.
					rec.group = AppUtils.parseInt(field);
					break;
				case group_eat: //group_eat列目.
					rec.groupEat = AppUtils.parseInt(field);
					break;
				case flag_move: //flag_move列目.
					rec.flagMove = AppUtils.isNonZeroInt(field);
					break;
				case flag_breakable: //flag_breakable列目.
					rec.flagBreakable = AppUtils.isNonZeroInt(field);
					break;
				case flag_salable: //flag_salable列目.
					rec.flagSalable = AppUtils.isNonZeroInt(field);
					break;
				case move_type: //move_type列目.
					int moveType = AppUtils.parseInt(field);
					// Only move_type is clamped; secret_type and put_parts_type below index their
					// enums directly and throw on out-of-range values.
					moveType = AppUtils.clampIndex(moveType, 0, MapObjectData.MoveType.MAX.ordinal());
					rec.moveType = MapObjectData.MoveType.values()[moveType];
					break;
				case move_hour_start:
					rec.moveHourStart = AppUtils.parseInt(field);
					break;
				case move_hour_end:
					rec.moveHourEnd = AppUtils.parseInt(field);
					break;
				case move_interval:
					rec.moveInterval = AppUtils.parseInt(field);
					break;
				case food: //food列目.
					rec.food = AppUtils.parseInt(field);
					break;
				case flag_plant: //flag_plant列目.
					rec.flagPlant = AppUtils.isNonZeroInt(field);
					break;
				case flag_dynamic: //flag_dynamic列目.
					rec.flagDynamic = AppUtils.isNonZeroInt(field);
					break;
				case nourishment: //nourishment列目.
					rec.nourishment = AppUtils.parseFloat(field);
					break;
				case bacteria: //bacteria列目.
					rec.bacteria = AppUtils.parseFloat(field);
					break;
				case water: //water列目.
					rec.water = AppUtils.parseFloat(field);
					break;
				case stress_plus: //stress_plus列目.
					rec.stressPlus = AppUtils.parseFloat(field);
					break;
				case desease: //病気列目.
					rec.desease = AppUtils.parseFloat(field);
					break;
				case par_stress:
					rec.parStress = AppUtils.parseFloat(field);
					break;
				case par_hp:
					rec.parHp = AppUtils.parseInt(field);
					break;
				case par_love:
					rec.parLove = AppUtils.parseInt(field);
					break;
				case make_id: //make_id列目.
					rec.makeId = AppUtils.parseInt(field);
					break;
				case make_percent: //make_percent列目.
					rec.makePercent = AppUtils.parseFloat(field);
					break;
				case make_condition_hp: //make_condition_hp列目.
					rec.makeConditionHp = AppUtils.parseFloat(field);
					break;
				case make_condition_stress:
					rec.makeConditionStress = AppUtils.parseFloat(field);
					break;
				case make_interval_hour: //make_interval_hour列目.
					rec.makeIntervalHour = AppUtils.parseInt(field);
					break;
				case grow_interval_day: //grow_interval_day列目.
					rec.growIntervalDay = AppUtils.parseInt(field);
					break;
				case grow_condition_stress:
					rec.growConditionStress = AppUtils.parseFloat(field);
					break;
				case grow_id: //grow_id列目.
					rec.growId = AppUtils.parseInt(field);
					break;
				case material1_id: //material1_id列目.
					rec.materials[0].x = AppUtils.parseInt(field);
					break;
				case material1_num: //material1_num列目.
					rec.materials[0].y = AppUtils.parseInt(field);
					break;
				case material2_id: //material2_id列目.
					rec.materials[1].x = AppUtils.parseInt(field);
					break;
				case material2_num: //material2_num列目.
					rec.materials[1].y = AppUtils.parseInt(field);
					break;
				case secret_type: //secret_type列目.
					rec.secretType = MapCell.GroundType.values()[AppUtils.parseInt(field)];
					break;
				case put_parts_type: //put_parts_type列目.
					rec.putPartsType = MapObjectData.PlacementType.values()[AppUtils.parseInt(field)];
					break;
				case flag_put_parts: //flag_put_partsフィールド列目.
					rec.flagPutParts = AppUtils.isNonZeroInt(field);
					break;
				case flag_move_parts: //flag_move_partsフィールド列目.
					rec.flagMoveParts = AppUtils.isNonZeroInt(field);
					break;
				case same_item_id: //same_item_idフィールド列目.
					rec.sameItemId = AppUtils.parseInt(field);
					break;
				default:
					break;
				}
				// Advances one column per field; dummy_* columns reach the default branch, so
				// their text is read but not stored.
				column = ObjectColumn.values()[column.ordinal() + 1]; //フィールドインデックスインクリメント.
			}
			AppUtils.logDebugRaw("MapObject", "loadTable : " + rec.name);
			// 無限生成チェック.
			if (rec.flagDynamic && rec.moveInterval == 0) {
				rec.moveInterval /= rec.moveInterval; //0のはずなのでダミーゼロ除算.
			}
			if (rec.makeId != 0 && rec.makeIntervalHour == 0) {
				rec.makeIntervalHour /= rec.makeIntervalHour; //0のはずなのでダミーゼロ除算.
			}
			if (rec.growId != 0 && rec.growIntervalDay == 0) {
				rec.growIntervalDay /= rec.growIntervalDay; //0のはずなのでダミーゼロ除算.
			}

			// A 0 to 0 window becomes 0 to 24, which MapObject.isActiveAt treats as active at
			// every hour.
			if (rec.moveHourStart == 0 && rec.moveHourEnd == 0) {
				rec.moveHourEnd = DAY_HOURS;
			}
			objects.add(rec);
		}
	}

	/**
	 * obj.csv の列の並びです。
	 */
	public enum ObjectColumn {
		/**
		 * Each constant's ordinal is the CSV column index. Inserting or removing a constant shifts
		 * every later field, so this list must change together with obj.csv.
		 */
		dummy_name,
		id,
		name,
		name_en,
		charm,
		price,
		dummy_item_sale_price,
		dummy_image_name,
		image_id,
		max_hp,
		str,
		group,
		group_eat,
		food,
		flag_move,
		flag_breakable,
		flag_salable,
		flag_plant,
		flag_dynamic,
		dummy_move_type_name,
		move_type,
		move_hour_start,
		move_hour_end,
		move_interval,
		nourishment,
		bacteria,
		water,
		stress_plus,
		desease,
		par_stress,
		par_hp,
		par_love,
		dummy_make_name,
		make_id,
		make_percent,
		make_condition_hp,
		make_condition_stress,
		make_interval_hour,
		grow_interval_day,
		grow_condition_stress,
		dummy_grow_name,
		grow_id,
		dummy_material1_name,
		material1_id,
		material1_num,
		dummy_material2_name,
		material2_id,
		material2_num,
		dummy_secret_type,
		secret_type,
		dummy_put_parts_type,
		put_parts_type,
		flag_put_parts,
		flag_move_parts,
		dummy_same_item_name,
		same_item_id,
		desc,
		desc_en,
		MAX,
	};

}
