/*
 * Runs turn-based battles for a quest, with all battle state kept on the shared Quest2 object. One
 * of the start methods fills battleMonsters and calls buildTurnOrder, which merges party members
 * and monsters into battleTurnMembers sorted by speed and resets battleTurnIndex. The caller then
 * calls executeBattle once per actor until it returns false. Each actor's turn runs status upkeep,
 * then escape, magic or a normal attack. Target choice, damage and knockout checks feed back into
 * the same lists, and the static lastTarget carries the party's previous target from one call to
 * the next.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.valsadex.app.gardendiary.GameLog.LogIcon;
import jp.valsadex.app.gardendiary.GameLog.LogType;
import jp.valsadex.app.gardendiary.ItemInfo.ItemCategory;
import jp.valsadex.app.gardendiary.PartyMember.Param;

public class BattleEngine {
	/**
	 * Holds 52 suffix letters, uppercase then lowercase, indexed by suffixName to tell apart
	 * monsters that share a name.
	 */
	private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * Set only when a non-low-rank attacker picks a target, and read by the FOLLOW target rule.
	 * Being static, it is shared by every quest, so each start method clears it to keep a target
	 * from carrying into a new battle.
	 */
	private static PartyMember lastTarget;

	/**
	 * Picks the single monster for a boss floor (through ExterminationQuest) or rolls one from the
	 * floor's weighted table. Either way it hands off to startBossEncounter, so the fight always
	 * has exactly one monster and the boss-style flags.
	 */
	public static void prepareBattle(Context context, Quest2 info){
		if (info.dungeon.isBoss()) {
			ExterminationQuest quest_data = new ExterminationQuest(context);
			quest_data.assignDungeon(info);
		} else {
			WeightedTable table = DungeonTables.getMonsterParData(info.dungeonType, info.currentFloor);
			info.monsterId = table.rollValue();
			info.monsterData = MonsterTable.getInstance(context).getMonster(info.monsterId);
		}
		startBossEncounter(context, info, true);
	}

	/**
	 * Sets up a one-monster battle from info.monsterId. finishedFlag is set true here but not in
	 * startEncounter; tryEscape reads it to block party escape and to make monsters less likely to
	 * flee.
	 */
	public static void startBossEncounter(Context context, Quest2 info, boolean isDebugMode){
		info.notifyFlag = false;
		info.battleFlag = true;
		info.finishedFlag = true;
		lastTarget = null;

		// createMonsterScaled builds the monster from the id chosen earlier, so monsterId must be
		// set before this call.
		PartyMember enemy = MonsterTable.createMonsterScaled(context, info.monsterId, info, isDebugMode);
		// Clears battleMonsters first so that monsters from an earlier battle are not merged into
		// the turn order.
		info.battleMonsters.clear();
		info.battleMonsters.add(enemy);

		info.battleLog.setIconType(LogIcon.BATTLE);
		info.battleLog.setLogType(LogType.WARNING);
		info.battleLog.addEntry(info.battleLog.formatString(R.string.log_format_battle_encount_monster_boss, enemy.name));

		buildTurnOrder(info, false);
	}

	public static void startEncounter(Context context, Quest2 questInfo){
		questInfo.notifyFlag = false;
		questInfo.battleFlag = true;
		lastTarget = null;

		//敵選定
		WeightedTable table = DungeonTables.getMonsterParData(questInfo.dungeonType, questInfo.currentFloor);
		// The monster count comes from the table's total weight, so floors with heavier tables can
		// produce larger groups.
		int battle_monster_count = AppUtils.randomInt(table.totalWeight) + 1; //1体以上遭遇

		//敵データ登録
		questInfo.battleMonsters.clear();
		// Maps each base name to how many earlier copies were seen: 0 for the first, 1 for the
		// second, and so on. The key is read before any suffix is added, so copies still match.
		HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
		// Trace for three slimes: the first is stored as "slime" (count 0). The second has count
		// 1, so the first is renamed "slimeA" and the second becomes "slimeB". The third has count
		// 2 and becomes "slimeC".
		for(int ix=0; ix < battle_monster_count; ix++){
			PartyMember enemy = MonsterTable.createMonster(context, table.rollValue(), questInfo);
			int monster_count = 0;
			if(hashmap.get(enemy.name) == null){
				monster_count = 0;
			} else {
				monster_count = hashmap.get(enemy.name).intValue() + 1;
			}
			hashmap.put(enemy.name, monster_count);

			// Only the second copy triggers the rename, so a lone monster keeps its plain name.
			if(monster_count == 1){
				// 2体目が出現したら1体目にも "A" を付ける。
				renameDuplicate(questInfo.battleMonsters, enemy.name);
			}
			if(monster_count >= 1){
				// B,C…を付与。
				enemy.name = suffixName(enemy.name, monster_count);
			}
			questInfo.battleMonsters.add(enemy);
		}

		//ログ
		String log = "";
		// Joins one encounter line per monster with newlines, so the whole group goes into a
		// single log entry.
		for(PartyMember enemy: questInfo.battleMonsters){
			if (log.length() > 0) {
				log += "\n";
			}
			log += (questInfo.battleLog.formatString(R.string.log_format_battle_encount_monster, enemy.name));
		}
		questInfo.battleLog.setIconType(LogIcon.BATTLE);
		questInfo.battleLog.setLogType(LogType.BATTLE);
		questInfo.battleLog.addEntry(log);

		// Passing false sorts the new list by speed and restarts the turn index at zero.
		buildTurnOrder(questInfo, false);
	}

	/**
	 * 敵リスト（list_enemy_char）から最初にみつかった、一致する名前の項目に "A" を付けた名前を設定する。
	 * @param list_enemy_char 敵テンポラリデータ
	 * @param name 名前
	 */
	private static void renameDuplicate(ArrayList<PartyMember> list_enemy_char, String name) {
		// Compares against the unsuffixed name. Only a monster still bearing the bare name
		// matches, which is the first copy.
		for (PartyMember enemy: list_enemy_char) {
			if (enemy.name.compareTo(name) == 0) {
				enemy.name = suffixName(name, 0);
				break;	// 最初に見つかったものだけ。
			}
		}
	}

	/**
	 * n体目の敵に、"A"→"B"→"C"→…"Z"→"a"→"b"…→"z"のどれかをつけた名前を返す。
	 * @param name 元の名前
	 * @param index n体目の指定。
	 */
	private static String suffixName(String name, int index) {
		// The modulo wraps the index, so a 53rd copy (index 52) gets "A" again.
		return String.format("%s%s", name, alphabet.charAt(index%52));	// 52文字の組み合わせ、A～Z、a～zの順。
	}

	/**
	 * Keeps only the targets that this attacker's estimated hit would bring to 0 HP or below. The
	 * estimate is calcDamageWithVariance without the luck roll and ignores criticals. For example,
	 * a target with 8 HP is kept when the estimate is 8 or more. The result can be empty.
	 */
	public static ArrayList<PartyMember> filterLethalTargets(ArrayList<PartyMember> list_target, PartyMember member) {
		ArrayList<PartyMember> list_filter = new ArrayList<PartyMember>();
		for (PartyMember target : list_target) {
			int dmg = calcDamageWithVariance(member, target, false);
			if (target.getParam(Param.HP) - dmg <= 0) {
				list_filter.add(target);
			}
		}
		return list_filter;
	}

	/**
	 * Returns a one-element list holding the lowest-HP target, or the highest when descending is
	 * true. It returns null for an empty list, which chooseTarget treats as "no pick" and replaces
	 * with the weighted list.
	 */
	public static ArrayList<PartyMember> pickTargetByHp(ArrayList<PartyMember> list_target, final boolean descending) {
		if (list_target.size() == 0)
			return null;

		//HPの比較
		class MyComparator implements Comparator<PartyMember>{
			@Override
			public int compare(PartyMember o1, PartyMember o2) {
				int hp1 = o1.getParam(Param.HP);
				int hp2 = o2.getParam(Param.HP);

				// Equal HP compares as 0. Collections.sort is stable, so tied targets keep their
				// order from battleTurnMembers.
				if (hp1 == hp2) {
					return 0;
				} else if (descending) {
					if (hp1 > hp2) {
						return -1;
					} else {
						return 1;
					}
				} else {
					if (hp1 < hp2) {
						return -1;
					} else {
						return 1;
					}
				}
			}
		}
		// Sorts the caller's list in place. chooseTarget passes the fresh list from
		// collectOpponents, so battleTurnMembers is not reordered.
		Collections.sort(list_target, new MyComparator());  //並び替え

		ArrayList<PartyMember> list = new ArrayList<PartyMember>();
		list.add(list_target.get(0));	// descending のときも0番目。
		return list;
	}

	/**
	 * Builds a lottery list in which each candidate appears TEMP_BATTLE_TARGET_WEIGHT times, so a
	 * uniform pick favours heavier weights. Both sides' weights are refreshed first. With 3 party
	 * members and 2 monsters, each party member appears 3 times and each monster 2 times.
	 */
	public static ArrayList<PartyMember> buildWeightedList(Quest2 info, ArrayList<PartyMember> list_battle) {
		ArrayList<PartyMember> list_target = new ArrayList<PartyMember>();
		setTargetWeights(info.partyMembers);
		setTargetWeights(info.battleMonsters);
		for(PartyMember target: list_battle){
			for(int ix2 = 0; ix2 < target.getParam(Param.TEMP_BATTLE_TARGET_WEIGHT); ix2++){
				list_target.add(target);
			}
		}
		return list_target;
	}

	/**
	 * Lists living members of the attacker's opposing side, based on isLowRank. enemy_set true
	 * collects members that are not low rank; false collects low-rank ones. list_target_set flips
	 * the side, and confusion may flip it again.
	 */
	public static ArrayList<PartyMember> collectOpponents(Quest2 info, PartyMember member, boolean list_target_set) {
		ArrayList<PartyMember> list_target = new ArrayList<PartyMember>();
		boolean enemy_set = member.isLowRank();
		if(list_target_set){
			enemy_set = !enemy_set;
		}
		if(member.isConfused()){
			// For a confused attacker, a roll with 70 may swap the side it aims at, so it can
			// strike its own allies or itself.
			if(AppUtils.isAbovePercentRoll(70)){
				if(enemy_set == false){
					enemy_set = true;
				} else {
					enemy_set = false;
				}
			}
		}
		// Draws from battleTurnMembers rather than the party and monster lists, so a monster that
		// escaped (and was removed from the turn list) is no longer a candidate.
		for(PartyMember target: info.battleTurnMembers){
			if(target.isDead()){continue;}
			if(enemy_set && !target.isLowRank() ){
				list_target.add(target);
				continue;
			}
			if(!enemy_set && target.isLowRank() ){
				list_target.add(target);
				continue;
			}
		}

		return list_target;
	}

	/**
	 * 武器によるクリティカル攻撃のダメージ。ガードと睡眠中を反映する。
	 * @param member 攻撃側
	 * @param target 防御側
	 */
	private static int calcDamage(PartyMember member, PartyMember target) {
		int dmg = 0;

		//ダメージ計算
		GardenItem weapon = member.getEquipItem(ItemCategory.WEAPON);
		if (weapon == null) { return 0; }
		boolean criticle = weapon.isPowerUp();
		switch (weapon.getItemId()) {
			case LOST_DIARY:
				criticle = true;
				break;
		}
		if(criticle){
			// クリティカル発生率（％）
			int count = (AppUtils.randomInt(member.getParam(Param.LUCKY)/20) + 10);
			switch (weapon.getItemId()) {
				case LOST_DIARY:
					count *= 2;
					break;
			}
			if(AppUtils.isAbovePercentRoll(count)){
				criticle = true;
			} else {
				criticle = false;
			}
		}
		if(criticle){
			// The full attack power is used, and the target's defence is not subtracted on a
			// critical.
			dmg = member.getAttackPower();	// ダメージを攻撃力と同じにする
		}

		// Guard halves before sleep doubles, so a guarding sleeper takes (power/2)*2 after integer
		// division.
		if(target.isFlagSet(Param.TEMP_BATTLE_FLAG_GUARD)){
			dmg /= 2;
		}
		if(target.isAsleep()) {
			dmg *= 2;	// 睡眠中の相手へのダメージは二倍
		}

		return dmg;
	}

	/**
	 * ガード、睡眠、ランダム補正を反映した後の最終ダメージ。
	 * @param member 攻撃者
	 * @param target 防御側
	 * @param listUp true なら幸運による±1の補正を行う。
	 */
	private static int calcDamageWithVariance(PartyMember member, PartyMember target, boolean listUp) {
		// Defence counts at half. For example, attack 20 against defence 10 gives 20 - 5 = 15, and
		// results below zero are clamped to 0.
		int basePower = member.getAttackPower() - target.getDefencePower()/2;
		basePower = AppUtils.nonNegative(basePower);
		int variance = 0;
		// Without listUp the result is deterministic, which is why filterLethalTargets can use it
		// as an estimate.
		if(listUp){
			// The attacker's luck is doubled for the +1 roll, while the target's luck is used
			// as-is for the -1 roll, so both can fire and cancel out.
			if(AppUtils.isAbovePercentRoll(member.getParam(Param.LUCKY)*2)){
				variance++;
			}
			if(AppUtils.isAbovePercentRoll(target.getParam(Param.LUCKY))){
				variance--;
			}
		}
		int dmg;
		// For example, 15 base against a guard gives 7. With variance +1 that becomes 8, and a
		// sleeping target then takes 16.
		dmg = target.isFlagSet(Param.TEMP_BATTLE_FLAG_GUARD) ? basePower/2 : basePower;
		dmg = AppUtils.nonNegative(dmg + variance);
		if(target.isAsleep()) {
			dmg *= 2;	// 睡眠中の相手へのダメージは二倍
		}
		return dmg;
	}

	/**
	 * With build_list true, rebuilds battleTurnMembers from the saved battleTurnList. Otherwise it
	 * sorts by TEMP_BATTLE_SPD and saves the new order as battleTurnList.
	 */
	private static void orderBattleList(Quest2 info, boolean build_list) {
		//リスト作成・ソート
		if (build_list) { // 保存済みの行動順でリストを組み直す。
			ArrayList<PartyMember> main_list = new ArrayList<PartyMember>();
			// The saved entries are TEMP_BATTLE_LIST_ID values. buildTurnOrder has just reassigned
			// those IDs to match positions in battleTurnMembers, so each one works as an index. An
			// index past the end (for example, after a monster escaped) is dropped.
			for (int ix : info.battleTurnList) {
				if (ix < info.battleTurnMembers.size()) {
					main_list.add(info.battleTurnMembers.get(ix));
				}
			}
			info.battleTurnMembers = main_list;

		} else {

			class MyComparator implements Comparator<PartyMember>{
				@Override
				public int compare(PartyMember o1, PartyMember o2) {
					int spd1 = o1.getParam(Param.TEMP_BATTLE_SPD);
					int spd2 = o2.getParam(Param.TEMP_BATTLE_SPD);
					// Sorts faster members first. Ties keep insertion order from buildTurnOrder,
					// so a party member goes before a monster of equal speed.
					if (spd1 == spd2) {
						return 0;
					} else if (spd1 < spd2) {
						return 1;
					} else {
						return -1;
					}
				}
			}
			Collections.sort(info.battleTurnMembers, new MyComparator());

			// Stores IDs in their sorted order, which is the order a later rebuild with build_list
			// true reproduces.
			info.battleTurnList.clear();
			for(PartyMember target: info.battleTurnMembers){
				info.battleTurnList.add(Integer.valueOf(target.getParam(Param.TEMP_BATTLE_LIST_ID)));

				if (AppUtils.debugOr(false)) {
					AppUtils.logDebugRaw("sortBattleList", String.format("%s (id:%d) SPD: %d HP:%d",
							target.name,
							target.getParam(Param.TEMP_BATTLE_LIST_ID),
							target.getParam(Param.TEMP_BATTLE_SPD),
							target.getParam(Param.HP)));
				}
			}
		}
	}

	/**
	 * 行動順に従って1人分の行動を行う。
	 * @return 戦闘が続くなら true、終了したら false。
	 */
	public static boolean executeBattle(Quest2 questInfo){
		questInfo.battleLog.setLogType(LogType.BATTLE);
		questInfo.battleLog.setIconType(LogIcon.BATTLE);

		// 行動順リストを一巡したら作り直す。
		if (questInfo.battleTurnIndex >= questInfo.battleTurnMembers.size()) {
			buildTurnOrder(questInfo, false);
		}

		// The index moves on before the action, so tryEscape can shift it back if the actor leaves
		// the list.
		PartyMember member = questInfo.battleTurnMembers.get(questInfo.battleTurnIndex);
		questInfo.battleTurnIndex ++;

		// 行動前に死亡済みか記録しておく。
		boolean is_dead_at_start = member.isDead();

		// ターンごとにガードフラグを解除。
		member.setFlag(Param.TEMP_BATTLE_FLAG_GUARD, false);

		AppUtils.logDebugRaw("Battle::execute", member.name + " HP:" + member.getParam(Param.HP));

		if(!is_dead_at_start){
			//--ステータス異常更新
			boolean is_turn_end = processStatusEffects(questInfo, member);

			if (is_turn_end) {
				// Members that are neither low nor high rank only attack, and skip even that when
				// an ATTACK_PATTERN rule applies to them. The others try escape, then magic, then
				// a plain attack, each step running only if the previous one took no action.
				if(member.isLowRank() == false && member.isHighRank() == false){
					if (questInfo.eventInfo.hasRuleTypeInGroup(RuleCard.RuleType.ATTACK_PATTERN, questInfo, member) == false) {
						performAttack(questInfo, member);
					}
				} else {
					if ( tryEscape(questInfo, member) == false) {
						if ( useMagicAction(questInfo, member) == false ) {
							performAttack(questInfo, member);
						}
					}
				}
			}
		}

		// この行動で死亡したら死亡時処理へ
		if (member.isDead() && is_dead_at_start != member.isDead()) {
			member.onDeath(questInfo);
		}

		// Party members' counters are cleared only when the battle ends, not between turns.
		if (checkBattleEnd(questInfo)) {
			questInfo.battleFlag = false;
			for(PartyMember player_char: questInfo.partyMembers){
				player_char.clearCounts();
			}
			return false;
		}

		return true;
	}

	/**
	 * ステータス異常とスタミナの更新を行う。
	 * @return 行動できるなら true。
	 */
	public static boolean processStatusEffects(Quest2 questInfo, PartyMember member) {
		// Status effects are checked in a fixed order. Blind and poison never end the turn.
		// Paralysis, binding and sleep each return false right away, so only the first of these to
		// apply ticks down on a given turn.
		if(member.isDead()){
			return false;
		}

		questInfo.battleLog.setLogType(LogType.BATTLE);

		if(member.isBlind()){
			int log;
			// Each effect's counter drops by one per turn, and a counter at or below zero after
			// the decrement ends the effect with the "end" message.
			if(member.addParam(Param.COUNT_BLIND,-1) <= 0){
				log = R.string.log_format_status_end_blind;
				questInfo.battleLog.setLogType(LogType.INFO);
			} else {
				log = R.string.log_format_status_blind;
			}
			questInfo.battleLog.addLog2(log, member.name);
		}
		if(member.isPoisoned()){	//毒ダメージ
			int log;
			int base_dmg = 1;
			int dmg = 0;

			int hp_before = member.getParam(Param.HP);
			// On the turn poison wears off no damage is dealt. While it lasts, it removes 1 HP
			// only when HP is above 1, so poison alone cannot kill.
			if(member.addParam(Param.COUNT_POISON, -1) <= 0){
				questInfo.battleLog.setLogType(LogType.INFO);
				log = R.string.log_format_status_end_poison;
			} else {

				if (member.getParam(Param.HP) > base_dmg) {
					log = R.string.log_format_status_poison;
					dmg  = member.subtractParam(Param.HP, base_dmg);
				} else {
					log = R.string.log_format_status_poison_no_damage;
				}
			}
			questInfo.battleLog.addLog(log, member.name, base_dmg, hp_before, dmg);
		}
		if(member.isParalyzed()){
			int log;
			if(member.addParam(Param.COUNT_PARALYSIS,-1) <= 0){
				log = R.string.log_format_status_end_paralysis;
				questInfo.battleLog.setLogType(LogType.INFO);
			} else {
				log = R.string.log_format_status_paralysis;
			}
			questInfo.battleLog.addLog2(log, member.name);
			return false;
		}
		if(member.isBound()){
			int log;
			if(member.addParam(Param.COUNT_BINDING,-1) <= 0){
				log = R.string.log_format_status_end_binding;
				questInfo.battleLog.setLogType(LogType.INFO);
			} else {
				log = R.string.log_format_status_binding;
			}
			questInfo.battleLog.addLog2(log, member.name);
			return false;
		}
		if(member.isAsleep()){
			int log;
			if(member.addParam(Param.COUNT_SLEEP,-1) <= 0){
				log = R.string.log_format_status_end_sleep;
				questInfo.battleLog.setLogType(LogType.INFO);
			} else {
				log = R.string.log_format_status_sleep;
			}
			questInfo.battleLog.addLog2(log, member.name);
			return false;
		}
		if(member.isConfused()){	//混乱時SP消費なし
			int log;
			if(member.addParam(Param.COUNT_CONFUSE,-1) <= 0){
				log = R.string.log_format_status_end_confuse;
				questInfo.battleLog.setLogType(LogType.INFO);
				questInfo.battleLog.addLog2(log, member.name);

			} else {
				log = R.string.log_format_status_confuse_normal;
				String log_text = questInfo.battleLog.formatString(log, member.name);

				//暴走
				if(AppUtils.isAbovePercentRoll(33)){
					log_text += "\n";
					log_text += questInfo.battleLog.formatString(R.string.log_format_status_confuse, member.name, questInfo.battleLog.getFormat(R.array.status_confuse));
					questInfo.battleLog.setLogType(LogType.INFO);
					questInfo.battleLog.addEntry(log_text);
					return false;
				} else {
					questInfo.battleLog.setLogType(LogType.INFO);
					questInfo.battleLog.addEntry(log_text);
				}
			}
		} else {
			//戦闘中はスタミナを消費する。
			//スタミナが0ならHPが減る。
			if(member.getParam(Param.SP) == 0){
				int hp_before = member.getParam(Param.HP);
				int hp_after = member.subtractParam(Param.HP, 1);
				questInfo.battleLog.setIconType(LogIcon.WARNING);
				questInfo.battleLog.setLogType(LogType.WARNING);
				questInfo.battleLog.addLog(R.string.log_format_quest_minus_hp_by_stamina_zero, member.name, hp_before, hp_after);
			} else {
				// The base cost is 1 SP, plus 1 if poisoned and 1 if highly stressed.
				member.subtractParam(Param.SP, 1
						+ (member.isPoisoned() ? 1 : 0)
						+ (member.isHighStress() ? 1 : 0)
				);
				// For a poisoned, stressed member without swim or fly gear, a hard dungeon costs
				// 3 + 7 = 10 SP per turn.
				if (questInfo.dungeon.isWater()) {
					// Flying or swimming gear waives the extra water-dungeon cost.
					if ( ! member.hasFlyEquip() && ! member.hasSwimEquip() ) {
						member.subtractParam(Param.SP, 5
							+ (member.isPoisoned() ? 1 : 0)
							+ (member.isHighStress() ? 1 : 0)
						);
					}
				}
			}
		}
		// Returns false if the member died from the stamina HP loss, so no action follows.
		return !member.isDead();
	}

	private static boolean useStatusMagic(Quest2 questInfo, PartyMember member){
		// Casts whatever the member's master rolls. NONE yields false, which lets the caller fall
		// back to escape or attack.
		return applyMagicEffect(questInfo, member, member.master.rollMagicType());
	}

	/**
	 * Returns true when the turn counts as spent, so the caller makes no normal attack. Any type
	 * not listed also counts as spent, without doing anything. Single-target status spells and
	 * their HIGH all-target forms share the same resist and effect messages and set the matching
	 * status counter.
	 */
	private static boolean applyMagicEffect(Quest2 questInfo, PartyMember member, MagicManager.MagicType magicType){
		MagicManager mana = MagicManager.getInstance(questInfo.battleLog.getContext());
		switch ( magicType ) {
			default:
				return true;

			case NONE:
				return false;

			case STEAL:
				return mana.castStealOnce(questInfo, member);
			case HIGH_STEAL:
				return mana.castSteal(questInfo, member, true);

			case POISON:        return mana.castMagicAttack(questInfo, member, MagicManager.MagicType.POISON,        R.string.log_format_magic_status_registant, R.string.log_format_magic_poison,        Param.COUNT_POISON);
			case HIGH_POISON:   return mana.castMagicAttackAll(questInfo, member, MagicManager.MagicType.HIGH_POISON,   R.string.log_format_magic_status_registant, R.string.log_format_magic_poison,  Param.COUNT_POISON,      true);
			case PARALYSIS:     return mana.castMagicAttack(questInfo, member, MagicManager.MagicType.PARALYSIS,     R.string.log_format_magic_status_registant, R.string.log_format_magic_paralysis,     Param.COUNT_PARALYSIS);
			case HIGH_PARALYSIS:return mana.castMagicAttackAll(questInfo, member, MagicManager.MagicType.HIGH_PARALYSIS,      R.string.log_format_magic_status_registant, R.string.log_format_magic_paralysis, Param.COUNT_PARALYSIS,   true);
			case SLEEP:         return mana.castMagicAttack(questInfo, member, MagicManager.MagicType.SLEEP,         R.string.log_format_magic_status_registant, R.string.log_format_magic_sleep,        Param.COUNT_SLEEP);
			case HIGH_SLEEP:    return mana.castMagicAttackAll(questInfo, member, MagicManager.MagicType.HIGH_SLEEP,    R.string.log_format_magic_status_registant, R.string.log_format_magic_sleep,    Param.COUNT_SLEEP,        true);
			case BINDING:       return mana.castMagicAttack(questInfo, member, MagicManager.MagicType.BINDING,       R.string.log_format_magic_status_registant, R.string.log_format_magic_binding,       Param.COUNT_BINDING);
			case CONFUSE:       return mana.castMagicAttack(questInfo, member, MagicManager.MagicType.CONFUSE,       R.string.log_format_magic_status_registant, R.string.log_format_magic_confuse,       Param.COUNT_CONFUSE);
			case HIGH_CONFUSE:      return mana.castMagicAttackAll(questInfo, member, MagicManager.MagicType.HIGH_CONFUSE, R.string.log_format_magic_status_registant, R.string.log_format_magic_confuse,    Param.COUNT_CONFUSE,      true);
			case BLIND:         return mana.castMagicAttack(questInfo, member, MagicManager.MagicType.BLIND,         R.string.log_format_magic_status_registant, R.string.log_format_magic_blind,        Param.COUNT_BLIND);
			case DEF_THROUGH:           return mana.attackDefThrough(questInfo, member);
			case SUCKING_BLOOD:         return mana.castSuckingBlood(questInfo, member);
			case FIRE:          return mana.castFireMagic(questInfo, member);
			case HIGH_FIRE:     return mana.castFire(questInfo, member, true);
			case RUNAWAY:           return mana.castRunaway(questInfo, member);

			case HEAL:          return mana.castHealAuto(questInfo, member, false);
			case HIGH_HEAL:     return mana.castHealAuto(questInfo, member, true);
			case AID:       return mana.castAid(questInfo, member, false);
			case HIGH_AID:  return mana.castAid(questInfo, member, true);
			case ELIXIR:      return mana.castElixirAuto(questInfo, member, false);
			case HIGH_ELIXIR: return mana.castElixirAuto(questInfo, member, true);
		}
	}

	public static boolean useMagic(Quest2 questInfo, PartyMember member){
		MagicManager.MagicType magicType = member.chooseSkill(questInfo);
		switch ( magicType ) {
			case STEAL:
			case HIGH_STEAL:
				// Steal types return false here, so the member makes a normal attack instead.
				// Stealing during that attack is handled by stealWithAttack.
				return false;	// stealはここでは動作しない。
			default:
				return applyMagicEffect(questInfo, member, magicType);
		}
	}

	/**
	 * Always uses the turn. The flag halves incoming damage in both damage formulas until
	 * executeBattle clears it at this member's next turn.
	 */
	public static boolean guard(Quest2 questInfo, PartyMember member) {
		member.setFlag(Param.TEMP_BATTLE_FLAG_GUARD, true);
		prepareLog(questInfo, member);
		questInfo.battleLog.addLog2(R.string.log_format_guard, member.name);
		return true;
	}

	private static boolean useMagicAction(Quest2 questInfo, PartyMember member) {
		questInfo.battleLog.setIconType(LogIcon.MAGIC);

		// Low- and high-rank members cast from their master's random magic table, while the others
		// cast by chooseSkill.
		if (member.isLowRank()||member.isHighRank()) {
			return useStatusMagic(questInfo, member);
		} else {
			return useMagic(questInfo, member);
		}
	}

	public static PartyMember findTarget(Quest2 questInfo, PartyMember member) {
		return chooseTarget(questInfo, member, false);
	}

	/**
	 * Non-low-rank attackers go through their diaryEntries in order. The first ATTACK_SELECT rule
	 * that applies and gives a non-empty list decides the target pool. If no rule does, every
	 * attacker uses the weighted lottery list. The final pick is uniform over that list, so
	 * entries that appear more often are more likely.
	 */
	public static PartyMember chooseTarget(Quest2 questInfo, PartyMember member, boolean queue_setting){
		//攻撃対象の候補
		ArrayList<PartyMember> list_battle = collectOpponents(questInfo, member, queue_setting);

		//ターゲット抽選
		ArrayList<PartyMember> list_target = null;

		boolean enemy = member.isLowRank();
		if (enemy == false) {
			// 条件を満たすルールが見つかるまで繰り返す
			for(RuleCard rule: member.diaryEntries){
				if(rule.isType(RuleCard.RuleType.ATTACK_SELECT) && rule.execute(questInfo, member)){
					// The rule's subtype index is used directly as a TargetType ordinal. Any type
					// not handled leaves the list null, so the next rule is tried.
					TargetRule.TargetType target_type = TargetRule.TargetType.values()[rule.getSubtypeIndex()];
					switch (target_type) {
						default:
							list_target = null;
							break;
						case HP_LOW:
							list_target = pickTargetByHp(list_battle, false);
							break;
						case HP_HIGH:
							list_target = pickTargetByHp(list_battle, true);
							break;
						case FOLLOW:
							list_target = null;
							// FOLLOW keeps the previous target only if it is alive, still in the
							// turn list, and either low rank or the attacker is confused.
							// Otherwise it yields nothing and the next rule is tried.
							if (lastTarget != null) {
								if (!lastTarget.isDead()) {
									if (questInfo.battleTurnMembers.contains(lastTarget)) {
										if (lastTarget.isLowRank() || member.isConfused()) {	//混乱中は味方も対象
											list_target = new ArrayList<PartyMember>();
											list_target.add(lastTarget);
										}
									}
								}
							}
							break;
						case KILL:
							list_target = filterLethalTargets(list_battle, member);
							break;
						case RANDOM:
							list_target = buildWeightedList(questInfo, list_battle);
							break;
					}
					if(list_target != null && list_target.size() >0){
						break;
					}
				}
			}
			if(list_target == null || list_target.size() == 0){
				list_target = buildWeightedList(questInfo, list_battle);
			}

		} else {
			list_target = buildWeightedList(questInfo, list_battle);
		}

		PartyMember target = null;
		if (list_target == null) {
			AppUtils.logDebugRaw("getChoiceAttackCharcter", "list_target == null !!!!!!!!!!!!!!!!");

		} else {
			if (AppUtils.isDebug()) {
				for (PartyMember name: list_target) {
					AppUtils.logDebugRaw("getChoiceAttackCharcter", name.name);
				}
			}

			//決定
			if (list_target.size() > 0) {
				// An empty candidate list leaves target null, and performAttack then logs that
				// there is no enemy.
				target = list_target.get(AppUtils.randomInt(list_target.size()));
			}
		}

		// Only the party side records its pick, so monster attacks never change what FOLLOW
		// repeats.
		if (!member.isLowRank() && target != null){
			lastTarget = target;
		}
		return target;
	}

	/**
	 * ターゲット選定を含む通常攻撃処理。
	 * @param member 攻撃者
	 */
	public static void performAttack(Quest2 questInfo, PartyMember member) {
		// The log type depends on which side attacks, so monster attacks and the party's own
		// attacks are logged differently.
		LogType logType = member.isLowRank() ? LogType.BATTLE : LogType.BATTLE_OWN;
		questInfo.battleLog.setIconType(LogIcon.BATTLE);

		//攻撃対象
		int dmg = 0;
		PartyMember target = findTarget(questInfo, member);
		if (target == null) {
			questInfo.battleLog.setLogType(logType);
			questInfo.battleLog.addLog2(R.string.log_format_battle_attack_noenemy, member.name);
			return ;
		}

		// The blind and evasion checks are both made on the target, and either one ends the attack
		// with no damage and no steal.
		if(target.shouldMissByBlind()){
			questInfo.battleLog.setLogType(logType);
			questInfo.battleLog.addLog(R.string.log_format_battle_attack_failed_by_blind, member.name, target.name);
			return ;
		}
		if(target.tryEvade(questInfo, member)){
			questInfo.battleLog.setLogType(logType);
			questInfo.battleLog.addLog(R.string.log_format_battle_attack_blocked, member.name, target.name);
			return ;
		}

		int log = R.string.log_format_battle_attack_success;
		// A critical counts only when calcDamage returns more than 0. A guarded critical of 1
		// halves to 0, in which case a normal hit is rolled instead.
		dmg = calcDamage(member, target);
		if (dmg > 0) {
			log = R.string.log_format_battle_attack_success_evolution;
		} else {
			dmg = calcDamageWithVariance(member, target, true);
		}
		target.subtractParam(Param.HP, dmg);

		// Zero damage from either formula switches to the failure message, but HP was still
		// reduced by 0 above.
		if(dmg == 0){
			log = R.string.log_format_battle_attack_failed;
		}

		questInfo.battleLog.setLogType(logType);
		questInfo.battleLog.addLog(log, member.name, target.name, dmg);

		AppUtils.logDebugRaw("battleExecute", target.name + " HP:" + target.getParam(Param.HP));

		// Steal effects run after every hit that got past blindness and evasion, even one that
		// dealt 0.
		MagicManager.getInstance(questInfo.battleLog.getContext()).stealWithAttack(questInfo, member, target);

		// A confused member that hits itself is not checked here; executeBattle's death check
		// after the action handles it instead.
		if (member != target) {
			checkKnockout(questInfo, target);
		}
	}

	/**
	 * Matches performAttack's log setup, so other actions such as guard are logged the same way
	 * for each side.
	 */
	public static void prepareLog(Quest2 questInfo, PartyMember member) {
		//ログの種類を設定
		LogType logType = member.isLowRank() ? LogType.BATTLE : LogType.BATTLE_OWN;
		questInfo.battleLog.setIconType(LogIcon.BATTLE);
		questInfo.battleLog.setLogType(logType);
	}

	/**
	 * 味方と敵を行動順リストにまとめて並べ、戦況をログに出す。
	 * @param use_current_list true なら保存済みの行動順を使う。
	 */
	public static void buildTurnOrder(Quest2 questInfo, boolean use_current_list) {
		//行動順を初期化
		int ix2 = 0;
		// Gives each party member an ID counting up from 0, followed by each monster. Since
		// orderBattleList maps saved IDs back to positions, the party and monster lists must keep
		// the same order between calls.
		questInfo.battleTurnMembers.clear();
		for(PartyMember player: questInfo.partyMembers){
			player.setParam(Param.TEMP_BATTLE_LIST_ID, ix2);
			// Each member's speed is recalculated before orderBattleList sorts on TEMP_BATTLE_SPD.
			player.calcSpeed();
			ix2++;
			questInfo.battleTurnMembers.add(player);
		}
		for(PartyMember player: questInfo.battleMonsters){
			player.setParam(Param.TEMP_BATTLE_LIST_ID, ix2);
			player.calcSpeed();
			ix2++;
			questInfo.battleTurnMembers.add(player);
		}

		orderBattleList(questInfo, use_current_list);

		// When the saved order is reused, the current index is kept so a round in progress goes on
		// where it stopped.
		if(use_current_list == false){
			questInfo.battleTurnIndex = 0;
		}

		questInfo.battleLog.setLogType(LogType.INFO);
		questInfo.battleLog.addPartyStatusLog(questInfo.partyMembers);
		// Monster stats go to the battle log only in debug builds.
		if(AppUtils.isDebug()) {
			questInfo.battleLog.addPartyStatusLog(questInfo.battleMonsters);
		}
	}

	/**
	 * 戦闘終了の判定。
	 * @return 戦闘を終了すべきなら true。
	 */
	public static boolean checkBattleEnd(Quest2 questInfo) {
		//--戦闘結果切り替え
		boolean battle_end = false;
		int log = 0;

		int msg_id = 0;
		// notifyFlag is set by a successful party escape and consumed here, so the escape ends
		// exactly one battle.
		if(questInfo.notifyFlag){
			questInfo.notifyFlag = false;
			msg_id = R.string.log_format_battle_party_escape_success;
			battle_end = true;
		}

		//--敵が全員逃げた
		if(questInfo.battleMonsters.size() == 0){
			msg_id = R.string.log_format_battle_escape_all_monster;
			battle_end = true;
		}
		//「勝利」
		if(questInfo.battleMonsters.size() > 0 && allDead(questInfo.battleMonsters)){
			msg_id = R.string.log_format_battle_win;
			log = 1;
			battle_end = true;
		}
		//「全滅」後、戦闘結果の切り替えだけ。
		if(allDead(questInfo.partyMembers)){
			battle_end = true;
		}

		//ログ
		if(msg_id != 0){
			questInfo.battleLog.setLogType(LogType.INFO);
			questInfo.battleLog.addLog2(msg_id);
		}
		if(log != 0){
			questInfo.battleLog.setIconType(LogIcon.NORMAL);
			questInfo.battleLog.setLogType(LogType.INFO);
			questInfo.battleLog.addPartyStatusLog(questInfo.partyMembers);

			// Spoils are handed out only on a win.
			awardSpoils(questInfo);
		}

		return battle_end;
	}

	/**
	 * HPが0以下なら死亡時処理を行い、そうでなければ睡眠から起こす。
	 * @return 死亡したら true。
	 */
	public static boolean checkKnockout(Quest2 questInfo, PartyMember member) {
		// A hit that leaves the target alive ends its sleep at once by zeroing COUNT_SLEEP. The
		// same hit still did double damage because the target was asleep.
		if(member.getParam(Param.HP) <= 0){
			member.onDeath(questInfo);
			return true;
		} else {
			//睡眠から復帰したときは、ログへも報告する。
			if(member.isAsleep()){
				member.setParam(Param.COUNT_SLEEP, 0);
				questInfo.battleLog.setLogType(LogType.NORMAL);
				questInfo.battleLog.setIconType(LogIcon.BATTLE);
				questInfo.battleLog.addLog2(R.string.log_format_wale_up, member.name);
			}
		}
		return false;
	}

	public static void startBoss(Context context, Quest2 info){
		BattleEngine.startBossEncounter(context, info, true);
	}

	/**
	 * Counts dead members against the list size, so an empty list returns true.
	 */
	public static boolean allDead(ArrayList<PartyMember> player_list) {
		int count = 0;
		for(PartyMember player: player_list){
			if(player.isDead()){
				count++;
			}
		}
		return count == player_list.size();
	}

	private static void awardSpoils(Quest2 questInfo) {
		// Rolls one drop per monster still in battleMonsters. Monsters that escaped were removed
		// and give nothing.
		for(PartyMember monster: questInfo.battleMonsters){
			QuestUtils.pickupItem(questInfo, monster.master.rollItemId());
		}
	}

	/**
	 * 逃走を試みる。
	 * @return 逃走行動を行ったら true。
	 */
	public static boolean tryEscape(Quest2 questInfo, PartyMember member) {
		// For members that are neither low nor high rank the attempt always uses the turn. It can
		// only succeed when finishedFlag is false, which blocks escape from battles set up by
		// startBossEncounter. Success sets notifyFlag, and checkBattleEnd then ends the battle.
		if(member.isLowRank() == false && member.isHighRank() == false){
			boolean success = canEscape(member, questInfo.battleMonsters);
			if(questInfo.finishedFlag ? false : success){
				questInfo.notifyFlag = true;
				questInfo.battleLog.setLogType(LogType.INFO);
				questInfo.battleLog.addLog2(R.string.log_format_battle_escape_success, member.name);
			} else {
				questInfo.battleLog.setLogType(LogType.BATTLE);
				questInfo.battleLog.addLog2(R.string.log_format_battle_escape_failed, member.name);
			}
			return true;
		}

		// In a battle with finishedFlag set, a roll with 70 can stop the member from even trying,
		// so it moves on to magic or an attack.
		if(questInfo.finishedFlag && AppUtils.isAbovePercentRoll(70)) {return false;}

		// The member tries only when its master's escapeRate is above its SP percentage, so
		// members with lower SP flee more readily. The attempt is measured against the party's
		// speed.
		if(member.master.escapeRate > (member.getSpPercent())){
			boolean success = canEscape(member, questInfo.partyMembers);
			questInfo.battleLog.setLogType(LogType.BATTLE);
			if(success){
				questInfo.battleMonsters.remove(member);
				int turn_pos = questInfo.battleTurnMembers.indexOf(member);
				// If the member sat before the current turn index, the index is shifted back so
				// removing it does not skip the next actor. With order [P0, M1, P2] and index 2
				// after M1 acts, M1 is at 1, so the index becomes 1, which now points at P2.
				if (turn_pos >= 0 && turn_pos < questInfo.battleTurnIndex) {
					questInfo.battleTurnIndex--;
				}
				questInfo.battleTurnMembers.remove(member);
				questInfo.battleLog.addLog2(R.string.log_format_battle_escape_success, member.name);
			} else {
				questInfo.battleLog.addLog2(R.string.log_format_battle_escape_failed, member.name);
			}
			return true;
		}
		return false;
	}

	/**
	 * Compares the member's SPEED against the sum of all opponents' SPEED, dead ones included.
	 * Faster than the sum always escapes. Otherwise the chance steps down through 50, 25 and 10.
	 * Example: SPEED 30 against a total of 50 is above 25, so the roll uses 50. An empty opponent
	 * list totals 0, so any positive speed escapes.
	 */
	private static boolean canEscape(PartyMember member, ArrayList<PartyMember> battle_list) {
		int enemy_spd = 0;
		for(PartyMember enemy: battle_list){
			enemy_spd += enemy.getParam(Param.SPEED);
		}
		int spd = member.getParam(Param.SPEED);
		if (spd > enemy_spd) return true;

		int percent;
		if (spd > enemy_spd/2) {
			percent = 50;
		} else if (spd > enemy_spd/4) {
			percent = 25;
		} else {
			percent = 10;
		}
		return AppUtils.isAbovePercentRoll(percent);
	}

	/**
	 * 生存しているメンバーに、リストの人数を狙われやすさの重みとして設定する。
	 * @param member_list 編集対象のリスト。
	 */
	private static void setTargetWeights(ArrayList<PartyMember> member_list){
		// The weight is the size of the member's own side, dead members included. Each member of a
		// 4-strong party weighs 4, and each of 2 monsters weighs 2, so the party side appears more
		// often in its opponents' lottery. Dead members keep their old weight, but
		// collectOpponents excludes them anyway.
		final int TARGET_WEIGHT = member_list.size();
		for(PartyMember member: member_list){
			if(member.isDead() == false){
				member.setParam(Param.TEMP_BATTLE_TARGET_WEIGHT, TARGET_WEIGHT);
			}
		}
	}

}
