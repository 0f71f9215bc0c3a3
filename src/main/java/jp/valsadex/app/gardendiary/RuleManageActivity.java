/*
 * Shows the player's stored rule cards, filtered by type, and lets the player trade checked cards
 * for items or draw new cards from a roulette. `setupViews` loads every card from `RuleDatabase`
 * into `allRules`, and `applyFilter` copies the matching ones into `filteredRules` behind a fresh
 * adapter. `MessageDialog` request codes route results: 0 confirms the exchange, 2 starts the
 * roulette with a ticket, and 3 plays a reward ad whose success also starts the roulette. When the
 * roulette finishes or is dismissed, the cards are reloaded and the list and buttons are
 * refreshed.
 */
package jp.valsadex.app.gardendiary;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class RuleManageActivity extends AdSupportActivity
	implements
		DialogInterface.OnDismissListener,
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		MessageDialog.ResultListener,
		AdManager.RewardListener,
		RuleRouletteDialog.OnFinishListener
{
	/**
	 * Each exchanged card yields one slot item of this type.
	 */
	private static final GardenItem.ItemId exchangeItemType = GardenItem.ItemId.CRAFT_HAMMER;

	/**
	 * Order matters: the button at position n in this array selects
	 * `RuleCard.RuleType.values()[n]` in `selectFilterButton`, so the first one maps to `NONE`,
	 * which shows everything.
	 */
	public static int filterButtonIds[] = {
		R.id.buttonRuleAll,
		R.id.buttonRuleExit,
		R.id.buttonRuleRecovery,
		R.id.buttonRuleBattleCommand,
		R.id.buttonRuleBattleTarget,
	};

	/** 後で絞込可能にするための全ルール */
	private ArrayList<RuleCard> allRules = new ArrayList<RuleCard>();
	/** 絞込表示するルール */
	private ArrayList<RuleCard> filteredRules = new ArrayList<RuleCard>();
	/**
	 * Fetched once in `setupViews`; cards whose ids are in this list cannot be checked for
	 * exchange.
	 */
	private ArrayList<Long> usedRuleIds;
	
	private RuleCard.RuleType filterType = RuleCard.RuleType.NONE;
	
	private ListView listView;
	private RuleListAdapter adapter;
	
	/**
	 * Filled from `filterButtonIds` in the same order.
	 */
	private ToggleButton[] filterButtons = 
		new ToggleButton[RuleCard.RuleType.MAX.ordinal()];
	
	/**
	 * タイプ絞込選択ボタンを選択状態にするだけ
	 * @param viewId
	 */
	private void selectFilterButton(int viewId) {
		// Exactly the pressed button ends up checked and disabled, so it cannot be toggled off by
		// a second tap; its array position picks the new `filterType`.
		int index = 0;
		for (ToggleButton btn : filterButtons) {
			final boolean check = btn.getId() == viewId;
			btn.setChecked(check);
			btn.setEnabled(!check);
			if (check) {
				filterType = RuleCard.RuleType.values()[index];
			}
			++index;
		}

		//リスト更新
		refreshList();
	}

	
	/**
	 * ルールの種類に従って表示を絞込する
	 * @param filterType
	 */
	private void applyFilter(RuleCard.RuleType filterType) {
		this.filterType = filterType;

		//リストを設定
		filteredRules.clear();
		for (RuleCard card : allRules) {
			// `NONE` lets every card through, otherwise only cards of the given type. A new
			// adapter over `filteredRules` is installed each time.
			if (card.isType(filterType) || filterType == RuleCard.RuleType.NONE) {
				filteredRules.add(card);
			}
		}
		adapter = new RuleListAdapter(this, R.layout.listitem_rule, filteredRules);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	
	/**
	 * 画面項目を初期化する
	 */
	private void setupViews() {
		TitleBar.setTitleResOnly(this, R.string.rule_manage_title);
		TitleBar.hideMenu(this);
		
		//全ルール
		allRules = RuleDatabase.loadRules(this);

		// Ids of rules already in use, captured before the list is built so `onItemClick` can
		// refuse to check them.
		usedRuleIds = RuleManager.getUsedIds(this);
		
		int index = 0;
		for (int id : filterButtonIds) {
			filterButtons[index] = (ToggleButton)findViewById(id);
			filterButtons[index].setOnClickListener(this);
			++index;
		}
		
		this.listView = (ListView)findViewById(R.id.listViewRule);

		//すべて
		selectFilterButton(R.id.buttonRuleAll);
		
		updateButtons();
	}

	
	/**
	 * ルーレットを回す
	 */
	private void playRoulette() {
		//チケット確認
		final GardenItem.ItemId ticket = GardenItem.ItemId.TICKET_OF_RULE_LOTTERY;
		// Without a ticket, the player is offered a reward ad (request 3) when one is ready;
		// otherwise only a notice is shown with no listener, and the buttons are refreshed.
		if (!GameState.getInstance(this).getItemWarehouse().hasAvailable(ticket)) {
			//広告を再生可能かを確認
			if (adManager.isRewardReady()) {
				MessageDialog.createFromText(
						this,
						3,
						this,
						getString(R.string.rule_manage_dialog_play_roulette_by_ad));
			} else {
				//再生不可能な場合にその旨を伝える
				MessageDialog.createCharacterFromText(
						this,
						3,
						null,
						getString(R.string.rule_manage_can_not_show_ad));
				updateButtons();
			}
			return;
		}
		
		// With a ticket, request 2 asks for confirmation before `showRouletteDialog`.
		MessageDialog.createFromText(
				this,
				2,
				this,
				AppUtils.formatStringResourceArg(this,
						R.string.rule_manage_dialog_play_roulette,
						ItemManager.getInstance(this).getItemNameByStone(ticket)));
	}
	

	/**
	 * ルールルーレットのダイアログを表示する
	 */
	private void showRouletteDialog() {
		//ダイアログ表示
		RuleRouletteDialog dlg =
				new RuleRouletteDialog(
						this,
						R.style.CustomTheme_Dialog);
		// The dismiss listener makes `onDismiss` refresh the list after the roulette closes.
		dlg.setOnDismissListener(this);
		dlg.showRoulette(this, this);
		//OnDismiss内でリスト更新を行う
	}
	
	/**
	 * 広告の表示可能などをボタン表示で伝える
	 */
	private void updateButtons() {
		//チケット枚数を表示する
		final int count = GameState.getInstance(this).getItemWarehouse()
				.countOfType(GardenItem.ItemId.TICKET_OF_RULE_LOTTERY);
		// The title bar shows the current ticket count as plain text.
		TitleBar.setRightIconAndText(
				this,
				R.drawable.button_icon_ticket,
				String.format("%d", count));

		//交換ボタン
		boolean existChecked = AppUtils.countCheckedItems(listView) > 0;
		// Exchange is enabled only while at least one row is checked.
		findViewById(R.id.buttonExchange).setEnabled(existChecked);
		
		// The roulette button is enabled when a ticket is available or a reward ad is ready, and
		// is also disabled while `adManager` is null.
		boolean showRoulette =
				GameState.getInstance(this).itemWarehouse.hasAvailable(GardenItem.ItemId.TICKET_OF_RULE_LOTTERY)
				|| (adManager != null && adManager.isRewardReady());
		findViewById(R.id.buttonGacha).setEnabled(showRoulette);
	}
	

	/**
	 * 終了する
	 */
	private void finishWithResult() {
		// `RESULT_OK` is set only on this path; `onCreate` starts from `RESULT_CANCELED`.
		setResult(RESULT_OK);
		finish();
	}

	
	/**
	 * ルールの交換を問うダイアログを表示する
	 */
	private void showExchangeDialog() {
		ItemManager itemManager = ItemManager.getInstance(this);
		String name = itemManager.getItemNameByStone(exchangeItemType);
		String message = AppUtils.formatStringResourceArg(this, R.string.rule_manage_exchange_format, name);
		// Request code 0 sends the Yes answer to `exchangeSelectedRules`.
		MessageDialog dlg = new MessageDialog(0);
		dlg.setMessage(message);
		dlg.setStyle(MessageDialog.DialogStyle.NORMAL);
		dlg.show(this, this);
	}
	
	/**
	 * ルールを交換する
	 */
	private void exchangeSelectedRules() {
		// Positions are the list's own row positions, which match `filteredRules` indices because
		// the adapter is built over that list.
		final int maxCount = listView.getCount();
		
		GameState gs = GameState.getInstance(this);
		int deleteCount = 0;
		RuleDatabase db = new RuleDatabase(this);
		GardenItem item = null;
		for (int i = 0; i < maxCount; ++i) {
			if (listView.isItemChecked(i)) {
				RuleCard r = adapter.getItem(i);
				db.delete(r);
				++deleteCount;
				
				//アイテムを与える
				item = ItemList.createSlotItem(exchangeItemType);
				// One item is granted per deleted card, so `item` ends up holding the last granted
				// item and is non-null whenever `deleteCount` > 0.
				gs.addItemWithMessage(this, item, false, true);
			}
		}
		db.close();
		
		//削除できたかを確認して、リストから削除
		if (deleteCount > 0) {
			// The toast formats the card count and the item name, e.g. 3 cards traded gives a
			// message built from 3 and that name.
			String path = getString(R.string.rule_manage_exchange_item_format);
			String name = item.getName();
			String message = String.format(path, deleteCount, name);
			AppUtils.showToastShort(this, message, 1);
			
			// Walks from the end so each removal leaves lower indices unchanged: with rows 1 and 3
			// checked, removing 3 first keeps row 1 pointing at the same card.
			for (int i = maxCount - 1; i >= 0; --i) {
				if (listView.isItemChecked(i)) {
					listView.setItemChecked(i, false);
					filteredRules.remove(i);
				}
			}
			// `allRules` is reloaded from the database after the deletes, while the current view
			// keeps the trimmed `filteredRules` until the next filter pass.
			allRules = RuleDatabase.loadRules(this);
			adapter.notifyDataSetChanged();
			//交換ボタンの状態を更新
			updateButtons();
		}
	}
	
	
	/**
	 * デバッグ用に全ルールを削除する
	 */
	private void deleteAllRules() {
		// Every stored card is deleted one by one through a single database handle, which is
		// closed before the list is reloaded.
		ArrayList<RuleCard> cards = RuleDatabase.loadRules(this);
		
		RuleDatabase db = new RuleDatabase(this);
		for (RuleCard card : cards) {
			db.delete(card);
		}
		db.close();
		reloadRules();
	}
	

	private void reloadRules() {
		//リスト再取得するだけ
		allRules = RuleDatabase.loadRules(this);
		refreshList();
	}
	
	/**
	 * デバッグ用にルールを追加する
	 */
	private void addDebugRule() {
		RuleDatabase db = new RuleDatabase(this);
		// Inserts one fixed `GUARD` command rule with value 80 and reloads.
		RuleCard card = new BattleCommandRule(BattleCommandRule.CommandType.GUARD, 80);
		db.insert(card);
		db.close();
		
		reloadRules();
	}


	/**
	 * Re-applies the current `filterType` to the current `allRules`, then updates the ticket count
	 * and button states.
	 */
	private void refreshList() {
		//更新しかない
		applyFilter(filterType);
		updateButtons();
	}
	
	
	/**
	 * Called by the roulette dialog when it finishes, so newly drawn cards appear in the list.
	 */
	@Override
	public void onFinished() {
		allRules.clear();
		allRules = RuleDatabase.loadRules(this);
		refreshList();
	}
	@Override
	public void onDialogResult(int requestCode, int button) {
		// Only the Yes button acts in each case; other buttons close the prompt with no effect.
		switch (requestCode) {
		case 0:
			switch (button) {
			case R.id.buttonYes:
				exchangeSelectedRules();
				break;
			}
			break;
		case 2:
			switch (button) {
			case R.id.buttonYes:
				showRouletteDialog();
				break;
			}
			break;
		case 3:
			switch (button) {
			case R.id.buttonYes:
				adManager.showReward();
				break;
			}
			break;
		}
	}
	
	@Override
	public void onRewardFinished(AdManager.RewardState state) {
		// Only the `GET` state opens the roulette; every reward outcome refreshes the buttons,
		// since ad readiness may have changed.
		switch (state) {
		case GET:
			showRouletteDialog();
			break;
		}
		updateButtons();
	}
	@Override
	public void onRewardStatus(AdManager.RewardState state) {
		updateButtons();
	}
	
	
	/**
	 * Each filter button routes to `selectFilterButton` with its own id; ids not listed fall
	 * through to the superclass handler.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonExchange:
			showExchangeDialog();
			break;
		case R.id.buttonGacha:
			playRoulette();
			break;
		case R.id.buttonBuy:
			finishWithResult();
			break;
		case R.id.buttonRuleExit:
		case R.id.buttonRuleRecovery:
		case R.id.buttonRuleBattleTarget:
		case R.id.buttonRuleBattleCommand:
		case R.id.buttonRuleAll:
			selectFilterButton(view.getId());
			break;
			
		default:
			super.onClick(view);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setResult(RESULT_CANCELED);
        // Starts from `RESULT_CANCELED`, so leaving by any path except `finishWithResult` reports
        // cancellation.
        if (!GameState.isInitialized()) {
        	finish();
        	return;
        }

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.rule_manage);

		setupViews();
		
		showAd(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rule_manage, menu);
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		//入替してもちゃんと表示される
		refreshList();
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent,
			View view,
			int position,
			long id)
	{
		// A tap on a rule whose id is in `usedRuleIds` shows a toast and reverts the check that
		// the tap applied.
		if (RuleManager.containsId(usedRuleIds, adapter.getItem(position))) {
			AppUtils.showToastLong(
					this,
					R.string.rule_manage_can_not_select_used_rule,
					0);
			listView.setItemChecked(position, false);
		}
		adapter.notifyDataSetChanged();
		updateButtons();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_rule_manage_debug_delete_all:
			deleteAllRules();
			break;
		case R.id.menu_rule_manage_debug_add:
			addDebugRule();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//デバッグの場合のみ有効にする
		if (!AppUtils.isDebug()) {
			// Outside debug builds, both debug entries are hidden, so `deleteAllRules` and
			// `addDebugRule` are reachable only from a debug build.
			menu.findItem(R.id.menu_rule_manage_debug_add).setVisible(false);
			menu.findItem(R.id.menu_rule_manage_debug_delete_all).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
}
