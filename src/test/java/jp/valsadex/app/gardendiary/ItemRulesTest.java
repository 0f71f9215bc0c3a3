package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;

/** The rules under the item jobs: crafting, prices and daily caps, ticket periods. */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {

	private static final long DAY = 86400000L;


	private static CraftRecipe recipeFor(CraftRecipes recipes, ItemId result) {
		for (CraftRecipe recipe : recipes.getRecipes()) if (recipe.resultId == result.ordinal()) return recipe;
		throw new AssertionError("no recipe for " + result);
	}

	@Test
	public void craftingFollowsTheRecipesAndTheMergeRules() {
		HomeActivity home = launchHome();
		CraftRecipes recipes = new CraftRecipes(home);
		int bone = ItemId.BONE_OF_ANIMAL.ordinal(), tooth = ItemId.TOOTH_OF_ANIMAL.ordinal();
		int sword = ItemId.NORMAL_SWORD.ordinal(), ironSword = ItemId.IRON_SWORD.ordinal();
		assertEquals(ItemId.BONE_BLADE.ordinal(), recipes.findCombinedId(bone, tooth, false));
		assertEquals(ItemId.BONE_BLADE.ordinal(), recipes.findCombinedId(tooth, bone, false));
		assertEquals(sword, recipes.findCombinedId(sword, sword, false));
		assertEquals(CraftRecipe.NONE, recipes.findCombinedId(sword, ironSword, false));
		assertEquals(sword, recipes.findCombinedId(sword, ironSword, true));

		// shop recipes: "make material" is always offered and needs count x uses of each material
		CraftRecipe board = recipeFor(recipes, ItemId.PIECE_OF_BOARD);
		assertEquals(20, board.price);
		assertTrue(board.meetsCondition(home));
		give(home, ItemId.PIECE_OF_WOOD);
		give(home, ItemId.PIECE_OF_WOOD);
		assertFalse(board.hasEnoughMaterials(home, 1));
		give(home, ItemId.PIECE_OF_WOOD);
		assertTrue(board.hasEnoughMaterials(home, 1));
		assertFalse(board.hasEnoughMaterials(home, 2));
		// "open when held" shows once one identified material is in the warehouse
		CraftRecipe iron = recipeFor(recipes, ItemId.IRON_SWORD);
		ItemManager.getInstance(home).markIdentified(ItemId.PIECE_OF_WOOD.ordinal());
		assertTrue(iron.meetsCondition(home));

		// two jewels of one level make the next level, up to 5; a curse on either material carries over
		GardenItem stone1 = give(home, ItemId.HEAL_STONE), stone2 = give(home, ItemId.HEAL_STONE);
		assertEquals(2, CraftRecipes.mergeItems(stone1.slotIndex, stone2.slotIndex, ItemId.HEAL_STONE.ordinal(), false).plus);
		stone1.plus = stone2.plus = 5;
		assertEquals(5, CraftRecipes.mergeItems(stone1.slotIndex, stone2.slotIndex, ItemId.HEAL_STONE.ordinal(), false).plus);
		GardenItem b = give(home, ItemId.BONE_OF_ANIMAL), t = give(home, ItemId.TOOTH_OF_ANIMAL);
		assertFalse(CraftRecipes.mergeItems(b.slotIndex, t.slotIndex, ItemId.BONE_BLADE.ordinal(), false).isCursed());
		t.cursed = true;
		assertTrue(CraftRecipes.mergeItems(b.slotIndex, t.slotIndex, ItemId.BONE_BLADE.ordinal(), false).isCursed());
	}

	@Test
	public void pricesSaleValuesAndDailyCaps() {
		HomeActivity home = launchHome();
		// an unknown item sells at half; identifying costs two thirds of that; an unknown box passes for a cardboard box
		GardenItem sword = ItemList.createSlotItem(ItemId.NORMAL_SWORD);
		assertEquals(sword.info.value, sword.getPrice());
		sword.identified = false;
		assertEquals(sword.info.value / 2, sword.getPrice());
		assertEquals(sword.info.value / 2 / 3 * 2, sword.getSellPrice());
		GardenItem box = ItemList.createSlotItem(ItemId.TREASURE_BOX);
		box.identified = false;
		assertEquals(ItemManager.getInstance(home).getItemByStone(ItemId.CARDBOARD_BOX).value / 2, box.getPrice());

		// selling: food items pay in food, others in gold, equipped ones are left out
		GardenItem meat = ItemList.createSlotItem(ItemId.MEET_OF_ANIMAL), herb = ItemList.createSlotItem(ItemId.HARB);
		GardenItem worn = ItemList.createSlotItem(ItemId.HARB);
		worn.boosted = true;
		ArrayList<GardenItem> list = new ArrayList<>(Arrays.asList(meat, herb, worn));
		ListView view = new ListView(home);
		view.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		view.setAdapter(new ArrayAdapter<>(home, 0, list));
		for (int i = 0; i < 3; i++) view.setItemChecked(i, true);
		TimeCounter sale = ItemManager.sumCheckedItems(view, list);
		assertEquals(herb.getPrice(), sale.startTime);
		assertEquals(meat.getPrice(), sale.endTime);
		assertEquals(2, sale.startCount);
		assertFalse(view.isItemChecked(2));

		// daily caps: shop.csv allows 10 herbs a day, kept across screens, reset the next day
		int herbId = ItemId.HARB.ordinal();
		ItemPurchaseRestriction caps = new ItemPurchaseRestriction(home);
		assertEquals(10, caps.getRemaining(herbId));
		caps.recordPurchase(herbId, 4);
		caps.recordPurchase(herbId, 4);
		assertEquals(2, new ItemPurchaseRestriction(home).getRemaining(herbId));
		caps.recordPurchase(herbId, 5);
		assertEquals(0, caps.getRemaining(herbId));
		assertEquals(-1, caps.getRemaining(ItemId.TICKET_OF_MAKING_CHARACTER.ordinal()));
		AppUtils.putPrefLong(home, "ItemPurchaseRestriction.lastupdate", AppUtils.currentTimeMillis() - 2 * DAY);
		assertEquals(10, new ItemPurchaseRestriction(home).getRemaining(herbId));
	}

	@Test
	public void ticketsStartExtendAndExpireThePeriods() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		AdFreeManager adFree = new AdFreeManager(home);
		assertFalse(adFree.isAdFree());
		assertEquals(0, adFree.getTicketCount());

		// a worn sword takes warehouse slot 0; the present box's ticket also has slot number 0 and is used up all the same
		GardenItem sword = give(home, ItemId.NORMAL_SWORD);
		game.characterStore.getCharacters().get(0).equipItem(ItemInfo.ItemCategory.WEAPON, sword);
		give(home, ItemId.TICKET_OF_AD_FREE_7_DAYS);
		game.addItemWithMessage(home, ItemList.createSlotItem(ItemId.TICKET_OF_AD_FREE_30_DAYS), false, true);
		assertEquals(37, adFree.getTicketCount());
		assertEquals(0, game.itemWarehouse.countOfItemType(ItemId.TICKET_OF_AD_FREE_7_DAYS.ordinal()));
		assertEquals(0, game.presentBox.countOfItemType(ItemId.TICKET_OF_AD_FREE_30_DAYS.ordinal()));
		assertEquals(0, adFree.getTicketCount());
		assertEquals(37 * DAY, adFree.getEndTime() - adFree.startTime);
		assertTrue(new AdFreeManager(home).isAdFree());

		// a later ticket extends the running period
		give(home, ItemId.TICKET_OF_AD_FREE_7_DAYS);
		adFree.getTicketCount();
		assertEquals(44 * DAY, adFree.getEndTime() - adFree.startTime);

		// past its end the period stops, says so once, and is cleared from storage
		adFree.startTime -= 45 * DAY;
		adFree.save();
		assertFalse(adFree.isAdFree());
		assertTrue(adFree.hasExpiredFlag());
		assertFalse(adFree.hasExpiredFlag());
		assertFalse(new AdFreeManager(home).isAdFree());
		assertEquals(0, new AdFreeManager(home).startTime);

		// cheat tickets: one day each; a clock set before the start neither runs nor clears the period
		CheatTicketStore cheat = new CheatTicketStore(home);
		give(home, ItemId.TICKET_OF_CHEAT_1DAY);
		give(home, ItemId.TICKET_OF_CHEAT_1DAY);
		assertEquals(2, cheat.getTicketDays());
		assertTrue(cheat.isActive());
		cheat.startTime += DAY;
		assertFalse(cheat.isActive());
		assertFalse(cheat.hasExpiredFlag());
		assertEquals(2 * DAY, cheat.length);
	}

	@Test
	public void usingUpMaterialsLeavesWorkedEquipmentAlone() {
		HomeActivity home = playFirstStart();
		ItemList warehouse = GameState.getInstance(home).itemWarehouse;
		GardenItem plain = give(home, ItemId.NORMAL_SWORD);
		GardenItem worked = give(home, ItemId.NORMAL_SWORD);
		worked.wear.state = 2;
		assertTrue(warehouse.removeItemsOfType(ItemId.NORMAL_SWORD, 1));
		assertTrue("the powered-up sword is kept", warehouse.items.contains(worked));
		assertFalse(warehouse.items.contains(plain));
	}

	@Test
	public void savingOneCarriersItemsKeepsAnotherCarriersSlots() {
		HomeActivity home = playFirstStart();
		ItemList first = new ItemList(), second = new ItemList();
		first.addItem(ItemList.createSlotItem(ItemId.SLOT_RING));
		GardenItem ring = ItemList.createSlotItem(ItemId.SLOT_RING);
		int slots = ring.wear.inventory.getSlots().size();
		assertTrue(slots > 0);
		second.addItem(ring);
		second.saveItems(home, ItemDatabase.ItemCategory.CHARACTER, 2);
		first.saveItems(home, ItemDatabase.ItemCategory.CHARACTER, 1);
		ItemList reloaded = new ItemList();
		reloaded.loadItems(home, ItemDatabase.ItemCategory.CHARACTER, 2, 999999);
		assertEquals(slots, reloaded.items.get(0).wear.inventory.getSlots().size());
	}
}
