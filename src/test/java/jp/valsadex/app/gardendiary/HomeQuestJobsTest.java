/*
 * Plays the Home screen's jobs through Robolectric: the dashboard lists, the daily report on
 * relaunch, birthdays, starting a quest and reading its log, collecting a finished quest's result
 * and rewards, finishing quests through the reward ad, the quest-end alarm and notification, the
 * log history and the ending. startQuest is the shared way in for most tests. It walks quest
 * select, party select and the confirmation, returns to Home through backTo, and waits for the
 * quest's runner thread, so the whole log exists before any assertion. A finished quest is then
 * unwound screen by screen with backTo, which hands each result down and pauses and resumes the
 * screen below so it refreshes. As the assertions show, QuestManager2 holds running quests while
 * QuestManager keeps records of finished ones.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-10, 32 and 33: the home dashboard, the daily report, a quest from its start to its reward, the log history and the ending. */
@RunWith(RobolectricTestRunner.class)
public class HomeQuestJobsTest {

	/** Hands a screen's result back to the one below it, which then comes to the front again. */
	static void backTo(Activity from, Activity to) {
		// Returning the result alone does not bring the lower screen forward; the pause and resume
		// pair runs its lifecycle so it reloads what changed.
		returnResult(from, to);
		new Instrumentation().callActivityOnPause(to);
		new Instrumentation().callActivityOnResume(to);
		// Runs the work the resume posted before the caller looks at the screen.
		ShadowLooper.idleMainLooper();
	}

	static String lastToast() {
		// Reads the text view inside the custom toast layout; with no toast yet it gives an empty
		// string, so comparisons do not fail on null.
		return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewMessage)).getText().toString();
	}

	static int rows(ListView list) {
		// The adapters count footer rows, which are subtracted to give the real entries.
		return list.getCount() - list.getFooterViewsCount();
	}

	static Quest2 startQuest(HomeActivity home) {
		return startQuest(home, QuestUtils.QuestType.FREE);
	}

	/** Home → quest select → the first quest of the type → the first member → Start → Yes; back on Home once its runner has played it out. */
	static Quest2 startQuest(HomeActivity home, QuestUtils.QuestType type) {
		click(home, R.id.buttonDungeon);
		QuestSelectActivity select = startNext(home, QuestSelectActivity.class).get();
		ListView list = select.findViewById(R.id.listViewQuest);
		waitUntil("the quest board", () -> list.getAdapter() != null && list.getCount() > 0);
		// Takes the first quest of the wanted type on the board.
		int pick = 0;
		while (((Quest2) list.getItemAtPosition(pick)).questType != type) pick++;
		shadowOf(list).performItemClick(pick);
		QuestSelectPartyActivity party = startNext(select, QuestSelectPartyActivity.class).get();
		Spinner floors = party.findViewById(R.id.spinnerFloor);
		// Collection quests take the last floor in the spinner.
		if (type == QuestUtils.QuestType.COLLECTION) floors.setSelection(floors.getCount() - 1); // the deepest floor finds the most
		shadowOf((ListView) party.findViewById(R.id.listViewParty)).performItemClick(0);
		click(party, R.id.buttonStart);
		// The start confirmation is a dialog activity answered Yes; its result goes to party
		// select, after which quest select finishes.
		answerDialogActivity(party, R.id.buttonYes);
		returnResult(party, select);
		waitUntil("the quest to start", select::isFinishing);
		backTo(select, home);
		// The new quest is expected to be the first in the running list.
		Quest2 quest = QuestManager2.getInstance(home).quests.get(0);
		// The quest is played out on a background runner; once that has ended, the whole log and
		// result exist, though the log's times still lie in the future.
		waitUntil("the runner to play the quest out", () -> !quest.dungeonEvent.isAlive());
		ShadowLooper.idleMainLooper();
		return quest;
	}

	/** Home's reward button → Yes → the stand-in reports a fully watched video. */
	static void watchAd(HomeActivity home) {
		click(home, R.id.buttonQuestHeader);
		// Confirming the ad dialog is expected to finish every running quest at once.
		clickLabel(waitForDialog(home.getString(R.string.home_dialog_complete_quest_by_watching_ads)), "Yes");
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void dashboardShowsQuestsNoticesAndPurse() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		ListView quests = home.findViewById(R.id.listViewQuest);
		// With no quest running, the header shows the none text.
		assertEquals(home.getString(R.string.home_quest_desc_format, home.getString(R.string.home_quest_desc_none)),
				((TextView) home.findViewById(R.id.textViewQuestInfo)).getText().toString());
		// Clicking the empty slot opens the quest board.
		shadowOf(quests).performItemClick(quests.getCount() - 1); // the empty slot
		assertEquals(QuestSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		Quest2 quest = startQuest(home);
		assertEquals(1, rows(quests));
		// Builds the first row's view from the adapter to read its texts.
		View running = quests.getAdapter().getView(0, null, quests);
		String row = texts(running);
		assertTrue(row, row.contains(quest.questName) && row.contains(game.characterStore.getPlayerName()));
		// The row's current floor is at least 1.
		assertTrue(Integer.parseInt(((TextView) running.findViewById(R.id.textViewCurrentFloor)).getText().toString()) >= 1);
		assertTrue(((TextView) home.findViewById(R.id.textViewQuestInfo)).getText().toString()
				.contains(home.getString(R.string.home_quest_desc_running_format, 1)));
		ListView notices = home.findViewById(R.id.listViewHomeInfo);
		assertTrue(notices.getCount() > 0);
		// The notices header shows how many notices there are.
		assertEquals(home.getString(R.string.home_info_desc_format, notices.getCount()),
				((TextView) home.findViewById(R.id.textViewHomeInfo)).getText().toString());
		assertEquals(AppUtils.formatNumber(game.getGold()), ((TextView) home.findViewById(R.id.textViewGold)).getText().toString());
		assertEquals(AppUtils.formatNumber(game.getFood()), ((TextView) home.findViewById(R.id.textViewFood)).getText().toString());
		// Clicking the notices header collapses that list.
		click(home, R.id.textViewHomeInfo); // collapse the notices
		assertEquals(View.GONE, notices.getVisibility());
		// Collapsing the quests as well makes the notices reappear.
		click(home, R.id.textViewQuestInfo); // both closed: the other one opens again
		assertEquals(View.GONE, quests.getVisibility());
		assertEquals(View.VISIBLE, notices.getVisibility());
	}

	@Test
	public void dailyReportChargesTheDaysAwayOnReturn() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		// Saved first so the relaunch loads this state.
		game.save(home);
		long food = game.getFood();
		PartyMember player = game.characterStore.getPlayer();
		// A day's food for the player is its calcMaxMp value, so two days away cost twice that: at
		// 30 a day, 1000 food drops to 940.
		int meal = player.calcMaxMp();
		// Puts the birthday about half a year away: on day 10 it becomes (10 + 180) % 365 + 1 =
		// 191.
		player.setParam(PartyMember.Param.BIRTHDAY, (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR) + 180) % 365 + 1); // no birthday gift today
		game.saveCharacters(home);
		// Back-dates the last report by two days and one minute, so two whole days are due.
		AppUtils.putPrefLong(home, "DailyReport.oldtime", AppUtils.currentTimeMillis() - 2 * 86400000L - 60000L);

		HomeActivity back = launchHome(); // the app started again two days later
		Dialog report = waitForDialog(back.getString(R.string.report_format_cost_desc, 2));
		assertEquals(food - 2L * meal, GameState.getInstance(back).getFood());
		assertEquals(AppUtils.formatSignedNumber(-2L * meal), ((TextView) report.findViewById(R.id.textViewSumFood)).getText().toString());
		// One report row for each day away.
		assertEquals(2, ((ListView) report.findViewById(R.id.listViewReport)).getCount());
		click(report, R.id.buttonClose);
		assertEquals(AppUtils.formatNumber(food - 2L * meal), ((TextView) back.findViewById(R.id.textViewFood)).getText().toString());
		// After the report no past days remain to be reported.
		assertFalse(DailyReport.hasPastDays(back));
	}


	@Test
	public void birthdaysAreGivenOncePerDayAndAcrossTheNewYear() {
		Calendar day = Calendar.getInstance();
		day.set(2023, Calendar.JANUARY, 2, 12, 0, 0);
		// On 2 January the assertions accept birthdays on day 1 and day 365 with the same second
		// argument 5, so the span reaches back over the year's turn, while day 10 lies outside it.
		assertTrue(DailyReport.isBirthdayInPeriod(day.getTimeInMillis(), 5, 1));
		assertTrue(DailyReport.isBirthdayInPeriod(day.getTimeInMillis(), 5, 365));
		assertFalse(DailyReport.isBirthdayInPeriod(day.getTimeInMillis(), 5, 10));
		day.set(2023, Calendar.MAY, 20, 12, 0, 0);
		assertFalse("a second report the same day", DailyReport.isBirthdayInPeriod(day.getTimeInMillis(), 0, 10));
	}
	@Test
	public void questStartsWithTheChosenPartyAndRunsInTheBackground() {
		HomeActivity home = playFirstStart();
		Quest2 quest = startQuest(home);
		PartyMember alex = GameState.getInstance(home).characterStore.getPlayer();
		// The chosen first party row is the player object itself, now marked working.
		assertSame(alex, quest.partyMembers.get(0));
		assertTrue(alex.isWorking());
		// The running quest's number is saved as the stored quest list in preferences.
		assertEquals("" + quest.questNumber, AppUtils.getPrefString(home, "QuestManager.list.id", ""));
		assertNotEquals(Quest2.QuestStatus.RUNNING, quest.status); // played out to its result ...
		assertEquals(Quest2.QuestStatus.RUNNING, quest.getStatus()); // ... shown as its log's times come
		// The first log line names the quest.
		assertTrue(quest.battleLog.entries.get(0).message.contains(quest.questName));
		assertTrue(quest.endTime > quest.startTime);
	}

	@Test
	public void questLogShowsTheEntriesSoFarAndFindsText() {
		HomeActivity home = playFirstStart();
		Quest2 quest = startQuest(home);
		shadowOf((ListView) home.findViewById(R.id.listViewQuest)).performItemClick(0);
		QuestLogActivity log = startNext(home, QuestLogActivity.class).get();
		ListView lines = log.findViewById(R.id.listViewLog);
		// The log shows only the entries up to the current index, those whose time has come.
		assertEquals(quest.battleLog.getCurrentIndex() + 1, lines.getCount());
		assertFalse(log.findViewById(R.id.buttonCheck).isEnabled()); // no result while it runs

		shadowOf(log).clickMenuItem(R.id.menu_log_findbox_show);
		assertEquals(View.VISIBLE, log.findViewById(R.id.parts_find_log).getVisibility());
		String notFound = log.getString(R.string.toast_find_not_found);
		((EditText) log.findViewById(R.id.editTextFindText)).setText(quest.questName.toLowerCase());
		// Searching the lower-cased quest name still finds it, so the search ignores case.
		click(log, R.id.buttonFindNext);
		assertNotEquals(notFound, lastToast());
		((EditText) log.findViewById(R.id.editTextFindText)).setText("no such words");
		click(log, R.id.buttonFindNext);
		assertEquals(notFound, lastToast());
	}

	@Test
	public void finishedQuestGivesItsResultAndItemsAndFreesTheParty() {
		HomeActivity home = playFirstStart();
		// Raised stats make the quest succeed, so the result screen offers items.
		strengthenPlayer(home);
		Quest2 quest = startQuest(home);
		watchAd(home);
		GameState game = GameState.getInstance(home);
		long gold = game.getGold();
		// A one-element array lets openResult also hand back the log screen it opened.
		QuestLogActivity[] log = new QuestLogActivity[1];
		QuestResultActivity result = openResult(home, log);
		// Once the quest is over, the log shows every entry.
		assertEquals(quest.battleLog.entries.size(), ((ListView) log[0].findViewById(R.id.listViewLog)).getCount());
		clickLabel(waitForDialog(home.getString(R.string.quest_result_title_success)), "Close");
		int found = quest.itemList.items.size();
		ListView items = result.findViewById(R.id.listViewItem);
		assertEquals(found, rows(items));
		// Each found item row is clicked to select it before storing.
		for (int i = 0; i < found; i++) shadowOf(items).performItemClick(i);
		click(result, R.id.buttonStore);
		// Storing runs as background work, which is waited for before counting.
		waitForWork();
		// The warehouse is expected to hold just the found items.
		assertEquals(found, game.itemWarehouse.items.size());
		result.onBackPressed();
		// Back saves the result and then finishes the screen.
		waitUntil("the result to be saved", result::isFinishing);
		backTo(result, log[0]);
		// The log screen closes itself when the result comes back.
		assertTrue(log[0].isFinishing());
		backTo(log[0], home);

		assertTrue(QuestManager2.getInstance(home).quests.isEmpty());
		assertFalse(game.characterStore.getPlayer().isWorking());
		// Gold grows by the reward price plus the deposit.
		assertEquals(gold + quest.rewardPrice + quest.rewardDeposit, game.getGold());
		// The finished quest is recorded in QuestManager's records.
		assertEquals(1, QuestManager.getInstance(home).records.size());
		assertTrue(lastToast().startsWith(home.getString(R.string.quest_complete_msg)));
		assertEquals(0, rows(home.findViewById(R.id.listViewQuest)));
	}

	/** Made-up input: the player's base stats raised so far that a quest on the first floors always ends well. */
	static void strengthenPlayer(HomeActivity home) {
		PartyMember player = GameState.getInstance(home).characterStore.getPlayer();
		for (PartyMember.Param param : new PartyMember.Param[] { PartyMember.Param.STRENGTH, PartyMember.Param.STAMINA, PartyMember.Param.AGILITY, PartyMember.Param.EYESIGHT }) {
			// Strength, stamina, agility and eyesight are each set to 60; resetStats follows and
			// the characters are saved.
			player.setParam(param, 60);
		}
		player.resetStats();
		GameState.getInstance(home).saveCharacters(home);
	}

	/** Home → the quest's row → its log → Results, once the quest is over. */
	static QuestResultActivity openResult(HomeActivity home, QuestLogActivity[] log) {
		shadowOf((ListView) home.findViewById(R.id.listViewQuest)).performItemClick(0);
		log[0] = startNext(home, QuestLogActivity.class).get();
		// Check is the results button, which stays disabled while the quest runs.
		click(log[0], R.id.buttonCheck);
		return startNext(log[0], QuestResultActivity.class).get();
	}

	@Test
	public void collectionQuestPointsBuyRewards() {
		HomeActivity home = playFirstStart();
		GoldBarManager.getInstance(home).addSales(home, 500); // the bar's first level opens collection quests
		strengthenPlayer(home);
		startQuest(home, QuestUtils.QuestType.COLLECTION);
		watchAd(home);
		QuestLogActivity[] log = new QuestLogActivity[1];
		QuestResultActivity result = openResult(home, log);
		// Yes on the success dialog goes to the exchange.
		click(waitForDialog(home.getString(R.string.quest_result_title_success)), R.id.buttonYes); // Go to exchange

		CollectionRewardActivity reward = startNext(result, CollectionRewardActivity.class).get();
		// The points earned arrive in the screen's intent.
		long points = CollectionRewardActivity.getPoint(reward.getIntent());
		answerDialogActivity(reward, R.id.buttonBack); // the points earned
		ListView rewards = reward.findViewById(R.id.listViewRewardList);
		ShopProduct first = (ShopProduct) rewards.getItemAtPosition(0);
		int stock = GameState.getInstance(home).itemWarehouse.items.size();
		shadowOf(rewards).performItemClick(0);
		click(reward, R.id.buttonPlus);
		// One Plus press on the first reward is expected to take first.maxCount points from the
		// shown sum.
		assertEquals(AppUtils.formatNumber(points - first.maxCount), ((TextView) reward.findViewById(R.id.textViewPointSum)).getText().toString());
		reward.onBackPressed();
		answerDialogActivity(reward, R.id.buttonYes); // exchange
		// The exchange is done once the reward screen starts its next dialog activity.
		waitUntil("the exchange", () -> shadowOf(reward).peekNextStartedActivity() != null);
		answerDialogActivity(reward, R.id.buttonBack); // what was given
		assertTrue(reward.isFinishing());
		assertEquals(stock + 1, GameState.getInstance(home).itemWarehouse.items.size());
		// The remaining points are saved as the total.
		assertEquals(points - first.maxCount, CollectionRewardActivity.loadTotalPoint(home));

		// Unwinds reward, result, log and Home in turn; the result saves and finishes on the way.
		backTo(reward, result);
		waitUntil("the result to be saved", result::isFinishing);
		backTo(result, log[0]);
		backTo(log[0], home);
		assertTrue(QuestManager2.getInstance(home).quests.isEmpty());
	}

	@Test
	public void rewardedAdFinishesRunningQuestsNow() {
		HomeActivity home = playFirstStart();
		Quest2 quest = startQuest(home);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		// A running quest has an alarm set for its end.
		assertNotNull(alarms.getNextScheduledAlarm());
		assertFalse(quest.isFinished());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layoutRewardAdButton).getVisibility());

		watchAd(home);
		assertTrue(quest.isFinished());
		// After the ad the quest reports 100 percent and its alarm is cancelled.
		assertEquals(100f, quest.getPercent(), 0f);
		assertNull(alarms.getNextScheduledAlarm());
		// With nothing left to finish, the ad button hides.
		assertEquals(View.GONE, home.findViewById(R.id.layoutRewardAdButton).getVisibility());
	}

	@Test
	public void questEndAlarmPostsANotificationThatOpensHome() {
		HomeActivity home = playFirstStart();
		GameState.setNotifyEnabled(home, true); // the settings dialog's switch
		Quest2 quest = startQuest(home);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm fires at the time of the quest's last log entry.
		assertEquals(quest.battleLog.entries.get(quest.battleLog.entries.size() - 1).time, alarm.getTriggerAtMs());

		// Delivers the alarm's saved intent to the receiver by hand.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new AlarmNotification().onReceive(home, fired);
		NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted under the quest number plus one.
		Notification posted = shadowOf(notifications).getNotification(quest.questNumber + 1);
		assertNotNull(posted);
		assertEquals(home.getString(R.string.notify_msg_quest_finish), shadowOf(posted).getContentText().toString());
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		// Tapping the notification opens Home.
		assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());

		GameState.setNotifyEnabled(home, false);
		notifications.cancelAll();
		// With notifications turned off, the same alarm posts nothing.
		new AlarmNotification().onReceive(home, fired);
		assertEquals(0, shadowOf(notifications).size());
	}

	/** A history row or header shows the quest's name, dungeon, goal floor, stars and the party's faces. */
	private static void assertShowsQuest(View view, Quest2 quest) {
		String shown = texts(view);
		// The floor text is formatted by the quest's dungeon.
		String floor = quest.dungeon.formatFloor(view.getContext(), quest.goalFloor);
		assertTrue(shown, shown.contains(quest.questName) && shown.contains(quest.dungeonName) && shown.contains(floor) && shown.contains("\u2605"));
		// imageViewSex holds a party face and must have a drawable.
		assertNotNull(((android.widget.ImageView) view.findViewById(R.id.imageViewSex)).getDrawable());
	}

	@Test
	public void logHistoryListsPastQuestsAndReplaysTheirLog() {
		HomeActivity home = playFirstStart();
		Quest2 quest = startQuest(home);
		int lines = quest.battleLog.entries.size();
		// After removal from the running list, the history is expected to list the quest once.
		QuestManager2.getInstance(home).removeQuest(home, quest.questNumber);

		click(home, R.id.buttonLogHistory);
		LogHistoryActivity history = startNext(home, LogHistoryActivity.class).get();
		ListView past = history.findViewById(R.id.listViewQuest);
		assertEquals(1, past.getCount());
		assertShowsQuest(past.getAdapter().getView(0, null, past), quest);
		shadowOf(past).performItemClick(0);
		LogHistoryViewActivity view = startNext(history, LogHistoryViewActivity.class).get();
		// The header is checked on the root view, which holds the same fields as a history row.
		assertShowsQuest(view.findViewById(R.id.linearLayoutQuestHeader).getRootView(), quest);
		// The log loads in the background, so the test waits for its adapter.
		waitUntil("the log to load", () -> ((ListView) view.findViewById(R.id.listViewLog)).getAdapter() != null);
		ListView log = view.findViewById(R.id.listViewLog);
		// Every entry is replayed, with the first message matching.
		assertEquals(lines, log.getCount());
		assertEquals(quest.battleLog.entries.get(0).message, ((LogEntry) log.getItemAtPosition(0)).message);
	}

	@Test
	public void endingPlaysOnceItsConditionsHoldAndCanBeReplayed() {
		HomeActivity home = playFirstStart();
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		// The replay item stays hidden before the ending.
		assertFalse(menu.findItem(R.id.menu_item_replay_ending).isVisible());

		// Two ending conditions are set up directly: the extermination flag on the dungeon in the
		// closed-down facilities zone, and every garden cell owned.
		DungeonManager.getInstance(home).getDungeonInZone(Dungeon.Zone.CLOSEDOWN_FACILITIES).setFlag(QuestUtils.QuestType.EXTERMINATION);
		GardenMap map = GardenMap.getInstance(home);
		for (int y = 0; y < map.height; y++) for (int x = 0; x < map.width; x++) map.cellAt(x, y).startSearching(home);
		click(home, R.id.buttonGarden);
		// Opening the garden and coming back lets Home check the conditions on resume.
		backTo(startNext(home, MapEditActivity.class).get(), home);

		// The ending dialog is found by the first ending message from index 7 on.
		readStory(waitForDialog(home.getResources().getStringArray(R.array.ending_message)[0].substring(7)));
		assertEquals(HomeActivity.State.I_AFTER_ENDING.ordinal(), HomeActivity.getGameStatus(home));
		// After the ending, a dialog titled with the sister's name follows.
		waitForDialog(GameState.getInstance(home).getSisterName());
		home.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_item_replay_ending).isVisible());
		clickLabel(topDialog(), "Close");
		// Replaying from the menu shows the same story, after which Home stays playable.
		shadowOf(home).clickMenuItem(R.id.menu_item_replay_ending);
		readStory(waitForDialog(home.getResources().getStringArray(R.array.ending_message)[0].substring(7)));
		assertTrue(home.findViewById(R.id.buttonDungeon).isEnabled());
	}
}
