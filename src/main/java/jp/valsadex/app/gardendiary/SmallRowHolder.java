/*
 * Holds an icon with a title and a subtitle for one small list row.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * リストの一行分のView
 */

class SmallRowHolder {
    ImageView icon;

    TextView title;

    TextView subtitle;
}
