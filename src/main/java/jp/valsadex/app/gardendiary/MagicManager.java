/*
 * Runs every spell and spell-like action in battle: attacks, status spells, heals, revives,
 * steals, aid and escape. A lazily created singleton loads magic.csv once into magics, whose row
 * order matches the MagicType ordinals, so getMagicRecord can look up MP cost and turn count by
 * type. Most cast methods follow the same order: collect targets, spend MP with consumeMp,
 * optionally pass rollMagicSuccess, change PartyMember params, then build one memo string and
 * write it to quest.battleLog. Before writing, updateLogLevel picks the log type. The cast methods
 * return false when nothing was done and no entry was written.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.valsadex.app.gardendiary.PartyMember.Param;

// マジックマネージャ
public class MagicManager {
	/**
	 * Created on the first getInstance call; the Context passed in later calls is ignored.
	 */
	private static MagicManager instance = null;

	public static MagicManager getInstance(Context context) {
		if (instance == null) {
			instance = new MagicManager(context);
		}
		return instance;
	}

	/**
	 * Filled by loadMagicTable; element n is the record for the MagicType whose ordinal is n.
	 */
	public ArrayList<MagicRecord> magics = null;

	MagicManager(Context context) {
		this.loadMagicTable(context);
	}

	// Number of turns the effect lasts, adjusted by both sides' luck (never 0)
	public static int calcRate(MagicType magicType, Quest2 quest, PartyMember caster, PartyMember target) {
		// Takes the base turn count from the record, adds 1 if a roll on half the caster's LUCKY
		// passes, and subtracts 1 if the same roll on the target's LUCKY passes. Example: turn 3,
		// caster passes, target fails gives 4; turn 1 with only the target passing gives 0, which
		// becomes 1.
		int rate = getInstance(quest.battleLog.getContext()).getMagicRecord(magicType).turn
				+ (AppUtils.isAbovePercentRoll(caster.getParam(Param.LUCKY) / 2) ? 1 : 0)
				- (AppUtils.isAbovePercentRoll(target.getParam(Param.LUCKY) / 2) ? 1 : 0);
		return rate == 0 ? 1 : rate;
	}

	private void loadMagicTable(Context context) {
		// Makes repeated calls a no-op, so the table is read at most once per instance.
		if (magics != null) {
			return;
		}
		magics = new ArrayList<MagicRecord>();
		int count = 0;
		for ( String[] row : lib.csv.asset.io.CsvAssetReader.readAll(context, "magic.csv") ) {
			count++;
			// Reset for every row, because columns are mapped by position through the CsvColumn
			// ordinals.
			CsvColumn columnType = CsvColumn.DUMMY_NAME;
			// The first row is a header and is skipped.
			if ( count <= 1 ) {
				continue;
			}
			MagicRecord record = new MagicRecord();
			for ( String value : row ) {
				// Cells beyond TURN are ignored; a row with fewer cells leaves the missing fields
				// at 0.
				if (columnType==CsvColumn.MAX) {break;}
				switch(columnType) {
				case ID: record.magicId=AppUtils.parseInt(value); break;
				case MP: record.mp    =AppUtils.parseInt(value); break;
				case TURN: record.turn   =AppUtils.parseInt(value); break;
				}
				if ( value.length() == 0 ) {
					// DEBUG
				}
				columnType=CsvColumn.values()[columnType.ordinal() + 1];
			}
			// Records are appended in file order, and that order must match MagicType, starting
			// with NONE.
			magics.add(record);
		}
		// Uses the first data row; with no data rows, ArrayList.get(0) throws.
		MagicManager.defaultMagic = magics.get(0);
	}

	/**
	 * With all set, returns every opponent from BattleEngine.collectOpponents; otherwise returns a
	 * list with the single findTarget result, or an empty list when that is null.
	 */
	private static ArrayList<PartyMember> collectTargets(Quest2 quest, PartyMember member, boolean all) {
		ArrayList<PartyMember> targets;
		if ( all ) {
			targets = BattleEngine.collectOpponents(quest, member, false);
		} else {
			targets = new ArrayList<PartyMember>();
			PartyMember opponent = BattleEngine.findTarget(quest, member);
			if ( opponent != null ) {
				targets.add(opponent);
			}
		}
		return targets;
	}

	private PartyMember findWeakestAlly(Quest2 quest, PartyMember caster) {
		// A caster with INTELLIGENCE below 10, or a confused one, does not search for the weakest
		// ally and uses BattleEngine.chooseTarget instead.
		if ( (caster.getParam(Param.INTELLIGENCE) < 10)
		 || (caster.isConfused()) ) {
			// Don't insist magic
			return BattleEngine.chooseTarget(quest, caster, true);
		}

		ArrayList<PartyMember> members = quest.partyMembers;
		// Low-rank casters heal their own side, the battle monsters, instead of the party.
		if ( caster.isLowRank() ) {
			members = quest.battleMonsters;
		}

		ArrayList<PartyMember> livingMembers = new ArrayList<PartyMember>();
		for (PartyMember member : members) {
			if ( !member.isDead() ) {
				livingMembers.add(member);
			}
		}
		// Returns null when no member on that side is alive.
		if ( livingMembers.size() == 0 ) {
			return null;
		}

		// Sorts by HP percent in ascending order, so the first element is the most hurt.
		// Collections.sort is stable, so ties keep list order. Example: 80%, 20%, 20% returns the
		// first 20% member.
		Collections.sort(
			livingMembers,
			new Comparator<PartyMember>() {
				public int compare(PartyMember lhs, PartyMember rhs) {
					float lhsLife = lhs.getHpPercent();
					float rhsLife = rhs.getHpPercent();
					return lhsLife < rhsLife ? -1 : lhsLife > rhsLife ? 1 : 0;
				}
			 }
		);
		return livingMembers.get(0);
	}

	private void updateLogLevel(Quest2 quest, PartyMember caster) {
		// Default is BATTLE_OWN; low rank becomes BATTLE, and outside battle INFO overrides both
		// because it is checked last.
		GameLog.LogType logType = GameLog.LogType.BATTLE_OWN;
		if ( caster.isLowRank() ) {
			logType = GameLog.LogType.BATTLE;
		}
		if ( ! quest.battleFlag ) {
			logType = GameLog.LogType.INFO;
		}
		quest.battleLog.setLogType(logType);
	}

	public MagicRecord getMagicRecord(MagicType magicType) {
		// Indexes by ordinal, so this relies on the row-order rule of loadMagicTable.
		return magics.get(magicType.ordinal());
	}

	static MagicRecord defaultMagic;

	/**
	 * magic.csv column layout in order: name, id, description, MP cost, turns. MAX ends the
	 * mapping.
	 */
	enum CsvColumn {
		DUMMY_NAME,
		ID,
		DUMMY_DESC,
		MP,
		TURN,
		MAX
	}

	// きゅうけつ
	public boolean castSuckingBlood(Quest2 quest, PartyMember caster) {
		final MagicType magicType = MagicType.SUCKING_BLOOD;
		// The target is checked before MP is spent, so a missing target costs nothing.
		PartyMember opponent = BattleEngine.findTarget(quest, caster);
		if ( opponent == null ) { return false; }
		if ( !consumeMp(caster, magicType) ) { return false; }
		int casterAttack = caster.getParam(Param.ATTACK);
		// Drains the caster's ATTACK, capped at the target's HP. Example: attack 12 against HP 5
		// drains 5, and the caster gains exactly that.
		int drainedPoint = casterAttack > opponent.getParam(Param.HP) ?
								opponent.getParam(Param.HP) : casterAttack;
		opponent.subtractParam(Param.HP, drainedPoint);
		caster.addParam(Param.HP, drainedPoint);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addLog(R.string.log_format_magic_sucking_blood,
									caster.name,
									caster.getSpellName(quest, magicType),
									opponent.name,
									drainedPoint);
		// Runs after the drain log, so any knockout message follows it.
		BattleEngine.checkKnockout(quest, opponent);
		return true;
	}

	public boolean castMagicAttack(Quest2 quest, PartyMember caster,
									MagicType magicType,
									int immuneId, int valueMsgId,
									Param valueType) {
		return castMagicAttackAll(quest, caster,
									magicType,
									immuneId, valueMsgId,
									valueType,
									false);
	}

	/**
	 * Applies a turn-count status (valueType) to one or all opponents. valueMsgId and immuneId are
	 * the per-target message formats.
	 */
	public boolean castMagicAttackAll(Quest2 quest, PartyMember caster,
										MagicType magicType,
										int immuneId, int valueMsgId,
										Param valueType, boolean all) {
		ArrayList<PartyMember> targets = collectTargets(quest, caster, all);
		if ( targets.size() == 0 ) { return false; }
		if ( !consumeMp(caster, magicType) ) { return false; }
		// Only casters that are neither low nor high rank must pass the success roll; the wider
		// spread (arrange 30) makes the all-target version harder.
		if ( !(caster.isLowRank()) && !(caster.isHighRank()) ) {
			if ( !rollMagicSuccess(quest, caster,
									magicType,
									Param.INTELLIGENCE,
									Param.LUCKY, Param.SPIRITUALITY,
									all ? 30 : 10,
									10, 40, true) ) {
				// A failed roll still returns true: MP is already spent and rollMagicSuccess has
				// logged the failure, so the turn counts as used.
				return true;
			}
		}

		String memo = quest.battleLog.formatString(R.string.log_format_magic_attack_common_first,
													caster.name,
													caster.getSpellName(quest, magicType));

		boolean actionDone = false;
		for(PartyMember opponent : targets) {
			if ( opponent == null ) continue;
			int logId;
			if ( opponent.isImmune(magicType) ) {
				logId = immuneId;
			} else {
				// Overwrites the status with the calcRate turn count, not adding to it, so
				// recasting resets the duration.
				opponent.setParam(valueType, calcRate(magicType, quest, caster, opponent));
				logId = valueMsgId;
			}
			memo += quest.battleLog.formatString(logId, opponent.name);
			// Set for any non-null target, immune ones included, so the method returns true
			// whenever the list held a real member.
			actionDone = true;
		}
		updateLogLevel(quest, caster);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addEntry(memo);
		return actionDone;
	}

	// Rolls whether the spell succeeds, based on the caster's stats
	public boolean rollMagicSuccess(Quest2 quest, PartyMember caster, MagicType magicType,
								Param param1, Param param2, Param param3,
								int arrange, int lowBoundary, int highBoundary,
								boolean showFailureLog) {
		if ( caster.isLowRank() ) { return true; } // Low rank is always OK
		int rateBias = 100;

		// The base is param1. A random bonus below (param2 + param3) / 10 is added, and that same
		// tenth also raises the success chance in each tier.
		int statPoint = caster.getParam(param1);
		int addPoint = ( caster.getParam(param2) +
						 caster.getParam(param3) ) / 10;
		if ( addPoint > 0 ) {
			statPoint += AppUtils.randomInt(addPoint);
		}
		// Tiers are arrange + k * lowBoundary for k = 0..4, adding 5, 30, 46, 55 or 59. A stat at
		// or above the top tier keeps rateBias at 100. Example: arrange 10, low 10, high 40, INT
		// 25, LUCKY 20, SPIRIT 30 gives addPoint 5. A random draw of 2 makes statPoint 27, which
		// is below 30, so the rate is 5 + 46 + 40 = 91.
		if ( statPoint < lowBoundary * 0 + arrange ) {
			addPoint += 5;
			rateBias = addPoint + highBoundary;
		} else if ( statPoint < lowBoundary * 1 + arrange ) {
			addPoint += 30;
			rateBias = addPoint + highBoundary;
		} else if ( statPoint < lowBoundary * 2 + arrange ) {
			addPoint += 46;
			rateBias = addPoint + highBoundary;
		} else if ( statPoint < lowBoundary * 3 + arrange ) {
			addPoint += 55;
			rateBias = addPoint + highBoundary;
		} else if ( statPoint < lowBoundary * 4 + arrange ) {
			addPoint += 59;
			rateBias = addPoint + highBoundary;
		}
		boolean result = AppUtils.isAbovePercentRoll(rateBias);
		AppUtils.logDebugObject(this, caster.name + ":" + caster.getSpellName(quest, magicType) + " rate:" + rateBias + ": result =" + result);
		// Log type and icon are set on every failure, but the entry is written only when
		// showFailureLog is true, so callers can write their own message.
		if ( !result ) {
			GameLog.LogType logType = GameLog.LogType.WARNING;
			if ( caster.isLowRank() ) {
				logType = GameLog.LogType.BATTLE;
			}
			quest.battleLog.setLogType(logType);
			quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
			String failureLog = quest.battleLog.formatString(
					R.string.log_format_magic_failed, caster.name, caster.getSpellName(quest, magicType));
			if ( showFailureLog ) {
				quest.battleLog.addEntry(failureLog);
			}
		}
		return result;
	}

	public boolean stealWithAttack(Quest2 quest, PartyMember caster, PartyMember target) {
		MagicType stealType = MagicType.NONE;
		// HIGH_STEAL is checked second, so it wins when the caster has both effects.
		if ( caster.hasAction(GardenItem.StatusEffect.STEAL) ) {
			stealType = MagicType.STEAL;
		}
		if ( caster.hasAction(GardenItem.StatusEffect.HIGH_STEAL) ) {
			stealType = MagicType.HIGH_STEAL;
		}
		// This path spends no MP and returns true once a steal effect exists, whatever the
		// outcome.
		if ( stealType == MagicType.NONE ) { return false; }

		int resId = R.string.log_format_magic_steal_with_attack;
		String memo = quest.battleLog.formatString(resId, caster.name, caster.getSpellName(quest, stealType));

		if ( !(canSteal(quest, caster, target, stealType)) ) {
			resId = R.string.log_format_magic_steal_failed;
			memo += quest.battleLog.formatString(resId, caster.name, target.name);
			AppUtils.logDebugObject(this, "stealWithAttack : failed +++++++++++++++++++++++++++");
		} else {
			ItemList cargo = target.inventory;
			if ( cargo.items.size() == 0 ) {
				resId = R.string.log_format_magic_steal_nohave;
				memo += quest.battleLog.formatString(resId, target.name);
				AppUtils.logDebugObject(this, "stealWithAttack : NO ITEM ++++++++++++++++++++++++++");
			} else {
				int index = AppUtils.randomInt(cargo.items.size());
				GardenItem item = cargo.items.get(index);

				// The item moves only when this check on the caster's inventory returns true;
				// otherwise the heavy-failure message is logged and both inventories stay
				// unchanged.
				if ( caster.inventory.isHaveItem(caster, item.itemIdOrdinal) ) {
					// The item is removed by index before being added to the caster, so it is
					// never in both inventories.
					cargo.removeItemAt(index, false);
					caster.identifyItem(quest, item);
					caster.inventory.addItem(item);
					resId = R.string.log_format_magic_steal;
				} else {
					resId = R.string.log_format_magic_steal_failed_heavy;
				}
				memo += quest.battleLog.formatString(resId, caster.name, target.name, item.getName());
			}
		}
		updateLogLevel(quest, caster);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addEntry(memo);
		return true;
	}

	public boolean canSteal(Quest2 quest, PartyMember caster, PartyMember opponent, MagicType stealType) {
		// Immunity fails the steal before any roll.
		if ( opponent.isImmune(stealType) ) { return false; }
		int baseRate = (stealType == MagicType.HIGH_STEAL) ? 10 : 0;
		// The roll is based on AGILITY plus TRAP_EVASION_RATE and SPEED. HIGH_STEAL raises
		// highBoundary from 20 to 30. The failure log is suppressed because the callers write
		// their own steal-failed line.
		boolean result = rollMagicSuccess(quest, caster, stealType,
										Param.AGILITY,
										Param.TRAP_EVASION_RATE, Param.SPEED,
										10, 10, baseRate + 20, false);
		return result;
	}

	public boolean castHeal(Quest2 quest, PartyMember healer, PartyMember target, boolean isHigh) {
		MagicType magicType = MagicType.HEAL;
		if ( isHigh ) {
			magicType = MagicType.HIGH_HEAL;
		}
		// Check healer's success possibility.
		if ( !isHigh ) {
			if ( !(healer.isLowRank()) && !(healer.isHighRank()) ) {
				if ( !rollMagicSuccess(quest, healer,
										magicType,
										Param.INTELLIGENCE,
										Param.LUCKY, Param.SPIRITUALITY,
										10, 10, 40, true) ) {
					return true;
				}
			}
		}
		// The bonus is random below (INTELLIGENCE + SPIRITUALITY) / 10. For example, 40 + 30 gives
		// a bonus under 7, so healPt is 30 to 36, plus 15 for the high heal.
		int healerSpirit = (healer.getParam(PartyMember.Param.INTELLIGENCE) +
								healer.getParam(PartyMember.Param.SPIRITUALITY)) / 10;
		if ( healerSpirit > 0 ) {
			healerSpirit = AppUtils.randomInt(healerSpirit);
		}
		int healPt = 30 + healerSpirit;
		if ( isHigh ) {
			healPt += 15;
		}
		// healPt is converted through getRatioParam against MAX_HP before it is added to HP.
		healPt = (int)target.getRatioParam(Param.MAX_HP, healPt);
		int previousLife = target.getParam(Param.HP);
		int currentLife = target.addParam(PartyMember.Param.HP, healPt);
		int stringId = R.string.log_format_magic_heal;
		if ( isHigh ) {
			stringId = R.string.log_format_magic_high_heal;
		}
		// The logged gain is the HP change that addParam reports, not healPt.
		String memo = quest.battleLog.formatString(stringId,
													healer.name, healer.getSpellName(quest, magicType),
													target.name,
													currentLife - previousLife, previousLife, currentLife);
		if ( isHigh ) {
			// HIGH ホイミは battleLog に直接書かない
			quest.memo += "\n" + memo;
		} else {
			updateLogLevel(quest, healer);
			quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
			quest.battleLog.addEntry(memo);
		}
		return true;
	}

	public boolean castFire(Quest2 quest, PartyMember caster, boolean all) {
		// Targets are gathered before MP is spent, so an empty field costs nothing.
		ArrayList<PartyMember> targets = collectTargets(quest, caster, all);
		if ( targets.size() == 0 ) { return false; }
		MagicType magicType = MagicType.FIRE;
		if ( all ) {
			magicType = MagicType.HIGH_FIRE;
		}
		if ( !consumeMp(caster, magicType) ) { return false; }
		String memo = quest.battleLog.formatString(R.string.log_format_magic_attack_common_first,
													caster.name,
													caster.getSpellName(quest, magicType));

		for(PartyMember opponent : targets) {
			if ( opponent == null ) continue;
			// Damage comes from the caster's current HP: half for the single spell and two thirds
			// for the all-target spell. Example: HP 30 gives 15 or 20.
			int damage = AppUtils.nonNegative((caster.getParam(Param.HP)) / 2);
			if ( all ) {
				damage = AppUtils.nonNegative(caster.getParam(Param.HP) * 2 / 3);
			}
			int lucky = 0;
			// The caster's luck roll (LUCKY * 2) adds 1 or 2, and the target's roll (LUCKY) takes
			// 1 or 2 away. Both can apply.
			if ( AppUtils.isAbovePercentRoll(caster.getParam(Param.LUCKY) * 2) ) {
				lucky += AppUtils.randomInt(2) + 1;
			}
			if ( AppUtils.isAbovePercentRoll(opponent.getParam(Param.LUCKY)) ) {
				lucky -= AppUtils.randomInt(2) + 1;
			}
			// Guard halves damage before luck is added; anti-fire quarters it afterwards. Example:
			// 15, guarded, gives 7; luck +2 gives 9; anti-fire gives 2.
			if ( opponent.isFlagSet( Param.TEMP_BATTLE_FLAG_GUARD ) ) {
				damage = damage / 2;
			}
			damage = AppUtils.nonNegative(damage + lucky);
			if ( opponent.hasAntiFire() ) {
				damage = damage / 4;
			}
			opponent.subtractParam(PartyMember.Param.HP, damage);
			int logId = R.string.log_format_magic_attack_fire;
			// A hit reduced to 0 uses the failed-fire message.
			if ( damage == 0 ) {
				logId = R.string.log_format_magic_attack_fire_failed;
			}
			memo += quest.battleLog.formatString(logId,
												opponent.name,
												damage);
			AppUtils.logDebugRaw("fire", opponent.name + " HP:" + opponent.getParam(Param.HP));
		}
		updateLogLevel(quest, caster);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addEntry(memo);
		// Knockouts are checked only after the whole spell is logged, so its entry comes first;
		// the caster is never checked here.
		for (PartyMember opponent : targets) {
			if ( opponent == null ) continue;
			if ( caster != opponent ) {
				BattleEngine.checkKnockout(quest, opponent);
			}
		}
		return true;
	}

	public boolean consumeMp(PartyMember caster, MagicType type) {
		MagicRecord record = getMagicRecord(type);
		// MP is deducted only when the full cost is available; otherwise nothing changes and false
		// is returned.
		if ( caster.getParam(Param.MP) >= record.mp ) {
			caster.subtractParam(Param.MP, record.mp);
			return true;
		}
		return false;
	}

	// Attack that ignores the target's defence
	public boolean attackDefThrough(Quest2 quest, PartyMember caster) {
		PartyMember opponent = BattleEngine.findTarget(quest, caster);
		int lucky = 0;
		if ( opponent == null ) { return false; }
		final MagicType magicType = MagicType.DEF_THROUGH;
		if ( !consumeMp(caster, magicType) ) { return false; }
		// Starts from getAttackPower with no defence term.
		int damage = AppUtils.nonNegative(caster.getAttackPower());
		if ( AppUtils.isAbovePercentRoll(caster.getParam(Param.LUCKY) * 2) ) {
			lucky = 1;
		}
		// Luck moves the damage by -1, 0 or +1: the caster's roll gives 1, and the target's roll
		// takes 1 away.
		int luckyBalance = AppUtils.isAbovePercentRoll(opponent.getParam(Param.LUCKY)) ? lucky - 1 : lucky;
		int finalDamage = AppUtils.nonNegative(
				(opponent.isFlagSet( Param.TEMP_BATTLE_FLAG_GUARD ) ? damage / 2 : damage) + luckyBalance);
		opponent.subtractParam(Param.HP, finalDamage);
		int logId = finalDamage == 0 ? R.string.log_format_magic_attack_failed : R.string.log_format_magic_attack;
		// Always logged as BATTLE, unlike the spells that go through updateLogLevel.
		quest.battleLog.setLogType(GameLog.LogType.BATTLE);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addLog(logId,
									caster.name,
									caster.getSpellName(quest, magicType),
									opponent.name,
									finalDamage);
		AppUtils.logDebugRaw("attackDefThrough", opponent.name + " HP:" + opponent.getParam(Param.HP));
		if ( caster != opponent ) {
			BattleEngine.checkKnockout(quest, opponent);
		}
		return true;
	}

	/**
	 * Any one of dead, asleep, paralyzed, bound or confused stops the member from acting.
	 */
	static public boolean canAct(PartyMember member) {
		return !(member.isDead() || member.isAsleep() || member.isParalyzed()
				|| member.isBound() || member.isConfused());
	}

	/**
	 * Ordinals index magic.csv rows, so entries and file rows must stay in the same order.
	 */
	enum MagicType {
		NONE,
		POISON,			// 毒
		PARALYSIS,		// 麻痺
		SLEEP,			// 睡眠
		DEF_THROUGH,	// 守備高貫通攻撃
		BINDING,		// しばり
		FIRE,
		SUCKING_BLOOD,	// きゅうけつ
		CONFUSE,
		RUNAWAY,		// とんずら
		HEAL,			// ヒール
		STEAL,
		BLIND,
		AID,
		ELIXIR,
		HIGH_POISON,
		HIGH_PARALYSIS,
		HIGH_SLEEP,
		HIGH_FIRE,
		HIGH_CONFUSE,
		HIGH_HEAL,
		HIGH_AID,
		HIGH_ELIXIR,
		HIGH_STEAL,
		GUARD,
		MAX
	}

	public boolean castFireMagic(Quest2 quest, PartyMember caster) {
		return castFire(quest, caster, false);
	}

	public boolean castSteal(Quest2 quest, PartyMember caster, boolean all) {
		// Each target gets its own canSteal roll, and an item is taken at random from its
		// inventory.
		ArrayList<PartyMember> targets = collectTargets(quest, caster, all);
		if ( targets.size() == 0 ) { return false; }
		MagicType magicType = MagicType.STEAL;
		if ( all ) {
			magicType = MagicType.HIGH_STEAL;
		}
		if ( !consumeMp(caster, magicType) ) { return false; }

		int resId = R.string.log_format_magic_attack_common_first;
		String memo = quest.battleLog.formatString(resId,
													caster.name,
													caster.getSpellName(quest, magicType));

		// The result is always true after MP is spent, even if every target resisted.
		for(PartyMember opponent : targets) {
			if ( opponent == null ) continue;

			// Steal procedure
			if ( !(canSteal(quest, caster, opponent, magicType)) ) {
				resId = R.string.log_format_magic_steal_failed;
				memo += quest.battleLog.formatString(resId, caster.name, opponent.name);
			} else {
				ItemList cargo = opponent.inventory;
				if ( cargo.items.size() == 0 ) {
					resId = R.string.log_format_magic_steal_nohave;
					memo += quest.battleLog.formatString(resId, opponent.name);
				} else {
					int index = AppUtils.randomInt(cargo.items.size());
					GardenItem item = cargo.items.get(index);

					if ( caster.inventory.isHaveItem(caster, item.itemIdOrdinal) ) {
						cargo.removeItemAt(index, false);
						caster.inventory.addItem(item);
						resId = R.string.log_format_magic_steal;
					} else {
						resId = R.string.log_format_magic_steal_failed_heavy;
					}
					memo += quest.battleLog.formatString(resId, caster.name, opponent.name, item.getName());
				}

			}
		}
		updateLogLevel(quest, caster);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addEntry(memo);
		return true;
	}

	public boolean castRunaway(Quest2 quest, PartyMember caster) {
		final MagicType magicType = MagicType.RUNAWAY;
		if ( !consumeMp(caster, magicType) ) { return false; }
		// The escape chance is 90 plus a tenth of LUCKY; for example, LUCKY 50 gives 95.
		int runawayRate = 90 + caster.getParam(Param.LUCKY) / 10;

		quest.battleLog.setIconType(GameLog.LogIcon.BATTLE);
		int resId;
		if ( caster.isLowRank() ) {
			quest.battleLog.setLogType(GameLog.LogType.BATTLE);
			if ( AppUtils.isAbovePercentRoll(runawayRate) ) {
				// A fleeing monster is removed from both battleMonsters and battleTurnMembers.
				quest.battleMonsters.remove(caster);
				// If the fleeing monster came earlier in the turn order, the index is decremented
				// so the member who was next is not skipped. Example: order A, B, C with index 2
				// and A fleeing leaves B, C with index 1, still at C.
				int turnPos = quest.battleTurnMembers.indexOf(caster);
				if ( turnPos >= 0 && turnPos < quest.battleTurnIndex ) { quest.battleTurnIndex--; }
				quest.battleTurnMembers.remove(caster);
				resId = R.string.log_format_magic_runaway;
			} else {
				resId = R.string.log_format_magic_runaway_failed;
			}
		} else {
			if ( AppUtils.isAbovePercentRoll(runawayRate) ) {
				// A party escape does not remove anyone; it raises notifyFlag and logs as INFO.
				quest.notifyFlag = true;
				quest.battleLog.setLogType(GameLog.LogType.INFO);
				resId = R.string.log_format_battle_escape_success;
			} else {
				quest.battleLog.setLogType(GameLog.LogType.BATTLE);
				resId = R.string.log_format_battle_escape_failed;
			}
		}
		quest.battleLog.addLog(resId, caster.name, caster.getSpellName(quest, magicType));
		return true;
	}

	public boolean castAid(Quest2 quest, PartyMember caster, boolean all) {
		ArrayList<PartyMember> targets = new ArrayList<PartyMember>();
		// Without other members the method returns before MP is spent.
		if ( !(quest.collectOtherMembers(null, targets)) ) {
			return false;
		}
		MagicType magicType = MagicType.AID;
		if ( all ) {
			magicType = MagicType.HIGH_AID;
		} else {
			// Replace targets
			PartyMember choice = targets.get(AppUtils.randomInt(targets.size()));
			targets.clear();
			targets.add(choice);
		}
		if ( !consumeMp(caster, magicType) ) { return false; }

		boolean actionDone = false;
		int resId = R.string.log_format_aid;
		String memo = quest.battleLog.formatString(resId, caster.name, caster.getSpellName(quest, magicType));
		for (PartyMember member : targets) {
			// clearCounts is applied without a success roll.
			member.clearCounts();
			memo += "\n" + quest.battleLog.formatString(R.string.log_format_aid_target,
													member.name);
			actionDone = true;
		}
		updateLogLevel(quest, caster);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addEntry(memo);
		return actionDone;
	}

	public boolean castHighHeal(Quest2 quest, PartyMember caster) {
		final MagicType ALL = MagicType.HIGH_HEAL;
		// One roll covers the whole group (arrange 30). On failure the method still returns true
		// and the failure is already logged.
		if ( !(caster.isLowRank()) && !(caster.isHighRank()) ) {
			if ( !rollMagicSuccess(quest, caster,
									ALL,
									Param.INTELLIGENCE,
									Param.LUCKY, Param.SPIRITUALITY,
									30, 10, 40, true) ) {
				return true;
			}
		}
		int resId = R.string.log_format_magic_high_heal_start;
		// Resets quest.memo with the opening line; each castHeal call below appends one line.
		quest.memo = quest.battleLog.formatString(resId, caster.name, caster.getSpellName(quest, ALL));
		ArrayList<PartyMember> targets = quest.partyMembers;
		// A low-rank caster heals the monster side.
		if ( caster.isLowRank() ) {
			targets = quest.battleMonsters;
		}
		for (PartyMember member : targets) {
			if ( member.isDead() ) {
				// 死んでるヒトは放置！
				continue;
			}
			// Dead members are skipped, and each castHeal call runs with isHigh true, so no
			// further rolls or separate log entries occur.
			castHeal(quest, caster, member, true);
		}
		updateLogLevel(quest, caster);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addEntry(quest.memo);
		return true;
	}

	public boolean castElixirAuto(Quest2 quest, PartyMember caster, boolean all) {
		return castElixir(quest, caster, null, all);
	}

	public boolean castElixir(Quest2 quest, PartyMember caster, PartyMember assignTarget, boolean all) {
		ArrayList<PartyMember> targets = new ArrayList<PartyMember>();
		// Only dead members are candidates; with none, the method returns before MP is spent.
		if ( !(quest.collectOtherDead(null, targets)) ) {
			// 対象がいない
			return false;
		}
		MagicType magicType = MagicType.ELIXIR;
		if ( all ) {
			magicType = MagicType.HIGH_ELIXIR;
		} else {
			// Replace array targets with random choice
			PartyMember choice = assignTarget!=null ? assignTarget : targets.get(AppUtils.randomInt(targets.size()));
			targets.clear();
			targets.add(choice);
		}

		if ( !consumeMp(caster, magicType) ) { return false; }

		int resId = R.string.log_format_elixir;
		String memo = quest.battleLog.formatString(resId, caster.name, caster.getSpellName(quest, magicType));

		for (PartyMember member : targets) {

			// CHECK IF SUCCESS
			if ( ! rollMagicSuccess(quest, caster, magicType,
								Param.INTELLIGENCE,
								Param.PLUS_SPIRITUALITY, Param.LUCKY,
								10, 10, all ? 30 : 20, false) ) {
				if ( ! rollMagicSuccess(quest, caster, magicType,
									Param.LUCKY,
									Param.PLUS_SPIRITUALITY, Param.CHARM,
									10, 10, all ? 30 : 20, false) ) {
					resId = R.string.log_format_elixir_target_failure;
					memo += quest.battleLog.formatString(resId, member.name);
					continue;
				}
			}

			// RECOVER SELECTED ONE
			int recoveredLife = (int)(member.getRatioParam(
								Param.MAX_HP,
								25 * (1 + (all?1:0))
								));
			recoveredLife = recoveredLife + AppUtils.randomInt(member.getParam(Param.LUCKY) / 10);
			member.setParam(Param.HP, recoveredLife);

			// CLEAR ALL BAD STATUS
			member.clearCounts();

			memo += "\n";
			resId = R.string.log_format_elixir_target;
			memo += quest.battleLog.formatString(resId, member.name);
		}
		updateLogLevel(quest, caster);
		quest.battleLog.setIconType(GameLog.LogIcon.MAGIC);
		quest.battleLog.addEntry(memo);
		// Returns true even when every target failed.
		return true;
	}

	// ババっと回復魔法
	public boolean castHealAuto(Quest2 quest, PartyMember caster, boolean isHighHeal) {
		// Middle-rank casters use the default battle RecoveryRule instead of this logic.
		if ( !caster.isLowRank() && !caster.isHighRank() ) {
			return RecoveryRule.createBattleDefault().execute(quest, caster);
		}
		PartyMember healTarget = findWeakestAlly(quest, caster);
		if ( healTarget == null ) {
			return false;
		}
		final int healThresholdPercentt = 50;
		// Healing is skipped while the weakest ally is above 50% HP. Example: 60% returns false
		// with no MP spent.
		if ( healTarget.getHpPercent() > healThresholdPercentt ) {
			return false;
		}
		MagicType magicType = MagicType.HEAL;
		if ( isHighHeal ) magicType = MagicType.HIGH_HEAL;
		// MP is spent here, because neither castHighHeal nor castHeal spends it.
		if ( !consumeMp(caster, magicType) ) {
			return false;
		}
		if ( isHighHeal ) {
			return castHighHeal(quest, caster);
		}
		return castHeal(quest, caster, healTarget, isHighHeal);
	}

	public boolean castStealOnce(Quest2 quest, PartyMember caster) {
		return castSteal(quest, caster, false);
	}

}
