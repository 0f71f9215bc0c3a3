/*
 * Holds views for a grid entry: an icon, a title, header and footer texts, arrays of labels, icons
 * and cells, a panel and a container, and a drawing bitmap with its canvas.
 */
package jp.valsadex.app.gardendiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class GridHolder {
    ImageView icon;

    TextView title;

    TextView[] labels;
    ImageView[] icons;
    View panel;

    TextView[] cells;

    View container;

    /**
     * 描画共通で使うものまとめ
     */
    Bitmap bitmap;
    Canvas canvas;

    TextView header;
    TextView footer;
}
