/*
 * Lists freshly generated quests, lets the player filter them by quest type and dungeon and pick a
 * sort order, then hands the clicked quest to the party screen and starts it. Opening shows a
 * loading dialog with value 0: onValueSelected builds the quest list, and onValueChanged then
 * calls setupViews, which needs that list. Clicking a quest stores it in the static selectedQuest
 * and opens QuestSelectPartyActivity, which reads it back. When that screen returns OK,
 * startQuestFromIntent charges the deposit and starts the quest. A second loading dialog, value 1,
 * waits for the quest threads and then closes this screen.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import jp.valsadex.app.gardendiary.QuestUtils.QuestType;

public class QuestSelectActivity extends CheckableForegroundActivity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener,
		MessageDialog.ResultListener,
		ValueListener2
{
	/**
	 * Used both as the request code for the party screen and as the MessageDialog request id, so
	 * onDialogResult and onActivityResult both switch on it.
	 */
	private static final int REQUEST_PARTY = 0;

	/**
	 * Hands the chosen quest to QuestSelectPartyActivity and back to startQuestFromIntent. It is
	 * cleared in onCreate and set only when a quest is clicked and the deposit check passes.
	 */
	public static Quest2 selectedQuest = null;

	/**
	 * Ordinals are saved in preferences and read back through values(), so reordering constants
	 * changes what a saved setting means. MAX is a bound, not a sort: no menu item maps to it, and
	 * sortQuests returns 0 for it.
	 */
	public enum SortOrder
	{
		DUNGEON_EASY,
		DUNGEON_DIFFICULT,
		QUEST_EASY,
		QUEST_DIFFICULT,
		MAX
	}

	private ListView questListView;
	private Spinner questSpinner;
	private Spinner dungeonSpinner;

	/**
	 * Built once per loading pass. Not-yet-started FREE and COLLECTION quests are the only ones
	 * refreshList keeps after they are registered.
	 */
	ArrayList<Quest2> quests;
	/**
	 * Backing list of the current adapter; refreshList replaces it and applySort reorders it in
	 * place.
	 */
	ArrayList<Quest2> filteredQuests;
	/**
	 * Parallel to questSpinner positions; entry 0 is MAX, meaning all quest types.
	 */
	ArrayList<QuestUtils.QuestType> questTypes;
	/**
	 * Parallel to dungeonSpinner positions; entry 0 is NONE, meaning all dungeons.
	 */
	ArrayList<Dungeon.Zone> dungeonZones;

	/**
	 * Generation timestamp passed to buildQuests and to the party screen, and kept across
	 * instance-state saves.
	 */
	private long createTime;
	private QuestListAdapter listAdapter;
	private SortOrder sortOrder = SortOrder.DUNGEON_EASY;
	private Handler handler = new Handler();
	/**
	 * Set before the runnable is posted and cleared by it; volatile so the polling loop in
	 * onValueSelected sees the write from the handler's thread.
	 */
	private volatile boolean waiting = false;

	private void showLoading()
	{
		TitleBar.setTitleResOnly(this, R.string.quest_title_select_quest);
		// Request value 0 selects the quest-building branch of both loading callbacks.
		new LoadingDialog().showWaitDialogRes(this, 0, this, R.array.loading_title, R.array.loading_message, R.drawable.button_icon_note);
	}

	/**
	 * The quest comes from selectedQuest, not from the ids in the intent. The party ids and floor
	 * come from the result extras.
	 */
	private void startQuestFromIntent(Intent data)
	{
		if (data == null)
		{
			finish();
			return;
		}

		QuestSelectPartyActivity.getCreateTime(data);
		QuestSelectPartyActivity.getSelectId(data);
		final int floor = QuestSelectPartyActivity.getFloor(data);
		final int[] partyId = QuestSelectPartyActivity.getPartyIds(data);

		final Quest2 quest = selectedQuest;
		if (quest == null)
		{
			finish();
			return;
		}

		// The deposit is consumed before saving so the deduction is persisted before the quest
		// starts.
		final GameState gameState = GameState.getInstance(this);

		// お金消費(保証金)
		gameState.consumeGold(quest.rewardDeposit);
		// 保存
		gameState.save(this);

		// クエスト開始
		final QuestManager2 qm = QuestManager2.getInstance(this);
		qm.startQuest(this, quest, partyId, floor);
		AppUtils.logDebugObject(this, "add quest: " + quest.generationTime + "/" + quest.generationId);

		// 戻り値設定
		setResult(Activity.RESULT_OK);

		//完了ダイアログ
		final ValueListener2 nextListener = this;
		// Value 1 makes onValueSelected start all quest threads and wait, then onValueChanged
		// closes the screen.
		new LoadingDialog().showWaitDialogRes(this, 1, nextListener, R.array.quest_start_title, R.array.quest_start_message, R.drawable.button_icon_note);
	}

	/**
	 * Sorts in place by enum ordinals and goalFloor, using a different key order per SortOrder.
	 * Example with DUNGEON_EASY: (dungeon 0, floor 5) comes before (dungeon 1, floor 2); with
	 * DUNGEON_DIFFICULT the dungeon-1 quest comes first. Fully equal keys return 0, and
	 * Collections.sort is stable, so such quests keep their previous relative order.
	 */
	public static void sortQuests(ArrayList<Quest2> arrayList, final SortOrder order)
	{
		Collections.sort(arrayList, new Comparator()
		{
			private int compareQuests(Quest2 q1, Quest2 q2)
			{
				final int dun1 = q1.dungeonType.ordinal();
				final int dun2 = q2.dungeonType.ordinal();
				final int qst1 = q1.questType.ordinal();
				final int qst2 = q2.questType.ordinal();
				final int floor1 = q1.goalFloor;
				final int floor2 = q2.goalFloor;

				switch (order)
				{
				case DUNGEON_EASY:
					// dungeon -> quest -> floor
					if (dun1 < dun2) { return - 1; }
					if (dun1 > dun2) { return + 1; }
					if (qst1 < qst2) { return - 1; }
					if (qst1 > qst2) { return + 1; }
					if (floor1 < floor2) { return - 1; }
					if (floor1 > floor2) { return + 1; }
					break;

				// Dungeon descending, quest type ascending, floor descending.
				case DUNGEON_DIFFICULT:
					if (dun1 > dun2) { return - 1; }
					if (dun1 < dun2) { return + 1; }
					if (qst1 < qst2) { return - 1; }
					if (qst1 > qst2) { return + 1; }
					if (floor1 > floor2) { return - 1; }
					if (floor1 < floor2) { return + 1; }
					break;

				case QUEST_EASY:
					// quest -> dungeon -> floor
					if (qst1 < qst2) { return - 1; }
					if (qst1 > qst2) { return + 1; }
					if (dun1 < dun2) { return - 1; }
					if (dun1 > dun2) { return + 1; }
					if (floor1 < floor2) { return - 1; }
					if (floor1 > floor2) { return + 1; }
					break;

				// Quest type descending, dungeon ascending, floor descending.
				case QUEST_DIFFICULT:
					if (qst1 > qst2) { return - 1; }
					if (qst1 < qst2) { return + 1; }
					if (dun1 < dun2) { return - 1; }
					if (dun1 > dun2) { return + 1; }
					if (floor1 > floor2) { return - 1; }
					if (floor1 < floor2) { return + 1; }
					break;
				}

				return 0;
			}

			@Override
			public int compare(Object arg0, Object arg1)
			{
				return compareQuests((Quest2) arg0, (Quest2) arg1);
			}

		});
	}

	/**
	 * Maps a type to its spinner position. MAX, or a type with no entry this time, falls back to
	 * position 0 (all quests). For example, a saved RESCUE with no rescue quests generated selects
	 * 0.
	 */
	private void selectQuestType(QuestType type)
	{
		int index = 0;
		if (type != QuestType.MAX)
		{
			int i = 0;
			for (QuestType qt : questTypes)
			{
				if (type == qt)
				{
					index = i;
					break;
				}

				i++;
			}
		}
		questSpinner.setSelection(index);
	}

	private boolean hasQuestOfType(ArrayList<Quest2> quests, QuestType questType)
	{
		for (Quest2 quest : quests)
		{
			if (quest.questType == questType)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Spinner entries are built in step with questTypes and dungeonZones, so a position indexes
	 * both. Quest types appear only if unlocked and at least one generated quest has that type;
	 * RESCUE is added separately whenever such a quest exists.
	 */
	private void setupViews()
	{
		// クエストドロップダウンリスト
		questSpinner = (Spinner) findViewById(R.id.spinnerQuest);
		ArrayList<QuestUtils.QuestType> questTypes = GoldBarManager.getInstance(this).getUnlockedQuests();

		this.questTypes = new ArrayList<QuestUtils.QuestType>();
		ArrayList<String> questList = new ArrayList<String>();

		// 全クエスト
		questList.add(getString(R.string.quest_all_quest));
		this.questTypes.add(QuestUtils.QuestType.MAX);

		// 解除済みクエスト
		for (QuestUtils.QuestType qt : questTypes)
		{
			// 生成されたクエストがある種類のみ表示
			if (hasQuestOfType(quests, qt))
			{
				questList.add(QuestUtils.getQuestName(this, qt));
				this.questTypes.add(qt);
			}
		}

		// 救出クエスト
		if (hasQuestOfType(quests, QuestType.RESCUE))
		{
			questList.add(QuestUtils.getQuestName(this, QuestUtils.QuestType.RESCUE));
			this.questTypes.add(QuestUtils.QuestType.RESCUE);
		}

		ArrayAdapter<String> questAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, questList);
		questAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questSpinner.setAdapter(questAdapter);
		// The default is the MAX ordinal, which selectQuestType turns into position 0.
		int questIndex = AppUtils.getPrefInt(this, "QuestSelectActivity.quest", QuestUtils.QuestType.MAX.ordinal());
		QuestUtils.QuestType savedType = QuestUtils.QuestType.values()[questIndex];
		selectQuestType(savedType);
		questSpinner.setOnItemSelectedListener(this);

		// ダンジョンドロップダウンリスト
		dungeonSpinner = (Spinner) findViewById(R.id.spinnerDungeon);
		ArrayList<Dungeon> dungeons = DungeonManager.getInstance(this).getAddedDungeons();

		ArrayList<String> dungeonList = new ArrayList<String>();
		dungeonZones = new ArrayList<Dungeon.Zone>();
		dungeonList.add(getString(R.string.quest_all_dungeon));
		dungeonZones.add(Dungeon.Zone.NONE);

		for (Dungeon dungeon : dungeons)
		{
			// ダンジョン名表示
			String dungeonName = dungeon.getDisplayName();
			dungeonList.add(dungeonName);
			dungeonZones.add(dungeon.zone);
		}

		ArrayAdapter<String> dungeonAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dungeonList);
		dungeonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dungeonSpinner.setAdapter(dungeonAdapter);
		// A saved index beyond the current dungeon count is ignored and the spinner keeps its
		// default first entry.
		final int savedIndex = AppUtils.getPrefInt(this, "QuestSelectActivity.dungeon", 0);
		if (savedIndex < dungeonSpinner.getCount())
		{
			dungeonSpinner.setSelection(savedIndex);
		}
		dungeonSpinner.setOnItemSelectedListener(this);

		// ソート設定
		int sortIndex = AppUtils.getPrefInt(this, "QuestSelectActivity.sort", 0);
		sortOrder = SortOrder.values()[sortIndex];

		// リスト
		questListView = (ListView) findViewById(R.id.listViewQuest);
		refreshList();
	}

	/**
	 * Rebuilds the filtered list from quests using both spinner selections, then installs a new
	 * adapter and sorts it.
	 */
	private void refreshList()
	{
		questListView.setAdapter(null);

		filteredQuests = null;
		filteredQuests = new ArrayList<Quest2>();

		// クエストマネージャ取得
		final QuestManager2 qm = QuestManager2.getInstance(this);

		QuestType currQuestType = questTypes.get(questSpinner.getSelectedItemPosition());
		int currDungeonIndex = dungeonSpinner.getSelectedItemPosition();
		// Clamps a position past the end back to 0 (all dungeons).
		if (dungeonSpinner.getCount() <= currDungeonIndex)
		{
			currDungeonIndex = 0;
		}

		for (Quest2 quest : quests)
		{
			AppUtils.logDebugObject(this, "list quest: " + quest.generationTime + "/" + quest.generationId);

			// Other quest types are hidden once QuestManager2 already holds one with the same
			// generation time and id. FREE and COLLECTION stay listed so they can be taken again.
			if (quest.questType != QuestType.FREE &&
				quest.questType != QuestType.COLLECTION)
			{
				// 既に登録されているクエストはスキップ
				if (qm.hasQuest(quest.generationTime, quest.generationId))
				{
					AppUtils.logDebugObject(this, "list quest: SKIP !!!!!!!!!!!!! " + quest.generationTime + "/" + quest.generationId);

					continue;
				}
			}

			boolean addQuest = false;

			if (currQuestType == QuestType.MAX ||
				currQuestType == quest.questType)
			{
				addQuest = true;
			}

			boolean addDungeon = false;

			// Position 0 means any dungeon; otherwise the quest's dungeonType must equal the zone
			// at that position.
			if (currDungeonIndex == 0 ||
				dungeonZones.get(currDungeonIndex) == quest.dungeonType)
			{
				addDungeon = true;
			}

			if (addQuest && addDungeon)
			{
				filteredQuests.add(quest);
			}
		}

		listAdapter = new QuestListAdapter(this, R.layout.listitem_quest_info, filteredQuests);
		listAdapter.setHistoryMode(true);
		questListView.setAdapter(listAdapter);
		questListView.setOnItemClickListener(this);

		// The sort runs after the adapter is set because it notifies that adapter of the reorder.
		applySort();
	}

	/**
	 * The deposit must be affordable at click time. For example, 300 gold against a 500 deposit
	 * shows a toast and stops, while equal amounts pass. The gold is only deducted after the party
	 * screen returns OK.
	 */
	private void onQuestClicked(int position)
	{
		final Quest2 quest = listAdapter.getItem(position);
		final GameState gameState = GameState.getInstance(this);

		// お金チェック
		if (gameState.getGold() < quest.rewardDeposit)
		{
			AppUtils.showToastFormatted(this, R.string.toast_can_not_pay_deposit, AppUtils.formatNumber(quest.rewardDeposit), Toast.LENGTH_LONG);
			return;
		}

		// 選択クエスト設定
		selectedQuest = quest;

		// クエスト実行者選択Activity
		Intent intent = new Intent(this, QuestSelectPartyActivity.class);
		QuestSelectPartyActivity.putCreateTimeAndId(intent, createTime, quest.generationId);
		startActivityForResult(intent, REQUEST_PARTY);
	}

	private void applySort()
	{
		sortQuests(filteredQuests, sortOrder);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDialogResult(int requestId, int buttonId)
	{
		switch (requestId)
		{
		// The invalid-setting message from onActivityResult. Closing it ends this screen.
		case REQUEST_PARTY:
			// 閉じる
			finish();
			break;
		}
	}

	// ローディング完了
	@Override
	public void onValueChanged(int value)
	{
		AppUtils.logDebugObject(this, "callbackWaitDialogCallback");

		switch (value)
		{
		case 0:
			// クエストリスト作成
			{
				// 表示
				setupViews();
			}
			break;

		case 1:
			// スレッド処理
			{
				// 画面を閉じる
				finish();
			}
			break;
		}
	}

	// ローディングメイン
	@Override
	public void onValueSelected(int value)
	{
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  start ----------------------");
		switch (value)
		{
		case 0:
			// クエストリスト作成
			// 生成日時保存
			createTime = Calendar.getInstance().getTimeInMillis();

			// クエスト作成
			quests = QuestUtils.buildQuests(this, createTime);

			break;

		case 1:
			// スレッド処理
			{
				waiting = true;
				handler.post(new Runnable()
				{
					public void run()
					{
						final QuestManager2 qm = QuestManager2.getInstance(QuestSelectActivity.this);
						qm.startAllThreads(QuestSelectActivity.this, null, null);

						waiting = false;
					}
				});
				final QuestManager2 qm = QuestManager2.getInstance(QuestSelectActivity.this);
				while (waiting)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// 非同期処理完了まで待つ
				while (qm.hasActiveQuest())
				{
					// 待つ
					try
					{
						Thread.sleep(0);
						AppUtils.logDebugRaw("", "waiting...");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			break;
		}
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  end  -----------------------");
	}

	// パーティ選択完了
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (!GameState.isInitialized())
		{
			finish();
			return;
		}

		if (requestCode == REQUEST_PARTY &&
			resultCode == Activity.RESULT_OK)
		{
			if (selectedQuest == null)
			{
				MessageDialog.createCharacterFromResource(this, REQUEST_PARTY, this, R.string.message_find_invalid_setting);
				return;
			}

			startQuestFromIntent(data);
		}
	}

	@Override
	public void onClick(View paramView)
	{
		if (!checkForeground())
		{
			return;
		}

		switch (paramView.getId())
		{
		default:
			super.onClick(paramView);
			break;
		}
	}

	/**
	 * The default result is CANCELED; startQuestFromIntent changes it to OK. selectedQuest is
	 * reset so a quest left from an earlier instance is not picked up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quest_select);
		setResult(Activity.RESULT_CANCELED);

		selectedQuest = null;

		if (!GameState.isInitialized())
		{
			finish();
			return;
		}

		showLoading();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quest_select, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		onQuestClicked(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
		switch (parent.getId())
		{
		case R.id.spinnerQuest:
		case R.id.spinnerDungeon:
			refreshList();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// do nothing
	}

	/**
	 * An unknown item keeps the current order, but the list is still re-sorted and the event
	 * consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		SortOrder order = null;

		switch (item.getItemId())
		{
		case R.id.menu_quest_sort_dungeon_easy:
			order = SortOrder.DUNGEON_EASY;
			break;

		case R.id.menu_quest_sort_dungeon_difficult:
			order = SortOrder.DUNGEON_DIFFICULT;
			break;

		case R.id.menu_quest_sort_quest_easy:
			order = SortOrder.QUEST_EASY;
			break;

		case R.id.menu_quest_sort_quest_diffficult:
			order = SortOrder.QUEST_DIFFICULT;
			break;

		default:
			break;
		}

		if (order != null)
		{
			sortOrder = order;
		}

		applySort();

		return true;
	}

	/**
	 * Guards cover a pause before setupViews has run. The sort order is always saved because it
	 * has a default.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// 保存
		if (questTypes != null &&
			questSpinner != null)
		{
			QuestUtils.QuestType currQuestType = questTypes.get(questSpinner.getSelectedItemPosition());
			AppUtils.putPrefInt(this, "QuestSelectActivity.quest", currQuestType.ordinal());
		}
		if (dungeonSpinner != null)
		{
			int currDungeonIndex = dungeonSpinner.getSelectedItemPosition();
			AppUtils.putPrefInt(this, "QuestSelectActivity.dungeon", currDungeonIndex);
		}
		AppUtils.putPrefInt(this, "QuestSelectActivity.sort", sortOrder.ordinal());
	}

	/**
	 * Disables the menu item for the current order so only other orders can be chosen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// 無効・有効
		final MenuItem dungeonEasy = menu.findItem(R.id.menu_quest_sort_dungeon_easy);
		final MenuItem dungeonDifficult = menu.findItem(R.id.menu_quest_sort_dungeon_difficult);
		final MenuItem questEasy = menu.findItem(R.id.menu_quest_sort_quest_easy);
		final MenuItem questDifficult = menu.findItem(R.id.menu_quest_sort_quest_diffficult);

		dungeonEasy.setEnabled(true);
		dungeonDifficult.setEnabled(true);
		questEasy.setEnabled(true);
		questDifficult.setEnabled(true);

		MenuItem currentSort = null;
		switch (sortOrder)
		{
		case DUNGEON_EASY:		currentSort = dungeonEasy; break;
		case DUNGEON_DIFFICULT:	currentSort = dungeonDifficult; break;
		case QUEST_EASY:		currentSort = questEasy; break;
		case QUEST_DIFFICULT:	currentSort = questDifficult; break;
		case MAX:
			break;
		}
		if (currentSort != null)
		{
			currentSort.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		createTime = savedInstanceState.getLong("quest_create_time");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("quest_create_time", createTime);
	}

}
