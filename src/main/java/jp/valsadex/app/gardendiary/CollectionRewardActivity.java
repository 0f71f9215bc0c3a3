/*
 * Screen where points earned by collecting in a dungeon are spent on reward items unlocked there.
 * The dungeon ID and the earned points arrive as intent extras written by putArgs, and a leftover
 * point total carried between visits is kept in preferences. Each entry's basePrice field holds
 * the chosen count and maxCount its point cost per unit; the plus and minus buttons change the
 * selected entry's count, and computeTotals re-derives the costs and weight after every change.
 * Back opens a confirmation dialog, then a loading dialog hands out the items and a result dialog
 * follows; closing that saves the leftover points and finishes.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 採集物の報酬を選択実行するアクティビティ
 */
public class CollectionRewardActivity extends CheckableForegroundActivity implements
        AdapterView.OnItemClickListener, ShopItemAdapter.ItemClickListener, ValueListener2 {

    /**
     * リクエストコード　ダイアログからの選択結果受け取り チェック
     */
    private static final int REQUEST_DIALOG_CHECK = 0;

    /**
     * リクエストコード　ダイアログからのOK
     */
    private static final int REQUEST_DIALOG_OK = 1;

    /**
     * リクエストコード　採集結果の案内ダイアログ
     */
    private static final int REQUEST_DIALOG_INFO = 2;

    /**
     * リクエストコード　アイテム詳細表示
     */
    private static final int REQUEST_ITEM_DETAIL = 3;

    /**
     * 引数キー　ダンジョンID
     */
    private static final String COLLECT_DUNGEON_KEY = "dungeon_id";

    /**
     * 引数キー アイテム交換ポイント　
     */
    private static final String COLLECT_POINT_KEY = "point";

    /**
     * 持ち点キー
     */
    private static final String TOTAL_POINT_KEY = "CollectionRewardActivity.total_point";

    /**
     * 有効ポイント
     */
    private long availablePoint = 0;

    /**
     * 保持している有効ポイント
     */
    private long totalPoint = 0;

    /**
     * 読み込み時の持ち点
     */
    private long savedTotal = 0;

    /**
     * リスト
     */
    private ListView rewardList;

    /**
     * 報酬アイテム配列
     */
    private ArrayList<ShopProduct> rewards;

    /**
     * アダプタ　
     */
    private ShopItemAdapter adapter;

    /**
     * 報酬ローダ
     */
    private ShopItemCatalog loader;

    /**
     * 未解放品の消費ポイント数
     */
    private long normalPoint = 0;

    /**
     * 解放済み品の消費ポイント数
     */
    private long specialPoint = 0;

    /**
     * 使用重量
     */
    private int usedWeight = 0;

    /**
     * 利用中のダンジョンID
     */
    private int dungeonId;

    /**
     * 利用中のダンジョンIDを取得
     *
     * @param intent
     * @return ダンジョンID データが無ければ0
     */
    public static int getDungeonId(Intent intent) {
        // A missing extra gives 0, so an intent not filled by putArgs yields dungeon 0 and no
        // points.
        return intent.getIntExtra(COLLECT_DUNGEON_KEY, 0);
    }

    /**
     * 持ち点の取得
     *
     * @param c
     * @return 持ち点
     */
    public static long loadTotalPoint(Context c) {
        // 持ち点取得
        return AppUtils.getPrefLong(c, TOTAL_POINT_KEY, 0);
    }

    /**
     * ダンジョンIDとポイントをIntentに追加する
     *
     * @param intent
     * @param dungeonId ダンジョンID
     * @param point ポイント
     */
    public static void putArgs(Intent intent, int dungeonId, long point) {

        // 設定にダンジョンIDとポイントを挿入
        intent.putExtra(COLLECT_DUNGEON_KEY, dungeonId);
        // Uses the same keys that getDungeonId and getPoint read; the point is stored as a long
        // and read back with getLongExtra.
        intent.putExtra(COLLECT_POINT_KEY, point);
    }

    /**
     * 交換ポイントを取得する
     *
     * @param intent
     * @return ポイント
     */
    public static long getPoint(Intent intent) {
        // ポイント取得
        return intent.getLongExtra(COLLECT_POINT_KEY, 0);
    }

    /**
     * 持ち点の保存
     *
     * @param c
     * @param total 持ち点
     */
    public static void saveTotalPoint(Context c, long total) {

        // ポイント記録
        AppUtils.putPrefLong(c, TOTAL_POINT_KEY, total);
    }

    /**
     * 画面初期化処理　
     */
    private void initialize() {
        // 量を退避
        savedTotal = loadTotalPoint(this);
        // totalPoint starts as the points carried over from earlier visits; availablePoint below
        // is the fresh amount from this run.
        totalPoint = savedTotal;

        // 引数から交換ポイントを取得
        Intent order = getIntent();

        // 交換に必要なデータを取り出す
        dungeonId = getDungeonId(order);
        // The achievement takes an int, so the long point count is narrowed through
        // AppUtils.toSafeInt.
        availablePoint = getPoint(order);

        // 最大採集点を更新する
        AchievementManager.raiseTypeIfHigher(this, Achievement.AchievementType.MAX_COLLECT_POINT,
                AppUtils.toSafeInt(availablePoint));

        // タイトルをセットする
        TitleBar.setTitleResOnly(this, R.string.quest_result_collection_title);
        TitleBar.hideMenu(this);

        // 報酬ローダを作成する
        loader = new ShopItemCatalog(this);

        // ダンジョンIDを渡して報酬を読み込む
        rewards = loader.getItemsUnlockedAt(dungeonId);

        // アダプタの準備
        adapter = new ShopItemAdapter(this, R.layout.listitem_shop_item, rewards);

        // コレクションモードを指定する
        adapter.setMode(ShopActivity.TabMode.COLLECTION);

        // リスナに本自身を指定する
        adapter.setListener(this);

        // リストを取得
        rewardList = (ListView) findViewById(R.id.listViewRewardList);
        // アダプタを指定する
        rewardList.setAdapter(adapter);
        // リスナを設定する
        rewardList.setOnItemClickListener(this);

        // 必要項目を更新する
        updateButtons();

        // ダイアログ表示
        String msg = String.format(getString(R.string.quest_result_collection_format),
                AppUtils.formatNumber(availablePoint));

        // ダイアログ準備
        Intent open = DialogActivity.createBackOnlyIntent(this);
        // The info dialog uses REQUEST_DIALOG_INFO, which onActivityResult leaves to its default
        // branch, so closing it just returns to the list.
        DialogActivity.putTitleId(open, R.string.quest_result_collection_title);
        DialogActivity.putTextMsg(open, msg);
        DialogActivity.putBackId(open, R.string.button_close);

        // 表示
        DialogActivity.startForResult(this, open, REQUEST_DIALOG_INFO);

    }

    /**
     * 消費ポイントの算出を行う
     *
     * @return 未解放品の消費ポイント
     */
    private long computeTotals() {
        // 必要数を算出
        normalPoint = 0;
        // All three sums are rebuilt from zero on each call, so they match the current counts.
        // Example: a product with count 3 and maxCount 20 adds 60 points, and with item weight 2
        // it adds 6 to usedWeight.
        specialPoint = 0;

        // 必要重量
        usedWeight = 0;
        // 報酬ループ
        for (ShopProduct product : rewards) {
            // 合計
            int total = product.basePrice * (product.maxCount);

            // 重量追加
            usedWeight += ItemManager.getInstance(this).getItem(product.itemId).weight * product.basePrice;

            // Costs of available products go to specialPoint, paid from this run's points; the
            // rest go to normalPoint, paid from the carried-over total first.
            if (product.isAvailable() == true) {
                // 解放済みの場合
                specialPoint += total;
            }
            else {
                // 未解放時
                normalPoint += total;
            }
        }

        // 計算結果
        return normalPoint;
    }

    /**
     * 表示のみ有効点を更新する
     */
    private void updatePointViews() {
        // 計算し直す
        computeTotals();

        // 持ち点から未解放品の必要点を引く
        long diffPoint = totalPoint - normalPoint;
        // 交換ポイントから解放済み品の必要点を引く
        long remainPoint = availablePoint - specialPoint;

        // 持ち点の不足分は交換ポイントから差し引く
        if (diffPoint < 0) {
            // Example: totalPoint 100, normalPoint 150, availablePoint 500 and specialPoint 200
            // give diffPoint -50 and remainPoint 300. The shortfall of 50 moves over, so 250 is
            // shown as usable and the sum is 250.
            remainPoint += diffPoint;
            diffPoint = 0;
        }

        // 表示
        // 使用可能な点数
        ((TextView) findViewById(R.id.textViewPoint)).setText(AppUtils.formatNumber(remainPoint));
        // 総点数
        ((TextView) findViewById(R.id.textViewPointSum)).setText(AppUtils.formatNumber(diffPoint
                + remainPoint));
    }

    /**
     * 交換ポイントの残りを取得する
     *
     * @return 残りポイント
     */
    private long getRemainingPoint() {
        // 持ち点から未解放品の必要点を引く
        long diffPoint = totalPoint - normalPoint;
        // 交換ポイントから解放済み品の必要点を引く
        long remainPoint = availablePoint - specialPoint;

        // 持ち点の不足分は交換ポイントから差し引く
        if (diffPoint < 0) {
            // Same split as updatePointViews without the display; diffPoint is not reset because
            // only remainPoint is returned. The result is negative when the chosen items cost more
            // than all points together.
            remainPoint += diffPoint;
        }

        return remainPoint;
    }

    /**
     * 総合持ち点を出す
     *
     * @return 総合持ち点
     */
    private long getTotalAvailablePoint() {
        // 合算有効点
        return availablePoint + totalPoint - (normalPoint + specialPoint);
    }

    /**
     * ボタンの状態を更新する
     *
     * 最大数と選択状態/重量チェックで決定
     */
    private void updateButtons() {

        // ポイント表記の更新
        updatePointViews();

        // 選択状態の確認
        int pos = adapter.getSelectedPosition();

        // 上下ボタン共通の変数
        boolean enableIncrease = false;
        // Both buttons stay disabled while no row is selected, as right after initialize.
        boolean enableDecrease = false;

        // アイテムが選択されている場合のみ有効
        if (pos != -1) {
            // 選択されたアイテムを取得
            ShopProduct prod = adapter.getItem(pos);

            // 重量を取得
            int calcWeight = ItemManager.getInstance(this).getItem(prod.itemId).weight;

            // Free space is the warehouse maximum minus its current weight; one more unit of the
            // selected item plus usedWeight from computeTotals must fit into it.
            ItemList inventory = GameState.getInstance(this).getItemWarehouse();

            // デバッグ表示
            AppUtils.logDebugObject(this, String.format(
                    "point/sum/data:%d %d %d  weight/sum/max/calc %d %d %d %d", availablePoint,
                    normalPoint, prod.maxCount, calcWeight, usedWeight, inventory.maxWeight,
                    inventory.calculateWeight()));

            // 重量を足して倉庫の空き容量に収まるかチェックする
            boolean weightRemain = (calcWeight + usedWeight) <= (inventory.maxWeight - inventory
                    .calculateWeight());

            // 個数上限
            int count = prod.getCountValue();
            // 0は上限なし
            enableIncrease = weightRemain && (count == 0 || count > prod.basePrice)
                    && (prod.isAvailable() ? getRemainingPoint() >= 1 * prod.maxCount
                            : getTotalAvailablePoint() >= 1 * prod.maxCount);

            // 重量が足りない場合メッセージ
            if (weightRemain == false) {
                // The toast shows on each updateButtons call while the item does not fit,
                // including a plain row selection.
                AppUtils.showToastLong(this, R.string.shop_collect_weight_over, 0);
            }

            // 減算スイッチ
            enableDecrease = prod.basePrice > 0;
        }

        // ボタン状態の反映
        findViewById(R.id.buttonPlus).setEnabled(enableIncrease);
        // Plus needs room, a count below getCountValue (0 meaning no limit) and points for one
        // more unit: available products check getRemainingPoint, others getTotalAvailablePoint,
        // both against maxCount. Minus is enabled only while the count is above zero.
        findViewById(R.id.buttonMinus).setEnabled(enableDecrease);

    }

    /**
     * 持ち点を保存する
     */
    private void saveTotal() {
        // getTotalAvailablePoint is this run's points plus the carried total minus all chosen
        // costs, so whatever is not spent becomes the carried total for the next visit. Example:
        // 500 + 100 - 350 saves 250. It uses the sums from the last computeTotals.
        saveTotalPoint(this, getTotalAvailablePoint());
    }

    /**
     * 交換を確定する
     */
    private void confirmExchange() {

        // アイテム選択数
        int total = 0;
        // basePrice holds the chosen count, so this sums the number of units picked.
        for (ShopProduct item : rewards) {
            // 個数加算
            total += item.basePrice;
        }

        // 選択数がゼロの場合は保存ダイアログ省略
        if (total == 0) {
            // 持ち点の保存
            saveTotal();

            // この画面を終了させる
            finish();
            // With nothing picked, the leftover points are still saved before finishing. Otherwise
            // the loading dialog below gets this activity as its ValueListener2 and reports back
            // through onValueSelected and onValueChanged.
            return;
        }

        // ローディングダイアログを使用する
        LoadingDialog performer = new LoadingDialog();

        // ローディングダイアログ表示
        performer.showWaitDialogRes(this, 0, this, R.array.loading_save_title,
                R.array.loading_save_message, R.drawable.button_icon_note);

    }

    /**
     * アイテムを渡す
     */
    private void giveItems() {

        // ゲームステートからインベントリを取得します
        ItemList inventory = GameState.getInstance(this).getItemWarehouse();

        // 選択数に基づくアイテムを渡す
        for (ShopProduct entry : rewards) {

            // 選択数がゼロの場合無視
            if (entry.basePrice <= 0) {
                // Each chosen unit becomes its own new slot item, so a count of 3 adds three
                // entries to the warehouse.
                continue;
            }

            // 選択数と同じ数だけループ
            for (int i = 0; i < entry.basePrice; i++) {
                // 新しいアイテムを作成して倉庫に追加する
                inventory.addItem(ItemList.createSlotItem(entry.itemId));
            }

        }

    }

    /**
     * 商品交換結果を表示する
     */
    private void showResultDialog() {

        // 渡したアイテムを確認して表示する
        String resultText = String.format(getString(R.string.shop_collect_exchange_result_format),
                buildResultText());

        // 結果を表示させる
        Intent order = DialogActivity.createCloseIntent(this);
        // The close dialog uses REQUEST_DIALOG_OK, whose result saves the leftover points and
        // finishes this screen.
        DialogActivity.putTextMsg(order, resultText);
        DialogActivity.startForResult(this, order, REQUEST_DIALOG_OK);
    }

    /**
     * 結果テキストを作成する
     *
     * @return 結果テキスト
     */
    private String buildResultText() {
        // One line per picked product, each preceded by a newline, so the text is empty when
        // nothing is picked.
        String text = "";
        for (ShopProduct product : rewards) {
            // 数がなければ飛ばす
            if (product.basePrice <= 0) {
                continue;
            }

            // A new slot item is made here only to read the item's name.
            GardenItem item = ItemList.createSlotItem(product.itemId);

            // 取得メッセージ追記
            text += "\n";

            // アイテムに対する情報を取り出す
            text += String.format(getString(R.string.shop_collect_get_item_format),
                    item.info.getName(), product.basePrice);
        }
        return text;
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.valsadex.app.gardendiary.ShopItemAdapter.ItemClickListener#onItemClick2(int)
     */
    @Override
    public void onItemClick2(int pos) {

        // アイテムクリックでアイテム詳細へとぶ
        openItemDetail(pos);
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.valsadex.app.gardendiary.ValueListener2#onValueChanged(int)
     */
    @Override
    public void onValueChanged(int value) {
        // Callback of the loading dialog started in confirmExchange; only value 0 opens the result
        // dialog.
        if (value == 0) {
            // 結果ダイアログ表示
            showResultDialog();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.valsadex.app.gardendiary.ValueListener2#onValueSelected(int)
     */
    @Override
    public void onValueSelected(int value) {
        // Also a loading dialog callback; with value 0 the chosen items are put into the
        // warehouse.
        if (value == 0) {
            // アイテム分配
            giveItems();
        }
    }

    /**
     * アイテム詳細画面にとぶ
     *
     * @param pos
     */
    protected void openItemDetail(int pos) {
        // 指定位置のアイテムを求める
        ShopProduct prod = adapter.getItem(pos);

        // アイテム詳細を開きます
        Intent intent = new Intent(this, ItemDetailActivity.class);

        // インテントにアイテムIDを追加します
        ItemDetailActivity.putItemId(intent, prod.itemId);

        // （インテント、リクエストコード）
        startActivityForResult(intent, REQUEST_ITEM_DETAIL);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives after GameState was lost ends the screen without saving points or
        // giving items.
        super.onActivityResult(requestCode, resultCode, data);

        // ステートが未初期化の場合強制終了
        if (GameState.isInitialized() == false) {
            finish();
            return;
        }

        switch (requestCode) {

            case REQUEST_ITEM_DETAIL:
                // 何もしない
                break;

            // Only OK from the back confirmation starts the exchange; any other result leaves the
            // user on the list to keep editing.
            case REQUEST_DIALOG_CHECK:
                // OKの場合のみ交換確定処理実施
                if (resultCode == RESULT_OK) {
                    confirmExchange();
                }
                break;

            // Runs for any result code of the result dialog, so the points are saved however it is
            // closed.
            case REQUEST_DIALOG_OK:
                // 持ち点を保存する
                saveTotal();

                // 自身のアクティビティを終了させる
                finish();
                break;
            // REQUEST_DIALOG_INFO lands here too.
            default:

                // 上記以外のコールは無視
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // 計算し直す
        computeTotals();

        // 確認ダイアログの文字作成
        String stockPoint = String.format(getString(R.string.shop_collect_exchange_format),
                AppUtils.formatNumber(availablePoint + totalPoint - getTotalAvailablePoint()),
                AppUtils.formatNumber(getTotalAvailablePoint()), buildResultText());

        // ダイアログ準備
        Intent order = DialogActivity.createIntent(this);
        // After the fresh computeTotals, the first number is the points being spent, normalPoint
        // plus specialPoint, and the second is the total left to carry over.
        DialogActivity.putTextMsg(order, stockPoint);

        // ダイアログを開く
        DialogActivity.startForResult(this, order, REQUEST_DIALOG_CHECK);
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.valsadex.app.gardendiary.CheckableForegroundActivity#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // フォアグランドでないなら無視なので早期リターン
        if (checkForeground() == false) {
            // Clicks while another activity is in front are ignored.
            return;
        }

        // 前もって選択状態を取得しておく
        int pos = adapter.getSelectedPosition();

        // 選択されてなければ親の処理へ
        if (pos == -1) {
            // With no row selected, plus and minus do nothing and the other IDs go to the base
            // handler for back and menu.
            super.onClick(v);
            return;
        }

        // 選択されたアイテムを取得する
        ShopProduct entry = adapter.getItem(pos);

        // ビューIDで分岐する
        switch (v.getId()) {

            case R.id.buttonPlus:
                // 有効状態の場合のみ実行
                if (v.isEnabled()) {
                    // The enabled check keeps the count within the limits that updateButtons
                    // worked out.
                    entry.basePrice++;
                }
                break;

            case R.id.buttonMinus:
                // 無条件に減算
                entry.basePrice--;
                // updateButtons enables minus only while the count is above zero, and a disabled
                // button delivers no clicks.
                break;

            default:
                // 親画面の処理が必要なのでおくる
                super.onClick(v);
                // Back and menu buttons still work while a row is selected.
                break;
        }

        // データ変更
        computeTotals();

        // 表示更新
        adapter.notifyDataSetChanged();

        // ボタンの状態更新とポイント系表示の更新
        updateButtons();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.collect_reward);

        // 現在はデフォルトキャンセル
        setResult(RESULT_CANCELED);

        // ステートが未初期化の場合
        if (GameState.isInitialized() == false) {
            // 強制終了
            finish();
            // Because of setResult above, this early finish reports cancellation to the caller.
            return;
        }

        // 画面初期化
        initialize();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // アイテムアダプタ
        if (adapter != null) {
            // Releases the bitmaps held by the list adapter when the screen goes away.
            adapter.recycleBitmaps();
            adapter = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long itemId) {
        // アダプタに選択を通知
        adapter.setSelectedPosition(pos);

        // 表示更新
        adapter.notifyDataSetChanged();

        // ボタンの状態更新とポイント系表示の更新
        updateButtons();
    }
}
