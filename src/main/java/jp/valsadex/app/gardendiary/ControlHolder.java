/*
 * View holder for a row with an icon, three texts, left and right buttons and an int state.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class ControlHolder {
    ImageView icon;
    TextView subtitle;
    TextView extra;
    TextView title;

    ImageButton leftButton;
    ImageButton rightButton;

    int state;
}
