/*
 * Four of these five Robolectric tests start a game with playFirstStart; the achievement-progress
 * test uses only the application context. The tests reach screens through options menus, buttons
 * or explicit intents, then assert on dialogs, list counts, the shared GameState and stored
 * preferences. The menu helper builds and prepares an options menu before selecting an item, then
 * drains the main looper, so any screen start or dialog the item queues exists before the test
 * looks for it. Managers are rebuilt with their constructors to check what was stored rather than
 * what is held in memory. The licence test changes the package's version code between two
 * launches, so the order of those launches matters.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 29, 30 and 34: achievements, help and the parameter help page, the debug screens; then the licence gate on later starts. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

	/** Picks an item of the screen's own options menu, as a tap on it does. */
	static void menu(Activity activity, int itemId) {
		// RoboMenu is Robolectric's stand-alone Menu; create and then prepare runs in the
		// framework's order, so items hidden or disabled in onPrepareOptionsMenu show up that way
		// before the check.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		// A null item means the menu never defines that id; the visible and enabled checks make
		// the test fail rather than select an item a user could not tap.
		assertTrue("menu item shown", item != null && item.isVisible() && item.isEnabled());
		activity.onOptionsItemSelected(item);
		// Without idling, an activity start or dialog posted by the selection would not yet have
		// happened when the caller looks for it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void achievementRewardIsCollectedOnce() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		// what CollectionRewardActivity records after a quest that earned 100 collection points
		AchievementManager.raiseTypeIfHigher(home, Achievement.AchievementType.MAX_COLLECT_POINT, 100);
		// The size is taken after the value is raised but before the achievement screen opens, so
		// any growth counts only rewards handed out by that screen.
		int presents = game.getPresentBox().items.size();

		menu(home, R.id.menu_item_home_achievement);
		AchievementActivity screen = startNext(home, AchievementActivity.class).get();
		Dialog reward = waitForDialog(" * ");
		String shown = texts(reward.getWindow().getDecorView());
		ListView list = screen.findViewById(R.id.listView);
		// The achievement list is expected to hold 33 rows.
		assertEquals(33, list.getCount());
		// A limit of -1 keeps trailing empty pieces, so pieces minus one counts every " * "
		// marker; for example "a * b * c" splits into 3 pieces, giving 2 rewards.
		int pending = shown.split(" \\* ", -1).length - 1;
		assertTrue(pending >= 1);
		// Each reward marker in the dialog must match exactly one new item in the present box.
		assertEquals(presents + pending, game.getPresentBox().items.size());

		// the reward is stored as taken: a new start finds the achievement done and nothing pending
		AchievementManager reloaded = new AchievementManager(home);
		Achievement collect = null;
		// The entry must match both the type and the threshold of 100; if none matches, collect
		// stays null and the next line throws.
		for (Achievement a : reloaded.getAchievements()) if (a.type == Achievement.AchievementType.MAX_COLLECT_POINT && a.value == 100) collect = a;
		assertTrue(collect.achieved);
		// The rebuilt manager reads stored state; after the reward is collected the completed
		// count is 0, whereas the next test shows an uncollected completion counted here.
		assertEquals(0, reloaded.getCompletedCount());
		assertEquals(0, reloaded.updateCompletion());
		assertEquals(100, reloaded.getValue(Achievement.AchievementType.MAX_COLLECT_POINT));
	}

	@Test
	public void achievementProgressOnlyRisesAndHiddenOnesStayUnnamedUntilReached() {
		// No game is started here; every static call below works on the application context alone.
		resetSingletons();
		android.content.Context app = RuntimeEnvironment.getApplication();
		// raiseTypeIfHigher returns true only when it stores a larger value, so 500 is kept and
		// the later 100 is refused, which the restart below confirms.
		assertTrue(AchievementManager.raiseTypeIfHigher(app, Achievement.AchievementType.MAX_COLLECT_POINT, 500));
		assertFalse(AchievementManager.raiseTypeIfHigher(app, Achievement.AchievementType.MAX_COLLECT_POINT, 100));
		AchievementManager manager = AchievementManager.getInstance(app);
		// the number reached is itself an achievement, counted on the next check
		manager.updateCompletion();
		// Later counts are compared as offsets from pending, so the test does not depend on how
		// many thresholds the value 500 crosses.
		int pending = manager.updateCompletion();
		// Index 23 is assumed to be the hidden party-leave entry; the next assertion checks this
		// instead of trusting it.
		Achievement left = manager.getAchievements().get(23);
		assertTrue(left.hidden && left.type == Achievement.AchievementType.PARTY_LEFT_NUM);
		assertEquals(app.getString(R.string.achievement_unknown), left.getDescription());
		// what DailyReport records when a member leaves the party
		AchievementManager.addValue(app, Achievement.AchievementType.PARTY_LEFT_NUM, 1);
		// A single leave completes exactly one more achievement, and reaching it replaces the
		// placeholder description.
		assertEquals(pending + 1, manager.updateCompletion());
		assertNotEquals(app.getString(R.string.achievement_unknown), left.getDescription());

		// A manager built afresh on the same context must read both values and the completion
		// count back from storage.
		AchievementManager restarted = new AchievementManager(app);
		assertEquals(500, restarted.getValue(Achievement.AchievementType.MAX_COLLECT_POINT));
		assertEquals(1, restarted.getValue(Achievement.AchievementType.PARTY_LEFT_NUM));
		assertEquals(pending + 1, restarted.getCompletedCount());
	}

	@Test
	public void helpTopicsAndParameterHelpPage() {
		HomeActivity home = playFirstStart();
		menu(home, R.id.menu_item_home_help);
		HelpActivity help = startNext(home, HelpActivity.class).get();
		ExpandableListView topics = help.findViewById(R.id.expandableListViewHelp);
		// The help list is expected to show six topic groups.
		assertEquals(6, topics.getExpandableListAdapter().getGroupCount());
		topics.expandGroup(0);
		ShadowLooper.idleMainLooper();
		// Once group 0 is expanded, flat position 0 is its header and position 1 its first child,
		// so this opens the first page of the first topic.
		topics.performItemClick(null, 1, 0);
		Dialog page = waitForDialog("What to do");
		// On this first page buttonYes is disabled, while buttonNo moves forward, as the next two
		// dialogs show.
		assertFalse(page.findViewById(R.id.buttonYes).isEnabled());
		click(page, R.id.buttonNo);
		page = waitForDialog("The home screen");
		// Next from a topic's last page goes on to the next topic
		click(page, R.id.buttonNo);
		waitForDialog("Quests\nTaking a quest");

		click(home, R.id.buttonParty);
		PartyCharSelectActivity party = startNext(home, PartyCharSelectActivity.class).get();
		clickRow(party.findViewById(R.id.listViewChara), 0);
		PartyCharDetailActivity detail = startNext(party, PartyCharDetailActivity.class).get();
		menu(detail, R.id.menu_char_detail_param_help);
		HtmlHelpActivity page2 = startNext(detail, HtmlHelpActivity.class).get();
		// The WebView shadow records the last URL passed to loadUrl; the asset read below also
		// checks that the page is packaged.
		String url = shadowOf((WebView) page2.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/help/character_parameter.html", url);
		assertNotNull(readAsset(page2, "help/character_parameter.html"));
	}

	/**
	 * The asset is decoded as UTF-8, and null is returned when it cannot be opened, so a missing
	 * page fails the assertNotNull.
	 */
	private static String readAsset(Activity activity, String path) {
		try (java.io.InputStream in = activity.getAssets().open(path)) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			return null;
		}
	}

	@Test
	public void debugScreensOpenByIntentWhileReleaseHidesTheirButtons() {
		HomeActivity home = playFirstStart();
		// In a non-debug build the debug layout is GONE and the home menu lacks the debug item,
		// yet the debug screens below still open from explicit intents.
		assertFalse(AppUtils.isDebug());
		assertEquals(View.GONE, home.findViewById(R.id.linearLayoutDebug).getVisibility());
		Menu homeMenu = new RoboMenu(home);
		home.onCreateOptionsMenu(homeMenu);
		// Only onCreateOptionsMenu runs here, so a null item means the item is never added, not
		// merely hidden.
		assertNull(homeMenu.findItem(R.id.menu_item_home_debug_param));
		GameState game = GameState.getInstance(home);

		// setup() takes the screen through create, start and resume so its views and menus are
		// live.
		DebugParamActivity param = Robolectric.buildActivity(DebugParamActivity.class, new Intent(home, DebugParamActivity.class)).setup().get();
		int members = game.characterStore.getCount();
		menu(param, R.id.menu_debug_add_character);
		click(topDialog(), R.id.buttonAddNormal);
		assertEquals(members + 1, game.characterStore.getCount());
		((EditText) param.findViewById(R.id.editTextGold)).setText("4321");
		click(param, R.id.buttonSave);
		// Saving reports RESULT_OK and writes the typed gold into the shared game state.
		assertEquals(Activity.RESULT_OK, shadowOf(param).getResultCode());
		assertEquals(4321, game.getGold());

		DebugAutoQuestActivity auto = Robolectric.buildActivity(DebugAutoQuestActivity.class, new Intent(home, DebugAutoQuestActivity.class)).setup().get();
		clickRow(auto.findViewById(R.id.listViewParty), 0);
		((SeekBar) auto.findViewById(R.id.seekBarCount)).setProgress(0);
		((EditText) auto.findViewById(R.id.editTextInterval)).setText("10");
		// Start does not run anything itself: it finishes the screen and leaves a result intent
		// for the home screen to use.
		click(auto, R.id.buttonStart);
		assertTrue(auto.isFinishing());
		// the intent the home screen builds from that result
		Intent show = new Intent(home, DebugAutoQuestResultActivity.class).putExtras(shadowOf(auto).getResultIntent());
		DebugAutoQuestResultActivity running = Robolectric.buildActivity(DebugAutoQuestResultActivity.class, show).setup().get();
		// Robolectric records startService calls instead of running them, so the recorded intent
		// is used to build and start the service by hand.
		Intent serviceIntent = shadowOf(running.getApplication()).getNextStartedService();
		DebugAutoQuestService service = Robolectric.buildService(DebugAutoQuestService.class, serviceIntent).create().get();
		service.onStart(serviceIntent, 1);
		// the service waits between its steps on the main looper's clock
		waitUntil("the automatic run to end", () -> {
			// Each poll moves the main looper clock on by 200 ms, running the service's delayed
			// steps; the wait ends when the service's static instance is cleared.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			return DebugAutoQuestService.getInstance() == null;
		});
		// With the count seek bar at 0, exactly one run is made, shown as "1/1".
		assertEquals("1/1", ((TextView) running.findViewById(R.id.textViewCount)).getText().toString());
		// File.list() returns null when the directory does not exist, which would make the next
		// line throw.
		String[] csv = new File(Environment.getExternalStorageDirectory(), "GardenDiary/autotest").list();
		assertTrue(csv.length == 1 && csv[0].endsWith("_detail.csv"));

		String[] added = new String[1];
		// A one-element array holds the result because a lambda can only capture effectively final
		// locals.
		DebugAddItemActivity.setListener((info, count) -> added[0] = info.getName() + " x" + count);
		DebugAddItemActivity add = Robolectric.buildActivity(DebugAddItemActivity.class, new Intent(home, DebugAddItemActivity.class)).setup().get();
		ListView items = add.findViewById(R.id.listViewItem);
		// Add stays disabled until a row is chosen.
		assertFalse(add.findViewById(R.id.buttonAdd).isEnabled());
		clickRow(items, 0);
		((Spinner) add.findViewById(R.id.spinnerCount)).setSelection(2);
		click(add, R.id.buttonAdd);
		assertEquals(((ItemInfo) items.getItemAtPosition(0)).getName() + " x3", added[0]);
	}

	/**
	 * ShadowDialog keeps every dialog shown during the test, so this counts licence dialogs from
	 * earlier launches as well.
	 */
	private static long licenceDialogs(Activity activity) {
		String title = activity.getString(R.string.license_title);
		return ShadowDialog.getShownDialogs().stream().filter(d -> texts(d.getWindow().getDecorView()).contains(title)).count();
	}

	@Test
	public void licenceIsKeptAfterAcceptAndAskedAgainAfterAnUpdate() {
		HomeActivity home = playFirstStart();
		// Relaunching with the same version adds no licence dialog: the count stays at 1, the one
		// from the first start.
		HomeActivity second = launchHome();
		waitUntil("the home screen", () -> second.homeInfoAdapter != null);
		assertEquals(1, licenceDialogs(second));
		assertEquals(HomeActivity.State.G_NORMAL_GAME.ordinal(), HomeActivity.getGameStatus(second));

		// Raising versionCode to 2 in Robolectric's package manager makes the next launch see a
		// newer version than the one accepted.
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionCode = 2;
		HomeActivity updated = launchHome();
		click(waitForDialog(updated.getString(R.string.license_title)), R.id.buttonYes);
		assertEquals(2, licenceDialogs(updated));
		assertEquals(HomeActivity.State.G_NORMAL_GAME.ordinal(), HomeActivity.getGameStatus(updated));
		// Accepting stores the current version code, 2, under license_accept_version.
		assertEquals(2, AppUtils.getPrefInt(updated, "license_accept_version", -1));
		assertTrue(updated.findViewById(R.id.buttonDungeon).isEnabled());
	}
}
