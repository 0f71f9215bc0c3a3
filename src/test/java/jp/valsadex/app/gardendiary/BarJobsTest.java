/*
 * Tests that play the bar from the home screen after a scripted first start, clicking through the
 * real screens by the intents each one sends and then checking gold, bar sales, visitors, party
 * and storage. enterBar walks from home through the entrance to the guest list. openNpc builds on
 * it: it seats a made-up NPC visitor, opens it and pays its fee through pickPrice. payAndLeave
 * then answers the NPC's two DialogActivity prompts and hands the result back. The lobby field is
 * their shared state: openNpc sets it and payAndLeave hands results to it, so payAndLeave must
 * come after an openNpc in the same test.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.valsadex.app.gardendiary.PartyMember.NpcType;
import jp.valsadex.app.gardendiary.PartyMember.Param;

/** Jobs 20-23: entering the bar, the daily login present, hiring visitors and the NPC services. */
@RunWith(RobolectricTestRunner.class)
public class BarJobsTest {

	/**
	 * One day in milliseconds, used to move the recorded login times back by a day.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** Waits for the screen that the given one starts from a background step, and starts it. */
	private static <T extends Activity> ActivityController<T> awaitNext(Activity from, Class<T> type) {
		// peekNextStartedActivity leaves the intent queued, so startNext can still take it once
		// the background step has sent it.
		waitUntil(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return startNext(from, type);
	}

	private static void select(Activity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Idles the main looper so that whatever the selection posts runs before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Picks a price in SelectPriceActivity (row p costs (p + 1) × 500) and hands it back. */
	private static void pickPrice(Activity from, int row) {
		// Row 0 costs 500, which is the fee openNpc checks for. Row 9 costs (9 + 1) × 500 = 5000,
		// the per-treat sales step in the treating test.
		SelectPriceActivity prices = startNext(from, SelectPriceActivity.class).get();
		clickRow((ListView) prices.findViewById(R.id.listViewSex), row);
		returnResult(prices, from);
	}

	/** Home → bar entrance, pays the first tier and returns the guest list; the login present it opens is passed over. */
	private static BarSelectCharActivity enterBar(HomeActivity home) {
		click(home, R.id.buttonBar);
		BarEntranceActivity entrance = startNext(home, BarEntranceActivity.class).get();
		click(entrance, R.id.buttonEnter);
		BarSelectCharActivity lobby = awaitNext(entrance, BarSelectCharActivity.class).get();
		// The guest list may also open the login present. startNext takes that intent off the
		// queue, so a later startNext from the lobby finds the screen the test asks for.
		if (shadowOf(lobby).peekNextStartedActivity() != null) startNext(lobby, LoginPresentActivity.class);
		return lobby;
	}

	/**
	 * The row number is the visitor's index in BarManager's list, so this assumes the list view
	 * shows visitors in that order. The return after fail is never reached, because fail throws.
	 */
	private static int rowOf(NpcType type, HomeActivity home) {
		ArrayList<PartyMember> visitors = BarManager.getInstance(home).getVisitors();
		for (int i = 0; i < visitors.size(); i++) if (visitors.get(i).getNpcType() == type) return i;
		fail("no " + type + " at the bar");
		return -1;
	}

	/**
	 * Set by each openNpc, so it always holds the guest list of the latest bar visit; payAndLeave
	 * returns NPC results here.
	 */
	private BarSelectCharActivity lobby;

	/** Opens the NPC of the given type in the bar (the visitor is made up) and pays its fee of 500. */
	private BarCharNpcActivity openNpc(HomeActivity home, NpcType type) {
		lobby = enterBar(home);
		// The visitor is added after the guest list is already open; rowOf reads the manager's
		// current list to find the row it lands on.
		BarManager.getInstance(home).addNpcVisitor(type);
		clickRow((ListView) lobby.findViewById(R.id.listViewChara), rowOf(type, home));
		BarCharNpcActivity npc = startNext(lobby, BarCharNpcActivity.class).get();
		// Gold is read before the treat, so the next assertion shows that pickPrice's row 0 took
		// exactly 500.
		long gold = GameState.getInstance(home).getGold();
		click(npc, R.id.buttonTreat);
		pickPrice(npc, 0);
		assertEquals(gold - 500, GameState.getInstance(home).getGold());
		assertEquals(Activity.RESULT_OK, shadowOf(npc).getResultCode());
		return npc;
	}

	private static int warehouseCount(HomeActivity home) {
		return GameState.getInstance(home).getItemWarehouse().items.size();
	}

	/**
	 * Gives the bar someone to call by registering two bookmarked guests, and sets stress to half
	 * its maximum so the relief can be seen. Spinner position 2 is the 2000 payment and call
	 * position 1 calls the first active guest. So gold ends at 100000 - 2000 - that guest's call
	 * price. The 2000 in sales passes the 1500 threshold that BarRulesTest shows raising capacity,
	 * which is why a capacity level-up naming "Alex" is expected.
	 */
	@Test
	public void enteringByPayingChargesMealAndCallRelievesStressAndReportsTheLevelUp() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		game.setGold(100000);
		PartyMember me = game.characterStore.getAvailableCharacters().get(0);
		me.setParam(Param.STRESS, me.getParam(Param.MAX_STRESS) / 2);
		BarManager bar = BarManager.getInstance(home);
		for (int i = 0; i < 2; i++) bar.createAndRegister(home).setMarked(true);
		click(home, R.id.buttonBar);
		BarEntranceActivity entrance = startNext(home, BarEntranceActivity.class).get();
		// The free entry button is hidden because there was no earlier visit to return from.
		assertEquals(View.GONE, entrance.findViewById(R.id.buttonEnterFree).getVisibility());
		PartyMember called = bar.getActiveList().get(0);
		select(entrance, R.id.spinnerPayment, 2);
		select(entrance, R.id.spinnerCall, 1);
		click(entrance, R.id.buttonEnter);
		BarSelectCharActivity lobby = awaitNext(entrance, BarSelectCharActivity.class).get();
		assertEquals(100000 - 2000 - called.getCallPrice(), game.getGold());
		assertTrue(bar.getVisitors().contains(called));
		assertTrue(bar.hasNpcVisitor(NpcType.INFO_MAN));
		assertTrue(me.getParam(Param.STRESS) < me.getParam(Param.MAX_STRESS) / 2);

		// Closing the guest list and handing its result back makes the entrance finish with
		// RESULT_OK; home shows the level-up dialog only once it receives that result.
		lobby.finish();
		returnResult(lobby, entrance);
		assertTrue(entrance.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(entrance).getResultCode());
		returnResult(entrance, home);
		String levelUp = texts(waitForDialog(home.getString(R.string.bar_title_level_up)).getWindow().getDecorView());
		assertTrue(levelUp, levelUp.contains(home.getString(R.string.bar_levelup_capacity, "Alex")));
	}

	/**
	 * A working member leaves nobody free, so the first click opens nothing. The ad entry charges
	 * no gold but still adds 100 to bar sales. Coming back right away then offers free entry,
	 * which charges nothing either.
	 */
	@Test
	public void enteringByAnAdChargesNothingAndAReturnWithinTheHourIsFree() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		PartyMember me = game.characterStore.getAvailableCharacters().get(0);
		me.setWorking(true);
		click(home, R.id.buttonBar);
		assertNull("no free member, no bar", shadowOf(home).peekNextStartedActivity());
		me.setWorking(false);
		long gold = game.getGold();
		click(home, R.id.buttonBar);
		BarEntranceActivity entrance = startNext(home, BarEntranceActivity.class).get();
		assertTrue(entrance.findViewById(R.id.buttonEnterByAds).isEnabled());
		click(entrance, R.id.buttonEnterByAds);
		clickLabel(waitForDialog(home.getString(R.string.bar_dialog_enter_by_ad)), "Yes");
		BarSelectCharActivity lobby = awaitNext(entrance, BarSelectCharActivity.class).get();
		assertEquals(gold, game.getGold());
		assertTrue(BarEntranceActivity.isEnterByAds(home));
		assertEquals(100, GoldBarManager.getInstance(home).getTotalSales());
		lobby.finish();
		returnResult(lobby, entrance);
		returnResult(entrance, home);

		click(home, R.id.buttonBar);
		BarEntranceActivity again = startNext(home, BarEntranceActivity.class).get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.buttonEnterFree).getVisibility());
		click(again, R.id.buttonEnterFree);
		startNext(again, BarSelectCharActivity.class);
		assertEquals(gold, game.getGold());
	}

	/**
	 * The first visit shows a login count of 0. After both login times are moved one bar day back,
	 * the next visit counts 1 and grants the login item with id 1. That grant adds one warehouse
	 * entry.
	 */
	@Test
	public void theNextDaysVisitGrantsThatDaysPresentAndSavesIt() {
		HomeActivity home = playFirstStart();
		click(home, R.id.buttonBar);
		BarEntranceActivity entrance = startNext(home, BarEntranceActivity.class).get();
		click(entrance, R.id.buttonEnter);
		BarSelectCharActivity lobby = awaitNext(entrance, BarSelectCharActivity.class).get();
		LoginPresentActivity first = startNext(lobby, LoginPresentActivity.class).get();
		assertEquals(0, LoginPresentActivity.getLoginCount(first.getIntent()));
		click(first, R.id.buttonClose);
		assertTrue(first.isFinishing());

		// made up: the streak started and the last visit was one day ago
		long yesterday = System.currentTimeMillis() - 5 * 60 * 60 * 1000L - DAY;
		// Setting the first and last login to the same moment makes yesterday the streak's only
		// day, so today's visit is its second day (count 1).
		LoginBonus.setLastLoginTime(home, yesterday);
		LoginBonus.setFirstLoginTime(home, yesterday);
		int before = warehouseCount(home);
		click(home, R.id.buttonBar);
		BarEntranceActivity again = startNext(home, BarEntranceActivity.class).get();
		click(again, R.id.buttonEnterFree);
		BarSelectCharActivity lobby2 = startNext(again, BarSelectCharActivity.class).get();
		LoginPresentActivity second = startNext(lobby2, LoginPresentActivity.class).get();
		assertEquals(1, LoginPresentActivity.getLoginCount(second.getIntent()));
		ShopProduct herb = new ShopItemCatalog(home).getLoginItemById(1);
		assertTrue(texts(second.getWindow().getDecorView()).contains(herb.getItemName(home)));
		assertEquals(before + 1, warehouseCount(home));
		// A new ItemList loaded from storage shows the present was saved, not only added in
		// memory; the newest stored entry is expected to be that item.
		ItemList stored = new ItemList();
		stored.loadItems(home, ItemDatabase.ItemCategory.STATUS, 999999999);
		assertEquals(herb.itemId, stored.items.get(stored.items.size() - 1).itemIdOrdinal);
		click(second, R.id.buttonClose);
		waitUntil("the present screen to close", second::isFinishing);
	}

	/**
	 * The guest is bookmarked through its detail screen's checkbox before it is treated.
	 */
	@Test
	public void treatingAGuestUntilTrustedThenEmployingThemAddsThemToTheParty() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		game.setGold(500000);
		BarSelectCharActivity lobby = enterBar(home);
		int row = rowOf(NpcType.NORMAL, home);
		PartyMember guest = BarManager.getInstance(home).getVisitors().get(row);
		clickRow((ListView) lobby.findViewById(R.id.listViewChara), row);
		BarCharDetailActivity detail = startNext(lobby, BarCharDetailActivity.class).get();
		click(detail, R.id.checkBoxBookMark);
		assertTrue(guest.isMarked());

		long sales = GoldBarManager.getInstance(home).getTotalSales();
		// Each treat at row 9 must raise trust and add 5000 to bar sales. The cap of 20 makes a
		// guest that never becomes employable fail the test instead of looping forever.
		for (int treats = 1; !guest.canEmploy(); treats++) {
			assertTrue("still not trusted after 20 treats", treats <= 20);
			int trust = guest.getParam(Param.RELIABILITY);
			click(detail, R.id.buttonEmploy);
			pickPrice(detail, 9);
			assertTrue(guest.getParam(Param.RELIABILITY) > trust);
			// The += updates the running expected total inside the assertion itself.
			assertEquals(sales += 5000, GoldBarManager.getInstance(home).getTotalSales());
		}
		// Once the guest can be employed, the same button changes to the employ label. Its
		// confirmation dialog shows the guest's name, and employing charges the guest's COST
		// parameter.
		assertEquals(home.getString(R.string.button_employ), button(detail, R.id.buttonEmploy).getText().toString());
		long gold = game.getGold();
		click(detail, R.id.buttonEmploy);
		clickLabel(waitForDialog(guest.name), "Yes");
		assertEquals(gold - guest.getParam(Param.COST), game.getGold());
		assertTrue(detail.isFinishing());
		returnResult(detail, lobby);
		assertTrue(game.characterStore.getCharacters().contains(guest));
		assertFalse(BarManager.getInstance(home).getVisitors().contains(guest));
	}

	/** Says yes to the NPC's price (or the namer's name check), reads the thanks, and sees the NPC leave the bar. */
	private void payAndLeave(BarCharNpcActivity npc) {
		// The first DialogActivity is the price (or name) check, answered Yes; the second is the
		// thanks, closed with Back.
		answerDialogActivity(npc, R.id.buttonYes);
		answerDialogActivity(npc, R.id.buttonBack);
		assertTrue(npc.isFinishing());
		// The party id is read from the result before it is handed back. After the guest list
		// receives the result, no visitor with that id should remain.
		int id = BarCharNpcActivity.getPartyId(shadowOf(npc).getResultIntent());
		returnResult(npc, lobby);
		assertNull(BarManager.getInstance(npc).findByUniqueId(id));
	}

	/**
	 * Counts both stores, because bought goods may land in the warehouse or the present box.
	 */
	private static int itemCount(GameState game) {
		return game.getItemWarehouse().items.size() + game.getPresentBox().items.size();
	}

	@Test
	public void merchantsSellTheirWaresAfterTheFee() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		game.setGold(500000);

		// Each openNpc enters the bar again and pays another 500 fee, so gold and item counts are
		// read again after each one. The first merchant's row 0 yields at least three items, the
		// peddler's exactly one.
		BarCharNpcActivity merchant = openNpc(home, NpcType.MONO_SHOP);
		int items = itemCount(game);
		long gold = game.getGold();
		clickRow((ListView) merchant.findViewById(R.id.listViewItem), 0);
		payAndLeave(merchant);
		assertTrue(itemCount(game) >= items + 3);
		assertTrue(game.getGold() < gold);

		BarCharNpcActivity peddler = openNpc(home, NpcType.MINI_SHOP);
		items = itemCount(game);
		gold = game.getGold();
		clickRow((ListView) peddler.findViewById(R.id.listViewItem), 0);
		payAndLeave(peddler);
		assertEquals(items + 1, itemCount(game));
		assertTrue(game.getGold() < gold);

		BarCharNpcActivity gacha = openNpc(home, NpcType.GACHA_SHOP);
		items = itemCount(game);
		// The gacha is drawn with the treat button again, after the fee, not from an item row.
		click(gacha, R.id.buttonTreat);
		payAndLeave(gacha);
		assertEquals(items + 1, itemCount(game));
	}

	@Test
	public void carersHealTrainAndRepairAPartyMember() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		game.setGold(500000);
		PartyMember me = game.characterStore.getAvailableCharacters().get(0);

		// Stress 30 lets the healer's row 0 be seen clearing it to 0 for a 1500 charge.
		me.setParam(Param.STRESS, 30);
		BarCharNpcActivity healer = openNpc(home, NpcType.HEALER);
		long gold = game.getGold();
		clickRow((ListView) healer.findViewById(R.id.listViewItem), 0);
		payAndLeave(healer);
		assertEquals(0, me.getParam(Param.STRESS));
		assertEquals(gold - 1500, game.getGold());

		int points = me.getParam(Param.BONUS_POINT_TOTAL);
		BarCharNpcActivity trainer = openNpc(home, NpcType.TRAINER);
		clickRow((ListView) trainer.findViewById(R.id.listViewItem), 0);
		payAndLeave(trainer);
		assertTrue(me.getParam(Param.BONUS_POINT_TOTAL) > points);

		GardenItem pick = give(home, GardenItem.ItemId.PICK);
		// equipItem returns true when the pick is equipped. Its power is zeroed afterwards so the
		// repair has every slot to restore.
		assertTrue(me.equipItem(ItemInfo.ItemCategory.TOOL, pick));
		pick.power = 0;
		BarCharNpcActivity repairer = openNpc(home, NpcType.TOOL_REPAIRER);
		gold = game.getGold();
		clickRow((ListView) repairer.findViewById(R.id.listViewItem), 0);
		payAndLeave(repairer);
		assertEquals(pick.getMaxSlots(), pick.power);
		// Repair charges 200 per slot; a pick with 4 slots, say, would cost 800.
		assertEquals(gold - 200 * pick.getMaxSlots(), game.getGold());
	}

	@Test
	public void theNamerTakesASuggestedNameAndTheRuleDealerATicket() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		game.setGold(500000);

		// The namer shows an edit area. Typing "Quill" and pressing suggest makes payAndLeave's
		// Yes the name check. That check yields one item and stores the name in the
		// CharacterName.list preference.
		BarCharNpcActivity namer = openNpc(home, NpcType.NAMING_MAN);
		assertEquals(View.VISIBLE, namer.findViewById(R.id.linearLayoutEdit).getVisibility());
		((EditText) namer.findViewById(R.id.editTextName)).setText("Quill");
		click(namer, R.id.buttonSuggest);
		int items = itemCount(game);
		payAndLeave(namer);
		assertEquals(items + 1, itemCount(game));
		assertTrue(AppUtils.getPrefString(home, "CharacterName.list", "").contains("Quill"));

		// The rule dealer's row 0 takes the given lottery ticket: one more rule is stored and no
		// ticket is left available.
		give(home, GardenItem.ItemId.TICKET_OF_RULE_LOTTERY);
		int rules = RuleDatabase.loadRules(home).size();
		BarCharNpcActivity dealer = openNpc(home, NpcType.RULE_SHOP);
		clickRow((ListView) dealer.findViewById(R.id.listViewItem), 0);
		payAndLeave(dealer);
		assertEquals(rules + 1, RuleDatabase.loadRules(home).size());
		assertFalse(game.getItemWarehouse().hasAvailable(GardenItem.ItemId.TICKET_OF_RULE_LOTTERY));
	}
}
