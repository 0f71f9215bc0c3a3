/*
 * A rule card for the end phase that reports when the quest should be left. checkCondition picks a
 * check by exit type: total carried weight against a share of the party's carrying capacity, or
 * any member's HP or SP percent against value. A check that fires writes a warning to the battle
 * log and returns true, while execute always returns false. The type ordinal is the stored
 * subdata.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class ExitRule extends AbstractRule {

  enum ExitType {
    NONE,
    ITEM, // 荷物重量
    HP, // HPの閾値
    SP, // SPの閾値
    MAX,
  }
  ExitType exitType = ExitType.NONE;

  ExitRule() {
    // Random cards get an even value and an exit type drawn past ordinal 0, NONE.
    initEnd((AppUtils.randomInt(49) + 1 ) * 2);
    exitType = ExitType.values()[AppUtils.randomInt(ExitType.MAX.ordinal() - 1) + 1];
  }

  ExitRule(int percent, String subdata) {
    initEnd(percent);
    int[] itemIds = parseInts(subdata);
    // Reads the exit ordinal that getSubData wrote as the single subdata number.
    exitType = ExitType.values()[itemIds[0]];
  }

  ExitRule(ExitType exitType, int subdata) {
    initEnd(subdata);
    this.exitType = exitType;
  }

  private void initEnd(int percent) {
    setTypeAndValue(RuleCard.RuleType.END, percent);
  }

  /**
   * Scans members in order and stops at the first whose percent of stat is at or below value,
   * logging only that member.
   */
  private boolean checkParamThreshold(Quest2 quest, PartyMember.Param stat) {
    for(PartyMember player : quest.partyMembers) {
      // 判定チェック
      if (player.getPercent(stat) <= value) {
        quest.battleLog.setIconType(GameLog.LogIcon.NORMAL);
        quest.battleLog.setLogType(GameLog.LogType.WARNING);
        quest.battleLog.addLog(R.string.rule_exit_param_danger,
            player.name,
            PartyMember.paramName(quest.battleLog.getContext(), stat),
            value
            );
        return true;
      }
    }
    return false;
  }

  public static String getRuleName(Context context) {
    return AppUtils.getStringArrayItem(context, R.array.rule_end, 0);
  }

  private boolean checkWeight(Quest2 quest) {
    int maxItem = 0;
    int nowItem = 0;
    for(PartyMember player : quest.partyMembers) {
      maxItem += player.getParam(PartyMember.Param.HAVE_WEIGHT);
      nowItem += player.inventory.calculateWeight();
    }
    // Capacity is scaled by value through percentOf, so the rule fires once the carried weight
    // reaches that share of the party total.
    maxItem = (int) AppUtils.percentOf(maxItem, value);

    if (maxItem<=nowItem) {
      quest.battleLog.setIconType(GameLog.LogIcon.NORMAL);
      quest.battleLog.setLogType(GameLog.LogType.WARNING);
      quest.battleLog.addLog(R.string.rule_exit_weight_over,
          value
        );
      return true;
    }

    return false;
  }

  @Override
  public String getName(Context context) {
    String result = "";
    // NONE also has a template at ordinal 0; MAX and anything else give an empty name.
    switch(exitType) {
    case NONE:
    case ITEM:
    case HP:
    case SP:
      result = String.format(AppUtils.getStringArrayItem(context, R.array.rule_end, exitType.ordinal()),
          value);
      break;
    default:
    case MAX:
      break;
    }
    return result;

  }

  @Override
  public boolean checkCondition(Quest2 quest) {
    switch(exitType) {
    // NONE never asks to exit.
    case NONE:
      break;
    case ITEM:
      return checkWeight(quest);
    case HP:
      return checkParamThreshold(quest, PartyMember.Param.HP);
    case SP:
      return checkParamThreshold(quest, PartyMember.Param.SP);
    default:
      break;
    }
    return false;
  }

  @Override
  public boolean execute(Quest2 quest, PartyMember player) {
    return false;
  }
  @Override
  public int getSubtypeIndex() {
    return exitType.ordinal();
  }

  @Override
  public String getSubData() {
    int[] itemIds = new int[1];
    itemIds[0]=exitType.ordinal();
    return join(itemIds);
  }
  @Override
  public int getIconResId() {
    return R.drawable.rule_card_icon_exit;
  }

  @Override
  public int getSubIconResId() {
    return 0;
  }

  @Override
  public int getParamIconResId() {
    int result = 0;
    // Only ITEM, HP and SP carry a parameter icon; 0 means none.
    switch(exitType) {
    case NONE:
      break;
    case ITEM:
      result = R.drawable.rule_card_param_item;
      break;
    case HP:
      result = R.drawable.rule_card_param_hp;
      break;
    case SP:
      result = R.drawable.rule_card_param_sp;
      break;
    default:
      break;
    }
    return result;
  }
  @Override
  public int getTargetIconResId() {
    return 0;
  }

}
