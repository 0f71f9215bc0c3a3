/*
 * Shows the outcome of a finished quest and lets the player dispose of the items it brought back.
 * showQuestResult finds the quest from the intent's id, records the clear once, moves party
 * inventories into the quest's temporary item list, and builds a title and message from the quest
 * status. It then opens wait dialog 1, whose callbacks save the quest and game state and then show
 * the item list and result dialog 102. The exit paths for storing, exchanging and the collection
 * reward lead to finishWithResult, which sets the result intent and may run save dialog 0. The
 * saveRequested flag links finishWithResult, saveQuest and onPause, so the quest is saved at most
 * once per request.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * クエスト結果表示.
 */
public class QuestResultActivity extends ItemBasicActivity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener,
		MessageDialog.ResultListener,
		MessageDialog.ResultWithFlagListener,
		ItemAdapter.ItemActionListener,
		ValueListener2 {

	/**
	 * Extra key written by putQuestId and read by getQuestId.
	 */
	private static final String PARAM_QUEST_ID = "quest.id";

	/**
	 * Set in showQuestResult; when true the result dialog gets no checkbox or exchange button, and
	 * closing a failed result finishes at once without saving.
	 */
	private boolean allDead = false;

	/**
	 * Stays null until showQuestResult runs; most handlers dereference it without a check.
	 */
	private Quest2 quest;

	/**
	 * Picks the result dialog's title, and through the switch in showResultDialogs also its
	 * background.
	 */
	private int titleRes;

	/**
	 * An empty value means no result dialog is shown and no added dungeons are listed.
	 */
	private String resultText = "";

	/**
	 * Raised by finishWithResult(true) and cleared only inside saveQuest's synchronized block.
	 */
	private boolean saveRequested = false;

	/**
	 * クエストIDを取得する.
	 *
	 * @param intent インテント.
	 * @return クエストID.
	 */
	public static int getQuestId(final Intent intent) {
		// Bundle.getInt returns 0 when the key is absent.
		return intent.getExtras().getInt(PARAM_QUEST_ID);
	}

	/**
	 * 獲得したボーナスポイントを説明する文字列を取得する.
	 *
	 * @param context コンテキスト.
	 * @param quest クエスト.
	 * @return 文字列.
	 */
	public static String getBonusPointString(
			final Context context,
			final Quest2 quest) {
		// The completion message is the prefix, and one formatted line is appended per counted
		// member.
		String message = context.getString(R.string.quest_complete_msg);
		// The unit is truncated to int and used as a divisor, so it must not be zero: % and / by
		// zero throw ArithmeticException.
		int unit = (int) GameState.peekInstance().getExpUnit();

		AppUtils.logDebugObject(context, "getBonusPointString: current_floor" + quest.currentFloor);
		// Not a pure getter: it rewrites each member's BONUS_POINT_EXPERIENCE, so a second call
		// converts only the remainder left by the first. High-rank members are skipped entirely.
		for (PartyMember m : quest.partyMembers) {
			if (m.isHighRank()) {
				continue;
			}

			int bp_exp = m.getParam(PartyMember.Param.BONUS_POINT_EXPERIENCE);

			// Example: bp_exp 250 with unit 100 leaves 50 stored as the remainder and yields a
			// bonus of (250 - 50) / 100 = 2.
			int sub_bp_exp = bp_exp % unit;

			m.setParam(PartyMember.Param.BONUS_POINT_EXPERIENCE, sub_bp_exp);

			int bonus = (bp_exp - sub_bp_exp) / unit;

			AppUtils.logDebugObject(context, String.format("getBonusPointString - %s :: bp_exp:%d unit:%d BP:%d", m.name, bp_exp, unit, bonus));

			// The message shows the value addBonusTotal returns, not the raw quotient.
			bonus = m.addBonusTotal(bonus);

			AppUtils.logDebugObject(context, m.name + " gets bonus point :" + bonus);

			message += String.format(context.getString(R.string.quest_complete_chr_bp_format), m.name, bonus);
		}

		return message;
	}

	/**
	 * クエストIDを保存する.
	 *
	 * @param intent クエスト結果.
	 * @param id クエストID.
	 */
	public static void putQuestId(final Intent intent, final int id) {
		intent.putExtra(PARAM_QUEST_ID, id);
	}

	/**
	 * 独自の一時的な倉庫にアイテムを退避する.
	 *
	 * @param quest クエスト.
	 */
	public static void moveItemsToTemp(final Quest2 quest) {
		// The holding list is created on first use with a very large maxWeight.
		if (quest.itemList == null) {
			quest.itemList = new ItemList();
			quest.itemList.maxWeight = 999999999L;
		}

		// High-rank members keep their inventory, death count and stats untouched.
		for (PartyMember member : quest.partyMembers) {
			if (member.isHighRank()) {
				AppUtils.logDebugRaw("moveItemToTemp", "Skip Quest Client !!!!!!!!!!!!!!!!!!!!!!!!!!");

				continue;
			}

			// Items are copied and the inventory cleared while the same lock is held.
			synchronized (member.inventory) {
				int size = member.inventory.items.size();
				for (int i = 0; i < size; i++) {
					GardenItem item = member.inventory.items.get(i);

					// Items from a collection quest arrive already identified.
					if (quest.questType == QuestUtils.QuestType.COLLECTION) {
						item.identified = true;
					}

					// -1 detaches each item from its inventory slot before it joins the shared
					// list.
					item.slotIndex = -1;

					quest.itemList.addItem(item);
				}

				member.inventory.clear();
			}

			// Each call adds one to a dead member's death count.
			if (member.isDead()) {
				member.addParam(PartyMember.Param.COUNT_DEAD, 1);
			}

			member.resetStats();
		}
	}

	/**
	 * Empties the temporary list first, so any item not already moved to the warehouse is dropped.
	 * getResultText also converts bonus experience as a side effect.
	 */
	private void finishWithResult(final boolean save) {
		quest.itemList.clear();

		Intent intent = new Intent();
		putQuestId(intent, quest.questNumber);
		HomeActivity.putToastString(intent, getResultText());
		setResult(RESULT_OK, intent);

		saveRequested = save;
		finishOrShowSaveDialog();
	}

	private void showQuestResult() {
		updateAdVisibility(R.id.linearLayoutAdBase);

		gameState = GameState.getInstance(this);

		// If no quest matches the id, for example a missing extra read as 0, the activity closes
		// at once.
		quest = QuestManager2.getInstance(this).findQuest(getQuestId(getIntent()));
		if (quest == null) {
			finish();
			return;
		}

		// notifyFinished makes recordClear and update run only once per quest.
		if (!quest.notifyFinished) {
			DungeonManager.getInstance(this).recordClear(quest);
			DungeonManager.getInstance(this).update(quest);
			quest.notifyFinished = true;
		}

		AlarmNotification.cancelNotification(this, quest.questNumber);

		// allDead is computed before moveItemsToTemp resets member stats.
		allDead = BattleEngine.allDead(quest.partyMembers);

		moveItemsToTemp(quest);

		titleRes = R.string.quest_result_title_success;

		// This local copy lets FREE and COLLECTION count a stop as a completion without changing
		// quest.status; onDialogResult still tests the stored status.
		Quest2.QuestStatus status = quest.status;
		resultText = "";

		// フリー・収集クエストは中止でも完了扱い
		switch (quest.questType) {
			case FREE:
			case COLLECTION: {
				if (status == Quest2.QuestStatus.STOPPED) {
					status = Quest2.QuestStatus.COMPLETED;
				}

				break;
			}
		}

		if (quest.questType == QuestUtils.QuestType.COLLECTION) {
			findViewById(R.id.listViewItem).setBackgroundResource(R.drawable.bg_list_disable);
		}

		// A status that matches no case keeps the success title and an empty message, so
		// showResultDialogs shows no dialog.
		switch (status) {
			case STOPPED:
				titleRes = R.string.quest_result_title_stopped;
				resultText = String.format(
						getString(R.string.quest_result_failure_desc_format),
						getString(R.string.quest_result_stopped));
				break;

			case FAILED: {
				titleRes = R.string.quest_result_title_failure;

				int textRes = R.string.quest_result_failure_desc_format;

				if (allDead) {
					textRes = R.string.quest_result_failure_all_dead_desc_format;
				}

				resultText = String.format(
						getString(textRes),
						quest.questHandler.getFailureMessage(quest));
				break;
			}

			case COMPLETED: {
				// rewardGot prevents paying the reward twice when the result is shown again.
				if (!quest.rewardGot) {
					quest.rewardGot = true;

					int itemId = quest.rewardItem;

					int descRes = R.string.quest_result_success_desc_format;
					long price = quest.rewardPrice;

					if (quest.questType == QuestUtils.QuestType.COLLECTION) {
						descRes = R.string.quest_result_success_collection_format;
						price = getCollectionExp();
					}

					String itemName = ItemManager.getInstance(this)
							.getItem(itemId).getName();

					// The negotiation level is also the number of reward copies made: level 3 adds
					// a bonus line to the name and creates three items.
					int level = quest.getNegotiationLevel();

					if (level > 1) {
						itemName += "\n" + AppUtils.formatIntResource(
								this,
								R.string.quest_result_add_reward_item,
								level);
					}

					resultText = String.format(
							getString(descRes),
							AppUtils.formatNumber(price),
							itemName,
							quest.questHandler.getMessage(quest, true));

					gameState.addGold(quest.rewardPrice + quest.rewardDeposit);

					// An itemId of 0 creates no items, though its name is still looked up above.
					if (itemId != 0) {
						for (int i = 0; i < level; i++) {
							GardenItem item = ItemList.createItem(
									itemId,
									quest.dungeonType.ordinal(),
									quest.currentFloor);

							item.cursed = false;
							item.identified = true;

							quest.itemList.addItem(item, true);

							// Guard rewards are renamed after the quest's client.
							if (quest.questType == QuestUtils.QuestType.GUARD) {
								item.nameId = quest.clientId;
								item.name = quest.clientName;
							}
						}
					}
				}

				break;
			}
		}

		// Added dungeons are listed only beneath an existing message, and the ids are cleared so
		// they are not listed again.
		if (resultText.length() > 0 && quest.addDungeonIds.size() > 0) {
			String dungeonStr = "";
			DungeonManager dungeonManager = DungeonManager.getInstance(this);

			for (int id : quest.addDungeonIds) {
				Dungeon dungeon = dungeonManager.getDungeon(id);

				dungeonStr += String.format("+ %s\n", dungeon.getDisplayName());
			}

			resultText += String.format(
					getString(R.string.quest_result_add_dungeon),
					dungeonStr);

			quest.addDungeonIds.clear();
		}

		// Code 1: onValueSelected(1) saves the quest and game state, then onValueChanged(1) calls
		// showResultDialogs.
		new LoadingDialog().showWaitDialogRes(
				this,
				1,
				this,
				R.array.loading_title,
				R.array.loading_message,
				R.drawable.button_icon_note);
	}

	private void showResultDialogs() {
		// Everything is marked identified before the list is bound to quest.itemList.
		ItemManager.getInstance(this).markAllIdentified(this, quest.itemList);

		initItemList(R.string.quest_result_title, quest.itemList, null);

		// Collection lists show status and hide the title menu; other lists highlight identical
		// items.
		if (quest.questType == QuestUtils.QuestType.COLLECTION) {
			adapter.setShowStatus(true);

			TitleBar.hideMenu(this);
		} else {
			adapter.setShowSameSelect(true);
		}

		updateWeightViews();

		if (resultText.length() > 0) {
			final String message = resultText;

			MessageDialog dialog;

			// Request code 102 routes the close to onDialogResult and the checkbox to
			// onDialogResultWithFlag.
			dialog = new MessageDialog(102);

			dialog.setTitleResource(this, titleRes);
			dialog.setMessage(message);
			dialog.setHtmlMessage(true);

			dialog.setStyle(MessageDialog.DialogStyle.NORMAL);

			dialog.useCloseButtonOnly();
			dialog.setBackButtonText(R.string.button_close);

			int backRes = R.drawable.bg_list;

			switch (titleRes) {
				case R.string.quest_result_title_success: {
					backRes = R.drawable.bg_quest_success;
					break;
				}

				case R.string.quest_result_title_failure: {
					backRes = R.drawable.bg_quest_failure;
					break;
				}

				case R.string.quest_result_title_stopped: {
					backRes = R.drawable.bg_list_disable;
					break;
				}
			}

			dialog.setBackgroundRes(backRes);

			// Non-collection results offer a remembered auto-select checkbox. Collection results
			// offer a Yes that opens the collection reward.
			if (!allDead) {
				if (quest.questType != QuestUtils.QuestType.COLLECTION) {
					dialog.setCheckBoxPreference(
							this,
							R.string.quest_result_checkbox_all_identify,
							"QuestResultActivity.flag_all_identify",
							this);
				} else {
					dialog.setYesButtonIcon(R.drawable.button_icon_money);
					dialog.setYesButtonText(R.string.button_to_exchange_screen);
				}
			}

			dialog.show(this, this);
		}

		reregisterListener();

		updateButtons();

		adapter.setActionListener(this);
	}

	/**
	 * Returns the endCount field of the summed prices of every item in the list.
	 */
	private int getCollectionExp() {
		TimeCounter price = ItemManager.sumItemPrices(quest.itemList, quest.itemList.items);

		return price.endCount;
	}

	/**
	 * Code 0: onValueSelected(0) runs saveQuest, then onValueChanged(0) finishes. Without a
	 * request the activity finishes directly.
	 */
	private void finishOrShowSaveDialog() {
		if (saveRequested) {
			new LoadingDialog().showWaitDialogRes(
					this,
					0,
					this,
					R.array.loading_save_title,
					R.array.loading_save_message,
					R.drawable.button_icon_note);
		} else {
			finish();
		}
	}

	private void saveQuest() {
		AppUtils.logDebugObject(this, "doSave  start ----------------------");

		// The flag is tested and cleared under the lock, so a later onPause or a repeated callback
		// does not save again.
		synchronized (this) {
			if (saveRequested) {
				saveRequested = false;

				if (quest != null) {
					quest.saveQuest(this, false);
				}
			}
		}

		AppUtils.logDebugObject(this, "doSave  end  -----------------------");
	}

	/**
	 * All or nothing: the whole list's weight must fit, or nothing moves and a toast is shown.
	 */
	private boolean storeAllItems() {
		if (gameState.itemWarehouse.canAddWeight(quest.itemList.calculateWeight())) {
			for (GardenItem item : quest.itemList.items) {
				item.slotIndex = -1;

				gameState.itemWarehouse.addItem(item);
			}

			finishWithSave();
			return true;
		} else {
			AppUtils.showToastLong(
					this,
					R.string.quest_result_error_stock_item_failed,
					1);
			return false;
		}
	}

	/**
	 * Request 103 comes back to onActivityResult, which finishes with a save whatever the result
	 * code.
	 */
	private void startCollectionReward() {
		Intent intent = new Intent(this, CollectionRewardActivity.class);

		CollectionRewardActivity.putArgs(intent, quest.dungeon.dungeonId, getCollectionExp());

		startActivityForResult(intent, 103);
	}

	private void showExchangeDialog() {
		// The dialog shows the startTime and endTime fields of the same summed prices.
		TimeCounter price = ItemManager.sumItemPrices(quest.itemList, quest.itemList.items);

		final String message = String.format(
				getString(R.string.msg_question_exchange_format_all),
				AppUtils.formatNumber(price.startTime),
				AppUtils.formatNumber(price.endTime));

		MessageDialog dialog = new MessageDialog(100);

		dialog.setMessage(message);
		dialog.setStyle(MessageDialog.DialogStyle.NORMAL);
		dialog.setYesButtonText(R.string.button_exchange_and_close);
		dialog.setYesButtonIcon(R.drawable.button_icon_money);

		dialog.setBackButtonText(R.string.button_back_to_log);

		dialog.resultButtonId = R.id.buttonNo;
		dialog.show(this, this);
	}

	/**
	 * Credits every item in the adapter, checked or not; the checked state is only logged. Food
	 * adds food, anything else adds gold and refreshes the title bar.
	 */
	private void doExchange() {
		int size = adapter.getCount();

		for (int i = 0; i < size; i++) {
			GardenItem item = adapter.getItem(i);

			AppUtils.logDebugRaw("doExchange", item.slotIndex + ": checked " + listView.isItemChecked(i) + ": selected ");

			if (item.info.isFood()) {
				gameState.addFood(item.info.value);
			} else {
				gameState.addGold(item.info.value);

				TitleBar.refreshGoldText(this);
			}
		}

		finishWithSave();
	}

	private String getResultText() {
		return getBonusPointString(this, quest);
	}

	private void finishWithSave() {
		finishWithResult(true);
	}

	@Override
	public void onDialogResult(final int requestCode, final int result) {
		super.onDialogResult(requestCode, result);

		switch (requestCode) {
			// A Yes on any of these codes refreshes the weight display.
			case 1:
			case 2:
			case 4: {
				if (result == R.id.buttonYes) {
					updateWeightViews();
				}

				return;
			}

			case 100: {
				switch (result) {
					case R.id.buttonYes:
						doExchange();
						break;

					case R.id.buttonNo:
						// 何もしない
						break;

					// Back leaves through finishOrShowSaveDialog without raising the save flag.
					case R.id.buttonBack:
						finishOrShowSaveDialog();
						break;
				}

				return;
			}

			case 102: {
				// 結果ダイアログを閉じた時.
				if (quest.status == Quest2.QuestStatus.FAILED) {
					if (allDead) {
						finishWithResult(false);
					}
				} else {
					updateWeightViews();

					if ((quest.questType == QuestUtils.QuestType.COLLECTION)
							&& (result == R.id.buttonYes)) {
						startCollectionReward();
					}
				}

				return;
			}
		}
	}

	@Override
	public void onDialogResultWithFlag(
			final int requestCode,
			final int result,
			final boolean flag) {

		switch (requestCode) {
			case 102:
				// The flag is the checkbox state; when it is checked, items are auto-selected.
				if (flag) {
					autoSelectItems();
				}
				break;
		}
	}

	@Override
	public void setValueListener(final ValueListener2 listener) {
		super.setValueListener(listener);
	}

	@Override
	public void onValueChanged(final int requestCode) {
		AppUtils.logDebugObject(this, "callbackWaitDialogCallback");

		// onValueChanged is the wait dialog's completion step, and onValueSelected (below) is its
		// working step.
		switch (requestCode) {
			case 0: {
				finish();
				break;
			}

			case 1: {
				showResultDialogs();
				break;
			}

			// Code 256 is handled by the base class, after which the adapter listener and weights
			// are restored.
			case 256: {
				super.onValueChanged(requestCode);
				reregisterListener();
				updateWeightViews();
				break;
			}
		}
	}

	@Override
	protected void reregisterListener() {
		super.reregisterListener();
		// The base class may replace the adapter's listener, so this activity attaches itself
		// again.
		adapter.setActionListener(this);
	}

	@Override
	public void onValueSelected(final int requestCode) {
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  start ----------------------");

		if (requestCode == 256) {
			super.onValueSelected(requestCode);
		} else {
			switch (requestCode) {
				case 0: {
					saveQuest();
					break;
				}

				case 1: {
					quest.saveQuest(this, false);
					gameState.save(this);

					break;
				}
			}
		}
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  end  -----------------------");
	}

	@Override
	public void onItemChecked(final int index) {
		AppUtils.logDebugObject(this, "callback :::::::::::");
		openDetailWithSlot(index, quest.questNumber);
	}

	/**
	 * 重量表示欄を更新.
	 */
	public void updateWeightViews() {
		TextView text;

		text = (TextView) findViewById(R.id.textViewWeightSelect);
		// Shows the selected weight beside the whole list's weight, both formatted in tenths.
		text.setText(String.format(
				getString(R.string.quest_result_hanger_weight_format),
				CharacterViews.formatTenths(totalWeight()),
				CharacterViews.formatTenths(quest.itemList.calculateWeight())));

		ItemList list = GameState.getInstance(this).itemWarehouse;

		text = (TextView) findViewById(R.id.textViewHangerWeightInfo);
		text.setText(list.getCapacityText(this));
	}

	/**
	 * 自動仕分け.
	 */
	protected void autoSelectItems() {
		// Checks unidentified items in list order while their running sell-price total stays
		// within current gold. Example: gold 100 and prices 60, 50, 30 check the first and third
		// items, totalling 90.
		long gold = GameState.getInstance(this).getGold();
		long weight = 0;
		boolean changed = false;
		int i = 0;

		for (GardenItem item : items) {
			if (!item.isIdentified()) {
				if (item.getSellPrice() + weight <= gold) {
					listView.setItemChecked(i, true);
					weight += item.getSellPrice();
					changed = true;
				}
			}

			i++;
		}

		if (changed) {
			updateButtons();

			updateWeightViews();

			if (quest.questType != QuestUtils.QuestType.COLLECTION) {
				adapter.setShowSameSelect(true);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// If the game state was lost while away, nothing below can run.
		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		switch (requestCode) {
			case 101: {
				if (resultCode == RESULT_OK) {
					storeAllItems();
				}

				break;
			}

			case 103: {
				finishWithSave();
				break;
			}
		}

		// The displays are refreshed only while the list exists.
		if (quest.itemList != null) {
			updateWeightViews();
			updateButtons();
			reregisterListener();
		}
	}

	@Override
	public void onBackPressed() {
		// Collection parties with survivors go to the collection reward; otherwise an empty list
		// finishes with a save and a non-empty one asks about exchanging.
		if ((quest.questType == QuestUtils.QuestType.COLLECTION) && !allDead) {
			startCollectionReward();
		} else {
			if (quest.itemList.items.size() == 0) {
				finishWithSave();
			} else {
				showExchangeDialog();
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// Clicks are ignored while the activity is not in the foreground.
		if (!checkForeground()) {
			return;
		}

		final int id = view.getId();

		switch (id) {
			case R.id.buttonAll:
			case R.id.buttonIdentify:
			case R.id.buttonExchange: {
				super.onClick(view);

				updateWeightViews();

				if (quest.questType == QuestUtils.QuestType.COLLECTION) {
					adapter.setShowStatus(true);
					adapter.notifyDataSetChanged();
				}

				break;
			}

			case R.id.buttonStore: {
				moveItemsToHanger(this);
				break;
			}

			default: {
				super.onClick(view);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The result stays cancelled until finishWithResult sets OK.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.item_manage);

		titleResId = R.string.quest_result_title;

		TitleBar.hideTitleButton(this);

		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		enableFooter();

		showQuestResult();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returns true without calling super, so no base menu items are added for collection
		// quests.
		if (quest.questType == QuestUtils.QuestType.COLLECTION) {
			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(
			final AdapterView<?> parent, final View view, final int position, final long id) {
		super.onItemClick(parent, view, position, id);

		// For collection quests these buttons are turned off after every click.
		if (quest.questType == QuestUtils.QuestType.COLLECTION) {
			findViewById(R.id.buttonExchange).setEnabled(false);
			findViewById(R.id.buttonIdentify).setEnabled(false);
			findViewById(R.id.buttonStore).setEnabled(false);
		} else {
			updateButtons();
		}

		updateWeightViews();

		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(
			final AdapterView<?> parent, final View view, final int position, final long id) {
		openDetailWithSlot(position, quest.questNumber);
		return true;
	}

	@Override
	public void onItemSelected(
			final AdapterView<?> parent, final View view, final int position, final long id) {

		super.onItemSelected(parent, view, position, id);

		updateWeightViews();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (quest.questType == QuestUtils.QuestType.COLLECTION) {
			return true;
		}

		boolean result = super.onOptionsItemSelected(item);

		updateWeightViews();

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs only when the activity is finishing; saveQuest saves only if a save request is
		// still pending.
		if (isFinishing()) {
			saveQuest();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (quest.questType == QuestUtils.QuestType.COLLECTION) {
			return true;
		}

		return super.onPrepareOptionsMenu(menu);
	}

}
