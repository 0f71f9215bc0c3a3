/*
 * Shows a filterable, multi-select list of garden items and runs bulk actions on the checked rows:
 * identifying for gold, exchanging for gold and food, opening treasure boxes, moving items to the
 * warehouse and repeating the last craft. Check state lives in the ListView and is read by
 * position, and a position is an index into items, which showItems rebuilds from itemList whenever
 * the filter spinner changes. Confirmations go through MessageDialog with codes 1, 2, 4 and 5,
 * which come back to onDialogResult. Longer work runs behind LoadingDialog with codes 256 and 257,
 * which come back to onValueSelected and onValueChanged. Subclasses call enableFooter (optional)
 * and then initItemList before any list action.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

// ***************************************************************************
// 所持アイテムの基底クラス
// ***************************************************************************
public class ItemBasicActivity extends AdSupportActivity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
			   DebugAddItemActivity.ItemAddListener, MessageDialog.ResultListener, ItemListAdapter2.ItemActionListener,
			   ValueListener2
{
	protected ListView listView;
	protected ItemListAdapter2 adapter = null;
	/**
	 * Rows currently shown, in adapter order; a ListView position is an index into this list,
	 * which is why items.indexOf(item) is used to read or set an item's check state.
	 */
	protected ArrayList<GardenItem> items;
	/**
	 * Set to true whenever items are added, identified, exchanged or moved out of the list.
	 */
	protected boolean dataChanged = false;
	protected GameState gameState = null;
	protected int titleResId = R.string.app_name;
	protected Spinner filterSpinner;
	protected ItemList itemList = null;
	/**
	 * Message returned by the detail screen, held until onResume so it is shown once this screen
	 * is visible again.
	 */
	protected String pendingToast = null;
	private String filterKey = null;
	private boolean footerEnabled = false;
	/**
	 * craft1Id, craft2Id and resultType hold the two ingredient types and the result type of the
	 * last craft reported by the detail screen. They are -1 when nothing is recorded or the result
	 * was excluded, and they drive the repeat-craft menu entry and dialog.
	 */
	private int craft1Id = -1;
	private int craft2Id = -1;
	private int resultType = -1;
	/**
	 * Number of checked unidentified items found by the latest sumChecked call.
	 */
	private int checkedCount;
	/**
	 * Item type of the last tapped identified row, or -1 for an unidentified one; used by the
	 * select-same-type menu entry.
	 */
	private int sameSelectType = -1;
	protected RefreshListener refreshListener = null;
	/**
	 * Hammer count taken before a repeat craft; after the craft it is reduced to the number of
	 * hammers used.
	 */
	private int hammerCount = 0;
	private int repeatCount;
	private ArrayList<GardenItem> repeatResults = new ArrayList<GardenItem>();
	/**
	 * Items taken out of the list by the last move, kept until the save dialog reports back so
	 * they can be put into the warehouse and counted in the toast.
	 */
	protected ArrayList<GardenItem> movedItems;

	// アイテムリストの更新用リスナー
	interface RefreshListener
	{
		void onRefresh();
	}

	// 一覧の初期化
	protected void initItemList(int titleId, ItemList target, String key)
	{
		titleResId = titleId;
		filterKey = key;

		// フィルター設定
		filterSpinner = (Spinner)findViewById(R.id.spinnerFilter);
		// The saved filter position is restored only when a preference key is given; otherwise the
		// spinner keeps its default.
		if(key != null)
		{
			filterSpinner.setSelection(AppUtils.getPrefInt(this, key, 0), false);
		}
		filterSpinner.setOnItemSelectedListener(this);

		// リスト
		listView = (ListView)findViewById(R.id.listViewItem);
		// enableFooter must be called before initItemList, or no footer is added.
		if(footerEnabled)
		{
			AppUtils.addListFooter(this, listView, R.layout.listitem_item_footer);
		}

		gameState = GameState.getInstance(this);
		itemList = target;
		// The first build uses whatever filter position the spinner now holds.
		showItems(target);
	}

	// アイテム追加オプションでアイテムが作成された時
	@Override
	public void onAddItem(ItemInfo item, int count)
	{
		if(AppUtils.isDebug() == true)
		{
			for(int i = 0; i < count; i++)
			{
				// Debug items are created identified and are added both to the backing list and to
				// the shown rows, so the view updates without a rebuild.
				GardenItem gitem = ItemList.createItem(item.itemIdOrdinal, Dungeon.Zone.REBORN_FOREST.ordinal(), 0);
				gitem.identified = true;
				gitem.plus = AppUtils.randomInt(5) + 1;
				itemList.addItem(gitem);

				dataChanged = true;
				items.add(gitem);

				refreshView();
			}
		}
	}

	// 所持アイテムの一覧を表示
	protected void showItems(ItemList list)
	{
		showItems(list, true);
	}
	protected void showItems(ItemList list, boolean bSort)
	{
		int pos = filterSpinner.getSelectedItemPosition();
		// The spinner position indexes ItemCategory.values() directly, so the spinner's entries
		// must be in enum order; position 0 selects values()[0].
		items = list.getItemsByType(ItemInfo.ItemCategory.values()[pos]);
		if(bSort == true) ItemManager.sortItems(items);

		adapter = null;
		adapter = new ItemListAdapter2(this, R.layout.listitem_item_ex, items);
		adapter.setActionListener(this);
		// Hook for subclasses to attach their own listeners to each newly built adapter.
		reregisterListener();

		listView = (ListView)findViewById(R.id.listViewItem);
		// Detaching first makes the ListView drop the rows of the previous adapter before the new
		// one is attached.
		listView.setAdapter(null);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		refreshView();
	}

	// ******************************************************************************************
	// アイテム入れに移動
	// ******************************************************************************************
	protected void moveItemsToHanger(ValueListener2 listener)
	{
		// The move is refused before anything changes when the checked items' total weight would
		// not fit into the warehouse.
		if(gameState.itemWarehouse.canAddWeight((long)totalWeight()) == false)
		{
			AppUtils.showToastLong(this, R.string.quest_result_error_stock_item_over_weight, Toast.LENGTH_LONG);
			return;
		}

		// ids collects each moved item's lastUsedTime, which is the key passed to
		// ItemDatabase.deleteItems.
		ArrayList<Long> ids = new ArrayList<Long>();
		if(movedItems == null)
		{
			movedItems = new ArrayList<GardenItem>();
		}
		else
		{
			movedItems.clear();
		}

		// サイズ確認
		AppUtils.logDebugObject(this, String.format("moveItemToHanger: before list:%3d itemList:%3d hanger:%3d"
				, items.size()
				, itemList.items.size()
				, gameState.itemWarehouse.items.size()));

		// 選択されたものを抽出
		int count = adapter.getCount();
		for(int i = 0; i < count; i++)
		{
			GardenItem item = adapter.getItem(i);
			if(listView.isItemChecked(i) == true)
			{
				movedItems.add(item);
				ids.add(item.lastUsedTime);

				// チェックを外す
				listView.setItemChecked(i, false);
			}
		}

		// リストから削除
		synchronized(adapter)
		{
			// Each item is removed from items by object and from itemList by slotIndex, so the
			// shown rows and the backing list stay in step before the adapter is notified.
			for(GardenItem item : movedItems)
			{
				// リストから削除
				items.remove(item);
				itemList.removeItemById(item.slotIndex, false);
			}
			adapter.notifyDataSetChanged();
		}

		// データベースから削除
		ItemDatabase.deleteItems(this, itemList.saveSlot, ids);

		// 保存待ちダイアログを表示
		new LoadingDialog().showWaitDialogRes(this, 256, this
				, R.array.loading_save_title
				, R.array.loading_save_message
				, R.drawable.button_icon_note);

		// サイズ確認
		AppUtils.logDebugObject(this, String.format("moveItemToHanger: after  list:%3d itemList:%3d hanger:%3d"
				, items.size()
				, itemList.items.size()
				, gameState.itemWarehouse.items.size()));

		dataChanged = true;
	}

	@Override
	public void onValueChanged(int type)
	{
		switch(type)
		{
		case 256:
			// The toast counts movedItems, and the list is cleared afterwards so a later 256 event
			// starts empty.
			AppUtils.showToastShort(this, String.format(getString(R.string.toast_format_move_item_to_warehouse), movedItems.size()), Toast.LENGTH_SHORT);
			movedItems.clear();
			break;

		case 257:
			// 表示を更新
			int pos = listView.getFirstVisiblePosition();
			View first = listView.getChildAt(0);
			int y = (first != null) ? first.getTop() : 0;
			ItemList warehouse = GameState.getInstance(this).getItemWarehouse();
			// The list is rebuilt from the warehouse because the repeat craft changed it there.
			showItems(warehouse);
			refreshView();
			clearSelection();

			// 作成したアイテムを選択状態にする
			int topItem = listView.getCount();
			for(GardenItem item : repeatResults)
			{
				int index = items.indexOf(item);
				if(index != -1)
				{
					listView.setItemChecked(index, true);
					if(topItem > index) topItem = index;
				}
			}
			if(topItem != listView.getCount())
			{
				listView.setSelectionFromTop(topItem, 10);
			}
			else
			{
				listView.setSelectionFromTop(pos, y);
			}

			// 装飾アイテム以外なら 個 を付けない
			ItemInfo info1 = ItemManager.getInstance(this).getItem(craft1Id);
			ItemInfo info2 = ItemManager.getInstance(this).getItem(craft2Id);
			// The count wording is used only when both ingredients share a category and the first
			// one is a jewel; any other pair gets the plain wording.
			String str = AppUtils.formatIntResource(this,
					(info1.category == info2.category && info1.isCategory(ItemInfo.ItemCategory.JUWEL)) ? R.string.craft_msg_repeat_result_count_format  : R.string.craft_msg_repeat_result_format, repeatCount
					);

			// ハンマーの所持数を減らしたか
			hammerCount -= warehouse.countOfType(GardenItem.ItemId.CRAFT_HAMMER);
			if(hammerCount > 0)
			{
				str += String.format(getString(R.string.craft_msg_repeat_result_hammer_format)
						, hammerCount
						, ItemManager.getInstance(this).getItemByStone(GardenItem.ItemId.CRAFT_HAMMER).getName());
			}

			// 結果を通知
			AppUtils.showToastShort(this, str, Toast.LENGTH_SHORT);
			break;
		}
	}

	// **************************************************************************
	// 表示を更新
	// **************************************************************************
	protected void refreshView()
	{
		TitleBar.setTitleResOnly(this, titleResId);
		// The title, rows and buttons are updated in this order, and subclasses get their refresh
		// last.
		adapter.notifyDataSetChanged();
		updateButtons();

		// アイテム一覧の更新
		if(refreshListener != null)
		{
			refreshListener.onRefresh();
		}
	}

	@Override
	public void onValueSelected(int type)
	{
		switch(type)
		{
		case 257:
			// Code 257 performs the repeat craft itself; onValueChanged with the same code shows
			// its outcome.
			prepareRepeatCraft();
			break;

		case 256:
			// Moved items have their slotIndex reset to -1 before addItem puts them into the
			// warehouse.
			if(movedItems != null)
			{
				for(GardenItem item : movedItems)
				{
					// アイテム入れに戻す
					item.slotIndex = -1;
					gameState.itemWarehouse.addItem(item);
				}
			}
			break;
		}
	}

	// *****************************************************************************
	// アイテム情報の表示
	// *****************************************************************************
	protected void openDetail(int position)
	{
		// A quest id of -1 is passed when the detail screen is opened without one.
		openDetailWithSlot(position, -1);
	}
	protected void openDetailWithSlot(int position, int quest)
	{
		GardenItem item = adapter.getItem(position);
		Intent intent = new Intent(this, ItemDetailActivity.class);
		ItemDetailActivity.putSelectedId(intent, item.slotIndex);
		ItemDetailActivity.putQuestId(intent, quest);
		// Request code 3 is the one onActivityResult handles for returned crafting results.
		startActivityForResult(intent, 3);
	}

	// 一覧のアダプターを作り直した後に呼ばれる
	protected void reregisterListener()
	{
	}

	// 値の通知先を設定する（派生クラスで使う）
	public void setValueListener(ValueListener2 listener)
	{
	}

	// フィルターをリセット
	protected void resetFilter()
	{
		// When the spinner already shows position 0, selecting it again does not report a change,
		// so the list is rebuilt directly; otherwise onItemSelected rebuilds it.
		itemList.sortItems();
		if(filterSpinner.getSelectedItemPosition() == 0)	showItems(itemList);
		else filterSpinner.setSelection(0, true);
	}

	// ボタンの表示を更新
	protected void updateButtons()
	{
		// Exchange and store need any checked row, while identify needs at least one checked
		// unidentified row.
		boolean bEnable = countChecked() > 0;

		findViewById(R.id.buttonExchange).setEnabled(bEnable);
		findViewById(R.id.buttonIdentify).setEnabled(hasUnidentifiedChecked());
		findViewById(R.id.buttonStore).setEnabled(bEnable);
	}

	// **************************************************************************
	// 選択状態を検査
	// **************************************************************************
	protected boolean hasUnidentifiedChecked()
	{
		for(int i = 0; i < listView.getCount(); i++)
		{
			if(listView.isItemChecked(i) == true)
			{
				// Positions that return no GardenItem are skipped.
				GardenItem item = (GardenItem)listView.getItemAtPosition(i);
				if(item != null)
				{
					if(item.isIdentified() == false)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	// 選択数だけ数えるパターン
	protected int countChecked()
	{
		int result = 0;
		for(int i = 0; i < listView.getCount(); i++)
		{
			if(listView.isItemChecked(i) == true)
			{
				result++;
			}
		}
		return result;
	}

	// アイテム一覧のタッチイベント
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AppUtils.logDebugObject(this, "onItemClick:" + position + "," + id);

		GardenItem item = adapter.getItem(position);
		// Only identified items set a type for same-type selection; an unidentified row sets -1.
		sameSelectType = item.isIdentified() ? item.itemIdOrdinal : -1;
	}

	// サムネイルチェックを通知
	@Override
	public void onItemChecked(int position)
	{
		// A tap on the thumbnail opens the detail screen for that row.
		openDetail(position);
	}
	@Override
	public void onSameSelectClicked(int position)
	{
		GardenItem item = adapter.getItem(position);
		listView.getCheckedItemIds();

		// 全選択状態なら 部分選択状態に戻す
		// チェックを入れた時以外は反転
		boolean set = listView.isItemChecked(position);
		if(set == false)	set = true;
		else if(isTypeFullyChecked(item.itemIdOrdinal) == true) set = false;

		setCheckedByType(set, item.itemIdOrdinal);
	}

	// 指定タイプのアイテムに対して選択状態を設定
	private void setCheckedByType(boolean set, int itemId)
	{
		for(GardenItem item : items)
		{
			if(item.itemIdOrdinal == itemId)
			{
				// Unidentified items are never touched by same-type selection.
				if(item.isIdentified() == true)
				{
					listView.setItemChecked(items.indexOf(item), set);
				}
			}
		}
		refreshView();
	}

	// 全て選択状態か
	protected boolean isTypeFullyChecked(int type)
	{
		// This also returns true when no identified item of the type is shown.
		for(int i = 0; i < items.size(); i++)
		{
			GardenItem item = items.get(i);
			if(item.itemIdOrdinal == type)
			{
				if(item.isIdentified() == true)
				{
					if(listView.isItemChecked(i) == false)
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	// *****************************************************************************
	// リストのフッターを有効にする
	// *****************************************************************************
	protected void enableFooter()
	{
		footerEnabled = true;
	}

	// *****************************************************************************
	// 鑑定
	// *****************************************************************************
	private void confirmIdentify()
	{
		// sumChecked also unchecks already identified rows and sets checkedCount, which is read on
		// the next line.
		long gold = sumChecked();

		if(checkedCount == 0)
		{
			AppUtils.showToastLong(this, R.string.msg_no_item_needing_identify, Toast.LENGTH_SHORT);
			return;
		}

		// Code 1 routes a Yes answer to identify.
		MessageDialog.createFromText(
				this,
				1,
				this,
				String.format(getString(R.string.msg_question_identify_format), AppUtils.formatNumber(gold)));
	}

	// *****************************************************************************
	// 鑑定実行
	// *****************************************************************************
	protected void identify()
	{
		// The sum is recomputed so the charge matches the rows checked when Yes is pressed.
		long gold = sumChecked();

		// 所持金に足りるか
		if(!GameState.getInstance(this).consumeGold(gold))
		{
			AppUtils.showToastLong(this, R.string.msg_money_is_short, Toast.LENGTH_SHORT);
			return;
		}
		GameState.getInstance(this).save(this);

		AppUtils.showToastLong(this, R.string.msg_item_identified, Toast.LENGTH_SHORT);

		ArrayList<GardenItem> targetList = new ArrayList<GardenItem>();
		ItemManager manager = ItemManager.getInstance(this);
		for(GardenItem item : items)
		{
			// Only checked rows that are still unidentified are changed and written back.
			if(listView.isItemChecked(items.indexOf(item)) == false || item.isIdentified() == true) continue;
			item.identified = true;
			manager.markIdentified(item.itemIdOrdinal);

			// データベース更新対象
			targetList.add(item);
		}
		// The identified types are saved once, after the loop.
		manager.saveIdentified(this);
		dataChanged = true;

		// アイテムを更新
		ItemDatabase.updateItems(this, itemList.saveSlot, targetList);

		// 更新
		refreshView();
	}

	// *****************************************************************************
	// 選択アイテムの重量
	// *****************************************************************************
	protected int totalWeight()
	{
		int weight = 0;
		// This returns 0 before initItemList has created the list and adapter.
		if(adapter == null || listView == null) return weight;

		int count = adapter.getCount();
		for(int i = 0; i < count; i++)
		{
			if(listView.isItemChecked(i) == true)
			{
				GardenItem item = adapter.getItem(i);
				// The weight sums item.info.weight over checked rows; with nothing checked the
				// result is 0.
				weight += item.info.weight;
			}
		}
		return weight;
	}

	// *****************************************************************************
	// 選択されたアイテムの合計
	// *****************************************************************************
	private long sumChecked()
	{
		long gold = 0;
		checkedCount = 0;

		// 選択されたアイテムのみを鑑定
		for(GardenItem item : items)
		{
			// Example: checked rows are A (unidentified, sells for 100), B (identified) and C
			// (unidentified, 50); the result is 150, checkedCount becomes 2 and B is unchecked.
			if(listView.isItemChecked(items.indexOf(item)) == false) continue;

			// 既に鑑定済みは除外
			if(item.isIdentified() == true)
			{
				listView.setItemChecked(items.indexOf(item), false);
				continue;
			}

			gold += item.getSellPrice();
			checkedCount++;
		}
		// The refresh shows the rows unchecked above.
		refreshView();

		return gold;
	}

	// **************************************************************************
	// 全てのアイテムを開ける
	// **************************************************************************
	private void confirmOpenAll()
	{
		MessageDialog.createFromText(
				this,
				4,
				this,
				String.format(getString(R.string.item_msg_open_treasure_all), 500));
	}

	// 選択を全てクリア
	private void clearSelection()
	{
		int count = listView.getCount();
		for(int i = 0; i < count; i++)
		{
			listView.setItemChecked(i, false);
		}
	}

	// **************************************************************************
	// 開封実行
	// **************************************************************************
	private void openTreasureAll()
	{
		// Clearing first means that afterwards only the boxes that were opened are checked.
		clearSelection();

		// お宝を開封
		int opened = 0;
		// pos follows the index in items, which is also the row position.
		int pos = 0;

		// 開封した宝箱をDBに再登録
		ArrayList<GardenItem> targetList = new ArrayList<GardenItem>();
		for(GardenItem item : items)
		{
			if(item.isIdentified() == true && item.info.isCategory(ItemInfo.ItemCategory.TREASURE_BOX) == true)
			{
				// Each box is charged separately and the loop goes on after a failure; with 1200
				// gold and three boxes, two open and the third is skipped.
				boolean result = gameState.consumeGold(500L);
				if(result == true)
				{
					item.resetState();
					targetList.add(item);
					opened++;
					listView.setItemChecked(pos, true);
				}
			}
			pos++;
		}
		// The state is saved once, after every box is charged.
		gameState.save(this);

		// アイテムを更新
		ItemDatabase.updateItems(this, itemList.saveSlot, targetList);

		// 重量を更新
		GameState.getInstance(this).getItemWarehouse().calculateWeight();

		if(opened > 0)
		{
			AppUtils.showToastShort(this, String.format(getString(R.string.item_msg_format_opened_treasure_all), opened), Toast.LENGTH_SHORT);
		}
		else
		{
			AppUtils.showToastLong(this, R.string.item_msg_cannot_open_treasure_all, Toast.LENGTH_SHORT);
		}
		refreshView();
	}

	// 作成結果アイテムを選択状態に
	private void selectItem(GardenItem item)
	{
		int index = items.indexOf(item);
		if(index != -1)
		{
			listView.setItemChecked(index, true);
		}
	}

	// **************************************************************************
	// ボタン処理
	// **************************************************************************
	@Override
	public void onClick(View v)
	{
		// Clicks are ignored unless checkForeground passes.
		if(!checkForeground()) return;

		switch(v.getId())
		{
		case R.id.buttonIdentify:
			confirmIdentify();
			break;
		case R.id.buttonExchange:
			confirmExchange();
			break;
		case R.id.buttonAll:
			resetFilter();
			break;

		default:
			// Buttons not handled here go to the base class.
			super.onClick(v);
			break;
		}
	}

	// フィルター選択の通知（Spinner)
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Any filter change rebuilds the rows with the new category.
		showItems(itemList);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	// 長押し（ダイアログを開く）
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		openDetail(position);
		return false;
	}

	// *****************************************************************************
	// 売却
	// *****************************************************************************
	private void confirmExchange()
	{
		// Any zero startCount only refreshes the view; otherwise startTime and endTime are shown
		// as the amounts that exchange adds as gold and food.
		TimeCounter tc = ItemManager.sumCheckedItems(listView, items);
		if(tc.startCount == 0)
		{
			refreshView();
			return;
		}

		refreshView();
		MessageDialog.createFromText(
				this,
				2,
				this,
				String.format(getString(R.string.msg_question_exchange_format)
						, AppUtils.formatNumber(tc.startTime)
						, AppUtils.formatNumber(tc.endTime)
						, tc.startCount));
	}
	// 実行
	private void exchange()
	{
		// The totals are recomputed from the rows checked when Yes is pressed.
		TimeCounter tc = ItemManager.sumCheckedItems(listView, items);

		// 金を付与
		GameState state = GameState.getInstance(this);
		state.addGold(tc.startTime);
		state.addFood(tc.endTime);
		state.save(this);

		// アイテムを破棄
		AppUtils.showToastLong(this, R.string.msg_exchange_completed, Toast.LENGTH_SHORT);

		ArrayList<GardenItem> exchanged = new ArrayList<GardenItem>();
		ArrayList<Long> ids = new ArrayList<Long>();
		// Items leave itemList inside this loop but leave items only afterwards, because removing
		// from items while the for-each walks it would break the iteration.
		for(GardenItem item : items)
		{
			int i = items.indexOf(item);
			if(listView.isItemChecked(i) == false) continue;

			// チェックを外す
			listView.setItemChecked(i, false);
			exchanged.add(item);
			ids.add(item.lastUsedTime);
			itemList.removeItemById(item.slotIndex, false);
		}

		// リストから削除
		synchronized(adapter)
		{
			for(GardenItem item : exchanged)
			{
				items.remove(item);
			}

			// データベースから削除
			ItemDatabase.deleteItems(this, itemList.saveSlot, ids);

			dataChanged = true;
			refreshView();
		}
	}

	// *****************************************************************************
	// アイテム追加メニューの選択
	// *****************************************************************************
	private void startAddItem()
	{
		Intent intent = new Intent(this, DebugAddItemActivity.class);
		// The listener is registered so that onAddItem receives the created items.
		DebugAddItemActivity.setListener(this);
		startActivityForResult(intent, 0);
	}

	// *****************************************************************************
	// メニュー作成
	// *****************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.item, menu);
		return true;
	}

	//******************************************************************************
	// 全てのアイテムを選択
	//******************************************************************************
	private void selectAll()
	{
		setAllChecked(true);
	}
	private void setAllChecked(boolean set)
	{
		for(GardenItem item : items)
		{
			// Every shown item is set, whether it is identified or not, unlike the same-type
			// selection.
			listView.setItemChecked(items.indexOf(item), set);
		}
		refreshView();
	}
	private void selectLastItem()
	{
		setSameTypeChecked(true);
	}
	private void setSameTypeChecked(boolean set)
	{
		// sameSelectType comes from the last row tapped in onItemClick.
		setCheckedByType(set, sameSelectType);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// One pass counts checked rows, identified treasure boxes and rows of the last tapped
		// type, and these counts enable the menu entries.
		int count = listView.getCount();
		int checkedCount = 0;
		int boxCount = 0;
		int lastItemCount = 0;

		// 選択状態と表示してるアイテム数を確認
		for(int i = 0; i < count; i++)
		{
			GardenItem item = (GardenItem)listView.getItemAtPosition(i);
			if(item != null)
			{
				// 選択状態
				if(listView.isItemChecked(i)) checkedCount++;

				item.isBoosted();

				// 宝箱数をカウント
				if(item.isIdentified() == true && item.info.isCategory(ItemInfo.ItemCategory.TREASURE_BOX) == true)
				{
					boxCount++;
				}

				// 同じアイテム数をカウント
				if(item.itemIdOrdinal == sameSelectType)
				{
					lastItemCount++;
				}
			}
		}

		// 混ぜ合わせ可能か
		ItemInfo itemInfo1 = ItemManager.getInstance(this).getItem(craft1Id);
		ItemInfo itemInfo2 = ItemManager.getInstance(this).getItem(craft2Id);
		boolean canCraft = false;
		// Two non-equipment items qualify when neither is a jewel, or when the first is a jewel of
		// the same category as the second. When either is equipment, the first must be a tool of
		// the same category as the second.
		if(itemInfo1 != null && itemInfo2 != null)
		{
			if(itemInfo1.isEquipment() == false && itemInfo2.isEquipment() == false)
			{
				// 宝石以外同士か、同じ種類の宝石
				canCraft = (itemInfo1.isCategory(ItemInfo.ItemCategory.JUWEL) == false && itemInfo2.isCategory(ItemInfo.ItemCategory.JUWEL) == false)
						|| (itemInfo1.isCategory(ItemInfo.ItemCategory.JUWEL) == true && itemInfo1.category == itemInfo2.category);
			}
			else
			{
				// 同じ種類の道具
				canCraft = itemInfo1.isCategory(ItemInfo.ItemCategory.TOOL) == true && itemInfo1.category == itemInfo2.category;
			}
		}
		// 繰り返し合成可能か
		boolean canRepeat = canCraft && canCraftRepeat();

		// 全て選択可能か
		boolean canSelectAll = checkedCount != count;
		menu.findItem(R.id.menu_item_select_all).setEnabled(canSelectAll);

		// 最後のアイテムだけを選択できるか
		boolean canCheckLastItem = lastItemCount > 0;
		menu.findItem(R.id.menu_item_select_last_item).setEnabled(canCheckLastItem);

		// 全て解除可能か
		boolean canRemoveAll = checkedCount > 0;
		menu.findItem(R.id.menu_item_deselect_all).setEnabled(canRemoveAll);

		// 全て開封可能か
		boolean canOpenAll = boxCount > 0;
		menu.findItem(R.id.menu_item_open_treasure).setEnabled(canOpenAll);

		// 繰り返し混ぜ合わせ可能か
		MenuItem item = menu.findItem(R.id.menu_item_repeat_craft);
		item.setEnabled(canRepeat);
		// Repeat craft is shown only while this screen lists the warehouse itself.
		item.setVisible(itemList == GameState.getInstance(this).getItemWarehouse());

		// デバッグメニュー
		item = menu.findItem(R.id.menu_item_debug_add);
		if(AppUtils.isDebug() == false) item.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.menu_item_select_all:
			selectAll();
			break;
		case R.id.menu_item_deselect_all:
			setAllChecked(false);
			break;
		case R.id.menu_item_select_last_item:
			selectLastItem();
			break;

		case R.id.menu_item_debug_add:
			startAddItem();
			break;

		case R.id.menu_item_open_treasure:
			confirmOpenAll();
			break;

		case R.id.menu_item_repeat_craft:
			confirmRepeatCraft();
			break;
		}
		// Every selection is passed to the base class as well.
		return super.onOptionsItemSelected(item);
	}

	private void confirmRepeatCraft()
	{
		// ダイアログを表示してOKなら繰り返し実行
		String msg = getString(R.string.craft_msg_repeat_dialog);
		ItemInfo info1 = ItemManager.getInstance(this).getItem(craft1Id);
		ItemInfo info2 = ItemManager.getInstance(this).getItem(craft2Id);
		ItemInfo result = ItemManager.getInstance(this).getItem(resultType);
		String attr = result.getName();
		// An unidentified result type is shown by its unidentified name.
		if(ItemManager.getInstance(this).isIdentified(result.itemIdOrdinal) == false)	attr = result.getUnidentifiedName();
		if(info1 != null && info2 != null && result != null)
		{
			// Code 5 routes a Yes answer to the loading dialog that runs the repeat craft.
			MessageDialog.createFromText(
					this,
					5,
					this,
					msg + String.format("\n\n・%1$s + %2$s\n　→ %3$s", info1.getName(), info2.getName(), attr));
		}
	}

	// 繰り返し合成可能かの確認
	private boolean canCraftRepeat()
	{
		ItemList list = GameState.getInstance(this).getItemWarehouse();
		int min1 = list.countAvailable(craft1Id);
		int min2 = list.countAvailable(craft2Id);
		// Example: one of each of two different types gives min 2 and is valid. Two of the same
		// type gives min1 = min2 = 2, the same item counted twice, so it is set to 0 and rejected.
		int min = min1 + min2;

		// 材料の種類自体が要求数を満たしていない場合は無効
		// それ以外は材料アイテムの2つ以上あれば有効
		if(min1 < 1 || min2 < 1)
		{
			return false;
		}
		else
		{
			// 同じアイテム同士で2個しかない場合は無効
			if(min == 2 && craft1Id == craft2Id)
			{
				min = 0;
			}
			if(min < 2)
			{
				return false;
			}
		}

		return true;
	}

	// 繰り返し混ぜ合わせ実行
	private void prepareRepeatCraft()
	{
		ItemList list = GameState.getInstance(this).getItemWarehouse();

		CraftRecipes recipes = new CraftRecipes(this);

		// Counters and results are reset so the result toast and selection refer only to this run.
		repeatCount = 0;
		repeatResults.clear();

		// ハンマーの所持数を記録
		hammerCount = list.countOfType(GardenItem.ItemId.CRAFT_HAMMER);

		// 宝石同士の合成かを確認
		boolean bJuwel = false;
		ItemInfo info1 = ItemManager.getInstance(this).getItem(craft1Id);
		ItemInfo info2 = ItemManager.getInstance(this).getItem(craft2Id);
		if(info1.isCategory(ItemInfo.ItemCategory.JUWEL) == true
				&& info2.isCategory(ItemInfo.ItemCategory.JUWEL) == true)
		{
			bJuwel = true;
		}

		// 合成可能なアイテムを抽出
		int rarity = 1;
		// Each pass picks a first ingredient of craft1Id at the current rarity and a second of
		// craft2Id other than that one; a successful craft repeats at the same rarity. The loop
		// ends when no pair is found, the partner is excluded, a needed hammer is missing or
		// craftItem returns null.
		while(true)
		{
			// 材料1を検索
			GardenItem target = list.findMatchingItem(craft1Id, null, rarity);
			if(target != null)
			{
				// The recipes mark candidates in the warehouse for target before the second
				// ingredient is looked up.
				recipes.findMatchingItems(list, target);
			}

			// 合成アイテムを検索
			GardenItem target2 = list.findMatchingItem(craft2Id, target, rarity);
			if(target != null && target2 != null)
			{
				// 除外されたアイテムは合成しない
				if(target2.excluded == true)
				{
					return;
				}

				// ハンマーが必要なら持ってるか
				if(target2.sameKindMatch == false || list.hasAvailable(GardenItem.ItemId.CRAFT_HAMMER) == true)
				{
					GardenItem result = list.craftItem(this, target.slotIndex, target2.slotIndex, resultType, false);
					if(result != null)
					{
						repeatCount++;

						// 次のために一時記憶する
						repeatResults.add(result);
						continue;
					}
				}
			}
			else if(bJuwel == true && rarity < 4)
			{
				// 宝石は次のレア度で検索
				rarity++;
				continue;
			}
			return;
		}
	}

	// *****************************************************************************
	// ダイアログからの処理
	// *****************************************************************************
	@Override
	public void onDialogResult(int type, int resId)
	{
		// Only a Yes answer acts; any other button closes the dialog with no change.
		switch(type)
		{
		case 1:
			if(resId == R.id.buttonYes)
			{
				identify();
			}
			break;
		case 2:
			if(resId == R.id.buttonYes)
			{
				exchange();
			}
			break;
		case 4:
			if(resId == R.id.buttonYes)
			{
				openTreasureAll();
			}
			break;

		case 5:
			if(resId == R.id.buttonYes)
			{
				// Code 257 makes the loading dialog call onValueSelected and onValueChanged for
				// the repeat craft.
				new LoadingDialog().showWaitDialogRes(this, 257, this
						, R.array.crafting_item_title
						, R.array.crafting_item_message
						, R.drawable.button_icon_craft);
			}
			break;

		default:
			break;
		}
	}

	// *****************************************************************************
	// 消失したアイテムをリストから除去
	// *****************************************************************************
	private void removeMissingItems()
	{
		ItemList list = GameState.getInstance(this).getItemWarehouse();
		// The loop walks backwards so removing an index does not shift rows that have not been
		// checked yet.
		for(int i = items.size() - 1; i >= 0; i--)
		{
			GardenItem e = items.get(i);
			if(list.items.contains(e) == false)
			{
				items.remove(i);
				AppUtils.logDebugObject(this, "DELETE ITEM!!!!! " + e.getName());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Without an initialized game state there is nothing to show, so the screen closes.
		if(GameState.isInitialized() == false)
		{
			finish();
			return;
		}
		if(requestCode != 0 && requestCode == 3)
		{
			GardenItem newItem = null;
			// Crafted items are merged into the rows only when this screen lists the warehouse.
			if(GameState.getInstance(this).itemWarehouse == itemList)
			{
				ItemList warehouse = GameState.getInstance(this).getItemWarehouse();

				if(resultCode == Activity.RESULT_OK)
				{
					// 作成されたアイテムの取得
					pendingToast = ItemDetailActivity.getMessage(data);
					int resultId = DialogActivity.getItemId(data);
					final long p1 = DialogActivity.getParam1(data);
					final long p2 = DialogActivity.getParam2(data);

					GardenItem item1 = null, item2 = null;
					// The two ingredients are found among the shown rows by the uids returned from
					// the dialog.
					item1 = ItemList.findItemByUid(items, p1);
					item2 = ItemList.findItemByUid(items, p2);

					// 材料アイテムの種類を保存
					newItem = warehouse.getItemByUid(resultId);
					// The recorded recipe is cleared first and set again only for a result that is
					// not excluded, which disables repeat crafting for excluded results.
					craft2Id = craft1Id = resultType = -1;

					// 除外されたアイテムは記録しない
					if(newItem.excluded == false)
					{
						craft1Id  = ItemDetailActivity.getCraft1Id(data);
						craft2Id  = ItemDetailActivity.getCraft2Id(data);
						resultType = newItem.itemIdOrdinal;
					}

					if(items != null)
					{
						// 元アイテムは削除
						int pos = items.indexOf(item1);
						if(pos == -1)
						{
							pos = items.indexOf(item2);
							if(pos == -1) pos = items.size();
						}
						items.add(pos, newItem);
						items.remove(item1);
						items.remove(item2);
					}
				}

				// 消失アイテムの取り除き
				removeMissingItems();
			}
			// The detail screen can ask for a redraw even when nothing was crafted.
			if(ItemDetailActivity.getUpdate(data) == true)
			{
				if(adapter != null) adapter.notifyDataSetChanged();
			}

			// 作成したアイテムを選択状態にする
			if(newItem != null)
			{
				// Only the newly crafted item is left checked, so the next action applies to it.
				clearSelection();
				selectItem(newItem);
				refreshView();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(adapter != null)
		{
			// The adapter's bitmaps are released and the field is cleared; totalWeight returns 0
			// when the adapter is null.
			adapter.recycleBitmaps();
			adapter = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The filter position is saved under the same key that initItemList reads.
		if(filterKey != null)
		{
			AppUtils.putPrefInt(this, filterKey, filterSpinner.getSelectedItemPosition());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The message is shown once and then dropped.
		if(pendingToast != null)
		{
			AppUtils.showToastShort(this, pendingToast, Toast.LENGTH_SHORT);
			pendingToast = null;
		}
	}
}
