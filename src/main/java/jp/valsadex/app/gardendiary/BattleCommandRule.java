/*
 * A rule card for the attack-pattern phase that decides one battle action per call of execute. Its
 * command type picks the action, and value serves as a chance or as an HP/SP threshold. The type's
 * ordinal is the only entry in the stored subdata, and it also selects the name string and the
 * icons drawn on the card.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class BattleCommandRule extends AbstractRule {

  enum CommandType {
    NORMAL_ATTACK,
    USE_MAGIC,
    ESCAPE_BY_HP,
    ESCAPE_BY_SP,
    GUARD,
    MAX,
  }

  private CommandType commandType = CommandType.NORMAL_ATTACK;

  /**
   * コンストラクタ：ランダムな内容で生成する
   */
  BattleCommandRule() {
    // Doubling (randomInt(49) + 1) keeps a random card's value even; the +1 on the command draw
    // offsets it past ordinal 0, NORMAL_ATTACK.
    initPattern((AppUtils.randomInt(49) + 1 ) * 2);
    commandType = CommandType.values()[AppUtils.randomInt(CommandType.MAX.ordinal() - 1) + 1];
  }

  /**
   * データベース保持データから復帰
   * 
   * @param percent
   * @param subdata
   */
  BattleCommandRule(int percent, String subdata) {
    initPattern(percent);
    int[] itemIds = parseInts(subdata);
    // The first subdata number is the command ordinal written by getSubData; an ordinal outside
    // the enum throws.
    commandType = CommandType.values()[itemIds[0]];
  }

  BattleCommandRule(CommandType commandType, int subdata) {
    initPattern(subdata);
    this.commandType = commandType;
  }

  private void initPattern(int percent) {
    setTypeAndValue(RuleCard.RuleType.ATTACK_PATTERN, percent);
  }

  public static String getRuleName(Context context) {
    return AppUtils.getStringArrayItem(context, R.array.rule_battle, 0);
  }

  @Override
  public String getName(Context context) {
    int index = commandType.ordinal();
    // The name template at the command's ordinal in rule_battle is formatted with value.
    return String.format(AppUtils.getStringArrayItem(context, R.array.rule_battle, index), value);
  }

  @Override
  public boolean checkCondition(Quest2 quest) {
    return false;
  }

  @Override
  public boolean execute(Quest2 quest, PartyMember player) {
    // Returns the engine's result only for a branch that acts; NORMAL_ATTACK attacks yet returns
    // false, and a failed roll or an HP/SP percent above value also gives false. GUARD, like
    // ESCAPE_BY_HP, compares the HP percent with value, e.g. value 30 acts at 30% HP or less.
    switch (commandType) {
    case NORMAL_ATTACK:
      BattleEngine.performAttack(quest, player);
      break;
    case USE_MAGIC:
      // value はスキルの選択率
      if (AppUtils.isAbovePercentRoll(value)) {
        return BattleEngine.useMagic(quest, player);
      }
      break;
    case ESCAPE_BY_HP:
      if (player.getHpPercent() <= value) {
        return BattleEngine.tryEscape(quest, player);
      }
      break;
    case ESCAPE_BY_SP:
      if (player.getSpPercent() <= value) {
        return BattleEngine.tryEscape(quest, player);
      }
      break;
    case GUARD:
      if (player.getHpPercent() <= value) {
        return BattleEngine.guard(quest, player);
      }
      break;
    }

    return false;
  }

  @Override
  public int getSubtypeIndex() {
    return commandType.ordinal();
  }

  @Override
  public String getSubData() {
    int[] itemIds = new int[1];
    itemIds[0] = commandType.ordinal();
    return join(itemIds);
  }

  @Override
  public int getIconResId() {
    return R.drawable.rule_card_icon_battle_command;
  }

  @Override
  public int getSubIconResId() {
    int result = 0;
    // NORMAL_ATTACK keeps 0, which the renderer treats as no icon.
    switch (commandType) {
    case NORMAL_ATTACK:

      break;
    case USE_MAGIC:
      result = R.drawable.rule_card_command_magic;
      break;
    case ESCAPE_BY_HP:
    case ESCAPE_BY_SP:
      result = R.drawable.rule_card_command_run;
      break;
    case GUARD:
      result = R.drawable.rule_card_command_guard;
      break;
    }
    return result;

  }

  @Override
  public int getParamIconResId() {
    int result = 0;
    switch (commandType) {
    case NORMAL_ATTACK:

      break;
    case USE_MAGIC:

      break;
    case ESCAPE_BY_HP:
      result = R.drawable.rule_card_param_hp;
      break;
    case GUARD:
      result = R.drawable.rule_card_param_hp;
      break;
    case ESCAPE_BY_SP:
      result = R.drawable.rule_card_param_sp;
      break;
    }
    return result;
  }
  @Override
  public int getTargetIconResId() {
    return 0;
  }

}
