/*
 * Tests the garden's rules directly on the GardenMap singleton, with screens only for the buy-mode
 * check: growth and death of objects, hen laying, health from held water, how an item changes a
 * cell's values and soil, where land can spread, treasure draws and the start clock. loadGame
 * clears the singletons before each test and loads a fresh game and map, so cells changed by one
 * test do not carry into another. plot and put then shape a small area, and tick runs one hour of
 * the map's update on a single cell.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.csv.asset.CsvReader;
import jp.valsadex.app.gardendiary.MapCell.SoilType;
import jp.valsadex.app.gardendiary.MapObjectData.ObjectType;

/** The rules the garden jobs rest on: growth and health of what lives there, cell values, land purchase, treasure. */
@RunWith(RobolectricTestRunner.class)
public class GardenRulesTest {

	private Application app;
	private GardenMap map;

	@Before
	public void loadGame() {
		app = RuntimeEnvironment.getApplication();
		// Singletons are cleared first, so GameState and GardenMap are created anew for this test.
		resetSingletons();
		GameState.getInstance(app);
		map = GardenMap.getInstance(app);
	}

	/** Clears the 3x3 block around (x, y) to empty soil of the given type; returns the middle cell. */
	private MapCell plot(int x, int y, SoilType soil) {
		// The whole 3x3 block is reset, so the neighbours are uniform too; each cell loses any
		// object and its owned flag.
		for (int j = -1; j <= 1; j++)
			for (int i = -1; i <= 1; i++) {
				MapCell cell = map.cellAt(x + i, y + j);
				cell.setSoil(soil);
				cell.mapObject = null;
				cell.searching = false;
			}
		return map.cellAt(x, y);
	}

	private MapObject put(MapCell cell, ObjectType type) {
		cell.mapObject = MapObject.create(type);
		return cell.mapObject;
	}

	private void tick(MapCell cell, int hour) {
		// checked is cleared before each call, so the same object can be ticked again within one
		// test.
		cell.mapObject.checked = false;
		// hour is the clock hour the tick runs at; the tests below use 0 for midnight.
		map.tickObject(cell, cell.mapX, cell.mapY, hour);
	}

	@Test
	public void growthCarriesDamageOnAndBarrenSoilWithersPlantsAtMidnight() {
		MapCell nest = plot(4, 4, SoilType.FIELD_SOIL);
		MapObject egg = put(nest, ObjectType.HEN_EGG_0);
		// The egg starts at half health with its day counter at the grow interval, so this one
		// tick hatches it.
		egg.hp = egg.maxHp / 2;
		egg.deadDays = egg.data.growIntervalDay;
		tick(nest, 3);
		assertTrue(egg.isType(ObjectType.CHICKEN));
		// maxHp is read after hatching, so this compares with half the chicken's maximum: the
		// health ratio carries over, not the raw value.
		assertEquals("half the hatchling's health, as the egg had", egg.maxHp / 2, egg.hp);

		// Gravel soil with a seed, ticked at hour 0, is expected to wither it to DIED_FLOWER_2.
		MapCell gravel = plot(4, 10, SoilType.GREEL_SOIL);
		MapObject seed = put(gravel, ObjectType.FLOWER_SEED);
		tick(gravel, 0);
		assertTrue(seed.isType(ObjectType.DIED_FLOWER_2));
	}

	@Test
	public void aHurtHenStillLaysOnceItHasHalfItsHealth() {
		MapCell coop = plot(10, 4, SoilType.FIELD_SOIL);
		MapObject hen = put(coop, ObjectType.CHICKEN);
		// 80 percent health, above the half that the test name sets as the laying line.
		hen.hp = hen.maxHp * 4 / 5;
		int eggs = 0;
		for (int i = 0; i < 60 && eggs == 0; i++) {
			// The counter is set one short of the laying interval before each tick, so every tick
			// reaches it; up to 60 tries allow for ticks that lay nothing.
			hen.sickDays = hen.data.makeIntervalHour - 1;
			tick(coop, 3);
			// j runs over the 3x3 block around the hen: x = 9 + j % 3 and y = 3 + j / 3 give x
			// from 9 to 11 and y from 3 to 5, e.g. j = 5 is (11, 4).
			for (int j = 0; j < 9; j++)
				if (map.cellAt(9 + j % 3, 3 + j / 3).hasObjectType(ObjectType.HEN_EGG_0)) eggs++;
		}
		assertTrue("a hen at 80% health lays", eggs > 0);
	}

	@Test
	public void healthFollowsTheWaterAnAnimalHolds() {
		MapObject dry = MapObject.create(ObjectType.CHICKEN);
		// A freshly made chicken with no water set stays FINE after one update.
		dry.updateHealth();
		assertEquals(MapObject.HealthState.FINE, dry.condition);

		MapObject soaked = MapObject.create(ObjectType.CHICKEN);
		soaked.water = 50;
		// Holding water 50, repeated updates must reach disease within 60 rounds.
		for (int i = 0; i < 60 && !soaked.isDisease(); i++) soaked.updateHealth();
		assertTrue("stress above the disease mark makes it sick", soaked.isDisease());
	}

	@Test
	public void anItemShiftsTheCellValuesWithinBoundsAndRetypesTheSoil() {
		MapCell cell = plot(16, 4, SoilType.FIELD_SOIL);
		// Starting values water 300, nutrient 350 and bacteria 0; one mineral water is expected to
		// give 400, 400 and 0.
		cell.water = 300;
		cell.nutrient = 350;
		cell.bacteria = 0;
		String report = cell.useItem(app, GardenItem.ItemId.MINERAL_WATER);
		assertEquals(400, cell.water);
		assertEquals(400, cell.nutrient);
		assertEquals(0, cell.bacteria);
		// The returned report text mentions the new value 400.
		assertTrue(report, report.contains("400"));
		// With these values the soil is retyped to BLACK_SOIL.
		assertEquals(SoilType.BLACK_SOIL, cell.getSoilType());

		// From 950 the same item would give 1050, but water stops at 1000, and ground that full
		// turns to WATER.
		cell.water = 950;
		cell.useItem(app, GardenItem.ItemId.MINERAL_WATER);
		assertEquals(1000, cell.water);
		assertEquals("soaked ground becomes a pond", SoilType.WATER, cell.getSoilType());
	}

	@Test
	public void landSpreadsOnlyFromOwnedDryLandOrABridge() {
		MapCell owned = plot(4, 16, SoilType.FIELD_SOIL);
		// A second plot beside the first makes (1, 16) plain field soil for the edge check.
		plot(2, 16, SoilType.FIELD_SOIL);
		owned.searching = true;
		// Only the four orthogonal neighbours of an owned cell can be bought.
		assertTrue(map.canSpread(5, 16));
		assertTrue(map.canSpread(4, 15));
		assertFalse("diagonal", map.canSpread(5, 17));
		assertFalse("already owned", map.canSpread(4, 16));
		map.cellAt(1, 16).searching = true;
		// Even with (1, 16) owned, column 0 is refused.
		assertFalse("edge of the world", map.canSpread(0, 16));

		// Owned land turned to water stops spreading until a bridge is put on it.
		owned.setSoil(SoilType.WATER);
		assertFalse("water does not reach across", map.canSpread(5, 16));
		put(owned, ObjectType.BRIDGE);
		assertTrue("a bridge does", map.canSpread(5, 16));
	}

	@Test
	public void buyModeRefusesLandWhenGoldIsShort() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		// Spends all the gold, so any priced cell is out of reach.
		game.consumeGold(game.getGold());
		click(home, R.id.buttonGarden);
		MapEditActivity edit = startNext(home, MapEditActivity.class).get();
		shadowOf(edit).clickMenuItem(R.id.menu_garden_buy_mode);
		clickLabel(topDialog(), "Yes");
		MapView view = edit.findViewById(R.id.imageViewMap);
		MapCell cell = null;
		// Looks in the 7x7 block from the view's origin for a buyable cell whose soil has a price
		// above zero, since a free cell would not test the shortfall.
		for (int y = view.getPos().y; cell == null && y < view.getPos().y + 7; y++)
			for (int x = view.getPos().x; cell == null && x < view.getPos().x + 7; x++)
				if (view.gardenMap.canSpread(x, y) && view.gardenMap.cellAt(x, y).getSoilData().price > 0) cell = view.gardenMap.cellAt(x, y);
		// Reuses GardenJobsTest.tap, which needs the map laid out.
		GardenJobsTest.tap(edit, cell.mapX, cell.mapY);
		assertFalse(cell.isSearching());
		assertTrue(toastShown(edit.getString(R.string.msg_money_is_short)));
	}

	@Test
	public void treasureIsDrawnFromItsTableByWeight() {
		// Reads the treasure CSV directly: the header row is skipped, column 0 is the item id and
		// column 2 its weight.
		Map<Integer, Integer> weights = new HashMap<>();
		List<String[]> rows = CsvReader.readAll(app, "treasure_soil.csv");
		for (String[] row : rows.subList(1, rows.size())) weights.put(Integer.parseInt(row[0]), Integer.parseInt(row[2]));
		TreasureTable table = TreasureTable.getSoilTable(app);
		Map<Integer, Integer> drawn = new HashMap<>();
		// 10000 draws; merge counts how often each id comes up.
		for (int i = 0; i < 10000; i++) drawn.merge(table.roll(), 1, Integer::sum);
		// Every drawn id must be one listed in the table.
		assertTrue(drawn + " all from " + weights, weights.keySet().containsAll(drawn.keySet()));
		for (Map.Entry<Integer, Integer> w : weights.entrySet())
			assertEquals("draws of " + w.getKey(), w.getValue() * 10, drawn.getOrDefault(w.getKey(), 0), 200);

		MapCell cell = plot(10, 16, SoilType.FIELD_SOIL);
		// The cell is given a treasure secret drawn from the same soil table.
		cell.groundType = MapCell.GroundType.TREASURE;
		cell.secretValue = TreasureTable.drawSoil(app);
		int held = GameState.getInstance(app).itemWarehouse.countOfItemType(cell.secretValue);
		// The id is kept before digging, because digging clears the cell's secret.
		int found = cell.secretValue;
		// Digging puts exactly one of the item into the warehouse.
		cell.digUpSecret(app, false);
		assertEquals(held + 1, GameState.getInstance(app).itemWarehouse.countOfItemType(found));
		assertFalse("dug out once", cell.hasSecret());
	}

	/**
	 * 240 hours is 864,000,000 ms, ten days of game time past startEpoch.
	 */
	@Test
	public void aNewWorldsClockStartsFromTheStartEpoch() {
		// the fresh world ran 240 hours in initWorld, counted from the start value
		assertEquals(GardenMap.startEpoch() + 240 * 3600000L, map.gameTime);
	}
}
