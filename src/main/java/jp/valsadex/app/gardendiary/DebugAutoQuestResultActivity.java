/*
 * Runs a debug auto-quest batch and shows its progress and results. initLogScreen reads the
 * settings that DebugAutoQuestActivity packed, registers this screen with DebugAutoQuestService
 * and starts that service with the same settings. showLog, updateProgress, showResult,
 * showMultiResult and updateSummary refresh the log list, progress bar, reward list and summary
 * texts, and each turns any exception into a toast. The finished flag controls back navigation.
 * While it is false, back only shows a toast. Once a result is shown, back asks for confirmation
 * and then opens a save wait dialog; its value id 1 saves game state and closes the screen.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/** 結果画面のActivity。 */
public class DebugAutoQuestResultActivity extends QuestLogActivity
	implements AdapterView.OnItemClickListener, MessageDialog.ResultListener, GameLog.LogCallback, LogPlaybackThread.EntryCallback, ValueListener2 {

	private int questType;
	private int dungeonType;
	private int floor;
	private int[] partyList;
	private int count;
	private long interval;
	private boolean autoParty = false;
	private boolean copyRule = false;
	private boolean getItem = false;
	private boolean chargeTool = false;
	private ProgressBar progressBar;
	ArrayList<QuestResult> results = new ArrayList<QuestResult>();
	CounterMap dropCounts = new CounterMap();
	protected ArrayList<GardenItem> logItems = new ArrayList<GardenItem>();
	protected ItemListAdapter logAdapter2 = null;
	protected ArrayList<GardenItem> rewardItems = new ArrayList<GardenItem>();
	private ItemListAdapter2 itemAdapter;
	private boolean finished = false;
	private int doneCount;
	/**
	 * Holds the number of dungeons in the batch, or 1 when no dungeon list was sent.
	 */
	private int partyCount;
	private int[] dungeonList;
	ListView rewardItemList;

	private void openQuestResult() {
		logListView.setBackgroundResource(R.drawable.bg_list_shop_special);
		// Set only after a result is shown, so onBackPressed switches from the toast to the
		// confirmation dialog.
		finished = true;
		
		AppUtils.logDebugObject(this, "showResult end");
	}

	private void updateFindBoxVisibility() {
		// Dialog id 0 is the one onDialogResult checks for. Confirming opens the wait dialog.
		MessageDialog xDialog = new MessageDialog(0);
		xDialog.setMessage("Do you want to back?");
		xDialog.setStyle(MessageDialog.DialogStyle.NORMAL);
		xDialog.show(this, this);
	}
	
	private void getFindBoxView() {
		LoadingDialog xDialog = new LoadingDialog();
		// Uses wait dialog id 1 with this screen as listener. onValueSelected(1) saves game state
		// and onValueChanged(1) finishes the screen.
		xDialog.showWaitDialogRes(this, 1, this,
				R.array.loading_save_title,
				R.array.loading_save_message,
				R.drawable.button_icon_note);
	}

	@Override
	protected void initLogScreen() {

		// When no ItemManager instance exists the screen closes at once; the warning toast appears
		// only in debug builds.
		if (ItemManager.getInstance() == null) {
			if (AppUtils.isDebug()) {
				AppUtils.showToastLong(this, R.string.toast_warning_kill_process,
						1);
			}
			finish();
			return;
		}

		Intent intent = getIntent();
		// Undoes the spinner offset: position 0 (random) becomes -1, and position 3 becomes quest
		// type 2.
		questType = DebugAutoQuestActivity.getQuestType(intent) - 1;
		dungeonType = DebugAutoQuestActivity.getDungeonType(intent);
		floor = DebugAutoQuestActivity.getFloor(intent);
		partyList = DebugAutoQuestActivity.getPartyList(intent);
		count = DebugAutoQuestActivity.getCount(intent);
		autoParty = DebugAutoQuestActivity.isAutoParty(intent);
		copyRule = DebugAutoQuestActivity.isCopyRule(intent);
		getItem = DebugAutoQuestActivity.isGetItem(intent);
		chargeTool = DebugAutoQuestActivity.isChargeTool(intent);
		interval = DebugAutoQuestActivity.getInterval(intent);
		dungeonList = DebugAutoQuestActivity.getDungeonList(intent);
		doneCount = 0;
		partyCount = 1;
		if (dungeonList != null) {
			partyCount = dungeonList.length;
		}

		progressBar = (ProgressBar)findViewById(R.id.progressBarCount);
		// Sets the bar to one step per run in each dungeon. For example, a count of 10 over 3
		// dungeons gives a maximum of 30.
		progressBar.setMax(count * partyCount);

		logListView = (ListView) findViewById(R.id.listViewLog);
		rewardItemList = (ListView) findViewById(R.id.listViewRewardItem);

		autoUpdate = true;
		
		// Registers before the service is started. onResume registers again and onPause
		// unregisters.
		DebugAutoQuestService.registerActivity(this);

		Intent intent2 = new Intent(this, DebugAutoQuestService.class);
		// Re-packs the values, so the service's quest_type is the already decremented one.
		DebugAutoQuestActivity.putAutoQuestExtras(
				intent2,
				questType, dungeonType, floor, partyList, count,
				autoParty, copyRule, getItem, chargeTool,
				this.interval, this.dungeonList);

		startService(intent2);

		rewardItemList.setAdapter(null);
		itemAdapter = new ItemListAdapter2(this,
				R.layout.listitem_item_ex, rewardItems);
		rewardItemList.setAdapter(itemAdapter);
		// Hidden until updateSummary finds an actor carrying an item.
		rewardItemList.setVisibility(View.GONE);
	}

	@Override
	public void onDialogResult(int id, int which) {
		// Reacts only to the Yes button of dialog 0, which leads on to the save wait dialog.
		if (id == 0 && which == R.id.buttonYes) {
			getFindBoxView();
		}
	}
	
	public void showMultiResult(ArrayList<ObjectStats> entries) {
		try {
			AppUtils.logDebugObject(this, "notifyShowResultLastMulti");

			DungeonResultAdapter resultListAdapter = new DungeonResultAdapter(
					this, R.layout.listitem_autoresult_multi, entries);

			logListView = (ListView)findViewById(R.id.listViewLog);
			logListView.setAdapter(null);
			logListView.setAdapter(resultListAdapter);
			// Only this result view sets the click listener, so onItemClick always finds a
			// DungeonResultAdapter on the list.
			logListView.setOnItemClickListener(this);

			updateSummary(results);

			openQuestResult();
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.showToastSimple(this, ex.getLocalizedMessage());
		}
	}

	public void showResult(ArrayList<QuestResult> actors, CounterMap itemCounts) {
		try {
			AppUtils.logDebugObject(this, "notifyShowResultLast");

			// Each counted item id becomes one entry, and power holds its drop count. Items use
			// the current quest's zone and floor.
			for (Integer itemId : itemCounts.keySet()) {
				GardenItem item = ItemList.createItem(itemId,
						quest.dungeonType.ordinal(), quest.currentFloor);
				item.identified = true;
				item.cursed = false;
				item.power = itemCounts.get(itemId);
				logItems.add(item);
			}

			// Sorts the collected items in place before they are bound to the list.
			ItemManager.sortItems(logItems);

			logAdapter2 = null;

			logAdapter2 = new ItemListAdapter(
					this, R.layout.listitem_autoresult, logItems);

			logListView = (ListView)findViewById(R.id.listViewLog);
			logListView.setAdapter(null);
			logListView.setAdapter(logAdapter2);

			updateSummary(actors);

			openQuestResult();
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.showToastSimple(this, ex.getLocalizedMessage());
		}
	}

	public void showLog(Quest2 quest) {
		try {
		synchronized (this) {
			this.quest = quest;

			// Swaps in the given quest, then rebuilds the log list from empty with an adapter
			// bound to that quest.
			this.quest.showDialog(this, false);

			logListView.setAdapter(null);

			logEntries.clear();
			logAdapter = new LogListAdapter(
					this, R.layout.listitem_log, logEntries, quest);

			logListView.setAdapter(logAdapter); 

			loadMoreEntries(true);
		}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.showToastSimple(this, ex.getLocalizedMessage());
		}
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	public void onValueChanged(int id) {
		if (id == 1) {
			finish();
		}
	}

	@Override
	public void updateInfo() {
		try {
		synchronized (this) {
			super.updateInfo();
		}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.showToastSimple(this, ex.getLocalizedMessage());
		}
	}

	@Override
	public void onValueSelected(int id) {
		if (id == 1) {
			GameState.getInstance(this).saveAndFlush(this);
		}
	}

	public void updateSummary(ArrayList<QuestResult> actors) {
		try {
		int active = 0;
		int dead = 0;
		int gold = 0;
		int xp = 0;
		int xp2 = 0;
		int xp3 = 0;
		int xp5 = 0;

		rewardItems.clear();
		for (QuestResult actor : actors) {
			if (actor.active) active++;
			if (actor.hidden) dead++;
			// The summary adds up these owner and actor fields as they stand; xp5 keeps the
			// largest endCount seen.
			gold += actor.owner.startTime;
			xp += actor.owner.endTime;
			xp2 += actor.timestamp;
			xp3 += actor.owner.endCount;
			if (xp5 < actor.owner.endCount) xp5 = actor.owner.endCount;
			if (actor.item != null) {
				rewardItems.add(actor.item);
				rewardItemList.setVisibility(View.VISIBLE);
			}
		}
		ItemManager.sortItems(rewardItems);
		itemAdapter.notifyDataSetChanged();

		// Progress is taken from the number of actors, not from the service's own count.
		doneCount = actors.size();
		progressBar.setProgress(doneCount);
		
		// Avoids division by zero in the integer averages below. With 0 actors the divisor is 1;
		// with 4 actors and gold 100 the text reads "100(25)".
		int average = doneCount == 0 ? 1 : doneCount;
		((TextView)findViewById(R.id.textViewSuccess)).setText(String.valueOf(active));
		((TextView)findViewById(R.id.textViewAllDead)).setText(String.valueOf(dead));
		((TextView)findViewById(R.id.textViewGold)).setText(
				String.format("%d(%d)", gold, gold / average));
		((TextView)findViewById(R.id.textViewFood)).setText(
				String.format("%d(%d)", xp, xp / average));
		((TextView)findViewById(R.id.textViewCount)).setText(
				String.format("%d/%d", doneCount, count * partyCount));
		((TextView)findViewById(R.id.textViewAllReward)).setText(
				String.format("%d\n(%d)", xp2, xp2 / average));
		((TextView)findViewById(R.id.textViewAllPoint)).setText(
				String.format("%d\n(AVR:%d MAX:%d)", xp3, xp3 / average, xp5));

		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.showToastSimple(this, ex.getLocalizedMessage());
		}
	}

	public void updateProgress(int count) {
		try {
		synchronized (this) {
			loadMoreEntries(true);
			// Scrolls to the newest log row after the new entries are loaded.
			logListView.setSelection(logListView.getCount() - 1);

			doneCount = count;
			progressBar.setProgress(count);
		}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.showToastSimple(this, ex.getLocalizedMessage());
		}
	}

	@Override
	public void onBackPressed() {

		if (finished) {
			updateFindBoxVisibility();
		}
		else {
			AppUtils.showToastLong(this, R.string.toast_debug_autorunning, 0);
		}
	}

	@Override
	public void onClick(View v) {
		int id;
		
		if (!checkForeground()) return;

		id = v.getId();

		switch (id) {
		case R.id.buttonAutoUpdate:
			// Flips auto update. Turning it back on loads the entries missed meanwhile and scrolls
			// to the end.
			autoUpdate ^= true;
			updateAutoUpdateButton(true);
			if (autoUpdate) {
				loadNewEntries();
				scrollToBottom();
			}
			break;
		case R.id.buttonBreak:
			DebugAutoQuestService.requestStop();
			break;
		case R.id.buttonCheck:
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already sees it during its own setup.
		isEmbedded = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.debug_autoquesr_result);

		// Runs after setContentView because it looks up the progress bar and lists.
		initLogScreen();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, LogHistoryActivity.class);
		ObjectStats stats = ((DungeonResultAdapter)logListView.getAdapter()).getItem(position);
		LogHistoryActivity.putDungeonFilter(intent, stats.label);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// While hidden, the screen is unregistered and keeps the display on no longer; onResume
		// reverses both and refreshes the info.
		DebugAutoQuestService.unregisterActivity();
		AlarmNotification.cancelNotification(this, 0);
		AppUtils.setKeepScreenOn(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		DebugAutoQuestService.registerActivity(this);
		updateInfo();
		AppUtils.setKeepScreenOn(this, true);
	}

}
