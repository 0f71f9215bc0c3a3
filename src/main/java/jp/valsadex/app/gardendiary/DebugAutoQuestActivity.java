/*
 * Builds a debug screen where the user picks a quest, dungeon, floor, run count, interval, option
 * flags and party members, then returns those choices as the activity result. setupViews fills the
 * spinners, checkboxes, seek bar and party list from saved preferences. Changing the dungeon
 * spinner rebuilds the floor choices through updateFloorSpinner. The start button calls startQuest
 * directly; the multi button first opens a dungeon selection dialog, whose onSelected callback
 * stores the chosen list and then posts startQuest. putAutoQuestExtras and the static getters
 * share one set of extra keys, so a receiver reads the result back under the same names.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/** 自動クエストのデバッグ設定画面のActivity。 */
public class DebugAutoQuestActivity extends CheckableForegroundActivity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, DungeonSelectDialog.SelectCallback {

	private GameState gameData;
	CharacterListAdapter2 partyAdapter;
	private Spinner questSpinner;
	private Spinner dungeonSpinner;
	private Spinner floorSpinner;
	private SeekBar countSeekBar;
	ArrayList<Dungeon.Zone> dungeonTypes;
	ArrayList<Integer> partyIds;
	ListView partyList;
	EditText intervalEdit;
	CheckBox autoPartyCheck;
	CheckBox copyRuleCheck;
	CheckBox getItemCheck;
	CheckBox chargeToolCheck;
	/**
	 * Stays null until the dungeon selection dialog returns, so a plain start sends a null
	 * "dungeon_list" extra.
	 */
	int dungeonList[] = null;

	/**
	 * Lets onSelected run startQuest on a later pass of the main thread's loop instead of inside
	 * the dialog callback.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Holds the quest spinner position, where 0 is the random entry. getExtras returns null when
	 * the intent has no extras, so this and the other getters fail on such an intent.
	 */
	public static int getQuestType(Intent intent) {
		return intent.getExtras().getInt("quest_type");
	}

	private void setupViews() {

		gameData = GameState.getInstance(this);

		questSpinner = (Spinner) findViewById(R.id.spinnerQuest);
		dungeonSpinner = (Spinner) findViewById(R.id.spinnerDungeon);
		floorSpinner = (Spinner) findViewById(R.id.spinnerFloor);
		countSeekBar = (SeekBar) findViewById(R.id.seekBarCount);
		intervalEdit = (EditText)findViewById(R.id.editTextInterval);

		{
			ArrayList<String> quests = new ArrayList<String>();

			quests.add(getString(R.string.quest_random_quest));
			// Position 0 is the random entry, so a later position p names the (p-1)th listed type.
			// The result screen subtracts 1 to undo this.
			for (QuestUtils.QuestType quest : QuestUtils.QuestType.values()) {
				if (quest == QuestUtils.QuestType.MAX) continue;
				quests.add(QuestUtils.getQuestName(this, quest));
			}

			ArrayAdapter<String> questAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, quests);
			questAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			questSpinner.setAdapter(questAdapter);
			// Restores the position saved by the last successful startQuest.
			questSpinner.setSelection(AppUtils.getPrefInt(this, "debug.auto.quest", 0));

			questSpinner.setOnItemSelectedListener(this);
		}

		autoPartyCheck = (CheckBox)findViewById(R.id.checkBoxAutoParty);
		// The listener is attached before setChecked, but onCheckedChanged is empty, so restoring
		// the saved state triggers nothing.
		autoPartyCheck.setOnCheckedChangeListener(this);
		autoPartyCheck.setChecked(AppUtils.getPrefBoolean(this, "debug.auto.party", false));

		copyRuleCheck = (CheckBox)findViewById(R.id.checkBoxCopyRule);
		copyRuleCheck.setOnCheckedChangeListener(this);
		copyRuleCheck.setChecked(AppUtils.getPrefBoolean(this, "debug.auto.copyrule", false));

		getItemCheck = (CheckBox)findViewById(R.id.checkBoxGetItem);
		getItemCheck.setOnCheckedChangeListener(this);
		getItemCheck.setChecked(AppUtils.getPrefBoolean(this, "debug.auto.getitem", false));

		chargeToolCheck = (CheckBox)findViewById(R.id.checkBoxChargeTool);
		chargeToolCheck.setOnCheckedChangeListener(this);
		chargeToolCheck.setChecked(AppUtils.getPrefBoolean(this, "debug.auto.chargetool", false));

		ArrayList<Dungeon> allDungeons = DungeonManager.getInstance(this).dungeons;
		{
			ArrayList<String> dungeons = new ArrayList<String>();

			partyIds = new ArrayList<Integer>();
			dungeonTypes = new ArrayList<Dungeon.Zone>();

			dungeons.add(getString(R.string.quest_random_dungeon));
			// Index 0 pairs the random label with Zone.NONE, keeping this list aligned with the
			// spinner entries built here.
			dungeonTypes.add(Dungeon.Zone.NONE);

			for (Dungeon dungeon : allDungeons) {
				// Dungeons whose zone is NONE get no spinner entry.
				if (dungeon.zone == Dungeon.Zone.NONE) continue;
				dungeons.add(dungeon.getDisplayName());
				dungeonTypes.add(dungeon.zone);
			}
			
			ArrayAdapter<String> dungeonAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, dungeons);
			dungeonAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			dungeonSpinner.setAdapter(dungeonAdapter);
			dungeonSpinner.setSelection(AppUtils.getPrefInt(this, "debug.auto.dungeon", 0));

			dungeonSpinner.setOnItemSelectedListener(this);
		}

		// Builds the floor choices for the dungeon spinner's position right after that position is
		// restored.
		updateFloorSpinner();

		{
			int count = AppUtils.getPrefInt(this, "debug.auto.count", 10);

			countSeekBar.setOnSeekBarChangeListener(this);
			// The seek bar runs 0..99 and maps to counts 1..100; the saved default 10 becomes
			// progress 9.
			countSeekBar.setMax(99);
			countSeekBar.setProgress(count - 1);
			setCountText(count);
		}

		//パーティメンバーリスト作成
		ArrayList<PartyMember> partyMembers = gameData.characterStore.getCharacters();
		if (partyMembers.size() == 0) {
			AppUtils.showToastLong(this, R.string.toast_not_exist_party_selectable, 0);
		}
		partyAdapter = new CharacterListAdapter2(this,
				R.layout.listitem_chara_info, partyMembers);
		partyAdapter.setChoiceMode(true);
		partyList = (ListView) findViewById(R.id.listViewParty);
		partyList.setAdapter(partyAdapter);
		partyList.setOnItemClickListener(this);

		//パーティの自動選択
		if (autoPartyCheck.isChecked()) {
			// Checks the first rows, up to three. With 5 members, rows 0, 1 and 2 are checked;
			// with 2 members, only rows 0 and 1.
			int max = partyMembers.size() < 3 ?
					partyMembers.size() : 3;

			for (int i = 0; i < max; i++) {
				partyList.setItemChecked(i, true);
			}
		}

		intervalEdit.setText(String.valueOf(AppUtils.getPrefLong(this, "debug.auto.interval", 3000L)));

		// Runs after the auto selection above, so the start button reflects those checked rows.
		updateStartButton();

	}

	private void setCountText(int count) {
		TextView countText = (TextView)findViewById(R.id.textViewCount);
		countText.setText(String.valueOf(count));
	}

	/**
	 * Writes every setting under a fixed key. The static getters in this class read each one back
	 * under the same key.
	 */
	public static void putAutoQuestExtras(
			Intent intent,
			int questType, int dungeonType, int floor,
			int[] partyIds, int count,
			boolean autoParty, boolean copyRule, boolean getItem, boolean chargeTool,
			long interval, int dungeonList[]) {
		intent.putExtra("quest_type", questType);
		intent.putExtra("dungeon_type", dungeonType);
		intent.putExtra("floor", floor);
		intent.putExtra("party_list", partyIds);
		intent.putExtra("count", count);
		intent.putExtra("flag_auto_party", autoParty);
		intent.putExtra("flag_copy_rule", copyRule);
		intent.putExtra("flag_get_item", getItem);
		intent.putExtra("flag_charge_tool", chargeTool);
		intent.putExtra("interval", interval);
		intent.putExtra("dungeon_list", dungeonList);
	}

	public static int getDungeonType(Intent intent) {
		return intent.getExtras().getInt("dungeon_type");
	}

	private void updateFloorSpinner() {

		int dungeonPos = dungeonSpinner.getSelectedItemPosition();
		Dungeon dungeon = null;
		boolean show = false;
		int maxFloor = 0;

		// Position 0 is the random dungeon. In that case the floor spinner is disabled and offers
		// only the random floor entry.
		if (dungeonPos > 0) {
			// Looks the dungeon up by spinner position.
			dungeon = DungeonManager.getInstance(this).getDungeon(dungeonPos);
			maxFloor = dungeon.maxFloor;
			show = true;
		}
		floorSpinner.setEnabled(show);

		// Detached while the adapter is replaced and reattached afterwards.
		floorSpinner.setOnItemSelectedListener(null);

		{
			ArrayList<String> floorNames = new ArrayList<String>();

			dungeonTypes = new ArrayList<Dungeon.Zone>();

			floorNames.add(getString(R.string.quest_random_floor));
			dungeonTypes.add(Dungeon.Zone.NONE);

			// With maxFloor 5 the entries are random, 1, 2, 3, 4 and 5, so a spinner position
			// equals the floor number and 0 means random.
			for (int i=0; i < maxFloor; i++) {
				floorNames.add(String.valueOf(1 + i));
			}

			ArrayAdapter<String> dungeonAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, floorNames);
			dungeonAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			floorSpinner.setAdapter(dungeonAdapter);
			// Selects the last entry, which is the deepest floor. When maxFloor is 0 this is the
			// random entry.
			floorSpinner.setSelection(maxFloor, true);
			
			floorSpinner.setOnItemSelectedListener(this);
		}
	}

	public static int getFloor(Intent intent) {
		return intent.getExtras().getInt("floor");
	}

	private void startMultiQuest() {
		// Preselects the dialog with the dungeon list picked last time, stored as a joined string.
		String listString = AppUtils.getPrefString(this, "debug.auto.list_dungeon", "");
		int[] selected = AppUtils.parseIntArray(listString);

		DungeonSelectDialog dialog = new DungeonSelectDialog();
		dialog.showDialog(this, this, selected);
	}
	
	/**
	 * Returns false, leaving the result unset, when no party member is checked or the interval is not
	 * a number. On success it sets RESULT_OK and saves the chosen settings.
	 */
	private boolean startQuest() {
		int count;

		count = AppUtils.countCheckedItems(partyList);
		if (count == 0) {
			AppUtils.showDebugToast(this, "Select Party member!");
			return false;
		}
		// An empty or non-numeric interval is refused before anything is changed.
		long interval;
		try {
			interval = Long.parseLong(intervalEdit.getText().toString());
		} catch (NumberFormatException e) {
			AppUtils.showDebugToast(this, "Input interval!");
			return false;
		}
		
		// Reached only after both checks pass, so a refused start leaves the alarm untouched.
		GameState.setTaskAlarm(this, true);
		
		//パーティの選択状態からIDのリストを取得
		count = 0;
		// The array is sized by the number of checked ids and filled in list order with each
		// checked member's party id.
		int[] partyIds = new int[partyList.getCheckItemIds().length];
		for (int i = 0; i < partyList.getCount(); i++) {
			if (partyList.isItemChecked(i)) {
				PartyMember member = partyAdapter.getItem(i);
				partyIds[count] = member.getParam(PartyMember.Param.PARTY_ID);
				count++;
			}
		}

		Intent intent = new Intent();
		int questType = questSpinner.getSelectedItemPosition();
		int dungeonType = dungeonSpinner.getSelectedItemPosition();
		int floor = floorSpinner.getSelectedItemPosition();
		// Converts seek bar progress 0..99 back to a run count of 1..100.
		int totalCount = 1 + countSeekBar.getProgress();
		boolean autoParty = autoPartyCheck.isChecked();
		boolean copyRule = copyRuleCheck.isChecked();
		boolean getItem = getItemCheck.isChecked();
		boolean chargeTool = chargeToolCheck.isChecked();

		putAutoQuestExtras(intent, questType, dungeonType, floor,
				partyIds, totalCount, autoParty, copyRule, getItem, chargeTool,
				interval, dungeonList);
		// The result is set before the preferences are written. Callers finish the activity only
		// when this method returns true.
		setResult(RESULT_OK, intent);

		AppUtils.putPrefInt(this, "debug.auto.quest", questType);
		AppUtils.putPrefInt(this, "debug.auto.dungeon", dungeonType);
		AppUtils.putPrefInt(this, "debug.auto.count", totalCount);
		AppUtils.putPrefBoolean(this, "debug.auto.party", autoParty);
		AppUtils.putPrefBoolean(this, "debug.auto.copyrule", copyRule);
		AppUtils.putPrefBoolean(this, "debug.auto.getitem", getItem);
		AppUtils.putPrefBoolean(this, "debug.auto.chargetool", chargeTool);
		AppUtils.putPrefLong(this, "debug.auto.interval", interval);

		return true;
	}

	public static int[] getPartyList(Intent intent) {
		return intent.getExtras().getIntArray("party_list");
	}

	public static int getCount(Intent intent) {
		return intent.getExtras().getInt("count");
	}

	private void updateStartButton() {
		// The button is enabled only while at least one party row is checked.
		boolean enable = partyList.getCheckItemIds().length > 0;

		findViewById(R.id.buttonStart).setEnabled(enable);
	}
	
	public static boolean isAutoParty(Intent intent) {
		return intent.getExtras().getBoolean("flag_auto_party");
	}

	public static boolean isCopyRule(Intent intent) {
		return intent.getExtras().getBoolean("flag_copy_rule");
	}

	public static boolean isGetItem(Intent intent) {
		return intent.getExtras().getBoolean("flag_get_item");
	}

	public static boolean isChargeTool(Intent intent) {
		return intent.getExtras().getBoolean("flag_charge_tool");
	}

	public static long getInterval(Intent intent) {
		return intent.getExtras().getLong("interval");
	}

	public static int[] getDungeonList(Intent intent) {
		return intent.getExtras().getIntArray("dungeon_list");
	}

	//
	// interfaces
	//
	
	@Override
	public void onSelected(int which, int[] items) {
		// Stored and saved whatever button closed the dialog, so a cancel also updates the
		// remembered list.
		dungeonList = items;
		AppUtils.putPrefString(this, "debug.auto.list_dungeon", AppUtils.joinIntArray(items));

		if (which == RESULT_OK) {
			// Starts only on OK. It finishes the screen only when startQuest accepts the input, so
			// a refusal leaves the screen open.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (startQuest()) {
						finish();
					}
				}
			});
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}

	@Override
	public void onClick(View v) {
		// Clicks are ignored unless checkForeground allows them.
		if (!checkForeground()) return;

		switch (v.getId()) {
		case R.id.buttonStart:
			if (startQuest()) finish();
			break;
		case R.id.buttonStartMulti:
			startMultiQuest();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.debug_autoquest);

		// Makes backing out report a cancel; only a successful startQuest replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		AppUtils.isDebug();

		setupViews();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PartyMember member = partyAdapter.getItem(position);

		// A working member is unchecked again at once, so it cannot join the party.
		if (member.isWorking()) {
			partyList.setItemChecked(position, false);
		}
		else {
			updateStartButton();
			partyAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the dungeon spinner reacts; the quest and floor choices are read when startQuest
		// runs.
		switch (parent.getId()) {
		case R.id.spinnerDungeon:
			updateFloorSpinner();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Keeps the label in step with the 1-based count that startQuest sends.
		setCountText(1 + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

}
