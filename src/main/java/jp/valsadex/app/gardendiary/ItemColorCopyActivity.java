/*
 * Shows one item picked by uid from the intent, lists the other coloring crystals in the
 * warehouse, and lets the user write a new seed value onto one of them. onCreate checks the game
 * state, then initialize loads the item, builds the detail view and the crystal list, creates two
 * square preview bitmaps and draws an empty preview. Tapping a crystal calls updatePreview, which
 * works out the copy and merge colors, paints them into the bitmaps and enables the two buttons.
 * onClick then stores the chosen value on the selected crystal and finishes with RESULT_OK; every
 * other exit keeps RESULT_CANCELED.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class ItemColorCopyActivity extends CheckableForegroundActivity implements AdapterView.OnItemClickListener {

    // 選択したアイテム
    private GardenItem item;
    // 着色出来る結晶のリスト
    private ArrayList<GardenItem> coloringCrystals;

    // レイアウト
    private ListView listView;
    private Button copyButton;
    private Button mergeButton;
    private ItemListAdapter2 detailAdapter;
    private ItemListAdapter2 listAdapter;
    private View detailView;

    // 現在の選択(ボタン表示用)
    private GardenItem selectedItem = null;
    /**
     * copyColor is the source item's seed and mergeColor is the bitwise OR of both seeds; both are
     * 0 while no crystal is selected.
     */
    private int     copyColor  = 0;
    private int     mergeColor = 0;

    /**
     * Each bitmap is drawn into through its own canvas and reused on every preview update; bounds
     * always covers the whole bitmap.
     */
    private Bitmap  copyBitmap;
    private Bitmap  mergeBitmap;
    private Canvas  copyCanvas;
    private Canvas  mergeCanvas;
    private Rect    bounds = new Rect();
    private Paint   paint = new Paint();

    /**
     * A missing extra yields 0, which initialize treats as no item and closes the screen.
     */
    public static int getItemId(Intent intent) {
        return intent.getIntExtra("item_id", 0);
    }
    public static void putItemId(Intent intent, int intValue) {
        intent.putExtra("item_id", intValue);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.color_copy);
        // Set before the early-exit checks so that every finish before a save reports a cancel.
        setResult(RESULT_CANCELED);

        if (!GameState.isInitialized()) {
            finish();
            return;
        }
        initialize();
    }

    /** 初期化を行う */
    private void initialize() {
        Intent intent  = getIntent();
        GameState gs  = GameState.getInstance(this);

        // タイトルバーを設定する
        TitleBar.hideMenu(this);

        // アイテムIDを受け取ってアイテムデータを取り出す
        int itemId = getItemId(intent);
        if (itemId == 0) {
            finish();
            return;
        }
        // A uid that is not in the warehouse also closes the screen, so later code can rely on
        // item being non-null.
        item = gs.itemWarehouse.getItemByUid(itemId);
        if (item == null) {
            finish();
            return;
        }

        // 元アイテムの表示
        detailAdapter = new ItemListAdapter2(this, R.layout.listitem_item_ex, null);
        detailView  = detailAdapter.inflateView(null, (ViewGroup)findViewById(R.id.linearLayoutItemDetail), true);
        detailAdapter.bindItem(item, (DrawViewHolder)detailView.getTag(), 0, detailView, (ViewGroup)findViewById(R.id.linearLayoutItemDetail));

        ((DrawViewHolder)detailView.getTag()).leftButton.setVisibility(View.GONE);
        detailView.setBackgroundColor(0x00000000);
        detailView.setVisibility(View.VISIBLE);

        // 材料となる結晶アイテムのリストを取り出す
        coloringCrystals = gs.itemWarehouse.getItemsOfType(GardenItem.ItemId.COLORING_CRYSTAL);
        // Removes the source item from the candidates so it cannot be chosen as its own target; if
        // the source is not a crystal, nothing is removed.
        coloringCrystals.remove(item);

        // リストビューを生成する
        listAdapter = new ItemListAdapter2(this, R.layout.listitem_item_ex, coloringCrystals);
        listView = (ListView) findViewById(R.id.listViewItem);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // コピーする結晶がなければメッセージ表示
        if (coloringCrystals.size() == 0) {
            String msg = AppUtils.formatStringResourceArg(this,
                    R.string.dye_color_no_have_item,
                    ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.COLORING_CRYSTAL));
            AppUtils.showToastShort(this, msg, 0);
        }
        // ボタンの初期化
        copyButton  = (Button)findViewById(R.id.buttonCopy);
        mergeButton = (Button)findViewById(R.id.buttonMerge);

        // ビットマップの生成
        Drawable d = getResources().getDrawable(R.drawable.obj000_0);
        // The preview side is 75% of the drawable's intrinsic width, e.g. a 64 px wide drawable
        // gives 48 x 48 bitmaps.
        int size = (int)(d.getIntrinsicWidth() * 0.75d);
        copyBitmap  = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        mergeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        copyCanvas  = new Canvas(copyBitmap);
        mergeCanvas = new Canvas(mergeBitmap);
        bounds.set(0, 0, copyBitmap.getWidth(), copyBitmap.getHeight());
        // INVALID_POSITION draws both previews black and leaves both buttons disabled until a row
        // is tapped.
        updatePreview(ListView.INVALID_POSITION);

        return;
    }

    /** {@inheritDoc} */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        // 選択したアイテムの着色値を求める
        updatePreview(position);
    }

    /**
     * Canvasにプレビューを書き出してボタンに設定
     *
     * @param position 結晶リストに対する選択位置
     */
    private void updatePreview(int position) {

        boolean enabled = false;
        if (position != ListView.INVALID_POSITION) {
            enabled = true;

            selectedItem = listAdapter.getItem(position);
            copyColor    = item.seed;
            // The OR only adds bits, e.g. item seed 0xFF0000 with crystal seed 0x0000FF gives
            // 0xFF00FF.
            mergeColor   = item.seed | selectedItem.seed;
        } else {
            copyColor  = 0;
            mergeColor = 0;
        }
        copyButton.setEnabled(enabled);
        mergeButton.setEnabled(enabled);

        // The alpha byte is forced to 0xFF so the preview is always opaque; a zero color paints
        // black.
        paint.setColor(0xFF000000 | copyColor);
        copyCanvas.drawRect(bounds, paint);

        paint.setColor(0xFF000000 | mergeColor);
        mergeCanvas.drawRect(bounds, paint);

        // A new BitmapDrawable wraps the same bitmap on each call, and setting it again makes the
        // button show the newly painted pixels.
        copyButton.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(copyBitmap), null, null);
        mergeButton.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(mergeBitmap), null, null);
    }

    /** コピーしたデータを保存する */
    private void saveColor(int newColor) {
        // The new value goes onto the selected crystal, not the source item, and that crystal is
        // saved under the STATUS category before the OK result is set.
        selectedItem.seed = newColor;
        ItemDatabase.saveItem(this, ItemDatabase.ItemCategory.STATUS, selectedItem);

        setResult(RESULT_OK);
        finish();
    }

    /** {@inheritDoc} */
    public void onClick(View view) {

        // The base handler runs for every click, before the selection and foreground checks.
        super.onClick(view);

        // アイテムが無い場合は処理しない
        if (selectedItem == null) {
            return;
        }
        // フォアグランドチェック
        if (!checkForeground()) {
            return;
        }

        // イベントによって処理を振り分け
        int ifid = view.getId();
        switch (ifid) {
        case R.id.buttonCopy:
            saveColor(copyColor);
            break;

        case R.id.buttonMerge:
            saveColor(mergeColor);
            break;
        }

        return;
    }
}
