/*
 * Warehouse item list built on the shared ItemBasicActivity list machinery, opened with a
 * back-mode extra that picks the title button icon and the result code returned on leaving.
 * onCreate requires an initialized game state, loads the warehouse into the list and calls
 * initLayout, which registers this activity as the action and refresh listener, hides the store
 * button and shows the weight texts. Row taps, dialog answers and item-detail results refresh
 * those texts. Leaving through back or the title button opens a save wait dialog with id 0 when
 * dataChanged is set; its callbacks call saveChanges (onValueSelected) and finish
 * (onValueChanged).
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemHangarActivity extends ItemBasicActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ItemBasicActivity.RefreshListener, ItemListAdapter2.ItemActionListener, ValueListener2 {

    /**
     * Only the ordinal travels in the intent; MAX has no case of its own and takes the default
     * branches, like SHOP.
     */
    enum BackMode {
        SHOP,
        PRESENT_BOX,
        MAX,
    };
    private BackMode    backMode = BackMode.SHOP;

    public static BackMode getBackMode(Intent intent) {
        // A missing extra gives index 0, so SHOP; an index outside the enum throws
        // ArrayIndexOutOfBoundsException.
        int index = intent.getIntExtra("back_mode", 0);
        return BackMode.values()[index];
    }

    public static void putBackMode(Intent intent, BackMode backMode) {
        intent.putExtra("back_mode", backMode.ordinal());
    }

    /**
     * 画面初期化
     */
    private void initLayout() {

        // 非アクティブ画面でもバナーを継続する
        updateAdVisibility(R.id.linearLayoutAdBase);

        backMode = getBackMode(getIntent());
        int mark;
        // PRESENT_BOX shows the present-box icon on the title button; every other mode shows the
        // shop icon.
        switch (backMode) {
        case PRESENT_BOX:
            mark = R.drawable.button_icon_presentbox;
            break;
        default:
            mark = R.drawable.button_icon_shop;
            break;
        }
        TitleBar.setTitleButtonIcon2(this, mark);

        // チェック済みアイコンを表示してアクションリスナーを登録
        ImageView imageView = (ImageView)findViewById(R.id.imageViewBag);
        imageView.setImageResource(R.drawable.image_list_checked_mini);
        // reregisterListener repeats this registration so the adapter keeps reporting to this
        // activity.
        adapter.setActionListener((ItemListAdapter2.ItemActionListener) this);

        // 格納ボタンは不要
        findViewById(R.id.buttonStore).setVisibility(View.GONE);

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

    /** {@inheritDoc} */
    @Override
    public void onValueChanged(int event) {
        AppUtils.logDebugObject(this, "callbackWaitDialogCallback");
        super.onValueChanged(event);

        // バックボタンから来た場合は閉じる
        if (event == 0) {
            finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void reregisterListener() {

        super.reregisterListener();

        // アクションリスナーを再登録
        adapter.setActionListener((ItemListAdapter2.ItemActionListener) this);
    }

    /** {@inheritDoc} */
    @Override
    public void onValueSelected(int event) {
        AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  start ----------------------");
        super.onValueSelected(event);

        // 保存
        if (event == 0) {
            saveChanges();
        }

        AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  end  -----------------------");
    }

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

    /** データの保存 */
    private void saveChanges() {

        AppUtils.logDebugObject(this, "doSave  start ----------------------");

        // The check and reset of dataChanged happen under the activity's lock; this method only
        // clears the flag.
        synchronized (this) {
            if (dataChanged) {

                // 変更フラグを戻す
                dataChanged = false;
            }
        }

        AppUtils.logDebugObject(this, "doSave  end  -----------------------");
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!GameState.isInitialized()) {
            finish();
            return;
        }

        // Request code 3 with the detail screen's update flag means an item changed, so weights
        // and buttons are refreshed.
        if (requestCode == 3 && ItemDetailActivity.getUpdate(data)) {
            refreshWeightInfo();
            updateButtons();
        }
        return;
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {

        confirmBack();
    }

    /** リターンキー処理 */
    private void confirmBack() {

        // 情報が変更されていれば保存ダイアログを表示する
        if (dataChanged) {
            LoadingDialog dialog = new LoadingDialog();
            dialog.showWaitDialogRes(this, 0, this,
                    R.array.loading_save_title, R.array.loading_save_message, R.drawable.button_icon_note);
        } else {
            finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {

        // フォアグランドチェック
        if (!checkForeground()) {
            return;
        }
        // イベントチェック
        int ifid = view.getId();
        switch (ifid) {
        case R.id.imageButtonTitle:
            // リターンキー処理
            int rc = 1;
            switch (backMode) {
            case PRESENT_BOX:
                rc = 2;
                break;
            default:
                break;
            }
            setResult(rc);
            confirmBack();
            break;

        default:
            // Other buttons are handled by the base class.
            super.onClick(view);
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

        enableFooter();
        // The warehouse list is shown with its filter saved under the "filter.pos" key.
        initItemList(R.string.item_title,
                GameState.getInstance(this).itemWarehouse,
                "filter.pos");
        initLayout();
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        AppUtils.logDebugObject(this, "onItemClick:"+position+","+id);
        super.onItemClick(adapter, view, position, id);
        updateButtons();
        refreshWeightInfo();

        // Redraws the rows so the checked state shows at once.
        this.adapter.notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the dataChanged flag is cleared here as well.
        saveChanges();
    }

}
