/*
 * Holds one actor's quest state; unlike ObjectStats, its CounterMap is created up front.
 */
package jp.valsadex.app.gardendiary;

/**
 * アクターの状態を保持する
 */
class QuestResult {
  TimeCounter owner;
  int baseValue=0;
  int bonusValue=0;
  boolean active=false;
  boolean hidden=false;
  CounterMap equipment=new CounterMap();
  long timestamp=0;
  GardenItem item=null;
  int slot=0;
}
