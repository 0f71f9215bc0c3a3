/*
 * Shows the daily report summary. show2 builds the dialog, sets the layout and the close button,
 * attaches the caller's dismiss listener and shows it owned by the activity. onCreate then calls
 * populate, which builds the items with DailyReport.buildDailyReport. It then fills the summary
 * labels from DailyReport's static pastDays and totals, hides the progress bar, picks the sister's
 * message set and binds the list.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DailyReportDialog extends BaseDialog implements View.OnClickListener {
	private static int[] buttonIds = new int[] {
		R.id.buttonClose,
	};

	public DailyReportDialog(Context context) {
		super(context);
	}

	/**
	 * setContentLayout comes before showOwned, so the views exist when onCreate runs populate.
	 */
	public static DailyReportDialog show2(Activity activity, DialogInterface.OnDismissListener listener) {
		DailyReportDialog dialog = new DailyReportDialog(activity);
		dialog.setContentLayout(R.layout.daily_report);
		dialog.setClickListeners(buttonIds, dialog);
		dialog.setOnDismissListener(listener);
		dialog.showOwned(activity);

		return dialog;
	}
	ArrayList<ReportItem> items;

	DailyReportAdapter adapter;
	ListView listView;

	/**
	 * The labels read DailyReport's static fields after buildDailyReport has returned.
	 */
	private void populate() {
		items = DailyReport.buildDailyReport(context);

		// ラベル設定
		((TextView)findViewById(R.id.textViewDescSum)).setText(
				String.format(context.getString(R.string.report_format_cost_desc), DailyReport.pastDays));
		((TextView)findViewById(R.id.textViewSumGold)).setText(AppUtils.formatSignedNumber(DailyReport.gold_cost_total));
		((TextView)findViewById(R.id.textViewSumFood)).setText(AppUtils.formatSignedNumber(DailyReport.food_cost_total));

		// ProgressBar削除
		findViewById(R.id.progressBarReport).setVisibility(View.GONE);

		// プロフィール画像と、シスターのコメント
		int resMessage = (0 == items.size() ?
			R.array.daily_report_message_nothing:
			R.array.daily_report_message);
		// An empty report uses the daily_report_message_nothing array instead of
		// daily_report_message.
		CharacterViews.setViewCharImageTalk(contentView, R.drawable.image_dialog_sister, resMessage);

		// With no items, the ListView never gets an adapter, so only the labels and message show.
		if (0 == items.size()) {
			// 結果がないとき
			return;
		}
		// ListView要素設定
		adapter = new DailyReportAdapter(context, R.layout.listitem_daily_report, items);
		listView = (ListView)contentView.findViewById(R.id.listViewReport);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id) {
		case R.id.buttonClose:
			dismiss();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		populate();
	}
}
