/*
 * A rule card for the attack-select phase that chooses how a target is picked. execute reports
 * whether the card's targeting applies: RANDOM always does, and the other types only when a roll
 * against value passes. The type ordinal is the stored subdata and also indexes the name string
 * array and the target icons.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class TargetRule extends AbstractRule {

  enum TargetType {
    RANDOM,
    HP_LOW,
    HP_HIGH,
    FOLLOW,
    KILL,
    MAX
  }

  private TargetType targetType = TargetType.RANDOM;

  TargetRule() {
    // Random cards get an even value and a target type drawn past ordinal 0, RANDOM.
    initSelect((AppUtils.randomInt(49) + 1 ) * 2);
    targetType = TargetType.values()[AppUtils.randomInt(TargetType.MAX.ordinal() - 1) + 1];
  }

  TargetRule(int percent, String subdata) {
    initSelect(percent);
    int[] itemIds = parseInts(subdata);
    // Reads back the ordinal written by getSubData.
    targetType = TargetType.values()[itemIds[0]];
  }

  TargetRule(TargetType targetType, int subdata) {
    initSelect(subdata);
    this.targetType = targetType;
  }

  private void initSelect(int value) {
    setTypeAndValue(RuleCard.RuleType.ATTACK_SELECT, value);
  }

  public static String getRuleName(Context context) {
    return AppUtils.getStringArrayItem(context, R.array.rule_select_target, 0);
  }

  @Override
  public String getName(Context context) {
    int index = targetType.ordinal();
    return String.format(AppUtils.getStringArrayItem(context, R.array.rule_select_target, index), value);
  }

  @Override
  public boolean checkCondition(Quest2 quest) {
    // Always false for this card.
    return false;
  }

  @Override
  public boolean execute(Quest2 quest, PartyMember player) {
    switch (targetType) {
    case RANDOM:
      return true;
    case HP_LOW:
    case HP_HIGH:
    case FOLLOW:
    case KILL:
      // value acts as the chance that this targeting is used.
      return AppUtils.isAbovePercentRoll(value);
    }
    return false;
  }

  @Override
  public int getSubtypeIndex() {
    return targetType.ordinal();
  }

  @Override
  public String getSubData() {
    int[] itemIds = new int[1];
    itemIds[0] = targetType.ordinal();
    return join(itemIds);
  }

  @Override
  public int getIconResId() {
    return R.drawable.rule_card_icon_battle_target;
  }

  @Override
  public int getSubIconResId() {
    return 0;
  }

  @Override
  public int getParamIconResId() {
    int result = 0;
    // Only the two HP-based types show the HP icon; the rest return 0, meaning no icon.
    switch (targetType) {
    case HP_LOW:
      result = R.drawable.rule_card_param_hp;
      break;
    case HP_HIGH:
      result = R.drawable.rule_card_param_hp;
      break;
    case FOLLOW:
      break;
    case KILL:
      break;
    }
    return result;
  }
  @Override
  public int getTargetIconResId() {
    int result = 0;
    // RANDOM and any unlisted type stay 0, so no bottom-left icon is drawn.
    switch (targetType) {
    case HP_LOW:

      result = R.drawable.rule_card_target_down;
      break;
    case HP_HIGH:
      result = R.drawable.rule_card_target_up;
      break;
    case FOLLOW:
      result = R.drawable.rule_card_target_follow;
      break;
    case KILL:
      result = R.drawable.rule_card_target_kill;
      break;
    }
    return result;
  }

}
