/*
 * Character detail screen for the bar, extending CharDetailActivity with treat, employ and
 * bookmark controls and a reliability bar. The employ button first offers treating: a price chosen
 * in SelectPriceActivity (request 200) is spent as gold and the character's reaction is shown as a
 * toast. Once canEmploy holds, it asks for confirmation (dialog 201), and employCharacter pays the
 * cost and returns the party index with RESULT_OK. The bookmark checkbox marks the character at
 * once, and in bookmark-management mode leaving with it unchecked goes through a confirmation
 * activity (request 202). Screens without a character skip all of these controls.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BarCharDetailActivity extends CharDetailActivity implements
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, MessageDialog.ResultListener
{
	/**
	 * Stays null when there is no character, which tells updateReliability to leave the bar alone.
	 */
	private ProgressBar reliabilityBar;

	private boolean bookmarkChanged = false;

	/** 表示するキャラクターがいないかどうか */
	private boolean noCharacter = false;

	/**
	 * Intent で示されたキャラクターを表示できなければ true を返す。
	 */
	private boolean checkNoCharacter(Intent data) {
		return data == null || character == null;
	}

	/**
	 * Gold is checked and taken first; if it falls short, only a toast is shown and the screen
	 * stays open. Otherwise the state is saved, the price is added to sales, and listIndex goes
	 * back to the caller before the screen closes.
	 */
	private void employCharacter(int price)
	{
		GameState state = GameState.getInstance(this);
		if (!state.consumeGold(price)) {
			AppUtils.showToastLong(this, R.string.msg_money_is_short, 0);
			return;
		}
		GameState.getInstance(this).save(this);

		GoldBarManager.getInstance(this).addSales(this, price);


		Intent intent = new Intent();
		setPartyId(intent, listIndex);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * Same payment steps as employCharacter. The reaction text depends on the price and on whether
	 * the bar was entered through an ad; any level other than the three named ones uses the
	 * bad-reaction texts. The button is then refreshed, because a treat can make the character
	 * employable.
	 */
	private void treatCharacter(int price)
	{
		GameState state = GameState.getInstance(this);
		if (!state.consumeGold(price)) {
			AppUtils.showToastLong(this, R.string.msg_money_is_short, 0);
			return;
		}
		GameState.getInstance(this).save(this);

		GoldBarManager.getInstance(this).addSales(this, price);

		int strArrayId = 0;
		switch (character.getReliabilityLevel(price, BarEntranceActivity.isEnterByAds(this))) {
			case NOT_SATISFIED:
				strArrayId = R.array.talk_subparty_not_satisfied;
				break;
			case SATISFIED:
				strArrayId = R.array.talk_subparty_satisfied;
				break;
			case GOOD:
				strArrayId = R.array.talk_subparty_satisfied_more;
				break;
			default:
				strArrayId = R.array.talk_subparty_bad;
				break;
		}
		updateEmployButton();
		AppUtils.showToastSimple(this, AppUtils.formatResourceString(this, strArrayId, character.name));
	}

	private void updateEmployButton() {
		// The treat label has a boost variant when the bar was entered by ads; once canEmploy is
		// true, the employ label and icon replace it.
		boolean isByAds = BarEntranceActivity.isEnterByAds(this);
		int TextId = isByAds ? R.string.button_treat_boost : R.string.button_treat;
		int iconId = R.drawable.button_icon_treat;
		if (character.canEmploy()) {
			TextId = R.string.button_employ;
			iconId = R.drawable.button_icon_make_char;

		}
		Button btnEmploy = (Button)findViewById(R.id.buttonEmploy);
		btnEmploy.setText(TextId);
		btnEmploy.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);

	}

	private void onEmployClicked()
	{
		// Employing needs a free slot in the character store, checked before the confirmation.
		// Dialog 201 comes back through onDialogResult and request 200 through onActivityResult.
		if (character.canEmploy()) {
			if (!GameState.getInstance(this).characterStore.hasRoom()) {
				AppUtils.showToastLong(this, R.string.toast_can_not_add_party_member, 0);
				return;
			}
			String msg = String.format(getString(R.string.msg_question_employ_char_format)
				, character.name, AppUtils.formatNumber((long) character.getParam(PartyMember.Param.COST)));
			MessageDialog.createFromText(this,
					201, this, msg);
		} else {
			Intent intent = new Intent(this, SelectPriceActivity.class);
			startActivityForResult(intent, 200);
		}
	}

	@Override
	protected void initViews()
	{
		super.initViews();

		TitleBar.hideMenu(this);
		TitleBar.setBackIcon(this, R.drawable.button_icon_treat);


		// Title, employ and bookmark controls are set up only when a character is present.
		noCharacter = checkNoCharacter(getIntent());
		if (!noCharacter) {
			TitleBar.setTitleWithImage(this, AppUtils.formatStringResourceArg(this, markManage ? R.string.bar_format_title_char_detail_bookmark : R.string.bar_format_title_char_detail, character.name), 0);
			updateEmployButton();
			if (markManage) {
				findViewById(R.id.linearLayoutEmploy).setVisibility(View.GONE);
			}

			boolean isMarked = character.isMarked();
			CheckBox cb = (CheckBox) findViewById(R.id.checkBoxBookMark);
			cb.setChecked(isMarked);
			cb.setOnCheckedChangeListener(this);
			// Unmarking is allowed whenever checkEnabled is set; marking also needs a free
			// bookmark slot in BarManager.
			cb.setEnabled(checkEnabled && (isMarked || (!isMarked && BarManager.getInstance(this).hasRoom())));

			reliabilityBar = (ProgressBar)findViewById(R.id.progressBarReliability);
		}

		// updateReliability runs with or without a character; it skips the bar when it was never
		// found.
		if (!noCharacter) {
			// Controls are switched off with three false values before the reliability display is
			// refreshed.
			character.setButtonsEnabled(this, false, false, false);
		}
		updateReliability();
	}


	@Override
	public void onDialogResult(int anItem, int anActionId) {
		switch (anItem) {
			case 201:
				if (anActionId == R.id.buttonYes) {
					// The employ price is the character's COST parameter, the same value shown in
					// the confirmation text.
					employCharacter(character.getParam(PartyMember.Param.COST));
				}
				break;
		}
	}

	@Override
	protected void updateReliability() {
		super.updateReliability();

		if (reliabilityBar != null) {
			// The primary progress shows the current reliability percent and the secondary
			// progress shows the character's RELIABILITY_EMPLOY value, so both appear on one bar.
			int reliabilityPow = character.getReliabilityPercent();
			((TextView)findViewById(R.id.textViewReliability)).setText(String.format(
					getString(R.string.param_reliability_format), reliabilityPow));
			reliabilityBar.setProgress(reliabilityPow);
			reliabilityBar.setSecondaryProgress(character.getParam(PartyMember.Param.RELIABILITY_EMPLOY));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returns from a child screen can happen after the game state has gone, so the screen
		// closes before using the character.
		if (!GameState.isInitialized()) { finish(); return; }

		switch (requestCode) {
			case 200:
				if (resultCode == RESULT_OK) {
					int price = SelectPriceActivity.getPrice(data);
					treatCharacter(price);
					updateReliability();
				}
				break;
			case 202:
				// Make this character fixed bookmark.
				if (resultCode == RESULT_OK) {
					character.setMarked(true);
					Intent intent = new Intent();
					setPartyId(intent, getPartyId(getIntent()));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		if (markManage) {
			CheckBox cb = (CheckBox) findViewById(R.id.checkBoxBookMark);
			// In bookmark management, going back with the box unchecked opens a confirmation
			// instead of leaving; the answer returns as request 202.
			if (!cb.isChecked()) {
				DialogActivity.startForResult(this, DialogActivity.createTextIdIntent(this,
						R.string.subparty_question_remove_bookmark), 202
				);
				return;
			}

			super.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	//****************************************
	//interfaces
	//****************************************
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId())
		{
			case R.id.checkBoxBookMark:
				// The mark is written to the character immediately, not when the screen closes.
				character.setMarked(isChecked);
				bookmarkChanged = true;
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (!checkForeground()) return;

		switch (v.getId()) {
			case R.id.buttonBack:
				finish();
				break;
			case R.id.buttonEmploy:
				onEmployClicked();
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	//****************************************
	//overrides
	//****************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chara_detail);

		// Finishing before initViews means no view setup runs without an initialized game state.
		if (!GameState.isInitialized()) { finish(); return; }

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
