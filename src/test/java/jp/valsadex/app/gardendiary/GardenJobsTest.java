/*
 * Exercises the garden map editor end to end through its real touch, popup, list and dialog paths.
 * Each test plays the first start, opens MapEditActivity from Home, then buys, builds, sells,
 * dowses, milks, pets, colours or sends the sister to work on cells in view. The helpers build on
 * one another: tap turns a map cell into screen pixels and sends a down/up pair, command taps and
 * then presses a button in the popup that opens, and choose answers the list screen the editor
 * starts. Several tests set up cells directly with place instead of buying them, so only the job
 * under test goes through the UI.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 24-28: editing the garden map, dowsing, petting, colouring an object, and the sister's commands. */
@RunWith(RobolectricTestRunner.class)
public class GardenJobsTest {

	private static MapEditActivity openGarden(HomeActivity home) {
		// The click only has an effect once the button is enabled, so the helper waits for that
		// first.
		waitUntil("the garden button to open", () -> home.findViewById(R.id.buttonGarden).isEnabled());
		click(home, R.id.buttonGarden);
		return startNext(home, MapEditActivity.class).get();
	}

	/** Taps the map cell (x, y), which must be in view, as a finger does. */
	static void tap(MapEditActivity edit, int x, int y) {
		MapView map = edit.findViewById(R.id.imageViewMap);
		// The map is drawn into the largest centred square that fits the view, so the shorter side
		// sets the scale.
		int square = Math.min(map.getWidth(), map.getHeight());
		assertTrue("map laid out", square > 0);
		// Each cell's side in pixels is the square divided by the cells shown across; a 700x500
		// view showing 5 cells gives square 500 and cell 100.
		int cell = square / map.getViewWidth();
		// Offset of the centred square, plus the cell's column relative to the scrolled origin,
		// aimed at the cell's middle: with the numbers above and x two cells right of getPos().x,
		// px = 350 - 250 + 2*100 + 50 = 350.
		float px = map.getWidth() / 2 - square / 2 + (x - map.getPos().x) * cell + cell / 2f;
		float py = map.getHeight() / 2 - square / 2 + (y - map.getPos().y) * cell + cell / 2f;
		// Down and up fall on the same point 50 ms apart, well under a long-press delay, so the
		// map reads them as a tap.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
		// Runs the main-thread work the tap posted, so the popup or mode action it triggers has
		// happened before the caller checks.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the cell and chooses the command in the popup that opens. */
	private static void command(MapEditActivity edit, int x, int y, int buttonId) {
		tap(edit, x, y);
		// The popup is taken as the latest one the application showed; the assertion checks that
		// it is actually on screen.
		PopupWindow popup = shadowOf(edit.getApplication()).getLatestPopupWindow();
		assertTrue("command popup open", popup != null && popup.isShowing());
		View button = popup.getContentView().findViewById(buttonId);
		// A hidden or disabled command fails here instead of being clicked without effect.
		assertTrue("button shown and enabled", button.getVisibility() == View.VISIBLE && button.isEnabled());
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A cell in view that can be bought from the land already owned. */
	private static MapCell buyableCell(MapEditActivity edit) {
		MapView map = edit.findViewById(R.id.imageViewMap);
		GardenMap garden = map.gardenMap;
		// Scans the visible window row by row from the top left and returns the first cell that
		// canSpread allows and that is not river. A repeated call therefore returns a different
		// cell only once the first one is owned.
		for (int y = map.getPos().y; y < map.getPos().y + map.getViewHeight(); y++)
			for (int x = map.getPos().x; x < map.getPos().x + map.getViewWidth(); x++)
				if (garden.canSpread(x, y) && !garden.cellAt(x, y).isRiver()) return garden.cellAt(x, y);
		// fail throws, so the null return is never reached.
		fail("no land to buy in view");
		return null;
	}

	/** Picks the row with the given label in the list screen the editor opened, and hands the choice back. */
	private static void choose(MapEditActivity edit, String label) {
		// The editor is expected to have started SelectStringActivity just before this call.
		SelectStringActivity list = startNext(edit, SelectStringActivity.class).get();
		// Rows are matched by their shown label; a missing label fails with the offered labels in
		// the message.
		int row = list.labels.indexOf(label);
		assertTrue(label + " offered in " + list.labels, row >= 0);
		ListView view = list.findViewById(R.id.listViewSex);
		shadowOf(view).performItemClick(row);
		// Hands the list's result back to the editor, which then carries out the chosen action.
		returnResult(list, edit);
	}

	@Test
	public void buyLandPutAFenceAndSellIt() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		// Extra gold so the land and the fence below are affordable.
		game.addGold(10000);
		MapEditActivity edit = openGarden(home);
		MapCell cell = buyableCell(edit);
		// gold is a running balance: each expected charge is subtracted from it in place inside
		// the assertions below.
		long gold = game.getGold();
		command(edit, cell.mapX, cell.mapY, R.id.buttonBuy);
		// The buy confirmation is a separate dialog activity, answered Yes here.
		answerDialogActivity(edit, R.id.buttonYes);
		assertTrue(cell.isSearching());
		// The purchase is expected to cost cell.getTime() gold.
		assertEquals(gold -= cell.getTime(), game.getGold());

		// Looks up the fence's data by the enum's ordinal, which gives its name, price and
		// materials.
		MapObjectData fence = MapObjectTable.getObject(MapObjectData.ObjectType.FENCE.ordinal());
		command(edit, cell.mapX, cell.mapY, R.id.buttonPut);
		// recreate rebuilds the list screen, so the choice is also checked on a rebuilt activity.
		SelectStringActivity list = startNext(edit, SelectStringActivity.class).recreate().get(); // e.g. turned
		shadowOf((ListView) list.findViewById(R.id.listViewSex)).performItemClick(list.labels.indexOf(fence.getName()));
		// Without the material in the warehouse the choice is refused and the list stays open.
		assertFalse("a fence without its materials stays refused", list.isFinishing());
		// Closing it by hand with no result set gives the editor nothing to place before the
		// second try.
		list.finish();
		returnResult(list, edit);
		// Adds one unit of the item named by the x of the fence's first material.
		game.itemWarehouse.addItem(ItemList.createSlotItem(fence.materials[0].x));
		command(edit, cell.mapX, cell.mapY, R.id.buttonPut);
		choose(edit, fence.getName());
		// The build confirmation dialog is titled with the fence's name.
		clickLabel(waitForDialog(fence.getName()), "Yes");
		assertTrue(cell.hasObjectType(MapObjectData.ObjectType.FENCE));
		assertEquals(gold -= fence.price, game.getGold());
		// Building charges the fence's price and uses up the single material added above.
		assertEquals(0, game.itemWarehouse.countAvailable(fence.materials[0].x));

		// Selling removes the fence from the cell and refunds its full price.
		command(edit, cell.mapX, cell.mapY, R.id.buttonSale);
		clickLabel(waitForDialog(fence.getName()), "Yes");
		assertNull(cell.mapObject);
		assertEquals(gold + fence.price, game.getGold());
	}

	@Test
	public void buyModeTakesATicketAndTheHammerBreaksAnObject() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		MapEditActivity edit = openGarden(home);
		// Buy mode asks to spend this ticket, so it goes into the warehouse before the menu item
		// is chosen.
		game.itemWarehouse.addItem(ItemList.createSlotItem(GardenItem.ItemId.TICKET_OF_REAL_ESTATE));
		shadowOf(edit).clickMenuItem(R.id.menu_garden_buy_mode);
		clickLabel(waitForDialog(ItemManager.getInstance(edit).getItemNameByStone(GardenItem.ItemId.TICKET_OF_REAL_ESTATE)), "Yes");
		MapCell cell = buyableCell(edit);
		long gold = game.getGold();
		// In buy mode a single tap buys the land directly, with no command popup.
		tap(edit, cell.mapX, cell.mapY);
		assertTrue(cell.isSearching());
		// The ticket pays for the land, so gold is unchanged and the one ticket is used up.
		assertEquals(gold, game.getGold());
		assertEquals(0, game.itemWarehouse.countOfType(GardenItem.ItemId.TICKET_OF_REAL_ESTATE));
		// Back leaves buy mode, so later taps open the command popup again.
		edit.onBackPressed();

		// The fence is put in place directly, so only the hammer's path goes through the UI.
		cell.mapObject = MapObject.create(MapObjectData.ObjectType.FENCE);
		game.itemWarehouse.addItem(ItemList.createSlotItem(GardenItem.ItemId.CRUSH_HAMMER));
		command(edit, cell.mapX, cell.mapY, R.id.buttonItem);
		choose(edit, ItemManager.getInstance(edit).getItemNameByStone(GardenItem.ItemId.CRUSH_HAMMER));
		// The hammer asks for confirmation under the object's name.
		clickLabel(waitForDialog(cell.mapObject.getName()), "Yes");
		// The object is removed by later work, so the test polls for it instead of checking at
		// once.
		waitUntil("the hammer to fall", () -> cell.mapObject == null);
		assertEquals(0, game.itemWarehouse.countOfType(GardenItem.ItemId.CRUSH_HAMMER));
	}

	/** A cell in view, other than the given ones, that no one has dowsed yet. */
	private static MapCell undowsedCell(MapEditActivity edit, MapCell... not) {
		MapView map = edit.findViewById(R.id.imageViewMap);
		for (int y = map.getPos().y; y < map.getPos().y + map.getViewHeight(); y++)
			for (int x = map.getPos().x; x < map.getPos().x + map.getViewWidth(); x++) {
				MapCell cell = map.gardenMap.cellAt(x, y);
				// Skips cells already dowsed and those passed in, so a second dowse lands on a
				// fresh cell.
				if (!cell.isDowsing() && !java.util.Arrays.asList(not).contains(cell)) return cell;
			}
		fail("no undowsed cell in view");
		return null;
	}

	@Test
	public void dowsingModeAndTheRodMarkWhatLiesBelow() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		MapEditActivity edit = openGarden(home);
		String rod = ItemManager.getInstance(edit).getItemNameByStone(GardenItem.ItemId.DOWSING_ROD);
		// Two rods: one is spent by dowsing mode and one by the item command.
		for (int i = 0; i < 2; i++) game.itemWarehouse.addItem(ItemList.createSlotItem(GardenItem.ItemId.DOWSING_ROD));

		// Dowsing mode is confirmed in a dialog titled with the rod's name.
		shadowOf(edit).clickMenuItem(R.id.menu_garden_dowsing_mode);
		clickLabel(waitForDialog(rod), "Yes");
		MapCell first = undowsedCell(edit);
		tap(edit, first.mapX, first.mapY);
		// In the mode a plain tap dowses the cell and uses one rod.
		assertTrue(first.isDowsing());
		assertEquals(1, game.itemWarehouse.countOfType(GardenItem.ItemId.DOWSING_ROD));
		// Leaves dowsing mode, so the next tap opens the command popup.
		edit.onBackPressed();

		MapCell second = undowsedCell(edit, first);
		command(edit, second.mapX, second.mapY, R.id.buttonItem);
		choose(edit, rod);
		// The result dialog's title depends on what lies under the cell: the nothing-found text
		// for GroundType.NONE, otherwise that ground type's secret name.
		Dialog dowsing = waitForDialog(second.groundType == MapCell.GroundType.NONE
				? edit.getString(R.string.garden_dowsing_find_nothing) : MapCell.getSecretName(edit, second.groundType));
		// The dowsed flag may be set later than the dialog appears, so the test waits for it.
		waitUntil("the rod to settle", second::isDowsing);
		click(dowsing, R.id.buttonClose);
		assertEquals(0, game.itemWarehouse.countOfType(GardenItem.ItemId.DOWSING_ROD));
	}

	/** Makes the cell owned land holding a new object of the given type (made-up input). */
	private static MapObject place(MapCell cell, MapObjectData.ObjectType type) {
		// searching marks the cell as owned land, the state a purchase sets, so canSpread and
		// buyableCell pass over it afterwards.
		cell.searching = true;
		cell.mapObject = MapObject.create(type);
		return cell.mapObject;
	}

	@Test
	public void wellAndCowFillTheWarehouse() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		MapEditActivity edit = openGarden(home);
		MapCell wellCell = buyableCell(edit);
		place(wellCell, MapObjectData.ObjectType.WELL);
		MapCell cowCell = buyableCell(edit);
		// Because place marked the well's cell as owned, the second buyableCell call returns a
		// different cell for the cow.
		place(cowCell, MapObjectData.ObjectType.COW);
		command(edit, wellCell.mapX, wellCell.mapY, R.id.buttonDraw);
		// Drawing from the well adds WATER_DRAWING_NUM mineral waters to the warehouse at once.
		assertEquals(MapObjectTable.WATER_DRAWING_NUM, game.itemWarehouse.countOfType(GardenItem.ItemId.MINERAL_WATER));
		command(edit, cowCell.mapX, cowCell.mapY, R.id.buttonMilk);
		assertEquals(1, game.itemWarehouse.countOfType(GardenItem.ItemId.DELICIOUS_MILK));
		// Tapping the cow again reopens its popup, where the milk button is now disabled.
		tap(edit, cowCell.mapX, cowCell.mapY);
		assertFalse("milked once a day", shadowOf(edit.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonMilk).isEnabled());
	}

	@Test
	public void pressAndHoldPetsAnAnimal() {
		HomeActivity home = playFirstStart();
		MapEditActivity edit = openGarden(home);
		MapCell cell = buyableCell(edit);
		MapObject chicken = place(cell, MapObjectData.ObjectType.CHICKEN);
		command(edit, cell.mapX, cell.mapY, R.id.buttonLove);
		// The petting dialog is the top dialog after the Love command.
		Dialog love = topDialog();
		View animal = love.findViewById(R.id.imageViewObject);
		long now = SystemClock.uptimeMillis();
		// A press held while the finger moves five times, 20 pixels to the right each time, over
		// the animal's image.
		animal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 5; i++)
			animal.dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE, 10 + i * 20, 10, 0));
		// The dialog closes by itself when the petting ends.
		waitUntil("the petting to end", () -> !love.isShowing());
		// The five moves are expected to leave milk at 5, mark the animal watered and show a toast
		// naming it.
		assertEquals(5, chicken.milk);
		assertTrue(chicken.watered);
		assertTrue(toastShown(chicken.getName()));
	}

	@Test
	public void rainbowCrystalColoursAPlacedObject() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		MapEditActivity edit = openGarden(home);
		MapCell cell = buyableCell(edit);
		MapObject fence = place(cell, MapObjectData.ObjectType.FENCE);
		GardenItem crystal = ItemList.createSlotItem(GardenItem.ItemId.RAINBOW_COLORED_CRYSTAL);
		// The crystal's seed holds its colour; it is read before and after the wheel to prove that
		// the touch changed it.
		int before = crystal.seed;
		game.itemWarehouse.addItem(crystal);
		command(edit, cell.mapX, cell.mapY, R.id.buttonColor);
		MapObjectColorActivity colour = startNext(edit, MapObjectColorActivity.class).get();
		ListView stones = colour.findViewById(R.id.listViewColor);
		// Choosing the first stone opens the colour wheel popup.
		shadowOf(stones).performItemClick(0);
		PopupWindow wheel = shadowOf(colour.getApplication()).getLatestPopupWindow();
		assertTrue("colour wheel open", wheel.isShowing());
		View ring = wheel.getContentView().findViewById(R.id.viewColorCircle);
		long now = SystemClock.uptimeMillis();
		// Touches the ring at its right edge, one pixel below the vertical middle, a point the
		// next assertion expects to give a new colour.
		ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ring.getWidth(), ring.getHeight() / 2f + 1, 0));
		wheel.dismiss();
		assertNotEquals("the wheel sets the crystal's colour", before, crystal.seed);
		int chosen = crystal.seed;
		// Saving asks for confirmation; the result then goes back to the editor, which applies the
		// colour to the fence.
		click(colour, R.id.buttonSave);
		clickLabel(topDialog(), "Yes");
		returnResult(colour, edit);
		// The object's geneA takes the chosen seed and the crystal is used up.
		assertEquals(chosen, fence.geneA);
		assertEquals(0, game.itemWarehouse.countOfType(GardenItem.ItemId.RAINBOW_COLORED_CRYSTAL));
	}

	@Test
	public void sisterGathersEggsAfterTheEnding() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		MapEditActivity edit = openGarden(home);
		MapCell cell = buyableCell(edit);
		MapObject egg = place(cell, MapObjectData.ObjectType.HEN_EGG_0);
		int eggs = game.itemWarehouse.countAvailable(egg.data.sameItemId);

		// The options menu is built by hand, so its visibility can be checked before and after the
		// status change.
		RoboMenu menu = new RoboMenu(edit);
		edit.onCreateOptionsMenu(menu);
		edit.onPrepareOptionsMenu(menu);
		assertFalse("not before the ending", menu.findItem(R.id.menu_garden_sister_command).isVisible());
		// Moving the stored status to I_AFTER_ENDING unlocks the sister command; preparing the
		// menu again shows it.
		HomeActivity.setGameStatus(home, HomeActivity.State.I_AFTER_ENDING.ordinal());
		edit.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_garden_sister_command).isVisible());
		edit.onOptionsItemSelected(menu.findItem(R.id.menu_garden_sister_command));
		SisterCommandDialog commands = (SisterCommandDialog) topDialog();
		// Finds the first row whose command kind is EGG.
		int row = 0;
		while (commands.adapter.getItem(row).kind != SisterCommand.CommandKind.EGG) row++;
		shadowOf(commands.listView).performItemClick(row);
		click(commands, R.id.buttonExecute);
		// The sister's work ends with her report dialog, which the test waits for.
		waitUntil("the sister's report", () -> topDialog() instanceof SisterCommandResultDialog);
		assertNull(cell.mapObject);
		// The egg leaves the cell and one more of its item (sameItemId) is available.
		assertEquals(eggs + 1, game.itemWarehouse.countAvailable(egg.data.sameItemId));
	}
}
