/*
 * Holds a row's icon, its name, level, status and experience texts, and its progress bar.
 */
package jp.valsadex.app.gardendiary;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class ProgressRowHolder {
    ImageView icon;
    TextView name;
    TextView level;
    ProgressBar progress;
    TextView status;
    TextView exp;
}
