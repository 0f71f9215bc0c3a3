/*
 * View holder for a GardenItem row: four image views, four texts, left and right buttons, a
 * container view, a display mode, and a shared bitmap with its canvas.
 */
package jp.valsadex.app.gardendiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class DrawViewHolder {

    /**
     * 描画共通で使うものまとめ
     */
    Bitmap bitmap;
    Canvas canvas;
    GardenItem model;

    ImageView icon;
    ImageView thumb;
    ImageView badge;
    ImageView photo;

    TextView title;
    TextView subtitle;
    TextView extra;
    TextView footer;

    ImageButton leftButton;
    ImageButton rightButton;

    View container;

    /**
     * 表示モード
     */
    int mode;
}
