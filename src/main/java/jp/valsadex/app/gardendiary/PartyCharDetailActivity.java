/*
 * Detail screen for a single party character, built on CharDetailActivity: it shows parameters and
 * an equipment list, and sends taps to the item detail, equipment swap, bonus point, colour,
 * nickname, player-change and discharge flows. Each flow that modifies the character sets changed,
 * which goes back to the caller in the save extra together with the character's unique id. In
 * editMode the detail area is always shown, the title menu is hidden and the name field takes
 * editor actions; outside editMode the show-detail flag is read from and stored in preferences.
 * Dialog answers arrive in onDialogResult by message id, and sub-screen results arrive in
 * onActivityResult by request code.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 冒険者詳細画面。
 */
public class PartyCharDetailActivity extends CharDetailActivity
	implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener,
	TextView.OnEditorActionListener,
	MessageDialog.ResultListener,
	ItemListAdapter2.ItemActionListener,
	BodyColorPopup.PartColorListener
{
	// UI
	private ListView equipListView;
	/**
	 * One entry per slot of character.equipSlots, null where a slot is empty, so list positions
	 * follow the slot order.
	 */
	private ArrayList<GardenItem> equipItems;
	private ItemListAdapter2 equipAdapter;
	private BodyColorPopup colorPopup;
	/**
	 * Kept as a field so that onDialogResult can read the entered name.
	 */
	private MessageDialog nicknameDialog;

	// 詳細を詳しく表示するかどうか
	private boolean showDetail = false;
	// 画面表示直後かどうか
	private boolean firstResume = true;
	// 何か変更されたかどうか
	private boolean changed = false;

	// -------------------------------
	//
	// Intent
	//
	// -------------------------------

	/**
	 * 詳細
	 */
	private void openItemDetail(GardenItem item) {
		Intent i = new Intent(this, ItemDetailActivity.class);
		ItemDetailActivity.putSelectedId(i, item.slotIndex);
		ItemDetailActivity.setPartyId(i, character.getUniqueId());
		// Request 201; onActivityResult rebuilds the list when the result is OK or the detail
		// screen reports an update.
		startActivityForResult(i, 201);
	}

	private void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
		// In editMode only the field changes; the preference and the visible area are left as they
		// are.
		if (!editMode) {
			// バーモード以外では設定を保存して反映する
			AppUtils.putPrefBoolean(this, "PartyCharDetail.flag_show_detail", this.showDetail);

			updateDetailVisibility();
		}
	}

	// -------------------------------
	//
	// Intent
	//
	// -------------------------------
	// Intentへの値の設定・取得

	public static void putUseTicket(Intent i, boolean useTicket) {
		i.putExtra("flag.use_ticket", useTicket);
	}

	public static void putSave(Intent i, boolean save) {
		i.putExtra("save", save);
	}

	public static boolean getUseTicket(Intent i) {
		Bundle b = i.getExtras();
		return b.getBoolean("flag.use_ticket", false);
	}

	public static boolean getSave(Intent i) {
		// Defaults to false when the extra is missing.
		return i.getBooleanExtra("save", false);
	}

	// ----------------------------------------
	//  setup
	// ----------------------------------------

	private void setupEquipList()
	{
		// ステータス反映
		character.showParams(this);

		// アイテムリスト表示
		equipItems = new ArrayList<GardenItem>();
		for (DungeonEntity equipSlot : character.equipSlots) {
			// Empty slots become null entries, so the list still has one row per slot.
			equipItems.add((equipSlot != null) ? equipSlot.item : null);
		}
		equipAdapter = new ItemListAdapter2(this, R.layout.listitem_item_ex, equipItems);
		equipAdapter.setActionListener(this);
		equipListView.setAdapter(equipAdapter);
		equipListView.setOnItemClickListener(this);
		equipListView.setOnItemLongClickListener(this);

		// 編集可否：作業中は何も出来ないようにする
		boolean editable = !character.isWorking();
		equipListView.setEnabled(editable);
		if (!editable) {
			findViewById(R.id.linearLayoutPartsCharInfo).setBackgroundResource(R.drawable.bg_list_disable);
			findViewById(R.id.linearLayoutDetail).setBackgroundResource(R.drawable.bg_list_disable);
			equipListView.setBackgroundResource(R.drawable.bg_list_disable);
			findViewById(R.id.tableLayoutSkillInfo).setBackgroundResource(R.drawable.bg_list_disable);
			AppUtils.showToastLong(this, R.string.party_cannot_edit_in_quest, Toast.LENGTH_LONG);
		}

		// 初期状態の反映
		showDetail = AppUtils.getPrefBoolean(this, "PartyCharDetail.flag_show_detail", false);
		// editMode overrides the stored preference and always shows the detail area.
		if (editMode) {
			// バーモードで開いた場合は必ず詳細を表示
			showDetail = true;
		}
		updateDetailVisibility();

		// 各種ボタンの有効・無効を設定する
		character.setButtonsEnabled(this, editable, editMode, editable);

		// ポップアップを作成
		colorPopup = new BodyColorPopup(this, R.layout.popup_color_char);
	}

	// ----------------------------------------
	//  ヘルプを表示する
	// ----------------------------------------
	/**
	 * 詳しい説明の表示。
	 */
	private void showHelp() {
		// Help is only offered in editMode.
		if (editMode) {
			MessageDialog.showHelpOnce(this, "PartyCharDetail.flag_show_help", R.string.chara_detail_description_message);
		}
	}

	// ----------------------------------------
	//  色選択ポップアップ
	// ----------------------------------------
	private void showColorPopup() {
		// Starts the popup from the current hair colour; picks come back through
		// onPartColorChanged.
		colorPopup.configure(this, character.getParam(PartyMember.Param.HAIR_COLOR), character);
		colorPopup.showAtBottom(findViewById(R.id.imageButtonChar));
	}

	// ----------------------------------------
	//  以下、各種ボタンのアクション
	// ----------------------------------------

	/**
	 * ボーナスポイント分振り分け。
	 */
	private void openBonusParam()
	{
		Intent i = new Intent(this, CharParamActivity.class);
		// Passes the party id this screen was opened with; request 100 takes the character from
		// the returned data on OK.
		CharParamActivity.setPartyId(i, getPartyId(getIntent()));
		startActivityForResult(i, 100);
	}

	/**
	 * 冒険者情報を返して画面を閉じる（キャンセル扱い）
	 */
	private void saveAndFinish() {
		Intent i = new Intent();
		setPartyId(i, character.getUniqueId());
		putSave(i, changed);
		// Reported as a cancel even though the id and the changed flag are attached; RESULT_OK is
		// set only by finishOk after a confirmed discharge.
		setResult(RESULT_CANCELED, i);
		finish();
	}

	/**
	 * 解雇の確認ダイアログを表示する。
	 */
	private void confirmDischarge()
	{
		// Discharge is refused with a dialog when hasRoom is false.
		if (!BarManager.getInstance(this).hasRoom()) {
			DialogActivity.showWithTextId(this, R.string.toast_cant_discharge_for_too_many_bookmark_character);
			return;
		}
		// Chooses the warning wording when the character is debuffed.
		String message = String.format(
			getString(character.isDebuffed() ? R.string.toast_question_discharge_warning_lost_format : R.string.toast_question_discharge_character_format),
			character.name);
		// Dialog id 1; answering Yes in onDialogResult calls finishOk.
		MessageDialog.createFromTextWithImage(this, 1, this,
			message,
			R.drawable.image_dialog_sister);
	}

	/**
	 * 冒険者情報を返して画面を閉じる（解雇確定）。
	 */
	private void finishOk() {
		Intent i = new Intent();
		setPartyId(i, character.getUniqueId());
		putSave(i, changed);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * プレイヤーキャラクターを設定する
	 */
	private void setPlayerCharacter()
	{
		PartyManager partyMan = PartyManager.getInstance(this);

		// 全キャラリストを生成
		ArrayList<PartyMember> allCharacters;
		// Debug builds log every character's id and name and count the ones with id 0; the summary
		// reads OK when exactly one of them has id 0.
		if (AppUtils.isDebug()) {
			// デバッグ時：全キャラの一覧と、ID=0 のキャラの数をログに出す
			allCharacters = PartyManager.getAllCharacters(this);

			int indexActive = allCharacters.indexOf(character);
			int indexAll = allCharacters.indexOf(character);
			if (indexActive != indexAll) {
				partyMan.setPlayerCharacter(allCharacters.get(indexActive));
			}
			AppUtils.logDebugObject(this, "setPlayerCharacter: BEFORE ----------------------------");
			int zeroIdCount = 0;
			for (PartyMember member : allCharacters) {
				int uniqueId = member.getUniqueId();
				if (uniqueId == 0) {
					zeroIdCount++;
				}
				AppUtils.logDebugObject(this, String.format("%02d : %s %s", Integer.valueOf(uniqueId), member.name, uniqueId == 0 ? "*" : ""));
			}
			AppUtils.logDebugObject(this, String.format("id=0 count:%02d %s", Integer.valueOf(zeroIdCount), zeroIdCount == 1 ? "OK" : "NG"));
		}
		// On success, changed is set so the caller is told to save; on failure, an error toast is
		// shown.
		if (!partyMan.setPlayerCharacter(character)) {
			AppUtils.showToastLong(this, R.string.msg_set_player_character_error, Toast.LENGTH_LONG);
		} else {
			AppUtils.showToastFormatted(this,
				R.string.msg_set_player_character, character.name,
				Toast.LENGTH_LONG);
			changed = true;
			return;
		}
	}

	/**
	 * プレイヤーキャラクター変更の確認ダイアログを表示する
	 */
	private void confirmChangePlayer()
	{
		PartyManager partyMan = PartyManager.getInstance(this);
		// A pending change blocks the switch with the same error toast that a failed
		// setPlayerCharacter shows.
		if (partyMan.hasPendingChange()) {
			AppUtils.showToastLong(this, R.string.msg_set_player_character_error, Toast.LENGTH_LONG);
			return;
		}
		// Dialog id 2; answering Yes leads to setPlayerCharacter.
		MessageDialog.createFromResourceWithImage(this, 2, this,
			R.array.char_detail_change_player,
			R.drawable.image_dialog_sister);
	}

	/**
	 * ニックネーム変更ダイアログを表示する。
	 */
	private void showNicknameDialog() {
		// 作成
		nicknameDialog = new MessageDialog(0);
		// Dialog id 0: Save writes the input into character.name, and a cancel arrives in
		// onDialogResult as button id -1.
		nicknameDialog.setTitle(getString(R.string.party_detail_change_nickname_title));
		nicknameDialog.setMessageRes(R.string.party_detail_change_nickname_message);
		nicknameDialog.setInputMode(true);
		nicknameDialog.setInputText(character.name);
		// Requires non-empty input for the name.
		nicknameDialog.setInputRequired(true);
		nicknameDialog.setCharImage(R.drawable.image_dialog_sister);
		nicknameDialog.setStyle(MessageDialog.DialogStyle.CHARACTER);

		// ボタン設定
		nicknameDialog.setYesButtonIcon(R.drawable.button_icon_save);
		nicknameDialog.setYesButtonText(R.string.button_save);
		nicknameDialog.setNoButtonIcon(R.drawable.button_icon_back);
		nicknameDialog.setNoButtonText(R.string.button_cancel);

		// 表示
		nicknameDialog.show(this, this);
	}

	// ----------------------------------------
	//  UI aux
	// ----------------------------------------
	private void updateDetailVisibility() {
		int visibility = showDetail ? View.VISIBLE : View.GONE;
		findViewById(R.id.linearLayoutDetail).setVisibility(visibility);
	}

	/**
	 * キーボードを隠す。
	 */
	private void hideKeyboard() {
		AppUtils.logDebugRaw("hideSoftKeyboard", "-------------------------------");
		InputMethodManager imm
			= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View editText = findViewById(R.id.editTextName);
		imm.hideSoftInputFromWindow(((TextView)editText).getWindowToken(), 0);
	}

	// ----------------------------------------
	//  MessageDialog  [interface]
	// ----------------------------------------
	@Override
	public void onDialogResult(int messageId, int buttonId) {
		switch (messageId) {
		case 0:
			// Only the nickname dialog treats -1 as cancel; the other two dialogs act only on the
			// Yes button id.
			if (buttonId == -1) {
				break;
			}
			// OKがタップされたら即ゲームに反映
			character.name = nicknameDialog.getInputText();
			// The new name is applied at once and the display is refreshed, with no further
			// confirmation.
			changed = true;
			// 反映
			refreshCharacter();
			break;
		case 2:
			if (buttonId != R.id.buttonYes) {
				break;
			}
			setPlayerCharacter();
			break;
		case 1:
			if (buttonId != R.id.buttonYes) {
				break;
			}
			// A confirmed discharge closes the screen with RESULT_OK.
			finishOk();
			break;
		}
	}

	// ----------------------------------------
	//  ColorPopup  [interface]
	// ----------------------------------------
	@Override
	public void onPartColorChanged(int color, PartyMember.Param targetParam) {
		// データ更新
		character.setParam(targetParam, color);
		// Clears the use-image flag before the portrait bitmap is made again and put on the
		// button.
		character.setUseImage(false);
		changed = true;
		// 反映
		ImageButton imageButtonChar = (ImageButton)findViewById(R.id.imageButtonChar);
		imageButtonChar.setImageBitmap(character.getPortraitBitmap(this));
	}

	@Override
	protected void refreshCharacter()
	{
		super.refreshCharacter();
		// Also pushes the refreshed character to CharacterWidgetUpdater after the base refresh.
		CharacterWidgetUpdater.update(character, this);
	}

	// ----------------------
	//  ItemListAdapter2 [interface]
	// ----------------------

	@Override
	public void onItemChecked(int position) {
		GardenItem item = equipAdapter.getItem(position);
		// Empty slots are null in the adapter, so only filled slots open the item detail.
		if (item != null) {
			openItemDetail(item);
		}
	}

	@Override
	public void onSameSelectClicked(int position) {
	}

	// ------------------------
	//  onActivityResult
	// ------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		switch (requestCode) {
		// パラメータ割り振り
		case 100:
			if (resultCode == RESULT_OK) {
				// Takes the updated character from the returned data and not from this screen's
				// Intent.
				character = getCharacter(data);
				refreshCharacter();
				changed = true;
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				changed = true;
			}
			break;
		// item detail
		case 201:
			// キャンセルでない場合、または更新があった場合は再設定
			if (resultCode == RESULT_OK || ItemDetailActivity.getUpdate(data)) {
				character = getCharacter(getIntent());
				setupEquipList();
				refreshCharacter();
				changed = true;
			}
			break;

		// 装備の入れ替え
		case 200:
			// キャンセルでない場合：状態が変わった可能性があるから再設定
			if (resultCode == RESULT_OK) {
				// The swap screen may have changed the equipment, so the character is read again
				// and the list is rebuilt.
				character = getCharacter(getIntent());
				setupEquipList();
				refreshCharacter();
				changed = true;
			}
			break;
		case 3:
			// For request 3, only selection 0 counts as a change.
			if (resultCode == RESULT_OK
			&& SelectStringActivity.getSelectId(data) == 0) {
				changed = true;
			}
			break;
		case 102:
			if (resultCode == RESULT_OK) {
				// The user confirmed leaving while using a ticket, so the current state is
				// returned as a cancel.
				saveAndFinish();
			}
			break;
		default:
			break;
		}
	}

	// ----------------
	//  onBackPressed
	// ----------------

	@Override
	public void onBackPressed() {
		boolean useTicket = getUseTicket(getIntent());

		// There are three paths: editMode without a ticket saves through saveCharacter; with a
		// ticket, a confirmation dialog (request 102) comes first; otherwise the result is set and
		// the screen closes.
		if (editMode && !useTicket) {
			// 閉じるときに保存
			saveCharacter();
		} else if (useTicket) {
			// チケット使用時は確認ダイアログを表示する
			Intent i = DialogActivity.createTextIdIntent(this, R.string.make_character_dialog_cancel);
			DialogActivity.startForResult(this, i, 102);
		} else {
			// 変更の有無を結果に入れてから閉じる
			finishWithResult(RESULT_CANCELED);
			// The result has to be set by finishWithResult before the default back handling
			// finishes the activity.
			super.onBackPressed();
		}
	}

	// 終了準備
	private void finishWithResult(int result) {
		Intent i = new Intent();
		putSave(i, changed);
		// The unique id is attached only when something changed; otherwise the caller gets only
		// save=false.
		if (changed) {
			setPartyId(i, character.getUniqueId());
		}
		setResult(result, i);
	}

	// --------------------
	//  onClick
	// --------------------

	@Override
	public void onClick(View v){
		if (!checkForeground()) {
			return;
		}

		switch (v.getId()) {
		case R.id.buttonReset:
			setEditMode(false);
			break;
			// 各種ボタン
		case R.id.buttonSave:
			saveCharacter();
			return;
		case R.id.imageButtonClose:
			// 詳細エリアを閉じる
			setShowDetail(false);
			// Closing goes through setShowDetail, which outside editMode also stores the choice.
			AppUtils.showToastLong(this, R.string.chara_detail_close_message, Toast.LENGTH_LONG);
			break;
		case R.id.imageButtonUseBonusPoint:
			openBonusParam();
			break;
		case R.id.imageButtonColor:
			// カラーパレット
			showColorPopup();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	// -------------------
	//  onCreate
	// -------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.party_detail);

		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		// タイトルを設定
		TitleBar.setTitleResOnly(this, R.string.party_detail_title);
		// 作成アイコンを設定
		TitleBar.setBackIcon(this, R.drawable.button_icon_make_char);

		initViews();

		// In editMode the menu and the close button are removed, and the name field reports editor
		// actions to this activity.
		if (editMode) {
			// メニューを隠す
			TitleBar.hideMenu(this);

			// 閉じるボタンを消し、名前欄のエディタアクションを受け取る
			View imageButtonClose = findViewById(R.id.imageButtonClose);
			if (imageButtonClose != null) {
				imageButtonClose.setVisibility(View.GONE);
			}
			EditText editText = (EditText)findViewById(R.id.editTextName);
			if (editText != null) {
				editText.setOnEditorActionListener(this);
			}
		}

		// 装備一覧
		equipListView = (ListView)findViewById(R.id.listViewEquip);
		// The footer is added before setupEquipList sets the adapter on the list.
		AppUtils.addListFooter(this, equipListView, R.layout.listitem_partyitem_footer);

		// 受け取ったキャラを表示する
		setupEquipList();
	}

	// -------------------
	//  onCreateOptionsMenu
	// -------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In editMode this screen's own menu is not inflated.
		if (editMode) {
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.menu.party_char_detail, menu);
		return true;
	}

	// ----------------------------------------
	//  onDestroy
	// ----------------------------------------

	@Override
	protected void onDestroy() {
		// The adapter's bitmaps are recycled after the base teardown; the adapter is null if
		// onCreate finished early.
		super.onDestroy();

		// BitmapDrawableのリサイクル
		if (equipAdapter != null) equipAdapter.recycleBitmaps();
	}

	// ----------------------------------------
	//  onEditorAction
	// ----------------------------------------

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		AppUtils.logDebugRaw("onEditorAction", "actionId:" + actionId);
		// A hardware Enter is consumed on both down and up, but the keyboard is hidden only on up.
		if (event != null) {
			// ハードウェアキーで操作されている場合の処理
			AppUtils.logDebugRaw("onEditorAction", "event.getKeyCode():" + event.getKeyCode());
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					hideKeyboard();
				}
				return true;
			}
		} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
			// ソフトウェアキーボードで操作されている場合の処理
			hideKeyboard();
			// The soft keyboard's Next action just hides the keyboard and is consumed.
			return true;
		}

		return false;
	}

	// --------------------
	//  onItemClick
	// --------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, PartyCharSelectEquipActivity.class);
		PartyCharSelectEquipActivity.setPartyId(i, character.getUniqueId());
		// The row position indexes PartyMember.equipTypes to pick the slot type for the swap
		// screen, request 200.
		PartyCharSelectEquipActivity.putItemType(i, PartyMember.equipTypes[position]);
		startActivityForResult(i, 200);
	}

	// -------------------
	//  onItemLongClick
	// -------------------

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press opens the item detail, the same as the adapter's check action.
		onItemChecked(position);
		return true;
	}

	// ------------------
	//  onOptionsItemSelected
	// ------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.menu_char_detail_change_name:
			// Dialogで変更する
			showNicknameDialog();
			break;
		// 操作キャラクター変更
		case R.id.menu_char_detail_change_player:
			confirmChangePlayer();
			break;
		case R.id.menu_char_detail_discharge:
			confirmDischarge();
			// Discharge and the detail toggle return true directly, without the super call.
			return true;
		case R.id.menu_char_detail_param_help:
			showParamHelp();
			break;
		case R.id.menu_char_detail_show:
			setShowDetail(!showDetail);
			return true;
		case R.id.menu_item_first_help:
			showHelp();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ------------------
	//  onPrepareOptionsMenu
	// ------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuHelp = menu.findItem(R.id.menu_item_first_help);
		// In editMode this menu was not inflated, so the item updates below are skipped.
		if (editMode) {
			return super.onPrepareOptionsMenu(menu);
		} else {
			// バーモード以外は表示しない
			menuHelp.setVisible(false);
		}

		menu.findItem(R.id.menu_char_detail_show).setTitle(
			showDetail ? R.string.menu_char_detail_hide : R.string.menu_char_detail_show);
		// The player character, compared by reference to PartyManager's player, cannot be
		// discharged, and neither can a working character.
		if (character == PartyManager.getInstance(this).getPlayer()
		|| character.isWorking()) {
			// プレイヤーキャラクタと活動中キャラクターは解雇できない
			menu.findItem(R.id.menu_char_detail_discharge).setEnabled(false);
		}
		if (character.isWorking()) {
			// 活動中キャラクターはニックネーム変更不可
			menu.findItem(R.id.menu_char_detail_change_name).setEnabled(false);
		}
		{
			// プレイヤーキャラクター変更メニュー
			MenuItem item = menu.findItem(R.id.menu_char_detail_change_player);
			// Hidden for a character without a unique id; shown but disabled while the character
			// is working.
			item.setVisible(!character.hasNoUniqueId());
			item.setEnabled(!character.isWorking() && !character.hasNoUniqueId());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// -------------------
	//  onResume
	// -------------------

	@Override
	protected void onResume() {
		super.onResume();

		// 初回表示時のみ
		if (firstResume) {
			firstResume = false;
			if (editMode) {
				showHelp();
			}
		}
	}
}
