/*
 * Lets the player pick the item for one equipment slot of the character carried in the launching
 * intent. The slot's category comes from the "item_type" extra, stored as an enum ordinal, and is
 * mapped to an index into the character's equipItemIds. The starting choice is kept in
 * originalItemId. The rows are the held items of that category, sorted, plus a footer row meaning
 * "no item". Tapping an item equips it, and tapping the equipped item again removes it, but a
 * cursed equipped item blocks every change. Back returns RESULT_OK with the party id only if the
 * choice differs from the start.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

//装備品変更画面（パーティ管理画面のサブ画面）
public class PartyCharSelectEquipActivity extends CharActivity implements ListView.OnItemClickListener {
	private ListView equipListView;
	private ItemList equipInventory;
	private ArrayList<GardenItem> equipItems;
	private ItemAdapter equipAdapter = null;
	private ItemInfo.ItemCategory equipType;            //このアクティビティで変更するアイテムの種別
	private int slotIndex;                // equipType に対応した装備スロットを PartyMember.equipItems から取り出すための変数
	private int originalItemId;        //開始時点の選択状態
	/**
	 * The value -1 means the slot is empty. The ids held here are GardenItem.slotIndex values.
	 */
	private int selectedItemId;            //実際に選択されている状態

	private void setupEquipScreen() {
		TitleBar.setTitleResOnly(this, R.string.equip_title);
		TitleBar.hideMenu(this);
		TitleBar.setBackIcon(this, R.drawable.button_icon_char);

		//アクティビティを開始したインテントからパラメーターを取得
		Intent intent = getIntent();
		PartyMember char_info = getCharacter(intent);
		this.character = char_info;

		//キャラのパラメーター表示
		char_info.showParams(this);

		//インテントからパラメーターを取得
		this.equipType = getItemType(intent);

		//アイテムの種類に応じたスロットインデックスを取得して、
		//このインデックスを元に PartyMember.equipItems からアイテムを取り出す。
		this.slotIndex = PartyMember.equipSlotIndex(this.equipType);

		//開始時の選択状態を保存
		this.originalItemId = character.equipItemIds[slotIndex];
		this.selectedItemId = originalItemId;

		//このアクティビティで設定/解除できるアイテムの種類でフィルターした、手持ちアイテムの一覧をソートして取得
		GameState state = GameState.getInstance(this);
		this.equipInventory = state.itemWarehouse;
		this.equipItems = equipInventory.getItemsByType(this.equipType);
		ItemManager.sortItems(equipItems);

		//装備アイテムリストのセットアップ
		equipAdapter = null;
		equipAdapter = new ItemAdapter(this, R.layout.listitem_item_ex, equipItems);
		// The cursor is set before the list view is wired and set again in selectItem.
		equipAdapter.setCursorPosition(selectedItemId);
		equipListView = (ListView) findViewById(R.id.listViewEquip);
		View footerView = View.inflate(this, R.layout.listitem_equipitem_footer, null);
		equipListView.addFooterView(footerView);
		equipListView.setAdapter(null);
		equipListView.setAdapter(equipAdapter);
		equipListView.setOnItemClickListener(this);

		selectItem(selectedItemId);

		//ボタンの表示を変化させるインデックスをセット（→　ボタンを非表示にする）
		character.setButtonsEnabled(this, false, false, false);
	}

	//リストのアイテムから引数で指定したIDに合ったものを選択する
	private void selectItem(int id)
	{
		//該当するアイテムのインデックスを取得
		int position = -1;
		// A row matches when its slotIndex equals id. For id -1 no row matches, so position stays
		// -1.
		for (int i = 0; i < equipItems.size(); ++i) {
			GardenItem item = equipItems.get(i);
			if (item.slotIndex == id) {
				position = i;
				break;
			}
		}

		//カーソルの移動
		equipAdapter.setCursorPosition(id);
		equipListView.setSelection(position);
		equipAdapter.notifyDataSetChanged();
	}

	//アイテムの種別を取得／設定
	public static void putItemType(Intent intent, ItemInfo.ItemCategory item_type)
	{
		// The category is stored by ordinal, so getItemType depends on the enum keeping the same
		// order.
		intent.putExtra("item_type", item_type.ordinal());
	}
	public ItemInfo.ItemCategory getItemType(Intent intent) {
		ItemInfo.ItemCategory[] values = ItemInfo.ItemCategory.values();
		Bundle bundle = intent.getExtras();
		// A missing extra reads as 0 through Bundle.getInt, which gives the first category.
		return values[bundle.getInt("item_type")];
	}

	@Override
	public void onBackPressed()
	{
		//開始時と選択状態が異なればインテントに結果を設定する
		if (selectedItemId != originalItemId) {
			Intent intent = new Intent();
			setPartyId(intent, getPartyId(getIntent()));
			setResult(RESULT_OK, intent);
		}

		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (!checkForeground()) {
			return;
		}

		switch (v.getId())
		{
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.party_select_equip);
		setResult(RESULT_CANCELED);
		if( !GameState.isInitialized()){
			finish();
			return;
		}
		setupEquipScreen();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppUtils.logDebugObject(this, "onItemClick pos:" + position + "  id:" + id + String.format(" 0x%08X", id));


		//アイテムIDを取得
		GardenItem item = (id != -1) ? equipAdapter.getItem(position) : null;

		//再度選択されたら、このアイテムを解除する
		boolean is_take_off = (item != null && item.slotIndex == selectedItemId);
		// Tapping the equipped item again removes it when it is not cursed, by turning item into
		// null. A cursed item keeps is_take_off true and is refused.
		if (is_take_off) {
			//解除できないなら処理を終了
			if (item.isCursed()) {
				is_take_off = true;
			}
			else {
				item = null;
				is_take_off = false;
			}
		}

		//装備している呪いのアイテムを外そうとしているか→外せない
		final GardenItem equipped_item = character.getEquipItem(equipType);
		boolean is_try_take_off = (equipped_item != null && equipped_item.isCursed());
		// While a cursed item is equipped, the footer or any other row is refused.
		if(!is_take_off && is_try_take_off) {
			//解除できないなら処理を終了
			if( item == null ){
				is_try_take_off = true;
			} else {
				final int item_slot_index = item.slotIndex;
				is_try_take_off = (item_slot_index != selectedItemId);
			}
		}

		if (is_take_off || is_try_take_off) {
			//呪いアイテムを外そうとしている→外せない
			final int duration = Toast.LENGTH_LONG;
			AppUtils.showToastLong(this, R.string.toast_cannot_take_off_cursed_item, duration);
		} else {
			//装備する
			if (character.equipItem(this.equipType, item)) {
				//ステータス更新と表示
				this.selectedItemId = (item != null) ? item.slotIndex : -1;
				this.character.showParams(this);

				//リストのカーソル移動
				selectItem(this.selectedItemId);
			}
		}
	}
}
