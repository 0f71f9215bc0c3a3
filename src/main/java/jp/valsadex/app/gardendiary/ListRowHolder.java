/*
 * Holds one list row's name, price, count, total and amount texts, its icon, and three
 * LinearLayouts named row1, row2 and row3.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ListRowHolder {
    TextView name;

    TextView price;

    TextView count;

    TextView total;
    LinearLayout row2;

    TextView amount;
    LinearLayout row3;

    ImageView icon;
    LinearLayout row1;
}
