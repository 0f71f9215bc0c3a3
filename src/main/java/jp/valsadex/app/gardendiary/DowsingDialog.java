/*
 * Shows a dowsing result dialog for one garden map cell: a short fake progress animation first,
 * then a description of what the cell and its eight neighbours contain. show() copies the cell's
 * ground type and coordinates into a new instance and calls createDialog(). createDialog()
 * inflates the layout, starts a background thread that posts progress percentages, and binds a
 * Handler to the calling thread's Looper to apply them. When the Handler sees 100 it fills in the
 * text through buildFindSummary(), makes the dialog cancelable, reveals the close button and
 * notifies the OnFinishListener. Dismissal drops the stored context.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DowsingDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, View.OnClickListener {
    private boolean cancelled = false;
    /**
     * Called once, after the progress reaches 100 and the result text is shown.
     */
    public interface OnFinishListener {
        void onFinish();
    }

    public Context context;
    private OnFinishListener finishListener = null;
    private Dialog dialog;
    private View contentView;
    private ProgressBar progressBar;
    private ProgressBar circleProgressBar;
    private TextView descriptionView;
    private ImageView iconView;
    private Button closeButton;
    /**
     * Ground type and map coordinates of the dowsed cell, copied in show() before createDialog
     * runs.
     */
    private MapCell.GroundType foundType;
    private int column, row;

    /**
     * Counts the ground types other than NONE in the eight cells around (column, row), keyed by
     * ground type ordinal, and returns a single heading followed by one formatted line per type.
     * It returns an empty string when every neighbour is NONE. For example, two neighbours of one
     * type and one of another give the heading plus two lines with counts 2 and 1. It reads
     * context, so it has to run before onDismiss clears it.
     */
    private String buildFindSummary() {
        String description = "";
        GardenMap garden = GardenMap.getInstance(context);
        CounterMap findEx = new CounterMap();
        for (int i = -1; i <= 1; ++i)
            for (int j = -1; j <= 1; ++j) {
                // Skips the centre cell itself, since the main message already covers it.
                if (i == 0 && j == 0) continue;
                MapCell cell = garden.cellAt(column + j, row + i);
                if (cell.groundType == MapCell.GroundType.NONE) continue;
                findEx.addCount(cell.groundType.ordinal(), 1);
            }

        // The heading is added only before the first entry, so when no neighbour has ground there
        // is no heading either.
        for (int g : findEx.keySet()) {
            if (description.length() == 0) {
                description += context.getString(R.string.garden_dowsing_find_around);
            }
            description += String.format(context.
                            getString(R.string.garden_dowsing_find_around_format),
                    MapCell.getSecretName(context, MapCell.GroundType.values()[g]),
                    findEx.get(g));
        }
        return description;
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread, because createDialog
     * builds its Handler there.
     */
    public static void show(Activity activity, OnFinishListener finishListener, MapCell cell) {
        DowsingDialog dowseDialog = new DowsingDialog();
        dowseDialog.foundType = cell.groundType;
        dowseDialog.column = cell.mapX;
        dowseDialog.row = cell.mapY;
        Dialog dialog = dowseDialog.createDialog(activity, finishListener);
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    /**
     * The dialog starts non-cancelable with the icon and close button hidden, so the user cannot
     * leave until the progress thread finishes.
     */
    public Dialog createDialog(Context context, OnFinishListener finishListener) {
        AppUtils.logDebugRaw("LoadingDialog", "doLoadingDialog");
        this.finishListener = finishListener;
        this.context = context;
        this.dialog = new Dialog(context, R.style.CustomTheme_Dialog);

        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.dowsing, null);

        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.addContentView(this.contentView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        this.dialog.setCancelable(false);
        this.dialog.setOnCancelListener(this);
        this.descriptionView = (TextView)this.contentView.findViewById(R.id.textViewDescription);
        this.iconView = (ImageView)this.contentView.findViewById(R.id.imageViewIcon);
        this.iconView.setVisibility(View.GONE);
        this.closeButton = (Button)this.contentView.findViewById(R.id.buttonClose);
        this.closeButton.setOnClickListener(this);
        this.closeButton.setVisibility(View.GONE);
        this.dialog.setOnDismissListener(this);

        // Adjust dialog window size.
        double sizeWidth = this.dialog.getContext().getResources().getDisplayMetrics().widthPixels;
        // The window width is 95% of the screen width; for example, 1080 px gives 1026 px after
        // the int cast truncates.
        sizeWidth = sizeWidth * ((double)(95) / 100.0);
        WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
        layoutParams.width = (int)sizeWidth;
        this.dialog.getWindow().setAttributes(layoutParams);

        this.progressBar = (ProgressBar)this.contentView.findViewById(R.id.progressBar);
        this.circleProgressBar = (ProgressBar)this.contentView.findViewById(R.id.progressBarCircle);
        // A Handler created with no Looper argument runs handleMessage on the thread that called
        // createDialog, so view updates sent from the worker thread happen there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int progress = msg.getData().getInt("progress");
                progressBar.setProgress(progress);

                // the loading finished
                if (progress >= 100) {
                    // A NONE ground type selects the nothing-found string; any other type formats
                    // the found string with that type's secret name.
                    int messageIndex = (foundType == MapCell.GroundType.NONE ?
                            R.string.garden_dowsing_find_nothing :
                            R.string.garden_dowsing_format_find_something);
                    String description =
                        String.format(DowsingDialog.this.context.getString(messageIndex),
                                MapCell.getSecretName(DowsingDialog.this.context, foundType));
                    description += buildFindSummary();
                    descriptionView.setText(description);

                    dialog.setCancelable(true);
                    circleProgressBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.VISIBLE);

                    // Adjust dialog window size.
                    double sizeWidth = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
                    sizeWidth = sizeWidth * ((double)(95) / 100.0);
                    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                    layoutParams.width = (int)sizeWidth;
                    dialog.getWindow().setAttributes(layoutParams);

                    if (DowsingDialog.this.finishListener != null)
                        DowsingDialog.this.finishListener.onFinish();
                }
            }
        };

        // Raises the percentage by AppUtils.randomInt(5) every 40 ms, clamped to 0..100, and posts
        // each value to the Handler in a fresh Bundle under the key "progress".
        Thread thread = new Thread() {
            public void run() {
                AppUtils.logDebugRaw("LoadingDialog", "doLoadingDialog loding --------------------");
                int percent = 0;
                while (percent < 100) {
                    percent += AppUtils.randomInt(5);
                    percent = AppUtils.clampInt(percent, 0, 100);
                    Message msg = handler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putInt("progress", percent);
                    msg.setData(data);
                    handler.sendMessage(msg);

                    try {
                        // Interruption is ignored and the loop goes on to its next step.
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                    }
                }
                AppUtils.logDebugRaw("LoadingDialog", "doLoadingDialog load finished !!!!!!!!!!!!!!!!!!");
            }
        };
        thread.start();

        return this.dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.cancelled = true;
    }

    @Override
    public void onClick(View view) {
        // Only the close button dismisses the dialog, and it becomes visible only after
        // completion.
        if (view.getId() == R.id.buttonClose) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops the context reference once the dialog goes away.
        this.context = null;
    }
}
