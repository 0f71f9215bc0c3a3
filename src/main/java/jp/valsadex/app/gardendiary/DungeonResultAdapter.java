/*
 * Renders ObjectStats rows as debug dungeon results, reusing the generic fields. label is the name
 * and posX is a percentage. posY is shown as a one-decimal value, and count, score, level, bonus,
 * minValue and penalty go into two formatted strings. Rows whose posX fails
 * DebugAutoQuestService.isSuccessRate get the failed icon and a dark red background.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class DungeonResultAdapter extends ArrayAdapter<ObjectStats> {
	Context context;
	private DungeonManager dungeonManager;

	private int layoutRes;
	private LayoutInflater inflater;

	public DungeonResultAdapter(Context context, int textViewResourceId, List<ObjectStats> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.layoutRes = textViewResourceId;

		// inflater インスタンス化
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dungeonManager = DungeonManager.getInstance(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			// layout xml指定
			view = inflater.inflate(layoutRes, parent, false);

			ProgressRowHolder holder = new ProgressRowHolder();
			holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
			// 名前
			holder.name = (TextView) view.findViewById(R.id.textViewDungeonName);
			holder.level = (TextView) view.findViewById(R.id.textViewSuccessPercent);
			holder.exp = (TextView) view.findViewById(R.id.textViewFloorAverage);
			// lastdeadby
			holder.status = (TextView) view.findViewById(R.id.textViewDeadReason);
			holder.progress = (ProgressBar) view.findViewById(R.id.progressBarPercent);
			view.setTag(holder);
		}

		ProgressRowHolder holder = (ProgressRowHolder) view.getTag();

		ObjectStats result = getItem(position);
		holder.name.setText(result.label);
		// posX is passed to formatTenths as tenths truncated to int: 87.46 becomes 874.
		holder.level.setText(CharacterViews.formatTenths((int)(result.posX * 10)) + "%");
		// This text is hidden; the percentage appears in the status line instead.
		holder.level.setVisibility(View.GONE);
		// With count 5, score 2, level 7 and posX 87.46, this is "S:5/D:2/7 " plus
		// formatTenths(874) plus a literal "%" (written as %%).
		holder.status.setText(String.format("S:%d/D:%d/%d %s%%",
				result.count,
				result.score,
				result.level,
				CharacterViews.formatTenths((int)(result.posX * 10))
				));
		holder.exp.setText(String.format(
				"▲%d ▼%d %s/%d",
				result.bonus,
				result.minValue,
				CharacterViews.formatTenths((int)(result.posY * 10)),
				result.penalty
				));
		// The cast truncates, so posX 87.46 sets the progress to 87.
		holder.progress.setProgress((int) result.posX);

		// Reset on every bind so a recycled row does not keep a red background. 0xFF400000 is
		// opaque dark red.
		int background = 0;
		int iconRes = R.drawable.button_icon_status_completed;
		if( ! DebugAutoQuestService.isSuccessRate(result.posX)) {
			iconRes = R.drawable.button_icon_status_failed;
			background = 0xFF400000;
		}
		holder.icon.setImageResource(iconRes);
		view.setBackgroundColor(background);

		return view;
	}

}
