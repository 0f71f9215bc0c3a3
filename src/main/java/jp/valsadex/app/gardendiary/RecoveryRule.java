/*
 * A rule card that has a party member restore another member's HP, MP, SP or stress, either by
 * using a potion from an inventory or by casting a heal. execute checks three gates (isApplicable,
 * MagicManager.canAct, isModeAllowed) and then branches on type2: HP, MP, SP and ST run
 * useItemOnTarget (collectTargets, pickTarget, findPotion, applyRecovery), HEAL runs castRecovery,
 * and the remaining value goes to useAidOrElixir. The fields mode, type2 and target are saved as
 * ordinals by getSubData and read back by the string constructor, so the order of the enum
 * constants must stay fixed. In BATTLE mode the card reports itself as an attack-pattern rule
 * rather than a recovery rule.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.valsadex.app.gardendiary.GameLog.LogIcon;
import jp.valsadex.app.gardendiary.GameLog.LogType;
import jp.valsadex.app.gardendiary.GardenItem.StatusEffect;
import jp.valsadex.app.gardendiary.ItemInfo.ItemCategory;
import jp.valsadex.app.gardendiary.MagicManager.MagicType;
import jp.valsadex.app.gardendiary.PartyMember.Param;
import jp.valsadex.app.gardendiary.RuleCard.RuleType;

/**
 * 回復ルール
 *
 */
public class RecoveryRule extends AbstractRule {

	/** モード */
	private Mode mode = Mode.NORMAL;

	/** 回復種別 */
	private Type type2 = Type.HEAL;

	/** 対象 */
	private Target target = Target.DANNGER;

	/** モード */
	enum Mode {
		NORMAL,
		BATTLE,
		MAX
	}

	/** タイプ */
	enum Type {
		HEAL,
		HP,
		MP,
		SP,
		ST,
		MAX
	}

	/** ターゲット */
	enum Target {
		DANNGER,
		CLIENT,
		ME,
		MAX
	}

	/**
	 * コンストラクタ
	 *
	 */
	RecoveryRule() {

		// 基準値
		initRule((AppUtils.randomInt(49) + 1) * 2);

		// The base value set just above is always even, because it is (random + 1) * 2.
		mode = Mode.values()[AppUtils.randomInt(Mode.MAX.ordinal())];
		if (mode == Mode.BATTLE) {
			type2 = Type.values()[AppUtils.randomInt(Type.MAX.ordinal())];
		} else {
			type2 = Type.values()[AppUtils.randomInt(Type.MAX.ordinal())];
		}
		target = Target.values()[AppUtils.randomInt(Target.MAX.ordinal())];
	}

	/**
	 * コンストラクタ
	 *
	 * @param val 基準値
	 * @param s sub data
	 */
	RecoveryRule(int val, String s) {
		initRule(val);

		// The parsed array needs at least three entries, in the order getSubData writes them:
		// mode, type2 and target. A missing entry or an out-of-range ordinal throws
		// ArrayIndexOutOfBoundsException.
		int[] a = parseInts(s);
		mode = Mode.values()[a[0]];
		type2 = Type.values()[a[1]];
		target = Target.values()[a[2]];
	}

	/**
	 * コンストラクタ
	 *
	 * @param mode モード
	 * @param type2 回復種別
	 * @param target 対象
	 * @param val 基準値
	 */
	RecoveryRule(Mode mode, Type type2, Target target, int val) {
		initRule(val);
		this.mode = mode;
		this.type2 = type2;
		this.target = target;
	}

	/**
	 * ルール情報の初期化
	 *
	 * @param val 基準値
	 */
	private void initRule(int val) {
		setTypeAndValue(RuleType.RECOVERY, val);
	}

	/**
	 * 対象の収集
	 *
	 * @param quest サブ画面の情報
	 * @param val 基準値
	 * @return 対象の情報
	 */
	private static ArrayList<PartyMember> collectTargets(Quest2 quest, int val) {
		// Collects the living members whose HP percent is at or below val and sorts them from
		// lowest HP to highest, so index 0 is the member in the most danger. Example: with val 50
		// and members at 30%, 80% and 45%, the result is [30%, 45%]. An empty list means nobody
		// qualifies, and callers stop there.
		ArrayList<PartyMember> targets = new ArrayList<>();

		// 対象者の列挙(条件にあった人)
		for (PartyMember member : quest.partyMembers) {
			if (member.isDead()) continue;
			if (member.getHpPercent() <= val) {
				targets.add(member);
			}
		}

		// 少ない順に並べる
		Collections.sort(targets, new Comparator<PartyMember>() {

			private int compareHp(PartyMember object1, PartyMember object2) {
				float hp1 = object1.getHpPercent();
				float hp2 = object2.getHpPercent();
				// Members with equal HP compare as 0; Collections.sort is stable, so tied members
				// keep their party order.
				if (hp1 == hp2) {
					return 0;
				} else if (hp1 < hp2) {
					return -1;
				} else {
					return 1;
				}
			}

			@Override
			public int compare(PartyMember object1, PartyMember object2) {
				return this.compareHp(object1, object2);
			}
		});

		return targets;
	}

	/**
	 * 対象の特定
	 *
	 * @param targets 対象の情報
	 * @param target ターゲット
	 * @param member パーティメンバの情報
	 * @return 対象
	 */
	private static PartyMember pickTarget(ArrayList<PartyMember> targets, Target target, PartyMember member) {
		// targets must not be empty, since get(0) would throw; both callers check its size first.
		// CLIENT takes the first high-rank member in the sorted list and ME takes the acting
		// member. If neither is found in the list, both fall back to the lowest-HP entry set here.
		PartyMember target_member = targets.get(0);

		// ターゲットの決定
		switch (target) {
			case DANNGER:
				target_member = targets.get(0);
				break;
			case CLIENT:
				for (PartyMember tmp_member : targets) {
					if (tmp_member.isHighRank()) {
						target_member = tmp_member;
						break;
					}
				}
				break;
			case ME:
				for (PartyMember tmp_member : targets) {
					if (tmp_member == member) {
						target_member = tmp_member;
						break;
					}
				}
				break;
		}

		return target_member;
	}

	/**
	 * ルール対象者の絞込
	 *
	 * @param member パーティメンバ
	 * @return バトル中なら member、それ以外は null
	 */
	private PartyMember filterTarget(PartyMember member) {

		// ルール別モード
		PartyMember apply_member = null;
		// In BATTLE mode findPotion searches only the acting member's own inventory. In other
		// modes this returns null, and the whole party's inventories are searched.
		switch (mode) {
			case NORMAL:	// 通常中
				break;
			case BATTLE:	// バトル中
				apply_member = member;
				break;
		}

		return apply_member;
	}

	/**
	 * 使用できるポーションを探す。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @param peeping のぞくのみにするかどうか
	 * @return 該当アイテム(なければ null)
	 */
	private GardenItem findPotion(Quest2 quest, PartyMember member, boolean peeping) {
		PartyMember apply_member = filterTarget(member);

		// isApplicable (peeking) and useItemOnTarget (taking) both reach this method, so both see
		// the same search order: party order, then each inventory from its last item to its first.
		for (PartyMember tmp_member : quest.partyMembers) {
			if (apply_member != null && apply_member != tmp_member) continue;
			// Reads and removes the item while holding the inventory's lock, so the size, get and
			// delete act on the same list state.
			synchronized (tmp_member.inventory) {
				for (int i = (tmp_member.inventory.items.size() - 1); i >= 0; i--) {
					GardenItem witem = tmp_member.inventory.items.get(i);
					if (this.isUsablePotion(quest, witem, type2)) {
						// In a peek the inventory is left unchanged. Otherwise the item is deleted
						// before it is returned, so the caller owns the only reference to it.
						if (!peeping) tmp_member.inventory.deleteItem(witem, false);
						return witem;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 使用できるポーションかどうかを調べる。
	 *
	 * @param quest サブ画面の情報
	 * @param bitem アイテム情報
	 * @param type2 回復種別
	 * @return 使用できるなら true
	 */
	private boolean isUsablePotion(Quest2 quest, GardenItem bitem, Type type2) {
		// Only identified items in the POTION category qualify. Under HEAL or MAX no branch of the
		// switch sets amount, so it stays 0 and the result is false.
		if (!bitem.isIdentified() || bitem.info.category != ItemCategory.POTION) return false;

		int amount = 0;

		switch (type2) {
			case HP:
				amount = bitem.info.potionHp;
				break;
			case MP:
				amount = bitem.info.potionMp;
				break;
			case SP:
				amount = bitem.info.potionSp;
				break;
			case ST:
				amount = bitem.info.potionSt;
				break;
		}

		// When quest.hasMemberWithItem is true for this item info, these two items are treated as
		// giving nothing, so they are never chosen.
		if (quest.hasMemberWithItem(bitem.info)) {
			// 使ってはいけない系
			switch (bitem.getItemId()) {
				case LILY_OF_THE_VALLEY:	// スズラン
				case AMANITA:				// 毒キノコ
					amount = 0;
					break;
			}
		}
		return (amount > 0);
	}

	/**
	 * 回復対応を行う。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @param param パラメータ
	 * @param amount 回復量
	 * @param bitem アイテム情報
	 */
	private void applyRecovery(Quest2 quest, PartyMember member, Param param, int amount, ItemInfo bitem) {

		// 揺らぎ
		int rand_range = (amount / 10);

		// 幸運の効果対応
		if (AppUtils.isAbovePercentRoll(member.getParam(Param.LUCKY))) {
			// rand_range is taken from the base amount before this step. The compound assignment
			// truncates back to int, so 100 becomes 112.
			amount *= 1.12f;
		}

		// 該当スキルを持っている人は回復量が増える
		if (member.hasSkillForEquip(bitem)) {
			// Example: a base of 100 that also passed the luck roll becomes 112 * 1.5 = 168, and
			// the variation below still uses the base range of 10.
			amount *= 1.5f;
		}

		// Shifts the amount by a whole multiple of one tenth of the base amount.
		amount += (AppUtils.randomInt(3) - 1) * rand_range;

		LogType log_type = LogType.INFO;
		int log_format = R.string.log_format_recover_parameter;
		if (param == Param.STRESS) {
			// ストレス回復
			log_format = R.string.log_format_recover_parameter_stress;
		}
		// A result below zero after this conversion means the potion lowers the parameter. That
		// switches the log to a warning with a trap wording.
		amount = (int) member.getRatioParam(member.getMaxParam(param), amount);
		if (amount < 0) {
			// パラメータダウントラップ
			log_type = LogType.WARNING;

			if (param == Param.STRESS) {
				// ストレス増加トラップ
				log_format = R.string.log_format_trap_increase;
			} else {
				// パラメータダウントラップ
				log_format = R.string.log_format_trap_decrease;
			}
		}

		int old_param = member.getParam(param);
		int now_param;
		// Stress is logged as a percentage before and after, and the amount is subtracted from it.
		// Other parameters are added, and addParam returns the new value.
		if (param == Param.STRESS) {
			old_param = (int) member.getStressPercent();
			member.subtractParam(param, amount);
			now_param = (int) member.getStressPercent();
		} else {
			now_param = member.addParam(param, amount);
		}

		quest.battleLog.setIconType(LogIcon.NORMAL);
		quest.battleLog.setLogType(log_type);
		// The log shows the absolute change, then the old value and the new value.
		quest.battleLog.addLog(
			log_format,
			member.name,
			PartyMember.paramName(quest.battleLog.getContext(), param),
			Math.abs(now_param - old_param),
			old_param,
			now_param
		);
	}

	/**
	 * 鞄の中にある必要状態回復系のアイテムを使う。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @return 成功なら true
	 */
	private boolean useItemOnTarget(Quest2 quest, PartyMember member) {
		// 対象の収集
		ArrayList<PartyMember> targets = collectTargets(quest, value);
		if (targets.size() == 0) return false;

		// 対象の特定
		PartyMember target_member = pickTarget(targets, target, member);

		// アイテムの取り出し
		GardenItem item = findUsableItem(quest, member);
		// execute calls this only after isApplicable found a potion by peeking with the same
		// search, so the take here normally finds that item.
		String log_message = quest.battleLog.formatString(
			R.string.log_format_collect_item_use,
			member.name,
			item.getName()
		);

		quest.battleLog.setIconType(LogIcon.ITEM);
		quest.battleLog.setLogType(LogType.ITEM);
		quest.battleLog.addEntry(log_message);

		// Each non-zero potion field is applied in turn (HP, MP, SP, then stress), and each one
		// writes its own log line. ST potions map to Param.STRESS.
		if (item.info.potionHp != 0) {
			this.applyRecovery(quest, target_member, Param.HP, item.info.potionHp, item.info);
		}
		if (item.info.potionMp != 0) {
			this.applyRecovery(quest, target_member, Param.MP, item.info.potionMp, item.info);
		}
		if (item.info.potionSp != 0) {
			this.applyRecovery(quest, target_member, Param.SP, item.info.potionSp, item.info);
		}
		if (item.info.potionSt != 0) {
			this.applyRecovery(quest, target_member, Param.STRESS, item.info.potionSt, item.info);
		}

		int log_format = 0;
		MagicType magic_type = null;
		Param param = null;
		switch (item.getItemId()) {
			case LILY_OF_THE_VALLEY:	// スズラン
			case MAGIC_MUSHROOM:		// 魔法キノコ
				// 混乱
				if (!target_member.hasAntiConfuse()) {
					log_format = R.string.log_format_trap_confuse;
					magic_type = MagicType.CONFUSE;
					param = Param.COUNT_CONFUSE;
				}
				break;
			case AMANITA:				// 毒キノコ
				// 毒にする
				if (!target_member.hasAntiPoison()) {
					log_format = R.string.log_format_trap_poison;
					magic_type = MagicType.POISON;
					param = Param.COUNT_POISON;
				}
				break;
		}

		// A log_format of 0 means no status effect applies, either because the item has none or
		// because the target is protected against it.
		if (log_format != 0) {
			// 状態異常の付与
			int duration = MagicManager.getInstance(quest.battleLog.getContext()).getMagicRecord(magic_type).turn;
			// When the roll against the user's LUCKY value passes, the status lasts one
			// turn less. The user's luck counts here, not the target's.
			duration -= (AppUtils.isAbovePercentRoll(member.getParam(Param.LUCKY)) ? 1 : 0);
			target_member.setParam(param, duration);

			quest.battleLog.setIconType(LogIcon.NORMAL);
			quest.battleLog.setLogType(LogType.WARNING);
			quest.battleLog.addLog2(log_format, target_member.name);
		}

		return true;
	}

	/**
	 * 魔法による回復を行う。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @return 成功なら true
	 */
	private boolean useMagic(Quest2 quest, PartyMember member) {
		boolean high_heal = member.hasAction(StatusEffect.HIGH_HEAL);
		// HIGH_HEAL takes precedence: a member who has it always casts the party-wide version.
		return castRecovery(quest, member, target, value, high_heal);
	}

	/**
	 * Returns false without spending MP when no living member is at or below val. In the heal
	 * branch the target choice is skipped, and the spell goes to the whole party.
	 */
	public static boolean castRecovery(Quest2 quest, PartyMember member, Target target, int val, boolean heal) {
		// 対象の収集
		ArrayList<PartyMember> targets = collectTargets(quest, val);
		if (targets.size() == 0) return false;

		// ここから魔法
		boolean ret = false;
		MagicManager manager = MagicManager.getInstance(quest.battleLog.getContext());
		// MP is consumed before the cast. If it cannot be paid, nothing is cast and the method
		// returns false.
		if (manager.consumeMp(member, (heal ? MagicType.HIGH_HEAL : MagicType.HEAL))) {
			// ログに色をつける
			quest.battleLog.setIconType(LogIcon.MAGIC);

			if (heal) {
				// 全体高位リカバリ
				ret = manager.castHighHeal(quest, member);
			} else {
				// 対象の特定
				PartyMember target_member = pickTarget(targets, target, member);

				// 魔法の実行
				ret = manager.castHeal(quest, member, target_member, heal);
			}
		}

		return ret;
	}

	/**
	 * 回復種別名
	 *
	 * @param context Context
	 * @return 説明文字列
	 */
	public static String getRecoveryTypeName(Context context) {
		// Reads the entry at index Type.MAX.ordinal() (5), so the string array needs at least six
		// entries.
		return AppUtils.getStringArrayItem(context, R.array.rule_recovery_type, Type.MAX.ordinal());
	}

	/**
	 * モード判定
	 *
	 * @param quest クエスト画面
	 * @return true : 許可, false : 不可
	 */
	private boolean isModeAllowed(Quest2 quest) {
		// ルール別モード
		switch (mode) {
			// NORMAL is allowed only outside battle and BATTLE only inside it. Any other mode
			// falls through to true.
			case NORMAL:	// 通常中
				if (quest.battleFlag) {
					// バトル中は使用できない
					return false;
				}
				break;
			case BATTLE:	// バトル中
				if (!quest.battleFlag) {
					// バトル中以外は使用できない
					return false;
				}
				break;
		}

		return true;
	}

	/**
	 * エリクサまたはアシストの魔法を実行する。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @return 成功なら true
	 */
	public static boolean useAidOrElixir(Quest2 quest, PartyMember member) {
		// Elixir is tried first. Aid runs only when the elixir was not available, not affordable,
		// had no dead member to revive, or its cast failed.
		boolean ret = false;
		ArrayList<PartyMember> dead_members = new ArrayList<>();

		MagicManager manager = MagicManager.getInstance(quest.battleLog.getContext());

		if (member.hasAction(StatusEffect.ELIXIR) || member.hasAction(StatusEffect.HIGH_ELIXIR)) {
			// エリクサの使用条件：MPが必要量以上あるかをチェックする
			boolean use_elixir = member.hasAction(StatusEffect.HIGH_ELIXIR);
			MagicType type = use_elixir ? MagicType.HIGH_ELIXIR : MagicType.ELIXIR;

			// The MP check only decides whether to try; the spend itself happens inside
			// castElixir.
			if (manager.getMagicRecord(type).mp <= member.getParam(Param.MP)) {

				// 死んでいるメンバを列挙する
				PartyMember priority_member = null;
				for (PartyMember tmp_member : quest.partyMembers) {
					if (tmp_member.isDead()) {
						dead_members.add(tmp_member);
						// If several dead members are high rank, the last one in party order wins.
						// That member is then revived instead of a random choice.
						if (tmp_member.isHighRank()) {
							priority_member = tmp_member;
						}
					}
				}

				// 復活させる人を絞る
				if (priority_member != null) {
					dead_members.clear();
					dead_members.add(priority_member);
				}

				if (dead_members.size() > 0) {
					// With no high-rank dead member, one of the dead members is picked at random,
					// each with equal chance.
					int index = AppUtils.randomInt(dead_members.size());
					PartyMember dead_member = dead_members.get(index);
					ret = manager.castElixir(quest, member, dead_member, use_elixir);
				}
			}
		}

		if (!ret) {
			if (member.hasAction(StatusEffect.AID) || member.hasAction(StatusEffect.HIGH_AID)) {
				// アシスト
				boolean use_high_aid = member.hasAction(StatusEffect.HIGH_AID);
				MagicType magic_type = (use_high_aid ? MagicType.HIGH_AID : MagicType.AID);
				ret = manager.castAid(quest, member, use_high_aid);
			}
		}

		return ret;
	}

	/**
	 * 使用可能なアイテムを取り出す。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @return アイテム情報
	 */
	private GardenItem findUsableItem(Quest2 quest, PartyMember member) {
		return findPotion(quest, member, false);
	}

	/**
	 * 使用可能なアイテムを持っているかを調べる。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @return 使用可能アイテムがあれば true
	 */
	private boolean hasUsableItem(Quest2 quest, PartyMember member) {
		return (findPotion(quest, member, true) != null);
	}

	/**
	 * 対応ができる状態かどうかを調べる。
	 *
	 * @param quest サブ画面の情報
	 * @param member パーティメンバの情報
	 * @return 対応が可能なら true
	 */
	private boolean isApplicable(Quest2 quest, PartyMember member) {
		// The default branch covers the MAX type, which can only come from the stored ordinals. It
		// stands for aid or elixir use.
		boolean ret = false;

		switch (type2) {
			case HP:
			case MP:
			case SP:
			case ST:
				// 使えるアイテム
				ret = hasUsableItem(quest, member);
				break;
			case HEAL:
				// 回復魔法(アシストは外になる)
				ret = (member.hasAction(StatusEffect.HEAL) || member.hasAction(StatusEffect.HIGH_HEAL));
				break;
			default:
				// アシストか死んだ人のエリクサ
				ret = (member.hasAction(StatusEffect.AID) || member.hasAction(StatusEffect.HIGH_AID) || member.hasAction(StatusEffect.ELIXIR) || member.hasAction(StatusEffect.HIGH_ELIXIR));
				break;
		}
		return ret;
	}

	@Override
    public String getName(Context context) {
		String ret = "";

		String param;
		String target_str;
		int target_res;
		int format_res;

		switch (type2) {
			case HP:
			case MP:
			case SP:
			case ST:
				// 使えるアイテム
				ret = AppUtils.getStringArrayItem(context, R.array.rule_recovery_type, type2.ordinal());
				format_res = R.string.rule_type_recovery_item_format;
				target_res = R.array.rule_recovery_target_format;
				// Stress uses its own format and target strings; HP, MP and SP share theirs.
				if (type2 == Type.ST) {
					format_res = R.string.rule_type_recovery_item_stress_format;
					target_res = R.array.rule_recovery_stress_target_format;
				}
				target_str = AppUtils.getStringArrayItem(context, target_res, target.ordinal());
				target_str = String.format(target_str, ret);
				// Format arguments in order: the type name, the threshold value, the mode name,
				// and the target phrase that already contains the type name.
				ret = String.format(context.getString(format_res), ret, value, AppUtils.getStringArrayItem(context, R.array.rule_recovery_mode, mode.ordinal()), target_str);
				break;
			case HEAL:
				// 回復魔法(アシストは外になる)
				param = "HP";
				target_str = AppUtils.getStringArrayItem(context, R.array.rule_recovery_target_format, target.ordinal());
				target_str = String.format(target_str, param);
				ret = String.format(context.getString(R.string.rule_type_recovery_heal_format), value, AppUtils.getStringArrayItem(context, R.array.rule_recovery_mode, mode.ordinal()), target_str);
				break;
			default:
				// アシストか死んだ人のエリクサ
				ret = context.getString(R.string.rule_type_recovery_none);
				break;
		}

        return ret;
    }

	@Override
	public boolean checkCondition(Quest2 quest) {
		// 他のルールで判定
		return false;
	}

	@Override
	public boolean execute(Quest2 quest, PartyMember member) {
		// 対応確認
		if (!this.isApplicable(quest, member)) return false;

		// 混乱、睡眠のチェック(呪文を唱えるかチャレンジ)
		if (!MagicManager.canAct(member)) return false;

		// モードの判定
		if (!this.isModeAllowed(quest)) return false;

		// ルールに従う
		switch (type2) {
			case HP:
			case MP:
			case SP:
			case ST:
				// アイテムを使う
				return useItemOnTarget(quest, member);
			case HEAL:
				// ヒール(魔法)
				return useMagic(quest, member);
			default:
				// アシスト(魔法)
				if (useAidOrElixir(quest, member)) return true;
				break;
		}

		return false;
	}

	@Override
    public boolean isType(RuleType rule_type) {
		boolean ret = false;

		// ルール別モード
		switch (mode) {
			case NORMAL:	// 通常中
			default:
				// Only BATTLE mode changes the answer: it matches ATTACK_PATTERN instead of the
				// type set through initRule.
				ret = super.isType(rule_type);
				break;
			case BATTLE:	// バトル中
				ret = (rule_type == RuleType.ATTACK_PATTERN);
				break;
		}
        return ret;
    }

	@Override
	public int getSubtypeIndex() {
		return type2.ordinal();
	}

	@Override
	public String getSubData() {
		return join(new int[] { mode.ordinal(), type2.ordinal(), target.ordinal() });
	}

	@Override
	public RuleType getMode() {
		RuleType ret;

		// ルール別モード
		switch (mode) {
			case NORMAL:	// 通常中
			default:
				ret = super.getMode();
				break;
			case BATTLE:	// バトル中
				ret = RuleType.ATTACK_PATTERN;
				break;
		}

		return ret;
	}

	@Override
	public int getIconResId() {
		int ret = 0;

		// ルール別モード
		switch (getMode()) {
			case ATTACK_PATTERN:
				ret = R.drawable.rule_card_icon_battle_command;
				break;
			case RECOVERY:
				ret = R.drawable.rule_card_icon_walk;
				break;
		}
		return ret;
	}

	@Override
	public int getSubIconResId() {
		// The MAX type shows the attack command icon, matching its aid or elixir action.
		int ret;

		switch (type2) {
			case HEAL:
				ret = R.drawable.rule_card_command_magic;
				break;
			case HP:
			case MP:
			case SP:
			case ST:
				ret = R.drawable.rule_card_command_item;
				break;
			default:
				ret = R.drawable.rule_card_command_attack;
				break;
		}
		return ret;
	}

	@Override
	public int getParamIconResId() {
		// Returns 0 for MAX, which has no parameter icon.
		int ret = 0;

		switch (type2) {
			case HP:
			case HEAL:
				ret = R.drawable.rule_card_param_hp;
				break;
			case MP:
				ret = R.drawable.rule_card_param_mp;
				break;
			case SP:
				ret = R.drawable.rule_card_param_sp;
				break;
			case ST:
				ret = R.drawable.rule_card_param_st;
				break;
		}

		return ret;
	}

	@Override
	public int getTargetIconResId() {
		// Returns 0 for Target.MAX.
		int ret = 0;

		switch (target) {
			case DANNGER:
				ret = R.drawable.rule_card_target_danger;
				break;
			case CLIENT:
				ret = R.drawable.rule_card_target_client;
				break;
			case ME:
				ret = R.drawable.rule_card_target_me;
				break;
		}

		return ret;
	}

    /**
     * 戦闘用デフォルトのルールを作成
     *
     */
    public static RecoveryRule createBattleDefault() {
        // Heals the living member with the lowest HP once anyone is at or below 50% HP, and only
        // during battle.
        return new RecoveryRule(Mode.BATTLE, Type.HEAL, Target.DANNGER, 50);
    }
}
