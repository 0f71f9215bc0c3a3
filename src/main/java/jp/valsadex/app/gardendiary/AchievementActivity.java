/*
 * Shows the achievement list with a title-bar record of earned versus total achievements and a
 * one-decimal percentage. Once the list is filled, a loading dialog is opened with this activity
 * as its ValueListener2. onValueSelected asks AchievementManager to update completion and claim
 * rewards, keeping the returned character id and name. onValueChanged then shows a character
 * message dialog when that id is positive, refreshes the list and scrolls to the first item whose
 * shown flag is set. The activity finishes at once when GameState is not initialized.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AchievementActivity extends CheckableForegroundActivity implements ValueListener2 {
	private ListView listView;
	private AchievementAdapter adapter;

	/**
	 * Id returned by updateCompletion; only a positive value opens the reward dialog and the
	 * scroll in onValueChanged, so it must be set by onValueSelected before onValueChanged runs.
	 */
	private int selectedCharId = 0;
	/**
	 * Filled from claimRewards only when selectedCharId is positive, and shown as the dialog's
	 * message line.
	 */
	private String selectedCharName = null;

	//****************************************
	//overrides
	//****************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.achievement);
		// Set before the guard below, so an early finish still reports canceled to the caller.
		setResult(Activity.RESULT_CANCELED);

		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		initViews();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are dropped while the activity is not in the foreground; the switch has no cases,
		// so every other click goes to the superclass.
		if (!checkForeground()) return;

		switch (v.getId()) {
		}

		super.onClick(v);
	}


	//****************************************
	//privates
	//****************************************
	private void initViews()
	{
		AchievementManager manager = AchievementManager.getInstance(this);
		TitleBar.setTitleRes(this, R.string.achievement_title, 0);
		TitleBar.hideMenu(this);
		int record = manager.getAchievementCount();
		// If total is 0, the float division below gives NaN or Infinity instead of throwing.
		int total = manager.size();
		// The division runs in float, so the fraction is kept: 7 of 9 gives 700
		// / 9 = 77.77...
		float ratio = record * 100f / total;
		TitleBar.setRightIconAndText(this, R.drawable.button_icon_achievement_clear,
				String.format(getString(R.string.achievement_format_record),
										record,
										total,
										CharacterViews.formatOneDecimal(ratio)));

		((TextView)findViewById(R.id.textViewGold)).setGravity(Gravity.RIGHT);

		ArrayList<Achievement> achievements = manager.getAchievements();
		// リストビューの表示設定
		adapter = new AchievementAdapter(this, R.layout.listitem_achievement, achievements);
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Opened after the adapter is set, because onValueChanged calls
		// adapter.notifyDataSetChanged and would otherwise meet a null adapter.
		new LoadingDialog().showWaitDialogRes(this, 0, this, R.array.loading_save_title, R.array.loading_save_message, R.drawable.button_icon_note);
	}
	@Override
	public void onValueChanged(int anItem) {
		if (selectedCharId > 0) {
			MessageDialog messageDialog = new MessageDialog(anItem);
			messageDialog.setMessage(AchievementManager.formatUpdateMessage(this, selectedCharId));
			messageDialog.setDialogMessage(selectedCharName);
			messageDialog.setTitleResource(this, R.string.achievement_title);
			messageDialog.setCharImage(R.drawable.image_dialog_sister);
			messageDialog.setStyle(MessageDialog.DialogStyle.CHARACTER);
			messageDialog.useCloseButtonOnly();
			MessageDialog.enablePortraitMode();
			messageDialog.show(this, null);
		}

		adapter.notifyDataSetChanged();
		if (selectedCharId > 0) {
			// Scrolls to the first achievement flagged shown; if none is flagged, the list
			// position stays where it was.
			for (int i=0, n=adapter.getCount(); i < n; i++) {
				Achievement anItem2 = (Achievement) adapter.getItem(i);
				if (anItem2.shown) {
					listView.setSelection(i);
					break;
				}
			}
		}
	}
	@Override
	public void onValueSelected(int anItem) {
		AchievementManager manager = AchievementManager.getInstance(this);
		selectedCharId = manager.updateCompletion();
		if (selectedCharId > 0) {
			selectedCharName = manager.claimRewards();
		}
	}
}
