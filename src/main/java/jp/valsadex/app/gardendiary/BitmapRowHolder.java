/*
 * Holds an icon, a label, and a bitmap with the canvas that draws into it, for one list row.
 */
package jp.valsadex.app.gardendiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.TextView;

class BitmapRowHolder {
    ImageView icon;
    TextView label;
    Bitmap bitmap;
    Canvas canvas;
}
