package jp.valsadex.app.gardendiary;

class ObjectStats {
  /**
   * 種別
   */
  int kind;
  /**
   * X座標
   */
  float posX;
  /**
   * Y座標
   */
  float posY;
  /**
   * レベル
   */
  int level=0;
  int count=0;
  /**
   * スコア
   */
  int score=0;
  /**
   * 最小値
   */
  int minValue=99999;
  int bonus=0;
  int penalty=0;
  String label="";
  /**
   * Starts null here, unlike QuestResult, which creates its own CounterMap.
   */
  CounterMap equipment=null;
}// ObjectStats
