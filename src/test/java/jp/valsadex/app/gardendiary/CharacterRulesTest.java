/*
 * Tests of the rules behind character growth and quest behaviour. They cover derived stats and
 * bonus points, exit, recovery and target rule cards, stored rule cards, and crystals slotted into
 * a ring. Most tests build bare members, monsters and quests with the helpers at the end, after
 * launchHome has loaded the game data. GameLog and give both need that data. The reset test and
 * the stored-cards test play the first start instead, so that a saved character exists.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;
import jp.valsadex.app.gardendiary.PartyMember.Param;
import jp.valsadex.app.gardendiary.RuleCard.RuleType;

/** The rules under jobs 11-15: growth and bonus points, rule cards in a quest, and crystal slots. */
@RunWith(RobolectricTestRunner.class)
public class CharacterRulesTest {

	/**
	 * Example with strength 10 and stamina 5: MAX_HP = 2·10 + 8·5 + 20 = 80, ATTACK = 3·10 + 5 =
	 * 35 and HAVE_WEIGHT = 20·10 + 10·5 + 100 = 350.
	 */
	@Test
	public void derivedStatsFollowTheParameterTableAndAccessoriesGrowWithWear() {
		HomeActivity home = launchHome();
		PartyMember m = member(100, 100);
		m.setParam(Param.STRENGTH, 10);
		m.setParam(Param.STAMINA, 5);
		m.refreshStats();
		assertEquals(2 * 10 + 8 * 5 + 20, m.getParam(Param.MAX_HP));
		assertEquals(3 * 10 + 5, m.getParam(Param.ATTACK));
		assertEquals(20 * 10 + 10 * 5 + 100, m.getParam(Param.HAVE_WEIGHT));

		GardenItem gauntlets = give(home, ItemId.KNIGHT_GAUNTLETS);
		assertTrue(m.equipItem(ItemInfo.ItemCategory.ACCESSORY, gauntlets));
		// The gauntlets add 5 to the strength term of attack, giving 3·15 + 5 = 50. With wear
		// state 5 after refreshStats, the bonus doubles to 10, giving 3·20 + 5 = 65.
		assertEquals(3 * (10 + 5) + 5, m.getParam(Param.ATTACK));
		gauntlets.wear.state = 5;
		m.refreshStats();
		assertEquals(3 * (10 + 10) + 5, m.getParam(Param.ATTACK));
	}

	@Test
	public void aResetRefundsEverySpentPointAndBonusStopsAtItsLimit() {
		HomeActivity home = playFirstStart();
		give(home, ItemId.TICKET_OF_RESET_PARAMETER);
		PartyMember me = GameState.getInstance(home).characterStore.getCharacters().get(0);
		// The refund is the unspent points plus the points already spent (calcTotalExp), taken
		// before the reset. Afterwards both BONUS_POINT and BONUS_POINT_TOTAL must equal it and
		// the ticket must be used up.
		int refund = me.getParam(Param.BONUS_POINT) + me.calcTotalExp();
		assertTrue(me.calcTotalExp() > 0);
		click(home, R.id.buttonParty);
		PartyCharSelectActivity party = startNext(home, PartyCharSelectActivity.class).get();
		clickRow(party.findViewById(R.id.listViewChara), 0);
		PartyCharDetailActivity detail = startNext(party, PartyCharDetailActivity.class).get();
		click(detail, R.id.imageButtonUseBonusPoint);
		CharParamActivity param = startNext(detail, CharParamActivity.class).get();
		shadowOf(param).clickMenuItem(R.id.menu_char_param_reset);
		clickLabel(waitForDialog("Yes"), "Yes");
		assertEquals(0, me.calcTotalExp());
		assertEquals(refund, me.getParam(Param.BONUS_POINT));
		assertEquals(refund, me.getParam(Param.BONUS_POINT_TOTAL));
		assertEquals(0, GameState.getInstance(home).itemWarehouse.countOfType(ItemId.TICKET_OF_RESET_PARAMETER));

		// With the total 25 below the limit, adding 50 grants only 25. addBonusTotal returns the
		// amount actually added, and the spendable points rise by the same 25.
		me.setParam(Param.BONUS_POINT_TOTAL, PartyMember.BONUS_POINT_LIMIT - 25);
		assertEquals(25, me.addBonusTotal(50));
		assertEquals(refund + 25, me.getParam(Param.BONUS_POINT));
		assertTrue(me.isBonusMax());
	}

	@Test
	public void exitRulesEndTheQuestAtTheirThresholds() {
		HomeActivity home = launchHome();
		// HP 31 of 100 and SP 26 of 50 sit just above the HP 30 and SP 50 exit rules. Two herbs
		// stay under the item rule; each check then pushes one value onto its threshold.
		PartyMember a = member(100, 31);
		a.setParam(Param.MAX_SP, 50);
		a.setParam(Param.SP, 26);
		a.setParam(Param.HAVE_WEIGHT, 10);
		Quest2 quest = quest(home, a);
		RuleManager rules = RuleManager.getInstance(home);
		a.diaryEntries.add(new ExitRule(ExitRule.ExitType.HP, 30));
		a.diaryEntries.add(new ExitRule(ExitRule.ExitType.SP, 50));
		a.diaryEntries.add(new ExitRule(ExitRule.ExitType.ITEM, 50));
		a.inventory.addItem(ItemList.createSlotItem(ItemId.HARB));
		a.inventory.addItem(ItemList.createSlotItem(ItemId.HARB));
		assertFalse(rules.hasRuleTypeInState(RuleType.END, quest));
		// HP 30 ends the quest, so the HP rule also triggers when HP equals its threshold.
		a.setParam(Param.HP, 30);
		assertTrue(rules.hasRuleTypeInState(RuleType.END, quest));
		a.setParam(Param.HP, 31);
		// SP 25 of 50 is exactly 50%, and it ends the quest.
		a.setParam(Param.SP, 25);
		assertTrue(rules.hasRuleTypeInState(RuleType.END, quest));
		a.setParam(Param.SP, 26);
		// A third herb is enough to trigger the ITEM rule.
		a.inventory.addItem(ItemList.createSlotItem(ItemId.HARB));
		assertTrue(rules.hasRuleTypeInState(RuleType.END, quest));
	}

	@Test
	public void recoveryRuleGivesAPotionToTheWeakestOnlyInItsMode() {
		HomeActivity home = launchHome();
		// The carrier at 60% holds the herb. The weak member at 20% is below the rule's 50%, so it
		// is the one the potion reaches.
		PartyMember carrier = member(100, 60);
		PartyMember weak = member(100, 20);
		Quest2 quest = quest(home, carrier, weak);
		GardenItem herb = ItemList.createSlotItem(ItemId.HARB);
		carrier.inventory.addItem(herb);
		carrier.diaryEntries.add(new RecoveryRule(RecoveryRule.Mode.NORMAL, RecoveryRule.Type.HP, RecoveryRule.Target.DANNGER, 50));
		RuleManager rules = RuleManager.getInstance(home);

		// A NORMAL-mode rule does nothing while battleFlag is set and fires once it is cleared.
		quest.battleFlag = true;
		assertFalse(rules.hasRuleTypeInGroup(RuleType.RECOVERY, quest, carrier));
		quest.battleFlag = false;
		assertTrue(rules.hasRuleTypeInGroup(RuleType.RECOVERY, quest, carrier));
		assertFalse(carrier.inventory.items.contains(herb));
		assertEquals(60, carrier.getParam(Param.HP));
		// The herb is used up, the carrier's HP is unchanged, and the weak member heals by an
		// amount from 27 to 33. With the herb gone, the next check finds nothing to do.
		assertTrue(weak.getParam(Param.HP) >= 20 + 27 && weak.getParam(Param.HP) <= 20 + 33);
		assertFalse(rules.hasRuleTypeInGroup(RuleType.RECOVERY, quest, carrier));

		// A BATTLE-mode recovery card counts as an attack pattern, not as a recovery rule.
		RuleCard inBattle = new RecoveryRule(RecoveryRule.Mode.BATTLE, RecoveryRule.Type.HP, RecoveryRule.Target.ME, 50);
		assertFalse(inBattle.isType(RuleType.RECOVERY));
		assertTrue(inBattle.isType(RuleType.ATTACK_PATTERN));
	}

	@Test
	public void targetCardsPickTheWeakestOrStrongestEnemy() {
		HomeActivity home = launchHome();
		PartyMember fighter = member(100, 100);
		Quest2 quest = quest(home, fighter);
		PartyMember weakEnemy = monster(5);
		PartyMember strongEnemy = monster(50);
		// The fighter is in the turn list too, but with 100 HP it is not chosen even by HP_HIGH.
		// Only the two monsters are picked, by lowest or highest HP.
		quest.battleTurnMembers.addAll(Arrays.asList(strongEnemy, weakEnemy, fighter));
		fighter.diaryEntries.add(new TargetRule(TargetRule.TargetType.HP_LOW, 100));
		assertSame(weakEnemy, BattleEngine.findTarget(quest, fighter));
		fighter.diaryEntries.set(0, new TargetRule(TargetRule.TargetType.HP_HIGH, 100));
		assertSame(strongEnemy, BattleEngine.findTarget(quest, fighter));
	}

	@Test
	public void storedCardsReturnSortedByKindAndUsedOnesAreNotOffered() {
		HomeActivity home = playFirstStart();
		RuleCard[] cards = {
			new TargetRule(TargetRule.TargetType.HP_LOW, 40),
			new BattleCommandRule(BattleCommandRule.CommandType.GUARD, 80),
			new RecoveryRule(RecoveryRule.Mode.BATTLE, RecoveryRule.Type.SP, RecoveryRule.Target.CLIENT, 30),
			new RecoveryRule(RecoveryRule.Mode.NORMAL, RecoveryRule.Type.HEAL, RecoveryRule.Target.ME, 20),
			new ExitRule(ExitRule.ExitType.ITEM, 70),
		};
		for (RuleCard card : cards) RuleDatabase.saveRule(home, card);
		ArrayList<RuleCard> loaded = RuleDatabase.loadRules(home);
		// The cards come back in the reverse of their save order here, which is the order by kind.
		int[] expectedOrder = {4, 3, 2, 1, 0};
		for (int i = 0; i < cards.length; i++) {
			RuleCard want = cards[expectedOrder[i]];
			assertEquals(want.getId(), loaded.get(i).getId());
			assertEquals(want.getName(home), loaded.get(i).getName(home));
			assertEquals(want.getMode(), loaded.get(i).getMode());
		}

		PartyMember me = GameState.getInstance(home).characterStore.getCharacters().get(0);
		// Putting the first loaded card in a member's diary marks its id as used, so only the
		// other four are offered.
		me.diaryEntries.add(loaded.get(0));
		assertEquals(Arrays.asList(cards[4].getId()), RuleManager.getUsedIds(home));
		assertEquals(4, RuleManager.getAvailableRules(home).size());
		for (RuleCard card : RuleManager.getAvailableRules(home)) assertNotEquals(cards[4].getId(), card.getId());
	}

	@Test
	public void slottedCrystalsGrantSkillsAndAreFreedWithTheirHolder() {
		HomeActivity home = launchHome();
		ItemList warehouse = GameState.getInstance(home).itemWarehouse;
		GardenItem ring = give(home, ItemId.SLOT_RING);
		ArrayList<CrystalSlot> slots = ring.wear.inventory.getSlots();
		// A slot ring comes with three crystal slots, all empty.
		assertEquals(3, slots.size());
		GardenItem[] stones = new GardenItem[3];
		for (int i = 0; i < 3; i++) {
			stones[i] = give(home, ItemId.HEAL_STONE);
			stones[i].plus = 5;
		}
		assertEquals(3, warehouse.countOfType(ItemId.HEAL_STONE));
		// Slotting a stone by its unique id marks it boosted and takes it out of the warehouse
		// count, which goes from 3 to 1 after two stones.
		slots.get(0).refresh(warehouse, stones[0].slotIndex);
		slots.get(1).refresh(warehouse, stones[1].slotIndex);
		assertTrue(stones[0].isBoosted());
		assertEquals(GardenItem.StatusEffect.HEAL, slots.get(0).getCrystalId());
		assertEquals(1, warehouse.countOfType(ItemId.HEAL_STONE));
		assertEquals(0, warehouse.countOfType(ItemId.SLOT_RING));

		PartyMember m = member(100, 100);
		m.equipItem(ItemInfo.ItemCategory.ACCESSORY, ring);
		assertTrue(m.hasAction(GardenItem.StatusEffect.HEAL));
		assertFalse(m.hasAction(GardenItem.StatusEffect.HIGH_HEAL));
		// After stone 2 is slotted, its plus is raised to 10. refresh without an id then re-reads
		// it, and refreshStats turns the HEAL action into HIGH_HEAL.
		slots.get(2).refresh(warehouse, stones[2].slotIndex);
		stones[2].plus = 10;
		slots.get(2).refresh(warehouse);
		m.refreshStats();
		assertTrue(m.hasAction(GardenItem.StatusEffect.HIGH_HEAL));

		// An id of -1 empties the slot and frees its stone.
		slots.get(1).refresh(warehouse, -1);
		assertFalse(stones[1].isBoosted());
		// The ring and its slots are reloaded from storage to show the slot contents, the crystal
		// power and the boosted mark were all saved.
		ItemList reloaded = new ItemList();
		reloaded.loadItems(home, ItemDatabase.ItemCategory.STATUS, 999999);
		ArrayList<CrystalSlot> saved = reloaded.getItemByUid(ring.slotIndex).wear.inventory.getSlots();
		assertEquals(stones[2].slotIndex, saved.get(2).getStoneId());
		assertEquals(10, saved.get(2).getCrystalPower());
		assertTrue(saved.get(1).isEmpty());
		assertTrue(reloaded.getItemByUid(stones[0].slotIndex).isBoosted());
		// Deleting the ring frees every stone it held, so all three heal stones count in the
		// warehouse again.
		warehouse.deleteItem(ring, true);
		assertFalse(stones[0].isBoosted());
		assertFalse(stones[2].isBoosted());
		assertEquals(3, warehouse.countOfType(ItemId.HEAL_STONE));
	}


	/**
	 * A bare member with only HP set; every other parameter keeps its default.
	 */
	private static PartyMember member(int maxHp, int hp) {
		PartyMember m = new PartyMember();
		m.setParam(Param.MAX_HP, maxHp);
		m.setParam(Param.HP, hp);
		return m;
	}

	/**
	 * A member with a MonsterData master; in the target test only these members are picked as
	 * targets.
	 */
	private static PartyMember monster(int hp) {
		PartyMember m = member(100, hp);
		m.master = new MonsterData();
		return m;
	}

	/**
	 * Copies the members into a mutable party list; the battle log takes the home activity as its
	 * context.
	 */
	private static Quest2 quest(HomeActivity home, PartyMember... members) {
		Quest2 quest = new Quest2();
		quest.partyMembers = new ArrayList<>(Arrays.asList(members));
		quest.battleLog = new GameLog(home, quest);
		return quest;
	}
}
