/*
 * A custom view that draws a movable window of mapColumns × mapRows cells from a GardenMap. Each
 * onDraw composes terrain, object icons and status overlays into an offscreen bitmap with 32
 * pixels per cell, then scales it into a centered square. A touch drag shifts the visible window
 * by whole cells. A touch-up without a cell shift selects the cell under the finger. Selections
 * and redraws are reported to the hosting MapEditActivity through Handler posts. setMapData must
 * run before the first draw, because onDraw reads gardenMap and workCanvas; an optional minimap
 * bitmap receives one pixel per drawn cell.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

/**
 * Graphical view on Map.
 * 
 */
public class MapView extends View {
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private static Bitmap.Config pixelConfig = Bitmap.Config.ARGB_8888;

    Context appContext;
    /**
     * Posting through this handler runs editor callbacks after the current draw or touch handling
     * returns, rather than inside it.
     */
    private Handler handler = new Handler();
    private Bitmap partsSheet, objectSheet, objectCheckedSheet, selectorSheet, notMyPlaceSheet,
            notCheckedSheet, sickSheet, infoSheet, hatenaSheet, houseSheet, waterSheet, poisonSheet;
    private IconSheet partsRenderer;

    /**
     * This is the height of the terrain sheet. Tiles are cut from it at 32-pixel steps with this
     * width and height.
     */
    private int tileSize;
    /**
     * The top-left map cell of the window, not counting a drag in progress; handleTouchUp folds
     * the drag into it.
     */
    private Point origin = new Point();
    private Point originBackup = new Point();
    /**
     * The selected cell in map coordinates, not window coordinates.
     */
    public Point selectPoint = new Point(0, 0);
    private PointF scaledOffset = new PointF();
    private PointF dragDelta = new PointF();
    private PointF lastTouch = new PointF();
    /**
     * The number of whole cells the finger has moved since touch down, positive when it moves left
     * or up.
     */
    private Point dragCellOffset = new Point();
    private Point prevDragCellOffset = new Point();
    /**
     * These stay zero until setMapData; while zero, onSizeChanged skips the cell size calculation.
     */
    private int mapColumns = 0, mapRows = 0;
    /**
     * The screen pixels per cell inside viewRect, used to turn touch positions into cells.
     */
    private int cellWidth, cellHeight;
    private Bitmap workBitmap = null;
    private Canvas workCanvas = null;
    GardenMap gardenMap = null;
    MapEditActivity editor;
    private Rect partRect = new Rect();
    private Rect destRect = new Rect();
    private Rect workRect = new Rect();
    /**
     * The square on screen, centered in the view, where the offscreen bitmap is scaled.
     */
    private Rect viewRect = new Rect();
    private Paint bitmapPaint = new Paint();
    private Paint outlinePaint = new Paint();
    private Bitmap miniMapBitmap = null;
    private float touchX, touchY;
    private boolean touchLocked = false;
    private boolean touching = false;
    private int mapAreaWidth, mapAreaHeight;
    private PointF downPoint = new PointF();
    private boolean dirty = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // コンテキストチェック
        if (appContext == null) {
            return;
        }

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // Includes the drag offset, so the window scrolls live while dragging before origin is
        // committed.
        mapX = getMapX();

        mapY = getMapY();

        long nMillis = AppUtils.currentTimeMillis();
        // Two animation clocks: pattern flips every half second and bounce every second. Example:
        // at 1250 ms past a whole second, 250 < 500 gives pattern 1, and 1250 ≥ 1000 gives bounce
        // true, so the icon top moves 2 pixels down.
        int pattern = (nMillis % 1000) >= 500 ? 0 : 1;
        boolean bounce = (nMillis % 2000) >= 1000;

        for (int j = 0; j < mapRows; ++j) {
            for (int i = 0; i < mapColumns; ++i) {
                // ゲームデータ上の座標
                int x = mapX + i;
                int y = mapY + j;

                MapCell parts = gardenMap.cellAt(x, y);
                // The minimap is updated only for the cells currently in view, as they are drawn.
                if (miniMapBitmap != null) {
                    miniMapBitmap.setPixel(x, y, gardenMap.colorAt(x, y));
                }
                // 地形イメージを描画
                int idx = parts.typeId;
                boolean isMyFarm = gardenMap.isConnected(x, y);
                if (!isMyFarm) {
                    // Cells not connected to the player's land draw tile 0 and skip their object.
                    idx = 0;
                }
                int size = tileSize;
                // Tile idx starts at x = idx × 32; for example, idx 3 reads from x 96 to 96 +
                // tileSize.
                partRect.set(idx * 32, 0, idx * 32 + size, size);

                // Destinations use a fixed 32-pixel grid in the work bitmap, whatever the screen
                // size; scaling to the screen happens once at the end.
                destRect.set(i * 32, j * 32, i * 32 + size, j * 32 + size);

                workCanvas.drawBitmap(partsSheet, partRect, destRect, bitmapPaint);
                if (isMyFarm && (parts.mapObject != null)) {
                    // 動体オブジェクトのみ、アニメーション
                    if (parts.mapObject.data.flagDynamic && !parts.mapObject.isRestingAt(hour)) {
                        if (bounce) {
                            destRect.top += (2 * pattern);
                        }
                        else {
                            destRect.left -= (2 * pattern);
                            destRect.right += (2 * pattern);
                        }
                    }
                    partsRenderer.drawIcon(workCanvas, parts.mapObject.typeId, destRect,
                            parts.mapObject.geneA, parts.mapObject.geneB);
                    // Undoes the shift so that the overlays below use the cell's unshifted rect.
                    if (parts.mapObject.data.flagDynamic && !parts.mapObject.isRestingAt(hour)) {
                        if (bounce) {
                            destRect.top -= (2 * pattern);
                        }
                        else {
                            destRect.left += (2 * pattern);
                            destRect.right -= (2 * pattern);
                        }
                    }
                }
                // 病気アイコンを描画
                if ((parts.mapObject != null) && parts.mapObject.isDisease()) {
                    partRect.set(0, 0, size, size);
                    workCanvas.drawBitmap(sickSheet, partRect, destRect, bitmapPaint);
                }
                // 発見情報アイコンを描画
                if (parts.isSearching() && parts.isDowsing()) {
                    Bitmap bmp = infoSheet;
                    boolean drawIcon = false;

                    // TREASURE falls through into PLANT_CLOP, so both show the question-mark
                    // sheet.
                    switch (parts.groundType) {
                        case TREASURE:
                            drawIcon = true;
                        case PLANT_CLOP:
                            drawIcon = true;
                            bmp = hatenaSheet;
                            break;
                        case DUNGEON:
                            // 洞窟が埋まって無いなら「！」
                            bmp = infoSheet;
                            drawIcon = ((parts.mapObject == null) || !parts.mapObject.isType(MapObjectData.ObjectType.DUNGEONS_GATE));
                            break;
                        case STABLE_GROUND: // 建物の予兆
                            // 建物が建っていないなら「家」
                            bmp = houseSheet;
                            drawIcon = ((parts.mapObject == null) || !parts.mapObject
                                    .isType(MapObjectData.ObjectType.STORAGE));
                            break;
                        case WATER:
                            // 井戸が建っていない、又は井戸じゃないなら「水」
                            bmp = waterSheet;
                            drawIcon = ((parts.mapObject == null) || !parts.mapObject
                                    .isType(MapObjectData.ObjectType.WELL));
                            break;
                        case DRAGON_VEIN:
                            // 竜脈
                            bmp = infoSheet;
                            drawIcon = true;
                            break;
                        case POISON: // 土地が汚染されている予兆
                            drawIcon = true;
                            bmp = poisonSheet;
                            break;
                        default:
                            break;
                    }

                    if (drawIcon) {
                        // アイコンを描画
                        partRect.set(0, 0, size, size);
                        workCanvas.drawBitmap(bmp, partRect, destRect, bitmapPaint);
                    }
                }
                // 自分の土地ではない
                if (!parts.isSearching()) {
                    partRect.set(0, 0, size, size);
                    workCanvas.drawBitmap(notMyPlaceSheet, partRect, destRect, bitmapPaint);
                }
                // 未探索の土地
                if (!parts.isDowsing()) {
                    partRect.set(0, 0, size, size);
                    workCanvas.drawBitmap(notCheckedSheet, partRect, destRect, bitmapPaint);
                }
                // 選択位置かどうか
                if ((selectPoint.x == x) && (selectPoint.y == y)) {
                    partRect.set(0, 0, size, size);
                    workCanvas.drawBitmap(selectorSheet, partRect, destRect, bitmapPaint);
                }
            }
        }
        // 作業用ビットマップを描画リソースへ合成
        canvas.drawBitmap(workBitmap, workRect, viewRect, bitmapPaint);
        // Every draw posts an editor refresh.
        notifyEditorChanged();
    }

    /**
     * The top-left cell of the last drawn frame, including any drag offset.
     */
    int mapX, mapY;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // サイズ変更時の処理
        mapAreaWidth = w;
        mapAreaHeight = h;

        // 幅と高さの小さい方に合わせる
        if (mapAreaWidth > mapAreaHeight) {
            mapAreaWidth = mapAreaHeight;
        }
        else {
            mapAreaHeight = mapAreaWidth;
        }
        // セルの幅と高さを再計算
        if ((mapColumns == 0) || (mapRows == 0)) {
            return;
        }
        cellWidth = mapAreaWidth / mapColumns;
        cellHeight = mapAreaHeight / mapRows;

        int clientX = (w / 2) - (mapAreaWidth / 2);
        int clientY = (h / 2) - (mapAreaHeight / 2);

        viewRect.set(clientX, clientY, clientX + mapAreaWidth, clientY + mapAreaHeight);
    }

    /**
     * Turns the finger's distance from downPoint into whole cells, truncated toward zero. Example:
     * downPoint.x 400, x 230 and cellWidth 80 give 170 / 80 = 2, so the window moves two columns
     * toward higher map x.
     */
    private void updateDrag(float x, float y) {

        dragDelta.x = ((x - lastTouch.x) * 1.5f);
        dragDelta.y = ((y - lastTouch.y) * 1.5f);

        lastTouch.x = x;
        lastTouch.y = y;

        prevDragCellOffset.x = dragCellOffset.x;
        prevDragCellOffset.y = dragCellOffset.y;

        dragCellOffset.x = (int) ((downPoint.x - x) / cellWidth);
        dragCellOffset.y = (int) ((downPoint.y - y) / cellHeight);

        // Redraws only when the cell offset changes, not on every pixel of movement.
        if ((prevDragCellOffset.x != dragCellOffset.x)
                || (prevDragCellOffset.y != dragCellOffset.y)) {
            this.invalidate();
        }
    }

    /**
     * The cast requires the host to be a MapEditActivity; if it fails, the exception is swallowed,
     * appContext stays null, and onDraw and onTouchEvent then do nothing.
     */
    private void init(Context context) {
        if (context == null) {
            return;
        }
        try {
            editor = (MapEditActivity) context;
            appContext = context.getApplicationContext();

            partsRenderer = IconSheet.getInstance(context);

            setFocusable(true);
            setFocusableInTouchMode(true);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Disables density scaling so the sheets keep their pixel sizes, which the 32-pixel
            // slicing depends on.
            options.inScaled = false;
            partsSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_parts, options);
            // 設置物・動体
            objectSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object, options);
            objectCheckedSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_c, options);
            // 選択カーソル
            selectorSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_selector, options);
            // 土地の状態アイコン類
            notMyPlaceSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_not_myplace, options);
            notCheckedSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_not_checked, options);
            sickSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_sick, options);
            infoSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_info, options);
            hatenaSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_hatena, options);
            houseSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_house, options);
            waterSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_water, options);
            poisonSheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.image_object_poison, options);

            tileSize = partsSheet.getHeight();
        }
        catch (ClassCastException e) {
        }
        catch (UnsupportedOperationException e) {
        }
    }

    /**
     * The selected coordinates are copied now, so the posted callback reports the selection as it
     * was at touch-up.
     */
    private void notifySelect(final MapCell cell) {
        final int newX = selectPoint.x;
        final int newY = selectPoint.y;

        Runnable refresher = new Runnable() {
            @Override
            public void run() {
                editor.onPartSelected(cell, newX, newY);
            }
        };
        handler.post(refresher);
    }

    private void notifyEditorChanged() {
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                // 編集画面をリフレッシュ
                editor.refreshViews();
            }
        };
        handler.post(updater);
    }

    /**
     * Commits the dragged position to origin before resetDrag zeroes the offset; the other order
     * would snap the view back. Selection happens only when the touch did not shift a whole cell.
     */
    private void handleTouchUp(float cx, float cy) {
        // 途中でスライドしたままかもしれないので、ドラッグのオフセットを加えた最終的な原点を再取得
        origin.x = getMapX();
        origin.y = getMapY();

        if ((dragCellOffset.x == 0) && (dragCellOffset.y == 0)) {
            if ((cx >= viewRect.left) && (cx < viewRect.right) &&
                    (cy >= viewRect.top) && (cy < viewRect.bottom)) {
                // ドラッグが併発しておらず、マップビューの範囲よりは確実に内側でのタッチアップの場合、選択セルの更新を試みる
                int x = AppUtils.clampIndex((int) ((cx - viewRect.left) / cellWidth), 0, mapColumns);
                int y = AppUtils.clampIndex((int) ((cy - viewRect.top) / cellHeight), 0, mapRows);

                int oldX = selectPoint.x;
                int oldY = selectPoint.y;

                // セル座標を更新
                selectPoint.x = origin.x + x;
                selectPoint.y = origin.y + y;

                notifySelect(getSelectParts());
            }
        }
        // スクロール用変数を原点へ戻す
        resetDrag();

        notifyEditorChanged();
    }

    /**
     * Clears all drag state and redraws, so the window falls back to origin alone.
     */
    private void resetDrag() {
        markDirty();
        dragCellOffset.set(0, 0);
        prevDragCellOffset.set(0, 0);
        dragDelta.set(0f, 0f);
        lastTouch.set(0f, 0f);
        this.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before init succeeds or setMapData supplies a map, touches go to the default View
        // handling.
        if ((appContext == null) || (gardenMap == null)) {
            return super.onTouchEvent(event);
        }

        if (!touchLocked) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            touchX = event.getX();
            touchY = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL fall through to default after clearing touching; the second switch
                // then handles them separately.
                case MotionEvent.ACTION_UP:
                    touching = false;
                default:
                    break;
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    resetDrag();
                    downPoint.x = touchX;
                    downPoint.y = touchY;
                    break;
                case MotionEvent.ACTION_UP:
                    handleTouchUp(touchX, touchY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateDrag(touchX, touchY);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    resetDrag();
                    break;
            }

            // Every event is consumed while touches are unlocked, so the view keeps receiving the
            // rest of the gesture.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * The dragged column is bounded by AppUtils.clampIndex between 0 and gardenMap.width −
     * mapColumns + 1.
     */
    private int getMapX() {
        return AppUtils.clampIndex(origin.x + dragCellOffset.x, 0, gardenMap.width - mapColumns
                + 1);
    }

    private int getMapY() {
        return AppUtils.clampIndex(origin.y + dragCellOffset.y, 0, gardenMap.height - mapRows + 1);
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * 描画を行う領域をセットする
     * 
     * @param x X座標・セル数
     * @param y Y座標・セル数
     * @param columns 幅のセル数
     * @param rows 高さのセル数
     * @param gardenData2 マップデータ
     */
    public void setMapData(int x, int y, int columns, int rows, GardenMap gardenData2) {
        // The selection is left unchanged. The work bitmap is rebuilt at 32 pixels per cell and
        // the previous one is recycled.
        origin.x = x;
        origin.y = y;

        mapColumns = columns;
        mapRows = rows;

        gardenMap = gardenData2;

        // ビットマップ初期化
        if (workBitmap != null) {
            workBitmap.recycle();
            workBitmap = null;
            workCanvas = null;
        }
        // Example: 9 × 9 cells give a 288 × 288 bitmap.
        workBitmap = Bitmap.createBitmap(32 * columns, 32 * rows, pixelConfig);
        workCanvas = new Canvas(workBitmap);
        workRect.set(0, 0, workBitmap.getWidth(), workBitmap.getHeight());

        AppUtils.logDebugObject(this,
                String.format("bmpWork(%dx%d) bmpParts(%dxx%d)", workBitmap.getWidth(),
                        workBitmap.getHeight(), partsSheet.getWidth(), partsSheet.getHeight()));
    }

    /** マップ上の視界左上の座標（タイル単位） */
    public Point getPos() {
        // Returns the view's own origin instance, so changes made by the caller move the window.
        return origin;
    }

    /** 選択パーツ */
    public MapCell getSelectParts() {
        return gardenMap.cellAt(selectPoint.x, selectPoint.y);
    }

    /** 選択座標・X */
    public int getSelectX() {
        return selectPoint.x;
    }

    /** 選択座標・Y */
    public int getSelectY() {
        return selectPoint.y;
    }

    /** ビューの高さ・セル数 */
    public int getViewHeight() {
        return mapRows;
    }

    /** ビューの幅・セル数 */
    public int getViewWidth() {
        return mapColumns;
    }

    /**
     * @param bitmap ミニマップ用のビットマップ
     */
    public void setMiniMapBitmap(Bitmap bitmap) {
        // Stored as given. onDraw writes pixels at map coordinates, so the bitmap must cover every
        // map cell that comes into view.
        miniMapBitmap = bitmap;
    }

}
