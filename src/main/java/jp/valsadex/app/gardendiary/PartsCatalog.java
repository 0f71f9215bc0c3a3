/*
 * Loads parts.csv once into a process-wide catalog of PartRecord entries, kept both in file order
 * for lookup by position and in a second list sorted by priority. Each data row's cells are
 * assigned to fields by walking the Column enum in declaration order, so the enum order must match
 * the CSV column order. Lookups with an out-of-range index get a shared placeholder record instead
 * of null.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PartsCatalog {
	/**
	 * Returned for every invalid lookup, so any change made to it is seen by all later invalid
	 * lookups.
	 */
	static PartRecord placeholder = new PartRecord();
	PartsCatalog(Context context)
	{
		load(context);
	}
	
	public int getPrice(int partsId)
	{
		PartRecord rec = getRecord(partsId);
		
		if (rec==null) {
			return 0;
		} else {
			return rec.price;
		}
	}

	
	public ArrayList<PartRecord> records = null;
	public ArrayList<PartRecord> sortedRecords = null;
	static public enum Column {
		ID,
		NAME,
		NAME_EN,
		FLAG_PLANT,
		PLANT_GROW_PERCENT,
		PRICE,
		CHARM_POINT,
		PRIORITY,
		/**
		 * Has no case in load, so this CSV column is stepped over without being stored.
		 */
		DUMMY_SORT_NUMBER,//読み込まない列
		WATER,
		NUTRIENT,
		BACTERIA,
		PAVEMENT_FLAG,
		WATER_FLAG,
		WATER_ONLY,
		DESC,
		DESC_EN,
		MAX
	};
	
	/**
	 * Truncates toward zero after scaling, e.g. 1.25f gives 12.5 and then 12, and -0.35f gives -3.
	 */
	public static int toTenths(float val)
	{
		return (int)(val * 10);
	}
	
	public static float toPercent(int val)
	{
		return (float)(val * 100 / 1000);
	}
	
	static private PartsCatalog instance = null;
	
	public static PartsCatalog getInstance(Context appContext)
	{
		if (instance == null) {
			// Built on the first call only; later calls return the same instance and ignore the
			// context passed.
			instance = new PartsCatalog(appContext);
		}
		return instance;
	}

	//有効なインデクスか＝既存IDか
	public boolean isValidIndex(int index)
	{
		if (records == null) {
			return false;
		}
		if (!AppUtils.isInRange(index, 0, records.size())) {
			return false;
		}
		return true;
	}
	
	//無効なインデクスのときはstaticのプレースホルダを返す
	public PartRecord getRecord(int index)
	{
		// The index is a list position in CSV row order, not the value of the id column.
		if (!isValidIndex(index)) return placeholder;
		return(records.get(index));
	}
	public void load(Context context)
	{
		// Repeat calls keep the first load.
		if (records != null) return;
		records = new ArrayList<PartRecord>();
		sortedRecords = new ArrayList<PartRecord>();

		int numRecords = 0;
		for (String[] cols: lib.csv.asset.io.CsvAssetReader.readAll(context, "parts.csv")) {
			++numRecords;
			Column field = Column.ID;//最初のフィールドからいく
			// The first CSV row is treated as a header and skipped.
			boolean isFirst = (numRecords == 1);
			if (!isFirst) {
				PartRecord rec = new PartRecord();
				for (String col: cols) {
					// Rows with more cells than fields stop here; rows with fewer cells leave the
					// remaining fields at their PartRecord defaults.
					if (field == Column.MAX) break; // シートにデータの列数が多い場合のため
					switch (field) {
						case ID:
							rec.id = AppUtils.parseInt(col);
							break;
						case NAME:
							rec.name = ItemManager.getFirstPart(col);
							break;
						case NAME_EN:
							rec.nameEn = ItemManager.getFirstPart(col);
							break;
						case DESC:
							rec.desc = col;
							break;
						case DESC_EN:
							rec.descEn  = col;
							break;
						case FLAG_PLANT:
							rec.flagPlant = AppUtils.isNonZeroInt(col);
							break;
						case PLANT_GROW_PERCENT:
							rec.plantGrowPercent = AppUtils.parseInt(col);
							break;
						case PRICE:
							rec.price = AppUtils.parseInt(col);
							break;
						case CHARM_POINT:
							rec.charmPoint = AppUtils.parseInt(col);
							break;
						case PRIORITY:
							rec.priority = AppUtils.parseInt(col);
							break;
						case WATER:
							rec.water = AppUtils.parseFloat(col);
							break;
						case NUTRIENT:
							rec.nutrient = AppUtils.parseFloat(col);
							break;
						case BACTERIA:
							rec.bacteria = AppUtils.parseFloat(col);
							break;
						case PAVEMENT_FLAG:
							rec.pavementFlag = AppUtils.isNonZeroInt(col);
							break;
						case WATER_FLAG:
							rec.waterFlag = AppUtils.isNonZeroInt(col);
							break;
						case WATER_ONLY:
							rec.waterOnly = AppUtils.isNonZeroInt(col);
							break;
					}
					col.length();
					// Moves to the next enum constant for the next cell; the MAX check above keeps
					// this from stepping past the last constant.
					field = Column.values()[field.ordinal() + 1];
				}
				records.add(rec);
				// Both lists hold the same objects, so a change made through one is visible
				// through the other.
				sortedRecords.add(rec);//同じ物を参照でソートコレクションに登録
			}
		}

		//プライオリティの値でソート
		Collections.sort(sortedRecords, new Comparator<PartRecord>(){
			@Override
			public int compare(PartRecord lValue, PartRecord rValue)
			{
				if(lValue.priority == rValue.priority){
					return 0;
				}
				if(lValue.priority < rValue.priority){
					return -1;
				}
				
				return 1;
			}
		
			@Override
			public boolean equals(Object other)
			{
				return super.equals(other);
			}
	
		});
		
		if (AppUtils.debugOr(false)) {
			for (PartRecord rec : sortedRecords) {
				AppUtils.logDebugRaw("SORT", rec.name);
			}
		}
	}

}
