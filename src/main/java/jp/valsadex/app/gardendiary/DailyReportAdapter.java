/*
 * Renders ReportItem rows for the daily report. Each row has a title and a signed amount, both
 * tinted by severity, plus a main icon and an optional sub icon chosen by category. The three
 * severity colours are resolved once in the constructor. Rows are recycled through a
 * TwoIconTwoTextHolder tag, and every field is set again on each bind.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DailyReportAdapter extends ArrayAdapter<ReportItem>{
	Context context;
	private int colorNormal;
	private int colorWarning;
	private int colorDanger;

	private int layoutRes;
	private LayoutInflater inflater;

	public DailyReportAdapter(Context context, int textViewResourceId, List<ReportItem> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.layoutRes = textViewResourceId;

		// inflater インスタンス化
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 表示色のキャッシュ
		colorNormal = context.getResources().getColor(R.color.homeinfo_normal);
		// Read here once so getView does not hit the resources on every row.
		colorWarning = context.getResources().getColor(R.color.homeinfo_warning);
		colorDanger = context.getResources().getColor(R.color.homeinfo_danger);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			// layout xml指定
			view = inflater.inflate(layoutRes, parent, false);

			TwoIconTwoTextHolder holder = new TwoIconTwoTextHolder();
			// アイコン
			holder.leftIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
			holder.rightIcon = (ImageView) view
					.findViewById(R.id.imageViewIconSub);
			// 品名
			holder.leftText = (TextView) view.findViewById(R.id.textViewReport);
			// 数量
			holder.rightText = (TextView) view.findViewById(R.id.textViewParam);
			view.setTag(holder);
		}

		TwoIconTwoTextHolder holder = (TwoIconTwoTextHolder) view.getTag();

		ReportItem item = getItem(position);
		holder.leftText.setText(item.title);
		holder.rightText.setText(AppUtils.formatSignedNumber(item.amount));
		int color;
		// Any severity other than the three named ones, such as MAX, gives colour 0, which is
		// fully transparent in ARGB.
		switch(item.severity) {
		case INFORMATION:
			color = colorNormal;
			break;
		case WARNING:
			color = colorWarning;
			break;
		case DANGER:
			color = colorDanger;
			break;
		default:
			color = 0;
			break;
		}
		holder.leftText.setTextColor(color);
		holder.rightText.setTextColor(color);

		// Defaults are the item icon, the food sub icon and a visible amount. GARDEN_COST_FOOD
		// keeps all three. The cost categories only change the main icon and/or switch the sub
		// icon to money.
		int iconRes = R.drawable.icon_item;
		int drawableSub = R.drawable.button_icon_food;
		int subTextVisibility = View.VISIBLE;
		switch(item.category) {
		case PARTY_COST_GOLD:
			iconRes = R.drawable.button_icon_make_char;
			drawableSub = R.drawable.button_icon_money;
			break;
		case PARTY_COST_FOOD:
			iconRes = R.drawable.button_icon_make_char;
			break;
		case GARDEN_COST_GOLD:
			drawableSub = R.drawable.button_icon_money;
			break;
		case GARDEN_COST_FOOD:
			break;
		// For birthdays, both the amount and the sub icon are hidden.
		case BIRTHDAY_REPORT:
			drawableSub = 0;
			subTextVisibility = View.GONE;
			iconRes = R.drawable.button_icon_presentbox;
			break;
		// PARTY_REPORT takes its main icon from the item and then falls through to hide the amount
		// and sub icon. OTHER, GARDEN_REPORT and MAX end up the same way, but keep icon_item.
		case PARTY_REPORT:
			iconRes = item.iconRes;
			//$FALLTHROUGH$
		default:
			drawableSub = 0;
			subTextVisibility = View.GONE;
			break;
		}
		holder.leftIcon.setImageResource(iconRes);
		holder.rightIcon.setImageResource(drawableSub);
		holder.rightText.setVisibility(subTextVisibility);
		// 0 is View.VISIBLE, so the sub icon is shown exactly when drawableSub is non-zero.
		int subIconVisibility = (drawableSub == 0 ? View.GONE: 0);
		holder.rightIcon.setVisibility(subIconVisibility);

		return view;
	}

}
