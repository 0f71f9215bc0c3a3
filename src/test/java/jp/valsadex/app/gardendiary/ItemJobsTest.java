package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;

/** Jobs 16-18: the warehouse, item detail (craft, power-up, dispel, slots, dye) and the present box. */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

	private static void check(ItemBasicActivity screen, GardenItem item) {
		ListView list = screen.findViewById(R.id.listViewItem);
		int position = screen.items.indexOf(item);
		assertTrue(item.getName() + " listed", position >= 0);
		list.performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
	}

	private static void yes() {
		waitUntil("a question", () -> topDialog() != null);
		click(topDialog(), R.id.buttonYes);
	}

	@Test
	public void warehouseFiltersSellsIdentifiesAndOpensTreasure() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		GardenItem herb = give(home, ItemId.HARB);
		give(home, ItemId.HARB);
		GardenItem box = give(home, ItemId.TREASURE_BOX);
		GardenItem sword = ItemList.createItem(ItemId.NORMAL_SWORD.ordinal(), 0, 1);
		game.addItem(home, sword, false);
		game.addGold(1000);
		long gold = game.getGold();

		click(home, R.id.buttonItem);
		ItemHangarActivity hangar = startNext(home, ItemHangarActivity.class).get();

		// the potion filter lists the two herbs only; "select all" and both are sold for their sale value
		((Spinner) hangar.findViewById(R.id.spinnerFilter)).setSelection(ItemInfo.ItemCategory.POTION.ordinal());
		ShadowLooper.idleMainLooper();
		assertEquals(2, hangar.items.size());
		shadowOf(hangar).clickMenuItem(R.id.menu_item_select_all);
		click(hangar, R.id.buttonExchange);
		yes();
		assertEquals(gold + 2 * herb.getPrice(), game.getGold());
		assertEquals(0, game.itemWarehouse.countOfType(ItemId.HARB));
		gold = game.getGold();

		// identifying the unknown sword costs its sale price
		((Spinner) hangar.findViewById(R.id.spinnerFilter)).setSelection(ItemInfo.ItemCategory.UNKNOWN.ordinal());
		ShadowLooper.idleMainLooper();
		long cost = sword.getSellPrice();
		check(hangar, sword);
		click(hangar, R.id.buttonIdentify);
		yes();
		assertTrue(sword.isIdentified());
		assertEquals(gold - cost, game.getGold());

		// opening every treasure box for 500 gold each turns it into the item it holds
		int inside = box.treasureId;
		((Spinner) hangar.findViewById(R.id.spinnerFilter)).setSelection(0);
		ShadowLooper.idleMainLooper();
		shadowOf(hangar).clickMenuItem(R.id.menu_item_open_treasure);
		yes();
		assertEquals(gold - cost - 500, game.getGold());
		assertEquals(inside, box.itemIdOrdinal);

		// the title button saves and leaves with result 1, and home opens the shop
		click(hangar, R.id.imageButtonTitle);
		waitUntil("the warehouse to close", hangar::isFinishing);
		returnResult(hangar, home);
		assertEquals(ShopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the item's detail through its row button in the warehouse. */
	private static ItemDetailActivity openDetail(ItemHangarActivity hangar, GardenItem item) {
		ListView list = hangar.findViewById(R.id.listViewItem);
		int position = hangar.items.indexOf(item);
		list.getAdapter().getView(position, null, list).findViewById(R.id.imageButtonDetail).performClick();
		return startNext(hangar, ItemDetailActivity.class).get();
	}

	/** Picks a row in a SelectStringActivity the detail screen opened, and hands the choice back. */
	private static void choose(ItemDetailActivity detail, int row) {
		SelectStringActivity select = startNext(detail, SelectStringActivity.class).get();
		((ListView) select.findViewById(R.id.listViewSex)).performItemClick(null, row, 0);
		returnResult(select, detail);
	}

	@Test
	public void itemDetailCraftsPowersUpDispelsSetsStonesAndDyes() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		ItemList warehouse = game.itemWarehouse;
		GardenItem bone = give(home, ItemId.BONE_OF_ANIMAL);
		for (int i = 0; i < 3; i++) give(home, i == 1 ? ItemId.BONE_OF_ANIMAL : ItemId.TOOTH_OF_ANIMAL);
		GardenItem sword = give(home, ItemId.NORMAL_SWORD);
		give(home, ItemId.POWER_UP_CRYSTAL);
		GardenItem robe = give(home, ItemId.DIRTY_WHITE_ROBE);
		give(home, ItemId.DISPELL_CRYSTAL);
		GardenItem crystal = give(home, ItemId.COLORING_CRYSTAL);
		GardenItem ring = give(home, ItemId.SLOT_RING), stone = give(home, ItemId.HEAL_STONE);
		game.addGold(1000);
		long gold = game.getGold();
		click(home, R.id.buttonItem);
		ItemHangarActivity hangar = startNext(home, ItemHangarActivity.class).get();

		// craft: bone + tooth make a bone blade (craft_ex.csv), both materials used up
		ItemDetailActivity detail = openDetail(hangar, bone);
		click(detail, R.id.buttonCraft);
		((ListView) detail.findViewById(R.id.listViewSecondItem)).performItemClick(null, 0, 0);
		click(detail, R.id.buttonCraftExec);
		answerDialogActivity(detail, R.id.buttonYes);
		assertTrue(detail.isFinishing());
		returnResult(detail, hangar);
		assertEquals(1, warehouse.countOfType(ItemId.BONE_BLADE));
		// the warehouse menu repeats that craft with the remaining bone and tooth
		shadowOf(hangar).clickMenuItem(R.id.menu_item_repeat_craft);
		yes();
		waitUntil("the second blade", () -> warehouse.countOfType(ItemId.BONE_BLADE) == 2 && topDialog() == null);
		assertEquals(0, warehouse.countOfType(ItemId.BONE_OF_ANIMAL) + warehouse.countOfType(ItemId.TOOTH_OF_ANIMAL));

		// power-up: one crystal and 500 gold raise the sword's state by one
		detail = openDetail(hangar, sword);
		click(detail, R.id.buttonPowerUp);
		choose(detail, 0);
		answerDialogActivity(detail, R.id.buttonYes);
		assertEquals(1, sword.wear.state);
		assertEquals(gold - 500, game.getGold());
		assertEquals(0, warehouse.countOfType(ItemId.POWER_UP_CRYSTAL));

		// dispel with the dispel crystal
		detail = openDetail(hangar, robe);
		assertTrue(robe.isCursed());
		click(detail, R.id.buttonDispell);
		choose(detail, 0);
		yes();
		assertFalse(robe.isCursed());
		assertEquals(0, warehouse.countOfType(ItemId.DISPELL_CRYSTAL));

		// slots: the heal stone set into the ring's first slot
		detail = openDetail(hangar, ring);
		click(detail, R.id.buttonSlot1);
		SelectCrystalActivity stones = startNext(detail, SelectCrystalActivity.class).get();
		((ListView) stones.findViewById(R.id.listViewStone)).performItemClick(null, 0, 0);
		stones.onBackPressed();
		returnResult(stones, detail);
		assertEquals(stone.slotIndex, ring.wear.inventory.getSlots().get(0).getStoneId());
		assertTrue(stone.isBoosted());

		// dye: the sword's colour is copied into the coloring crystal
		detail = openDetail(hangar, sword);
		click(detail, R.id.buttonColor);
		ItemColorCopyActivity dye = startNext(detail, ItemColorCopyActivity.class).get();
		((ListView) dye.findViewById(R.id.listViewItem)).performItemClick(null, 0, 0);
		click(dye, R.id.buttonCopy);
		assertEquals(sword.seed, crystal.seed);
		returnResult(dye, detail);
	}

	private static int stored(HomeActivity home, ItemDatabase.ItemCategory place, ItemId id) {
		ItemList saved = new ItemList();
		saved.loadItems(home, place, Integer.MAX_VALUE);
		return saved.countOfType(id);
	}

	@Test
	public void presentBoxStoresGiftsInTheWarehouse() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		GardenItem gift = ItemList.createSlotItem(ItemId.HEAL_STONE);
		game.addItemWithMessage(home, gift, false, true);
		game.addItemWithMessage(home, ItemList.createSlotItem(ItemId.MIMOSA), false, true);
		assertEquals(1, stored(home, ItemDatabase.ItemCategory.PRESENT, ItemId.HEAL_STONE));

		shadowOf(home).clickMenuItem(R.id.menu_item_home_presentbox);
		ItemPresentBoxActivity box = startNext(home, ItemPresentBoxActivity.class).get();
		check(box, gift);
		click(box, R.id.buttonStore);
		waitForWork();
		assertEquals(1, game.itemWarehouse.countOfType(ItemId.HEAL_STONE));
		assertEquals(0, game.presentBox.countOfType(ItemId.HEAL_STONE));
		assertEquals(1, game.presentBox.countOfType(ItemId.MIMOSA));
		assertEquals(1, stored(home, ItemDatabase.ItemCategory.STATUS, ItemId.HEAL_STONE));
		assertEquals(0, stored(home, ItemDatabase.ItemCategory.PRESENT, ItemId.HEAL_STONE));

		// the title button leaves with result 1, and home opens the warehouse to look at them
		click(box, R.id.imageButtonTitle);
		assertTrue(box.isFinishing());
		returnResult(box, home);
		ItemHangarActivity hangar = startNext(home, ItemHangarActivity.class).get();
		assertEquals(ItemHangarActivity.BackMode.PRESENT_BOX, ItemHangarActivity.getBackMode(hangar.getIntent()));
	}
}
