/*
 * Holds the icon and the name, detail and value texts for one list row.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ListView のアイテム分のデータクラス
 */
class ItemRowHolder {
    ImageView icon;
    TextView name;
    TextView detail;
    TextView value;
}
