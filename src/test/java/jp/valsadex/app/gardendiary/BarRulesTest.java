/*
 * Tests of the rules under the bar, run against a fresh application with no screens except in the
 * last test. GoldBarManager's sales thresholds, capacity and NPC draws are tested, along with
 * BarManager's visitors and bookmarks and LoginBonus's streak days. Each test starts from
 * freshInstall, which forgets every singleton and creates the GameState before any manager is
 * asked for. Tests that check persistence call resetSingletons again mid-test, as a restart would.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the bar: gold levels and their rewards, who visits and who is kept, and login streak days. */
@RunWith(RobolectricTestRunner.class)
public class BarRulesTest {

	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	/**
	 * The Robolectric application, passed as the context to every manager call.
	 */
	private Context app;

	@Before
	public void freshInstall() {
		resetSingletons();
		app = RuntimeEnvironment.getApplication();
		GameState.getInstance(app);
	}

	/** The bar's clock: a day starts at 05:00. */
	private static long barNow() {
		// Moving the clock back 5 hours maps 05:00 to midnight. So barNow() - n * DAY lands n bar
		// days earlier at the same time of day, and barNow() % DAY is how far into the bar's UTC
		// day it is.
		return System.currentTimeMillis() - 5 * HOUR;
	}

	/**
	 * A new bar seats 2 and has one quest unlocked. At 499 sales nothing is reported. At 500 the
	 * COLLECTION quest unlocks and the next threshold becomes 1500. At 1500 capacity rises to 3.
	 * Both level-ups come back as one two-line message, and a second call returns "" because they
	 * were already reported.
	 */
	@Test
	public void goldLevelsFollowTheSalesThresholdsAndAreReportedOnce() {
		GoldBarManager gold = GoldBarManager.getInstance(app);
		assertEquals(2, gold.getCapacity());
		assertEquals(1, gold.getUnlockedQuests().size());
		assertEquals(500, gold.getNextGoldThreshold());
		assertEquals(BarLevel.RewardType.ADD_QUEST, gold.getNextBonusType());

		gold.addSales(app, 499);
		assertEquals("", gold.computeLevelUpMessage(app, true));
		gold.addSales(app, 1);
		assertEquals(QuestUtils.QuestType.COLLECTION, gold.getUnlockedQuests().get(1));
		assertEquals(1500, gold.getNextGoldThreshold());
		gold.addSales(app, 1000);
		assertEquals(3, gold.getCapacity());
		assertEquals(2, gold.computeLevelUpMessage(app, true).split("\n").length);
		assertEquals("", gold.computeLevelUpMessage(app, true));

		// After a restart, sales, capacity and the reported state are all reloaded, so nothing is
		// reported a second time.
		resetSingletons();
		GameState.getInstance(app);
		GoldBarManager reloaded = GoldBarManager.getInstance(app);
		assertEquals(1500, reloaded.getTotalSales());
		assertEquals(3, reloaded.getCapacity());
		assertEquals("", reloaded.computeLevelUpMessage(app, true));
	}

	@Test
	public void salesAreCappedAndAFinishedTableGivesEveryRewardOnce() {
		GoldBarManager gold = GoldBarManager.getInstance(app);
		// 2000000000000 is cut to the cap of 999999999999. A threshold of 0 and reward NONE mean
		// the level table is finished; every NPC type and every quest type is unlocked.
		gold.addSales(app, 2000000000000L);
		assertEquals(999999999999L, gold.getTotalSales());
		assertEquals(0, gold.getNextGoldThreshold());
		assertEquals(BarLevel.RewardType.NONE, gold.getNextBonusType());
		assertEquals(6, gold.getCapacity());
		assertEquals(PartyMember.NpcType.MAX.ordinal(), gold.getAddedCharacters());
		assertEquals(QuestUtils.QuestType.MAX.ordinal(), gold.getUnlockedQuests().size());
		// Fifty draws from the finished table must never give a plain guest or the MAX end marker.
		for (int i = 0; i < 50; i++) {
			PartyMember.NpcType type = PartyMember.NpcType.values()[gold.getCharacterLevel()];
			assertTrue(type.toString(), type != PartyMember.NpcType.NORMAL && type != PartyMember.NpcType.MAX);
		}
		// reset takes sales back to 0 and capacity back to the starting 2.
		gold.reset(app);
		assertEquals(0, gold.getTotalSales());
		assertEquals(2, gold.getCapacity());
	}

	@Test
	public void aFullyGrownBarDrawsEveryNpcType() {
		GoldBarManager gold = GoldBarManager.getInstance(app);
		gold.addSales(app, 999999999999L);
		java.util.EnumSet<PartyMember.NpcType> drawn = java.util.EnumSet.noneOf(PartyMember.NpcType.class);
		// Relies on 500 calls reaching every type from INFO_MAN through TOOL_REPAIRER, and on no
		// type outside that range appearing.
		for (int i = 0; i < 500; i++) drawn.add(PartyMember.NpcType.values()[gold.getCharacterLevel()]);
		assertEquals(java.util.EnumSet.range(PartyMember.NpcType.INFO_MAN, PartyMember.NpcType.TOOL_REPAIRER), drawn);
	}

	@Test
	public void onlyBookmarkedGuestsOutlastARefreshAndARestart() {
		BarManager bar = BarManager.getInstance(app);
		// refreshBar returns the number of seated visitors, from 1 up to the current capacity, and
		// the first of them is a plain guest.
		int seats = bar.refreshBar(app);
		assertTrue(seats >= 1 && seats <= GoldBarManager.getInstance(app).getCapacity());
		assertEquals(PartyMember.NpcType.NORMAL, bar.getVisitors().get(0).getNpcType());
		bar.addNpcVisitor(PartyMember.NpcType.HEALER);
		assertTrue(bar.hasNpcVisitor(PartyMember.NpcType.HEALER));
		PartyMember kept = bar.getVisitors().get(0);
		kept.setMarked(true);
		// Only the bookmarked guest is expected to survive the restart: the reloaded sub-party
		// holds exactly one member, with the same name and bookmark.
		bar.saveSelf();

		resetSingletons();
		GameState.getInstance(app);
		BarManager again = BarManager.getInstance(app);
		assertEquals(1, again.getSubParty().size());
		PartyMember back = again.findByUniqueId(kept.getUniqueId());
		assertEquals(kept.name, back.name);
		assertTrue(back.isMarked());

		// A refresh drops the NPC visitor. The kept guest is either seated or waiting in the
		// active list; moveToBar seats it by its active-list index.
		again.refreshBar(app);
		assertFalse(again.hasNpcVisitor(PartyMember.NpcType.HEALER));
		assertTrue(again.getVisitors().contains(back) || again.getActiveList().contains(back));
		if (again.getActiveList().contains(back)) {
			again.moveToBar(again.getActiveList().indexOf(back));
			assertTrue(again.getVisitors().contains(back));
		}
		for (PartyMember guest : again.getVisitors()) {
			assertEquals("one unique id per guest", guest, again.findByUniqueId(guest.getUniqueId()));
		}
		again.removeMember(back);
		assertNull(again.findByUniqueId(back.getUniqueId()));
		assertFalse(again.getVisitors().contains(back));
	}

	@Test
	public void bookmarksStopAtFifty() {
		BarManager bar = BarManager.getInstance(app);
		// 49 bookmarks still leave room and the 50th fills the bar.
		for (int i = 0; i < 49; i++) bar.createAndRegister(app).setMarked(true);
		assertTrue(bar.hasRoom());
		bar.createAndRegister(app).setMarked(true);
		assertFalse(bar.hasRoom());
	}

	@Test
	public void aStreakGrowsDayByDayAndBreaksAfterAMissedDay() {
		// updateLastLoginDay returns a large value on the very first visit and 0 for a second
		// visit on the same bar day. A first visit makes the streak day 0.
		assertTrue("first visit ever", LoginBonus.updateLastLoginDay(app) > 1);
		assertEquals(0, LoginBonus.getDaysSinceFirstLogin(app));
		assertEquals("same day", 0, LoginBonus.updateLastLoginDay(app));

		// Example: the streak started 3 bar days ago and the last visit was yesterday. That gives
		// a return of 1 and streak day 3.
		LoginBonus.setFirstLoginTime(app, barNow() - 3 * DAY);
		LoginBonus.setLastLoginTime(app, barNow() - DAY);
		assertEquals(1, LoginBonus.updateLastLoginDay(app));
		assertEquals(3, LoginBonus.getDaysSinceFirstLogin(app));

		// A last visit 2 bar days back returns 2 and breaks the streak, so the streak day goes
		// back to 0.
		LoginBonus.setLastLoginTime(app, barNow() - 2 * DAY);
		assertEquals(2, LoginBonus.updateLastLoginDay(app));
		assertEquals("a missed day starts a new streak", 0, LoginBonus.getDaysSinceFirstLogin(app));

		LoginBonus.setFirstLoginTime(app, barNow() - 3 * DAY);
		// A last visit in the future also returns 2 and resets the streak.
		LoginBonus.setLastLoginTime(app, barNow() + 2 * DAY);
		assertEquals("a clock set back", 2, LoginBonus.updateLastLoginDay(app));
		assertEquals(0, LoginBonus.getDaysSinceFirstLogin(app));
	}

	@Test
	public void aStreaksFirstDayIsDayZeroInAZoneAheadOfUtc() {
		TimeZone saved = TimeZone.getDefault();
		// ahead of UTC by half of what is left of the bar's UTC day, so its local date is still the UTC one
		int ahead = (int) ((DAY - barNow() % DAY) / 2);
		TimeZone.setDefault(new SimpleTimeZone(ahead, "ahead"));
		try {
			LoginBonus.updateLastLoginDay(app);
			assertEquals(0, LoginBonus.getDaysSinceFirstLogin(app));
		} finally {
			// The default zone is restored in finally so that later tests run in the usual zone.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void presentCellsRunFromTheStartCellThroughFifteenAndRoundAgain() {
		ShopItemCatalog catalog = new ShopItemCatalog(app);
		// Pairs of {login day, expected cell}. Day 15 gets cell 15, and day 16 wraps round to cell
		// 1.
		int[][] daysToCell = { { 15, 15 }, { 16, 1 } };
		for (int[] dayCell : daysToCell) {
			Intent intent = new Intent(app, LoginPresentActivity.class);
			LoginPresentActivity.setLoginDays(intent, dayCell[0]);
			int before = GameState.getInstance(app).getItemWarehouse().items.size();
			// Building the present screen is enough to grant the day's item. It lands at index
			// before, the end of the warehouse list.
			LoginPresentActivity present = Robolectric.buildActivity(LoginPresentActivity.class, intent).setup().get();
			ItemList warehouse = GameState.getInstance(app).getItemWarehouse();
			assertEquals(before + 1, warehouse.items.size());
			assertEquals(catalog.getLoginItemById(dayCell[1]).itemId, warehouse.items.get(before).itemIdOrdinal);
			present.finish();
		}
	}
}
