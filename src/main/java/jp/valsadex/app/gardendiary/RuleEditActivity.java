/*
 * Lets the player edit the ordered list of rule cards attached to one character and either save or
 * discard the changes. The `rules` field aliases the character's `diaryEntries`, so every add,
 * replace, delete and swap changes the character directly, while `originalRules` keeps the
 * starting order for undoing. A tap on a row opens `RuleSelectDialog`, with `editIndex` carrying
 * the row into `onRuleSelected`; a long press deletes the top row or moves a row up. On back, the
 * IDs are compared position by position, and a save/discard prompt appears only when they differ.
 */
package jp.valsadex.app.gardendiary;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class RuleEditActivity extends CharActivity
		implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		MessageDialog.ResultListener,
		RuleSelectDialog.RuleSelectListener
{
	/**
	 * Replaced in `initList` by the character's own `diaryEntries` list, so edits made through
	 * this reference change the character without any copy step.
	 */
	private ArrayList<RuleCard> rules = new ArrayList<RuleCard>();
	//編集のキャンセルに備えて元のを保持しておく
	private ArrayList<RuleCard> originalRules = new ArrayList<RuleCard>();
	
	private ListView listView;
	private RuleListAdapter adapter;
	/**
	 * Row being edited by the open `RuleSelectDialog`, or -1 when the dialog adds a new rule; set
	 * in `showRuleSelectDialog` and read in `onRuleSelected`.
	 */
	private int editIndex = -1;

	
	/**
	 * カスタマイズ表示用の文言を返す
	 * @param usedNames
	 * @return
	 */
	private String getCustomizeText(ArrayList<String> usedNames) {
		return getString(R.string.rule_text_customize);
	}
	
	
	/**
	 * 一覧を初期化する
	 */
	private void initList() {
		// The character comes from the launching intent; without one there is nothing to edit, so
		// the activity closes before any view is touched.
		character = getCharacter(getIntent());
		if (character == null) {
			this.finish();
			return;
		}

		//タイトルバーにアイコン追加
		TitleBar.setTitleResOnly(this, R.string.rule_edit_title);
		TitleBar.hideMenu(this);
		TitleBar.setBackIcon(this, R.drawable.button_icon_make_char);
		
		// Copies the card references into a separate list, so later `add`/`set`/`remove`/`swap`
		// calls on the live list leave this snapshot in its starting order for `restoreRules`.
		for (RuleCard e : character.diaryEntries) {
			originalRules.add(e);
		}
		rules = character.diaryEntries;
		listView = (ListView) findViewById(R.id.listViewRule);

		//フッターの説明文
		final String message = AppUtils.formatIntResource(this, R.string.rule_edit_footer_format, 3);
		AppUtils.addListFooterText(
				this,
				listView,
				R.layout.listitem_rule_edit_footer,
				R.id.textViewFooter,
				message);
		
		adapter = new RuleListAdapter(this, R.layout.listitem_rule, rules);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		updateTypeLabels();
	}


	/**
	 * ルール選択ダイアログを表示する
	 * リスナのonRuleSelectedで結果を受け取る
	 * @param position
	 * @param id -1の場合は追加
	 */
	private void showRuleSelectDialog(int position, long id) {
		// With no rules available to choose from, the dialog is never opened and `editIndex` keeps
		// its previous value.
		if (RuleManager.getAvailableRules(this).size() == 0) {
			AppUtils.showToastLong(this, R.string.rule_select_no_rule, 0);
			return;
		}

		// Set before the add/edit branch; the add path below overwrites it with -1 so
		// `onRuleSelected` appends instead of replacing.
		editIndex = position;
		//このダイアログは編集用と追加用に共有している
		//editIndexで編集か追加かを判定する
		long selectId = -1;
		// An id of -1 is treated as the "add" row; adding is refused once the list already holds 3
		// rules, e.g. with 3 rules a tap on the add row only shows a toast.
		if (id == -1) {
			//追加時
			if (rules.size() >= 3) {
				AppUtils.showToastLong(this, R.string.rule_edit_cannot_add_rule, 0);
				return;
			}
			editIndex = -1;
		} else {
			//編集時
			selectId = adapter.getItem(position).getId();
		}

		
		RuleSelectDialog dlg = new RuleSelectDialog();
		dlg.setSelectedId(selectId);
		dlg.show(this,  this);
	}

	
	/**
	 * TypeのTextViewを更新する
	 * @param defaultLabel
	 * @param type
	 * @param textViewId
	 */
	private void updateTypeLabel(
			final String defaultLabel,
			final RuleCard.RuleType type,
			final int textViewId)
	{
		ArrayList<String> usedNames = new ArrayList<String>();
		String label = defaultLabel;
		int color;
		// `collectRuleNames` reports whether any rule of this type is in the list. If so, the
		// label switches to the customize text and the used background color; otherwise the type's
		// default name is shown in the normal color.
		if (RuleManager.collectRuleNames(this, type, rules, usedNames)) {
			label = getCustomizeText(usedNames);
			color = R.color.rule_list_bg_used;
		} else {
			//項目を使用しているか表す
			color = R.color.rule_list_normal;
		}
		
		// Turns the color resource id chosen above into the actual color value, reusing the same
		// variable.
		color = getResources().getColor(color);
		((TextView)findViewById(textViewId)).setText(label);
		((TextView)findViewById(textViewId)).setTextColor(color);
	}
	
	
	/**
	 * 各ルール種別のタイプ表示を更新する
	 */
	private void updateTypeLabels() {
		updateTypeLabel(
				ExitRule.getRuleName(this),
				RuleCard.RuleType.END,
				R.id.textViewEndType);
		updateTypeLabel(
				RecoveryRule.getRecoveryTypeName(this),
				RuleCard.RuleType.RECOVERY,
				R.id.textViewRecoveryType);
		updateTypeLabel(
				BattleCommandRule.getRuleName(this),
				RuleCard.RuleType.ATTACK_PATTERN,
				R.id.textViewBattleCommandType);
		updateTypeLabel(
				TargetRule.getRuleName(this),
				RuleCard.RuleType.ATTACK_SELECT,
				R.id.textViewBattleSelectType);
	}

	
	/**
	 * ルール編集を中止した場合に元に戻す
	 */
	private void restoreRules() {
		// Because `rules` and `diaryEntries` are the same list, clearing and refilling it from the
		// snapshot undoes every edit, including reorders and deletions.
		character.diaryEntries.clear();
		for (RuleCard e : originalRules) {
			character.diaryEntries.add(e);
		}
	}
	
	/**
	 * キャンセルせずに戻った場合に保存する
	 */
	private void saveRules() {
		// `RESULT_OK` is set only here; any other exit keeps the `RESULT_CANCELED` set in
		// `onCreate`.
		GameState.getInstance(this).characterStore.saveCharacter(this, character);
		//保存したことを通知する
		setResult(RESULT_OK);
	}
	
	
	/**
	 * Request code 0 is the save prompt from `onBackPressed`. Yes saves and closes, No restores
	 * the snapshot and closes, and any other button leaves the screen open.
	 */
	@Override
	public void onDialogResult(int requestCode, int button) {
		switch (requestCode) {
		case 0:
			switch (button) {
			case R.id.buttonYes:
				saveRules();
				finish();
				break;
			case R.id.buttonNo:
				restoreRules();
				finish();
				break;
			}
			break;
		}
	}

	@Override
	public void onRuleSelected(RuleCard card, boolean delete) {
		// A non-null card is either appended (`editIndex` -1) or replaces the edited row; a null
		// card with `delete` set removes the edited row, and a delete request on the add path is
		// ignored.
		if (card != null) {
			if (editIndex == -1) {
				//追加
				rules.add(card);
			} else {
				//編集
				rules.set(editIndex, card);				
			}

			adapter.notifyDataSetChanged();
			updateTypeLabels();
		} else if (delete) {
			if (editIndex != -1) {
				rules.remove(editIndex);
				adapter.notifyDataSetChanged();
				updateTypeLabels();
			}
		}
		
		// Runs on every outcome, including a dialog closed with no card and no delete, so the
		// adapter's used-id marks are recomputed before redrawing.
		adapter.refreshUsedIds();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		//IDが同じものが並んでいるかをチェックして、
		//異なるもの（要素数・同一インデックスのID）があった場合に
		//元に戻すか問う
		boolean isEqual = false;
		// The lists count as equal only when the sizes match and every index holds the same id.
		// For example, [A,B] swapped to [B,A] prompts, while replacing a card with another card of
		// the same id does not.
		if (originalRules.size() == rules.size()) {
			isEqual = true;
			for (int i = 0; i < originalRules.size(); ++i) {
				if (originalRules.get(i).getId() != rules.get(i).getId()) {
					isEqual = false;
				}
			}
		}
		
		// With no change, the normal back handling runs and the result stays `RESULT_CANCELED`.
		if (isEqual) {
			super.onBackPressed();
		} else {
			//編集を戻す、戻さないを問う
			MessageDialog dlg = new MessageDialog(0);
			dlg.setMessageRes(R.string.msg_question_save);
			dlg.setStyle(MessageDialog.DialogStyle.NORMAL);
			dlg.show(this, this);
		}
	}

	@Override
	public void onClick(View v) {
		//キャラを使うボタンを押された場合に再確認する
		if (!checkForeground()) return;
		
		// `checkForeground` gates every click before it reaches the superclass handler.
		switch (v.getId()) {
		}
		
		super.onClick(v);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//情報が無い場合はそもそも起動不能
		setResult(RESULT_CANCELED);
        // `RESULT_CANCELED` is set before this check, so an early finish here, or any exit that
        // skips `saveRules`, reports cancellation.
        if (!GameState.isInitialized()) {
        	finish();
        	return;
        }

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.rule_setting);
		initList();
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent,
			View view,
			int position,
			long id)
	{
		showRuleSelectDialog(position, id);
	}

	@Override
	public boolean onItemLongClick(
			AdapterView<?> parent,
			View view,
			int position,
			long id)
	{
		// A long press on the add row behaves like a tap on it.
		if (id == -1) {
			//項目追加が選択された
			showRuleSelectDialog(position, id);
			return true;
		}

		final int msgId;
		// Row 0 is deleted; any later row swaps with the one above it, e.g. a long press on row 2
		// exchanges rows 2 and 1. Negative positions are left unhandled.
		if (position == 0) {
			//先頭位置は削除
			rules.remove(0);
			msgId = R.string.rule_toast_remove;
		} else if (position > 0) {
			Collections.swap(rules, position, position - 1);
			msgId = R.string.rule_toast_swap;
		} else {
			//対応外の位置なので関知しない
			return false;
		}
		// Used ids, the list rows and the four type labels are all refreshed after the change,
		// matching what `onRuleSelected` does.
		adapter.refreshUsedIds();
		adapter.notifyDataSetChanged();
		updateTypeLabels();
		
		//入替時の表示
		AppUtils.showToastLong(this, msgId, 0);
		return true;
	}


}
