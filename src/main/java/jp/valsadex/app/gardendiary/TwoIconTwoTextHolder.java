/*
 * Holds a left and a right icon, each with its own text view, for one row.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 2つのアイコンと文字列2つを表すViewHolder
 */
class TwoIconTwoTextHolder {
    ImageView leftIcon;
    TextView leftText;
    ImageView rightIcon;
    TextView rightText;
}
