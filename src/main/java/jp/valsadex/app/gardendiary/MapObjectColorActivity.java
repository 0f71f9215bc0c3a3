/*
 * Lets the player recolor one map object's two colors, geneA and geneB, by assigning "color stone"
 * items from the warehouse to two slots. onCreate checks that GameState is ready, then initViews
 * builds the item list, the two slot toggles, the preview bitmaps and the color wheel popup. Each
 * list tap in onItemClick updates position1/position2 and color1/color2 for the active colorSlot,
 * and refreshPreview redraws the icon and both swatches. Save shows a confirmation dialog; only a
 * "yes" reaches saveColors, which writes the colors back and deletes the items used. A rainbow
 * crystal item opens the color wheel, which edits that item's seed directly.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class MapObjectColorActivity extends CheckableForegroundActivity implements
        AdapterView.OnItemClickListener, MessageDialog.ResultListener, BasePopup.DismissListener,
        ColorWheelPopup.ColorChangeListener {

    /**
     * Reads the map cell index the caller stored under "parts_xy"; if the extra is missing, cell
     * index 0 is used.
     */
    public static int getPartsXy(Intent intent) {
        return intent.getIntExtra("parts_xy", 0);
    }

    /**
     * Counterpart of getPartsXy; the caller must set it before starting this activity, since
     * initViews resolves the edited cell from it.
     */
    public static void setPartsXy(Intent intent, int partsXy) {
        intent.putExtra("parts_xy", partsXy);
    }

    /**
     * The order matters: the adapter, the preview bitmaps, parts and the ImageView must all exist
     * before refreshPreview runs near the end.
     */
    private void initViews() {
        // アイテムリストを更新
        ArrayList<GardenItem> itemList = GameState.getInstance(this).itemWarehouse
                .getItemsByType(ItemInfo.ItemCategory.COLOR_STONE);

        // 着色できるアイテムが１つも無い場合は通知
        if (itemList.size() == 0) {
            // The screen still opens with an empty list; both slots then keep the object's current
            // colors.
            AppUtils.showToastLong(this, R.string.dye_color_no_have_coloring_item,
                    Toast.LENGTH_SHORT);
        }

        listView = (ListView) findViewById(R.id.listViewColor);

        uItemAdapter = new SelectableListAdapter(this, R.layout.listitem_item_ex, itemList);
        listView.setAdapter(uItemAdapter);
        listView.setOnItemClickListener(this);

        toggleColor1 = (ToggleButton) findViewById(R.id.toggleButtonColor1);
        toggleColor2 = (ToggleButton) findViewById(R.id.toggleButtonColor2);
        // Slot 1 starts active, matching the initial colorSlot of COLOR1.
        toggleColor1.setChecked(true);
        toggleColor2.setChecked(false);
        updateToggles();

        gardenData = GardenMap.getInstance(this);
        // The initial slot colors are the object's current colors, so an empty slot means "keep
        // the original color".
        parts = gardenData.cellAtIndex(getPartsXy(getIntent()));

        // 初期値
        color1 = parts.mapObject.geneA;
        color2 = parts.mapObject.geneB;

        // 描画
        partsRenderer = IconSheet.getInstance(this);

        // アイコンサイズ
        Drawable dr = this.getResources().getDrawable(R.drawable.obj000_0);
        // The icon size comes from one drawable's intrinsic width, and the preview bitmap is
        // square at that size.
        awid = dr.getIntrinsicWidth();
        curFrame.set(0, 0, awid, awid);

        // （変化後）アイコン
        bitmap = Bitmap.createBitmap(awid, awid, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // （編集状態）見本
        int sampID = (int) (awid * 0.75);
        sbitmap1 = Bitmap.createBitmap(sampID, sampID, Bitmap.Config.ARGB_8888);
        sbitmap2 = Bitmap.createBitmap(sampID, sampID, Bitmap.Config.ARGB_8888);
        scanvas1 = new Canvas(sbitmap1);
        scanvas2 = new Canvas(sbitmap2);

        sampFrame.set(0, 0, sbitmap1.getWidth(), sbitmap1.getHeight());
        // Each toggle shows its swatch bitmap as its top drawable; refreshPreview later paints
        // into the same bitmaps through scanvas1/scanvas2.
        toggleColor1.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(sbitmap1),
                null, null);
        toggleColor2.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(sbitmap2),
                null, null);

        // プレビューイメージビュー
        imageView = (ImageView) findViewById(R.id.imageViewIcon);

        // プレビューリフレッシュ
        refreshPreview();

        // 色選択ポップアップ
        colorPopup = new ColorWheelPopup(this, R.layout.popup_color);
        colorPopup.setDismissListener(this);
    }

    GardenMap gardenData;
    ToggleButton toggleColor1, toggleColor2;
    private ListView listView;
    private SelectableListAdapter uItemAdapter;
    /**
     * These are list rows assigned to slot 1 and slot 2; -1 means no item is used and the slot
     * keeps the object's original color.
     */
    int position1 = -1, position2 = -1;
    private IconSheet partsRenderer;
    MapCell parts;
    private int awid, color1, color2;
    private Bitmap bitmap, sbitmap1, sbitmap2;
    private Canvas canvas, scanvas1, scanvas2;
    private ImageView imageView;
    private Rect curFrame = new Rect(), sampFrame = new Rect();
    private Paint paint = new Paint();
    private ColorWheelPopup colorPopup;
    /**
     * The rainbow crystal item currently being edited by the color wheel; onItemClick sets it
     * before the popup is shown.
     */
    private GardenItem gobj;

    /**
     * Slot 1's row is marked through setSelectedPosition2 and slot 2's row through
     * setHighlightPosition, so the list shows which item fills which slot.
     */
    private void refreshPreview() {
        uItemAdapter.setSelectedPosition2(position1);
        uItemAdapter.setHighlightPosition(position2);
        uItemAdapter.notifyDataSetChanged();

        // プレビュー描画
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        partsRenderer.drawIcon(canvas, parts.mapObject.typeId, curFrame,
                color1, color2);
        imageView.setImageBitmap(bitmap);

        // （編集状態）見本
        paint.setColor(color1);
        scanvas1.drawRect(sampFrame, paint);
        paint.setColor(color2);
        scanvas2.drawRect(sampFrame, paint);
    }

    private void showSaveDialog() {
        MessageDialog dlg = new MessageDialog(0);
        // Counts the items that saving will consume, from 0 to 2; for example, position1 = 3 and
        // position2 = -1 gives 1.
        int count = (position1 == -1) ? 0 : 1;
        count = (position2 == -1) ? count : count + 1;
        dlg.setMessage(AppUtils.formatIntResource(this, R.string.garden_color_save_dialog_format,
                count));
        dlg.setStyle(MessageDialog.DialogStyle.NORMAL);
        // Request code 0 passed to the constructor is the code that onDialogResult checks before
        // saving.
        dlg.show(this, this);
    }

    private void saveColors() {
        // 色情報を適用
        parts.mapObject.geneA = color1;
        parts.mapObject.geneB = color2;
        // The object's colors are written before the items are consumed, and the cell's view is
        // refreshed with the new genes.
        parts.refreshView(this);

        // 使用済みチェックを調整
        GameState gsobj = GameState.getInstance(this);
        // Only slots that hold an item consume it; a slot at -1 deletes nothing.
        if (position1 != -1) {
            gsobj.itemWarehouse.deleteItem(uItemAdapter.getItem(position1),
                    true);
        }
        if (position2 != -1) {
            gsobj.itemWarehouse.deleteItem(uItemAdapter.getItem(position2),
                    true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the game state is gone when a child screen returns, this screen closes instead of
        // working on stale data.
        super.onActivityResult(requestCode, resultCode, data);
        if (!GameState.isInitialized())
            finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored unless checkForeground passes.
        if (!checkForeground())
            return;
        ToggleButton v1, v2;

        switch (v.getId()) {
            case R.id.buttonCancel:
                // 保存しないで終了
                finish();
                break;
            case R.id.buttonSave:
                showSaveDialog();
                break;
            // The pressed toggle's new state decides the other's: the other is set to the
            // opposite, so exactly one slot stays checked.
            case R.id.toggleButtonColor1:
                // 編集対象切り替え
                v1 = toggleColor1;
                v2 = toggleColor2;
                // colorSlot is set whether or not the toggle ended up checked.
                colorSlot = ColorSlot.COLOR1;
            {
                boolean checked = v1.isChecked();
                v2.setChecked(!checked);
                updateToggles();
            }
                break;
            case R.id.toggleButtonColor2:
                // 編集対象切り替え
                v1 = toggleColor2;
                v2 = toggleColor1;
                colorSlot = ColorSlot.COLOR2;
            {
                boolean checked = v1.isChecked();
                v2.setChecked(!checked);
                updateToggles();
            }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * 着色する場所を選択するタブボタンの状態を更新
     */
    public void updateToggles() {
        // Each toggle is enabled only while the other one is checked, so the active slot cannot be
        // turned off by tapping it again.
        boolean c1 = toggleColor1.isChecked();
        boolean c2 = toggleColor2.isChecked();

        // 選択中のボタンは押せないようにする
        toggleColor1.setEnabled(c2);
        toggleColor2.setEnabled(c1);

        // 色の更新
        int col32 = getResources().getColor(
                c1 ? R.color.toggle_title_selected : R.color.toggle_title_unselected);
        toggleColor1.setTextColor(col32);
        col32 = getResources().getColor(
                c2 ? R.color.toggle_title_selected : R.color.toggle_title_unselected);
        toggleColor2.setTextColor(col32);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result defaults to cancelled; only a confirmed save in onDialogResult sets
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        if (!GameState.isInitialized()) {
            finish();
            return;
        }

        this.setContentView(R.layout.map_object_color);

        initViews();
    }

    /**
     * Stores the wheel color in the crystal's seed. If that same item fills either slot, the slot
     * color follows it and the preview is redrawn; otherwise only the item changes.
     */
    @Override
    public void onColorChanged(int colorCode) {
        // パレット設定
        gobj.seed = colorCode;
        boolean v = false;

        if ((position1 != -1) && (uItemAdapter.getItem(position1) == gobj)) {
            color1 = colorCode;
            v = true;
        }
        if ((position2 != -1) && (uItemAdapter.getItem(position2) == gobj)) {
            color2 = colorCode;
            v = true;
        }

        if (v) {
            uItemAdapter.notifyDataSetChanged();
            refreshPreview();
        }
    }

    // 保存確認ダイアログの結果
    @Override
    public void onDialogResult(int requestCode, int resultId) {
        switch (requestCode) {
            case 0:
                if (resultId == R.id.buttonYes) {
                    // 「はい」
                    saveColors();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
        }
    }

    @Override
    public void onDismissed() {
        // Persists the crystal's edited seed once the wheel closes; gobj is the item set when the
        // popup was opened.
        ItemDatabase.saveItem(this, ItemDatabase.ItemCategory.STATUS, gobj);
    }

    // 色を選択した
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

        GardenItem g = uItemAdapter.getItem(position);
        boolean done = false;

        switch (colorSlot) {
            case COLOR1:
                // 色１の選択スロットを更新する
                if (position2 == position) {
                    done = true;
                    // 色の交換
                    switch (swapMode) {
                        case SWAP_COLOR:
                            // 色の交換
                            position2 = position1;
                            // Slot 2 takes the row that slot 1 held; if that row isn't checked,
                            // for example because slot 1 was empty, it falls back to the original
                            // color B.
                            color2 = (listView.isItemChecked(position2)) ? uItemAdapter
                                    .getItem(position2).seed : parts.mapObject.geneB;

                            // The tapped row is forced back to checked so it counts for slot 1,
                            // whatever the tap did to its check state.
                            listView.setItemChecked(position, true);
                            position1 = position;
                            color1 = (listView.isItemChecked(position1)) ? uItemAdapter
                                    .getItem(position1).seed : parts.mapObject.geneA;
                            break;
                        case OTHER_COLOR_UNSELECTED:
                            // もう一方の色の選択を解除
                            listView.setItemChecked(position, false);
                            color2 = parts.mapObject.geneB;
                            position2 = -1;
                            break;
                    }
                }
                else if (listView.isItemChecked(position)) {
                    done = true;
                    // 選択色を変更
                    if (position1 != -1) {
                        // 以前選択されていたチェックを外す
                        listView.setItemChecked(position1, false);
                    }
                    color1 = g.seed;
                    position1 = position;
                }
                break;
            case COLOR2:
                // 色２の選択スロットを更新する
                if (position1 == position) {
                    done = true;
                    // 色の交換
                    switch (swapMode) {
                        case SWAP_COLOR:
                            // 色の交換
                            position1 = position2;
                            // This mirrors the slot 1 swap: slot 1 inherits slot 2's previous row,
                            // or the original color A when that row isn't checked.
                            color1 = (listView.isItemChecked(position1)) ? uItemAdapter
                                    .getItem(position1).seed : parts.mapObject.geneA;
                            listView.setItemChecked(position, true);
                            position2 = position;
                            color2 = (listView.isItemChecked(position2)) ? uItemAdapter.getItem(
                                    position2).seed : parts.mapObject.geneB;
                            break;
                        case OTHER_COLOR_UNSELECTED:
                            // もう一方の色の選択を解除
                            listView.setItemChecked(position, false);
                            color1 = parts.mapObject.geneA;
                            position1 = -1;
                            break;
                    }
                }
                else if (listView.isItemChecked(position)) {
                    done = true;
                    // 選択色を変更
                    if (position2 != -1) {
                        // 以前選択されていたチェックを外す
                        listView.setItemChecked(position2, false);
                    }
                    color2 = g.seed;
                    position2 = position;
                }
                break;
        }

        // Reached when the tapped row is unchecked after the tap and isn't the other slot's row.
        // The active slot reverts to the object's original color.
        if (!done) {
            switch (colorSlot) {
                case COLOR1:
                    // 選択色を変更
                    color1 = parts.mapObject.geneA;
                    position1 = -1;
                    break;
                case COLOR2:
                    // 選択色を変更
                    color2 = parts.mapObject.geneB;
                    position2 = -1;
                    break;
            }
        }
        refreshPreview();

        // The wheel opens only for a rainbow crystal row that is still checked after the slot
        // handling, starting from that item's current seed.
        if ((g != null) && listView.isItemChecked(position)
                && g.info.matchesItemId(GardenItem.ItemId.RAINBOW_COLORED_CRYSTAL)) {
            // 虹色水晶玉なら
            gobj = g;
            colorPopup.setColorListener(this, g.seed);
            colorPopup.showAtBottom(listView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Chooses what a tap does on the row already assigned to the other slot.
     */
    enum SwapMode {
        OTHER_COLOR_UNSELECTED, SWAP_COLOR
    }

    enum ColorSlot {
        COLOR1, COLOR2
    }

    /**
     * Fixed at SWAP_COLOR in this class.
     */
    private SwapMode swapMode = SwapMode.SWAP_COLOR;

    /**
     * The slot that list taps assign to; the toggle clicks switch it.
     */
    ColorSlot colorSlot = ColorSlot.COLOR1;

}
