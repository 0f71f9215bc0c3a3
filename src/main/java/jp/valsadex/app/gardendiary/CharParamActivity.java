/*
 * Screen for viewing and redistributing a character's basic parameters with bonus points.
 * initScreen copies each parameter, from index 0 up to BASIC_END, into a list item. Tapping an
 * item opens ParamEditDialog; when it is dismissed, the resulting bonus point count is stored, and
 * refresh copies every item value back into the character by index. Leaving with changes asks for
 * confirmation under request code 0 and saves to the character store only on OK. A separate
 * MessageDialog, also code 0, confirms spending a reset ticket, which zeroes the parameters and
 * returns their points as bonus points.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;
import jp.valsadex.app.gardendiary.PartyMember.Param;

/**
 * 詳細パラメーター画面のアクティビティ
 */
public class CharParamActivity extends CharActivity 
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
					MessageDialog.ResultListener, BasePopup.DismissListener {

	private static final String TAG = "jp.valsadex.app.gardendiary.CharParamActivity";
	
	/** パラメーターの値を保持するパラメーターリスト */
	ArrayList<ListItem> params;
	/** リストビューアダプタ */
	ParamAdapter adapter;
	/** リストビュー */
	ListView listView;
	/** パラメーター編集用ポップアップ */
	ParamEditDialog paramDialog;
	/** リセット券を使ったか否かのフラグ */
	boolean resetTicketUsed = false;
	
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * データから画面をセットアップする
	 */
	private void initScreen() {
		TitleBar.setTitleResOnly(this, R.string.party_detail_param_title);
		TitleBar.setBackIcon(this, R.drawable.button_icon_char);
		character = getCharacter(getIntent());
		// パラメーターリストを作成する
		params = new ArrayList<ListItem>();
		// Items are built in enum order, so item index i stands for Param.values()[i], and
		// syncParams relies on that order. Names and descriptions come from the arrays at the same
		// index.
		for (int i = 0; i < Param.BASIC_END.ordinal(); i++) {
			int value = character.getParam(Param.values()[i]);
			ListItem item = new ListItem(
					AppUtils.getStringArrayItem(this, R.array.character_param_name, i),
					AppUtils.getStringArrayItem(this, R.array.character_param_desc, i),
					value);
			params.add(item);
		}
		adapter = new ParamAdapter(this, R.layout.listitem_param, params);
		listView = (ListView)findViewById(R.id.listViewParam);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// One dialog instance is reused for every item, and every dismissal reaches onDismissed.
		paramDialog = new ParamEditDialog(this, R.layout.popup_edit_param);
		paramDialog.setDismissListener(this);
		findViewById(R.id.imageButtonUseBonusPoint).setVisibility(View.GONE);
		character.setButtonsEnabled(this, false, false, false);
		AppUtils.isDebugOnly();
		refresh();
	}

	/**
	 * 保存確認ダイアログ表示
	 */
	private void showSaveConfirm() {
		Intent intent = DialogActivity.createIntent(this);
		DialogActivity.putTextId(intent, R.string.msg_question_save);
		// Request code 0 here belongs to DialogActivity. The MessageDialog code 0 in onDialogResult is a
		// separate channel.
		DialogActivity.startForResult(this, intent, 0);
	}
	
	/**
	 * パラメーターに変更があるか調べる
	 * @return 変更があればtrue
	 */
	private boolean hasChangedParam() {
		// True if any item reports a change; this decides whether leaving needs a save
		// confirmation.
		for (ListItem item : params) {
			if (item.isChanged()) return true;
		}
		return false;
	}
	
	/**
	 * リセット券を使う確認ダイアログを表示
	 */
	private void showResetConfirm() {
		// ダイアログ表示
		MessageDialog dialog = new MessageDialog(0);
		dialog.setMessage(String.format(
				getString(R.string.party_format_use_reset_ticket_dialog),
				ItemManager.getInstance(this).getItemNameByStone(ItemId.TICKET_OF_RESET_PARAMETER)));
		dialog.show(this, this);
	}
	
	/**
	 * パラメーターをリセットする
	 */
	private void resetParameters() {
		// The new total is the current bonus points plus calcTotalExp, for example 5 + 20 = 25.
		// Both bonus counters are zeroed and the sum is added back through addBonusTotal; a
		// different return value is logged.
		int bonus = character.getParam(Param.BONUS_POINT) + character.calcTotalExp();
		character.setParam(Param.BONUS_POINT_TOTAL, 0);
		character.setParam(Param.BONUS_POINT, 0);
		int result = character.addBonusTotal(bonus);
		if (result != bonus) {
			AppUtils.logDebugObject(this, "doResetParameter : all bonus point old / new  " + bonus + " / " + result
					+ "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
		Param param = Param.STRENGTH;
		for (ListItem d : params) {
			// Both value and originalValue go to 0, and refresh then writes those zeros into the
			// character.
			d.value = 0;
			d.originalValue = 0;
			param = Param.values()[param.ordinal() + 1];
		}
		refresh();
	}
	
	/**
	 * 画面表示を更新する
	 */
	public void refresh() {
		// Runs syncParams first, so the character holds the list's values before showParams draws
		// them.
		syncParams();
		character.showParams(this);
		findViewById(R.id.linearLayoutBonusPoint).setVisibility(View.VISIBLE);
		TextView tv = (TextView)findViewById(R.id.textViewBonusPoint);
		tv.setText(String.valueOf(character.getParam(Param.BONUS_POINT)));
	}
	
	/**
	 * ボーナスポイントを設定する
	 * @param value ボーナスポイント
	 */
	public void updateBonusPoint(int value) {
		character.setParam(Param.BONUS_POINT, value);
		refresh();
	}
	
	
	/**
	 * リセット確認ダイアログから戻ってきた時
	 */
	@Override
	public void onDialogResult(int reqCode, int buttonId) {
		// Request code 0 here is the MessageDialog from showResetConfirm; only Yes spends one
		// ticket and resets.
		if (reqCode == 0 &&
				buttonId == R.id.buttonYes) { // パラメーターリセットを実行
			// Set before resetting so that onPrepareOptionsMenu hides the reset item for the rest
			// of this screen.
			resetTicketUsed = true;
			GameState.getInstance(this).itemWarehouse.removeItemsOfType(ItemId.TICKET_OF_RESET_PARAMETER, 1);
			AppUtils.showToastShort(getApplicationContext(),
					String.format(getString(R.string.party_format_use_reset_ticket),
							ItemManager.getInstance(this).getItemNameByStone(ItemId.TICKET_OF_RESET_PARAMETER)), 1);
			resetParameters();
		}
	}

	///////// アダプタ ////////////////////////////////////////////////////////////

	/**
	 * リストの値をキャラに反映し、リスト表示を更新する
	 */
	public void syncParams() {
		int i = 0;
		for (ListItem item : params) {
			character.setParam(Param.values()[i], item.value);
			i++;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDismissed() {
		AppUtils.logDebug(TAG, "callbackPopupDismiss");
		// When getClickedId is -1, the dialog's value is taken as is; otherwise commit supplies
		// the bonus point count.
		character.setParam(Param.BONUS_POINT,
				paramDialog.getClickedId() == -1 ? 
						paramDialog.getValue() :
						paramDialog.commit());
		refresh();
	}

	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (!GameState.isInitialized()) {
			finish();
			return;
		}
		// Only OK from the save confirmation saves; the result carries the party id this screen
		// was started with.
		if (requestCode == 0 &&
			resultCode == RESULT_OK) {
			// Save
			GameState.getInstance(this).characterStore.saveCharacter(this, character);
			Intent param = new Intent();
			setPartyId(param, getPartyId(getIntent()));
			setResult(RESULT_OK, param);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// A character with 0 max HP cannot leave the screen.
		if (character.getParam(Param.MAX_HP) == 0) {
			AppUtils.showToastLong(this, R.string.party_invalid_max_hp, 0);
			return;
		}
		// Changes go through the confirm dialog; without changes the screen closes and the result
		// stays cancelled.
		if (hasChangedParam()) {
			showSaveConfirm();
			return;
		}
		finish();
	}

	/**
	 * クリック時の処理
	 */
	@Override
	public void onClick(View view) {
		if (!checkForeground()) return;
		switch (view.getId()) {
		case R.id.buttonHelp :
			HtmlHelpActivity.start(this, R.string.help_character_parameter);
			break;
		default :
			super.onClick(view);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chara_param);
		setResult(RESULT_CANCELED);
		// Without game state the screen closes before initScreen reads the character.
		if (!GameState.isInitialized()) {
			finish();
			return;
		}
		initScreen();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.party_char_basic_param, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		paramDialog.setup(this,
				adapter.getItem(position),
				character.getParam(Param.BONUS_POINT));
		paramDialog.showAtBottom(listView);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long clicks are not consumed.
		return false;
	}

    /**
     * オプションメニュー項目の選択処理
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.menu_char_param_detailed_param_help :
		    	HtmlHelpActivity.start(this, R.string.help_character_parameter);
		    	break;
            case R.id.menu_char_param_debug_reset :
		    	// The debug reset skips the confirmation and spends no ticket.
		    	resetParameters(); // パラメーターのリセットを実行
		    	break;
            case R.id.menu_char_param_reset :
		    	showResetConfirm();
		    	break;
            default :
            	break;
		}
        return super.onOptionsItemSelected(item);
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_char_param_reset);
		// Reset is enabled only while a ticket is available, and it is hidden once a ticket has
		// been used on this screen. The debug reset stays visible only when AppUtils reports debug
		// or verbose.
		boolean enabled = GameState.getInstance(this).itemWarehouse.hasAvailable(ItemId.TICKET_OF_RESET_PARAMETER);
		if (resetTicketUsed) {
			enabled = false;
			item.setVisible(false);
		}
		item.setEnabled(enabled);
		if (AppUtils.isDebug() || AppUtils.isVerbose()) { 
		} else {
			menu.findItem(R.id.menu_char_param_debug_reset).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
}
