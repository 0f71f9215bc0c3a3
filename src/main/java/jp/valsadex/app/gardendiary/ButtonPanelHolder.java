/*
 * View holder for an item row: several text fields, a button, a container, a display mode, the
 * ItemInfo it shows, and a shared bitmap and canvas for drawing.
 */
package jp.valsadex.app.gardendiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * アイテム個別Button表示用ViewHolder
 */
class ButtonPanelHolder {

    TextView title;
    TextView subtitle;
    TextView amount;

    TextView price;
    TextView count;
    TextView total;

    ImageButton button;

    /**
     * 表示モード
     */
    int mode;

    ItemInfo model;

    View container;

    /**
     * 描画共通で使うものまとめ
     */
    Bitmap bitmap;
    Canvas canvas;
}
