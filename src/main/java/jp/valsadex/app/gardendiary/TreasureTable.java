/*
 * Weighted random draws of item ids, with one table for soil and one for plants, each read from a
 * CSV asset. load fills the entry list from the id and percent columns, and roll walks those
 * entries, accumulating weights until a draw from randomInt(1000) falls below the running total.
 */
package jp.valsadex.app.gardendiary;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.util.csv.asset.CsvReader;

/**
 * 宝物の抽選テーブル
 */
public class TreasureTable {
  private static TreasureTable soilTable;
  private static TreasureTable plantTable;

  public static TreasureTable getSoilTable(Context context) {
    return loadTable(context, soilTable, "treasure_soil.csv" );
  }
  public static TreasureTable getPlantTable(Context context) {
    return loadTable(context, plantTable, "treasure_plant.csv" );
  }
  private static TreasureTable loadTable(Context context, TreasureTable table, String filename ) {
    // A table is built from the file only when the passed reference is null.
    if (table==null) {
      table=new TreasureTable(context, filename);
      AppUtils.logDebugRaw("RandomTable","table" + table +": soil=" + soilTable + ": plant="+plantTable );
    }
    return table;
  }

  /**
   * 抽選エントリ
   */
  class TreasureEntry {
    int id = 0; // 種別ID
    int percent = 0;
  }

  private ArrayList<TreasureEntry> entries = new ArrayList<TreasureEntry>();


  /**
   * CSVの列
   */
  enum TreasureColumn {
    ID,
    DUMMY_NAME,
    PERCENT,
    MAX,
  }

  /**
   * TreasureTable コンストラクタ
   * @param context
   * @param filename
   */
  TreasureTable(Context context, String filename) {
    load(context, filename);
  }

  public static int drawSoil(Context context) {
    return getSoilTable(context).roll();
  }
  public static int drawPlant(Context context) {
    return getPlantTable(context).roll();
  }
  /**
   * 種別毎の重み付けを適用した抽選を行う
   * @return
   */
  public int roll() {
    // Weights act as parts of 1000: with 600, 300 and 100, a roll of 750 passes 600 and stops at
    // 900, returning the second id.
    int roll = AppUtils.randomInt(1000);
    int accum = 0;
    // 重みを累積して当選エントリを探す
    for(TreasureEntry entry : entries) {
      accum += entry.percent;
      if (roll < accum) {
        return entry.id;
      }
    }
    if (AppUtils.isDebug()) {
      // エラー
      return 1 / 0;
    }
    // When the weights never exceed the roll, the first entry's id is returned.
    return entries.get(0).id;
  }


  /**
   * ロードする（1行目はヘッダとして読み飛ばす）
   * @param context
   * @param filename
   */
  @SuppressLint("DefaultLocale")
  public void load(Context context, String filename) {
    // Loading again into a filled table does nothing.
    if (entries.size()>0) return;
    int lineNo = 0;
    List<String[]> list = CsvReader.readAll(context, filename);
    for(String[] textArray : list) {
      lineNo++;
      TreasureColumn column = TreasureColumn.ID;
      if(lineNo>1) {
        TreasureEntry status=new TreasureEntry();
        for(String text : textArray) {
          if (column==TreasureColumn.MAX) break;
          switch(column){
            case ID: status.id = AppUtils.parseInt(text);break;
            case PERCENT: status.percent = AppUtils.parseInt(text);break;
          }
          // Columns advance one per cell, so the name cell is read but ignored, and a short row
          // leaves later fields at 0.
          column=TreasureColumn.values()[column.ordinal()+1];
        }// for
        entries.add(status);
      }
    }
  }


}
