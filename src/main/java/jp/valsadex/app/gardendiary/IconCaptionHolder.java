/*
 * Holds one icon image view and its caption text view.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * アイコンとキャプションを表すViewHolder
 */
class IconCaptionHolder {
    ImageView icon;
    TextView caption;
}
