/*
 * Holds one icon image view and a name text view.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.TextView;

class IconNameHolder {
    ImageView icon;
    TextView name;
}
