/*
 * Holds one icon image view and a label text view.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.TextView;

class IconLabelHolder {
    ImageView icon;
    TextView label;
}
