package jp.valsadex.app.gardendiary;

import android.content.Context;

/**
 * ルールカード
 */
interface RuleCard {

  /**
   * Ordinals are saved in the rule database and read back with values()[n]. Reordering or
   * inserting constants changes the meaning of saved rows. MAX only marks the count.
   */
  public enum RuleType {
    NONE,
    END,
    RECOVERY,
    ATTACK_PATTERN,
    ATTACK_SELECT,
    MAX,
  }
  /**
   * 表示名を返す
   * @param context
   * @return
   */
  public String getName(Context context);

  /**
   * 実行可能か調べる
   * @param quest
   * @return
   */
  public boolean checkCondition(Quest2 quest);

  /**
   * 実行する
   * @param quest
   * @param player
   */
  public boolean execute(Quest2 quest, PartyMember player);

  /**
   * フェイズに合っているかを調べる
   * 
   * @param type
   * @return
   */
  public boolean isType(RuleType type); 

  /**
   * 並び替え用に、種別のordinalを返す
   * @return
   */
  public int getSubtypeIndex();

  /**
   * 発動確率を返す
   * @return
   */
  public int getPercent();

  /**
   * DB保存用の補助データ文字列を返す
   * @return
   */
  public String getSubData();

  /**
   * DB設定時のID
   * @return
   */
  public long getId();

  /**
   * DB設定時のID
   * @param id
   */
  public void setId(long id);

  public int getIconResId(); // ルール種類（カード全体に重ねる）

  public int getSubIconResId();// カード右上に乗る

  public int getParamIconResId(); // カード左上に乗る

  public int getTargetIconResId(); // カード左下に乗る

  public RuleType getType();

  public RuleType getMode();
}
