/*
 * Present-box list on the shared ItemBasicActivity machinery, where rows can only be checked and
 * the store button moves the checked items toward the warehouse. moveItemsToHanger checks
 * warehouse capacity, collects the checked rows, removes them from the local lists and deletes
 * them from the PRESENT database category, then opens a wait dialog with id 256. Its callbacks
 * forward event 256 to the base class, and onValueChanged then re-registers the listener and
 * refreshes the weight texts. The title button and event 0 close the screen directly; pausing
 * saves nothing.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ItemPresentBoxActivity extends ItemBasicActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ItemBasicActivity.RefreshListener, ItemListAdapter2.ItemActionListener, ValueListener2 {

    /**
     * 画面初期化
     */
    private void initLayout() {

        // 非アクティブ画面でもバナーを継続する
        updateAdVisibility(R.id.linearLayoutAdBase);

        // チェック済みアイコンを表示
        ImageView imageView = (ImageView)findViewById(R.id.imageViewBag);
        imageView.setImageResource(R.drawable.image_list_checked_mini);

        // アクションリスナーを登録して入力を無効にする
        adapter.setActionListener((ItemListAdapter2.ItemActionListener) this);
        // Rows only respond to checking; reregisterListener applies this again so the setting
        // survives re-registration.
        adapter.setInputDisabled(true);

        // 識別ボタンは非表示
        findViewById(R.id.buttonIdentify).setVisibility(View.GONE);

        // 交換ボタンは非表示
        findViewById(R.id.buttonExchange).setVisibility(View.GONE);

        // With the identify and exchange buttons hidden, the store button gets no margins and
        // weight 1 so it takes the free width of its row.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, 0, 0, 0);
        layout.weight = 1.0f;
        findViewById(R.id.buttonStore).setLayoutParams(layout);

    	// 重量表示の更新
        refreshWeightInfo();

        // Lets the base class call onRefresh, which updates the weight texts.
        refreshListener = this;
    }

    /** {@inheritDoc} */
    public void onRefresh() {
       refreshWeightInfo();
    }

    /** {@inheritDoc} */
    @Override
    public void onDialogResult(int dialogId, int buttonId) {
        super.onDialogResult(dialogId, buttonId);

        switch (dialogId) {
        // Dialogs 1, 2 and 4 change weights only when answered Yes, so the texts are refreshed
        // only then.
        case 1:
        case 2:
        case 4:
            if (buttonId == R.id.buttonYes) {
                refreshWeightInfo();
            }
            break;
        }
    }

    /** アイテムをハンガーに移動する */
    @Override
    public void moveItemsToHanger(ValueListener2 loadingListener) {

        // ハンガーに入りきらない場合は処理しない
        if (!gameState.itemWarehouse.canAddWeight(totalWeight())) {
            AppUtils.showToastLong(this, R.string.quest_result_error_stock_item_over_weight, Toast.LENGTH_LONG);
            return;
        }

        // 移動するアイテムの一覧をいったんクリアする
        if (movedItems == null) {
            movedItems = new ArrayList<GardenItem>();
        }
        movedItems.clear();

        AppUtils.logDebugObject(this,
                String.format("moveItemToHanger: before list:%3d itemList:%3d hanger:%3d",
                        items.size(), itemList.items.size(), gameState.itemWarehouse.items.size()));

        // チェックされたアイテムを集める
        ArrayList<Long> timeList = new ArrayList<Long>();
        int count = adapter.getCount();
        // Each checked row is unchecked as it is collected, so the checks do not remain after the
        // move.
        for (int position = 0; position < count; position++) {
            GardenItem item = adapter.getItem(position);
            if (listView.isItemChecked(position)) {
                movedItems.add(item);
                timeList.add(item.lastUsedTime);
                listView.setItemChecked(position, false);
            }
        }
        // 集めたアイテムを一覧から取り除く
        for (GardenItem item : movedItems) {
            items.remove(item);
            // The item is also removed from the backing item list by its slot index.
            itemList.removeItemById(item.slotIndex, false);
        }
        // プレゼントBOXからDBで削除
        ItemDatabase.deleteItems(this, ItemDatabase.ItemCategory.PRESENT, timeList);

        // 保存中ダイアログを表示する
        LoadingDialog dialog = new LoadingDialog();
        // Id 256 separates this dialog from event 0 in both callbacks.
        dialog.showWaitDialogRes(this, 256, this,
                R.array.loading_save_title, R.array.loading_save_message, R.drawable.button_icon_note);

        AppUtils.logDebugObject(this,
                String.format("moveItemToHanger: after  list:%3d itemList:%3d hanger:%3d",
                        items.size(), itemList.items.size(), gameState.itemWarehouse.items.size()));

        // Marks the screen as changed once the move is under way.
        dataChanged = true;
    }

    /** {@inheritDoc} */
    @Override
    public void onValueChanged(int event) {
        AppUtils.logDebugObject(this, "callbackWaitDialogCallback");

        switch (event) {
        // Event 0 only closes the screen.
        case 0:
            finish();
            break;

        case 256:
            // After the base class handles the move, the listener and disabled input are set again
            // and the weights redrawn.
            super.onValueChanged(event);
            reregisterListener();
            refreshWeightInfo();
            break;

        default:
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void reregisterListener() {

        super.reregisterListener();

        // アクションリスナーを再登録して入力を無効にする
        adapter.setActionListener((ItemListAdapter2.ItemActionListener) this);
        adapter.setInputDisabled(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onValueSelected(int event) {
        AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  start ----------------------");

        switch (event) {
        // Event 0 needs no background work; only 256 is forwarded to the base class.
        case 0:
            break;

        case 256:
            super.onValueSelected(event);
            break;

        default:
            break;
        }
        AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  end  -----------------------");
    }

    /** {@inheritDoc} */
    @Override
    public void onItemChecked(int position) {}

    /** アイテム所持/選択重量を表示 */
    public void refreshWeightInfo() {

        // 本文
        TextView textView  = (TextView)findViewById(R.id.textViewWeightSelect);
        // The selected weight comes from the base class and is formatted in tenths into the format
        // string; the second text is the warehouse capacity text.
        int  weight = totalWeight();
        String string = String.format(
                getString(R.string.quest_result_select_weight_format),
                CharacterViews.formatTenths(weight));
        textView.setText( string );

        // 所持アイテム重量を表示
        ItemList list = gameState.itemWarehouse;
        textView  = (TextView)findViewById(R.id.textViewHangerWeightInfo);
        textView.setText(list.getCapacityText(this));
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!GameState.isInitialized()) {
            finish();
            return;
        }

        // Request code 3 with the detail screen's update flag means an item changed, so the
        // weights are refreshed.
        if (requestCode == 3 && ItemDetailActivity.getUpdate(data)) {
            refreshWeightInfo();
        }
        return;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {

        // フォアグランドチェック
        if (!checkForeground()) {
            return;
        }

        // イベントチェック
        super.onClick(view);

        int ifid =  view.getId();
        switch (ifid) {
        case R.id.imageButtonTitle:
            // リターンキー処理
            setResult(1);
            finish();
            break;

        case R.id.buttonStore:
            // 選択アイテムをハンガーに移動する
            moveItemsToHanger(this);
            break;

        default:
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトル
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setResult(RESULT_CANCELED);
        setContentView(R.layout.item_manage);

        if (!GameState.isInitialized()) {
            finish();
            return;
        }

        // The present box uses its own filter key, separate from the warehouse screen's.
        initItemList(R.string.presentbox_title,
                GameState.getInstance(this).presentBox,
                "ItemPresentboxActivity.filter");
        initLayout();
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        AppUtils.logDebugObject(this, "onItemClick:"+position+","+id);
        super.onItemClick(adapter, view, position, id);
        updateButtons();
        refreshWeightInfo();

        // 選択中表示を反映
        this.adapter.notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        // Consumes every long click without calling the base class, so long presses do nothing
        // here.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // No save step on pause; changes are written during the move itself.
        super.onPause();

    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the open-treasure menu entry on this screen.
        menu.findItem(R.id.menu_item_open_treasure).setVisible(false);
        return true;
    }
}
