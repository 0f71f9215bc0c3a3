/*
 * Lets the player choose up to three idle, non-breakdown members and a floor for the quest held in
 * QuestSelectActivity.selectedQuest, and returns them as the activity result. The static put/get
 * helpers define the extras shared with QuestSelectActivity: create time, select id, floor and the
 * "list" of party ids. Start shows a confirmation through DialogActivity, request 0, handled in
 * onActivityResult. That may raise an exit warning with MessageDialog request 0, and yes on it
 * calls confirmParty. confirmParty sets the OK result and saves the floor before finish.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import jp.valsadex.app.gardendiary.PartyMember.Param;

public class QuestSelectPartyActivity extends CheckableForegroundActivity implements AdapterView.OnItemClickListener,
																					 AdapterView.OnItemLongClickListener,
																					 AdapterView.OnItemSelectedListener,
																					 MessageDialog.ResultListener,
																					 CharacterListAdapter2.ItemClickListener
{
	// 状態ルール設定画面
	private static final int REQUEST_RULE = 1;


	// 選択ID
	private int selectId;
	// 生成日時
	private long createTime;
	// クエスト情報
	private Quest2 quest;


	/**
	 * Keeps the start help to one showing per instance.
	 */
	private boolean firstRun = true;

	CharacterListAdapter2 memberAdapter;

	/**
	 * Selected members in the order they were checked; shared with the adapter and used for the
	 * party id order in the result.
	 */
	ArrayList<PartyMember> members = new ArrayList<PartyMember>();
	GameState gameState;

	ListView listView;

	Spinner floorSpinner;

	/**
	 * Finishing does not stop the caller, so callers must check quest for null themselves.
	 */
	private void loadSelectedQuest()
	{
		quest = QuestSelectActivity.selectedQuest;
		if (quest == null)
		{
			finish();
		}
	}

	/**
	 * The rule editor is keyed by CHARACTER_UNIQUE_ID, while the result list carries PARTY_ID.
	 */
	private void openRuleEdit(int position)
	{
		Intent intent = new Intent(this, RuleEditActivity.class);
		PartyMember member = memberAdapter.getItem(position);
		int id = member.getParam(Param.CHARACTER_UNIQUE_ID);
		RuleEditActivity.setPartyId(intent, id);

		startActivityForResult(intent, REQUEST_RULE);
	}

	public static void putFloor(Intent intent, int floor)
	{
		intent.putExtra("quest_floor", floor);
	}

	public static void putCreateTimeAndId(Intent intent, long createTime, int selectId)
	{
		intent.putExtra("quest_create_time", createTime);
		intent.putExtra("quest_select_id", selectId);
	}

	public static int[] getPartyIds(Intent intent)
	{
		Bundle extras = intent.getExtras();
		int[] list = extras.getIntArray("list");
		return list;
	}

	public static long getCreateTime(Intent intent)
	{
		long createTime = intent.getExtras().getLong(
				"quest_create_time");

		return createTime;
	}

	/**
	 * Restores the create time and select id from the launching intent. It then builds the member
	 * list and a floor list of 1 to goalFloor; floor list position i shows floor i+1.
	 */
	private void setupViews()
	{
		gameState = GameState.getInstance(this);

		// タイトルバー
		TitleBar.setTitleResOnly(this, R.string.quest_title_select_party);
		TitleBar.hideMenu(this);
		TitleBar.setBackIcon(this, R.drawable.button_icon_equip);

		// 生成日時取得
		Intent intent = getIntent();
		createTime = getCreateTime(intent);
		selectId = getSelectId(intent);
		loadSelectedQuest();
		if (quest == null)
		{
			return;
		}

		// 説明ダイアログ
		quest.showDialog(this, true);

		// パーティーリスト
		ArrayList<PartyMember> partyList = gameState.characterStore.getCharacters();

		// パーティメンバーがいなければトースト
		if (partyList.size() == 0)
		{
			AppUtils.showToastLong(this, R.string.toast_not_exist_party_selectable, Toast.LENGTH_SHORT);
		}

		// リスト設定
		memberAdapter = new CharacterListAdapter2(this, R.layout.listitem_chara_info, partyList);
		memberAdapter.setChoiceMode(true);
		memberAdapter.setItemClickListener(this);
		memberAdapter.setSelectedItems(members);

		listView = (ListView) findViewById(R.id.listViewParty);

		listView.setAdapter(memberAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// フロア選択
		floorSpinner = (Spinner) findViewById(R.id.spinnerFloor);
		ArrayList<String> floorList = new ArrayList<String>();
		for (int i = 1; i <= quest.goalFloor; i++)
		{
			floorList.add(String.format(getString(R.string.quest_format_floor),
										quest.dungeon.formatFloor(this, i),
										quest.getTimeText(this, i)));
		}
		ArrayAdapter<String> floorAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, floorList);
		floorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		floorSpinner.setAdapter(floorAdapter);

		// 以前の選択を読込
		int floorIndex = loadFloorIndex();
		floorSpinner.setSelection(floorIndex);

		// スピナーリスナー
		floorSpinner.setOnItemSelectedListener(this);

		// 変更不可
		switch (quest.questType)
		{
		case FREE:
		case COLLECTION:
			break;

		default:
			floorSpinner.setEnabled(false);
			break;
		}

		updateStartButton();

		// 初回説明
		if (firstRun)
		{
			firstRun = false;
			showStartHelp();
		}
	}

	public static int getSelectId(Intent intent)
	{
		int id = intent.getExtras().getInt("quest_select_id");
		return id;
	}

	/**
	 * Enabled while any list row is checked. It is refreshed only on accepted clicks and at setup.
	 */
	private void updateStartButton()
	{
		final boolean isEnabled = listView.getCheckItemIds().length > 0;
		final View button = findViewById(R.id.buttonStart);
		button.setEnabled(isEnabled);
	}

	public static int getFloor(Intent intent)
	{
		return intent.getExtras().getInt("quest_floor");
	}

	/**
	 * Members are listed as numbered lines, for example "1: name" then "2: name". Request code 0
	 * returns through onActivityResult.
	 */
	private void showStartDialog()
	{
		String memberMsg = "";
		int i = 1;
		for (PartyMember member : members)
		{
			memberMsg += String.format("%1$d: %2$s\n", i, member.name);
			i++;
		}
		String message = String.format(getString(R.string.quest_start_dialog),
									   quest.questName,
									   quest.dungeon.formatFloor(this, getSelectedFloor()),
									   quest.dungeonName,
									   memberMsg);

		Intent intent = DialogActivity.createMessageIntent(this, message);
		DialogActivity.putTitleId(intent, R.string.quest_start_title);
		DialogActivity.startForResult(this, intent, 0);
	}

	private int getSelectedFloor()
	{
		// Spinner position 0 is floor 1, so a 5-floor quest yields floors 1 to 5.
		return floorSpinner.getSelectedItemPosition() + 1;
	}

	/**
	 * Fails with a toast on an empty party. Otherwise it puts party ids, floor, create time and
	 * select id into the OK result and remembers the floor choice.
	 */
	private boolean confirmParty()
	{
		if (members.size() == 0)
		{
			// メンバー未選択なら中止
			AppUtils.showToastLong(this, R.string.toast_no_select_party_member, Toast.LENGTH_SHORT);
			return false;
		}
		else
		{
			// idで返す
			int[] partyId = new int[members.size()];
			int i = 0;
			for (PartyMember member : members)
			{
				partyId[i] = member.getParam(Param.PARTY_ID);
				i++;
			}

			final Intent data = new Intent();
			data.putExtra("list", partyId);
			putFloor(data, getSelectedFloor());
			putCreateTimeAndId(data, createTime, selectId);
			setResult(Activity.RESULT_OK, data);

			saveFloorIndex();

			return true;
		}
	}

	/**
	 * Defaults to the deepest floor. FREE and COLLECTION read a key per quest type and dungeon
	 * ordinal, e.g. ordinals 3 and 2 give "dun3-2floor.free". A missing key gives -1, which clamps
	 * to 0 (floor 1). A saved 9 with goalFloor 5 clamps to 4.
	 */
	private int loadFloorIndex()
	{
		// 最深階
		String key = null;
		int index = quest.goalFloor - 1;

		// クエスト別保存
		switch (quest.questType)
		{
		case FREE:
			key = "dun%d-%dfloor.free";
			break;

		case COLLECTION:
			key = "dun%d-%dfloor.collection";
			break;
		}
		if (key != null)
		{
			final String fixedKey = String.format(key, quest.questType.ordinal(), quest.dungeonType.ordinal());
			index = AppUtils.getPrefInt(this, fixedKey, -1);
		}

		// 0 - (fin - 1) にクランプ
		index = AppUtils.clampInt(index, 0, quest.goalFloor - 1);
		return index;
	}

	/**
	 * Keys must match loadFloorIndex exactly, or saved floors are never found.
	 */
	private void saveFloorIndex()
	{
		if (quest == null)
		{
			// 選択クエストなし
			return;
		}

		// クエスト別保存
		String key = null;

		switch (quest.questType)
		{
		case FREE:
			key = "dun%d-%dfloor.free";
			break;

		case COLLECTION:
			key = "dun%d-%dfloor.collection";
			break;
		}
		if (key != null)
		{
			key = String.format(key, quest.questType.ordinal(), quest.dungeonType.ordinal());
			AppUtils.putPrefInt(this, key, floorSpinner.getSelectedItemPosition());
		}
	}

	@Override
	public void onDialogResult(int requestId, int buttonId)
	{
		switch (requestId)
		{
		// Request 0 here is the exit warning; only yes proceeds to confirmParty.
		case 0:
			// 警告ダイアログ
			if (buttonId == R.id.buttonYes)
			{
				if (confirmParty())
				{
					finish();
				}
			}
			break;
		}
	}

	private void showExitWarning()
	{
		// 確認
		MessageDialog.createFromResource(this, 0, this, R.string.toast_quest_warning_exit_rule);
	}

	@Override
	public void onItemClick3(int position)
	{
		openRuleEdit(position);
	}

	// 出発確認ダイアログ完了
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (!GameState.isInitialized())
		{
			finish();
			return;
		}

		if (requestCode == 0 &&
			resultCode == Activity.RESULT_OK)
		{
			// If the quest handler is done and a selected member has an END rule, the player is
			// warned before the party is confirmed.
			if (quest.isHandlerDone() &&
				RuleManager.hasRuleTypeInGroups(RuleCard.RuleType.END, members))
			{
				// 確認
				showExitWarning();
			}
			else
			{
				if (confirmParty())
				{
					finish();
				}
			}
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
		case R.id.buttonStart:
			// 開始
			showStartDialog();
			break;

		default:
			super.onClick(paramView);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quest_select_party);
		setResult(Activity.RESULT_CANCELED);

		if (!GameState.isInitialized())
		{
			finish();
			return;
		}

		setupViews();
	}

	/**
	 * The list has already toggled the row, so isChecked is the new state. Working members are
	 * unchecked silently. A fourth check makes countChecked 4 and is undone with a toast, so at
	 * most three stay. Stress-breakdown members are refused with a named toast. Only accepted
	 * changes update members.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		AppUtils.logDebugObject(this, "onItemClick: pos:"+position);

		final PartyMember member = memberAdapter.getItem(position);

		// 変更イベントなので変更後のチェック
		final boolean isChecked = listView.isItemChecked(position);

		if (member.isWorking())
		{
			// 変更無効
			listView.setItemChecked(position, false);
		}
		else
		{
			// チェックされている数をチェック
			if (countChecked() > 3)
			{
				listView.setItemChecked(position, false);
				AppUtils.showToastLong(this, R.string.toast_party_menber_cannot_add, 0);
			}
			else
			if (member.isStressBreakdown())
			{
				listView.setItemChecked(position, false);
				AppUtils.showToastFormatted(this, R.string.toast_format_refuse_quest_because_stress, member.name, Toast.LENGTH_LONG);
			}
			else
			{
				updateStartButton();
				if (isChecked)
				{
					// 選択
					members.add(member);
				}
				else
				{
					// 解除
					members.remove(member);
				}

				if (AppUtils.isDebug())
				{
					String s = "";
					for (PartyMember mem : members)
					{
						s += mem.name;
						s += " ";
					}

					AppUtils.logDebugObject(this, "onItemClick: list -> " + s);
				}
			}
		}

		// Redraws rows so forced unchecks and the selection are shown.
		memberAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		openRuleEdit(position);
		// Returning true consumes the long press, so the row's checked state is not toggled as
		// well.
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
		AppUtils.logDebugObject(this, "onItemSelected: pos:" + position + " " + parent.getClass().getName());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// do nothing
	}

	/**
	 * Reloads the quest from the static field, since only the ids are kept in the bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			createTime = savedInstanceState.getLong("quest_create_time");
			selectId = savedInstanceState.getInt("quest_select_id");
			loadSelectedQuest();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("quest_create_time", createTime);
		outState.putInt("quest_select_id", selectId);
	}

	/**
	 * Counts rows checked in the list itself, not entries in members.
	 */
	private int countChecked()
	{
		int count = 0;

        for (int i = 0; i < listView.getCount(); i++)
        {
            boolean isChecked = listView.isItemChecked(i);
            if (isChecked)
            {
            	count++;
            }
        }

        return count;
	}

	private void showStartHelp()
	{
		MessageDialog.showHelpOnce(this, "QuestSelectPartyActivity.start_help", R.string.quest_select_party_help);
	}

}
