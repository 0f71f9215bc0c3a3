/*
 * Binds home-screen notice items to list rows, showing an icon chosen by notice type and the
 * message colored by notice level. Row views are reused through a holder stored in the view tag.
 * The three level colors are read from resources once, in the constructor.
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

public class HomeInfoAdapter extends ArrayAdapter<HomeInfoItem> {

	private int layoutId;
	Context context;
	private LayoutInflater inflater;

	private int normalColor;
	private int warningColor;
	private int dangerColor;

	public HomeInfoAdapter(Context context, int layoutId, List<HomeInfoItem> objects) {

		super(context, layoutId, objects);

		this.context = context;
		this.layoutId = layoutId;

		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		normalColor = context.getResources().getColor(R.color.homeinfo_normal);
		warningColor = context.getResources().getColor(R.color.homeinfo_warning);
		dangerColor = context.getResources().getColor(R.color.homeinfo_danger);
	}

	/**
	 * Types with no icon, such as NONE, return 0.
	 */
	private int iconFor(HomeInfoItem.HomeInfoType type) {

		int imageId = 0;

		switch (type) {
		case PRESENT_BOX:
			imageId = R.drawable.button_icon_presentbox;
			break;

		case BAR_LOGIN:
			imageId = R.drawable.button_icon_treat;
			break;

		case MEMBER:
			imageId = R.drawable.button_icon_make_char;
			break;

		case ACHIEVEMENT:
			imageId = R.drawable.button_icon_achievement_update;
			break;

		case FOOD:
			imageId = R.drawable.button_icon_food;
			break;

		case GOLD:
			imageId = R.drawable.button_icon_money;
			break;

		case LAND:
			imageId = R.drawable.button_icon_garden;
			break;

		case CHEAT_INFO:
			imageId = R.drawable.button_icon_cheat;
			break;

		case ADFREE_INFO:
			imageId = R.drawable.button_icon_adfree;
			break;

		default:
			break;
		}
		return imageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// A new row is inflated, and its icon and caption views cached in a holder, only when no
		// recycled view is given; a recycled view already carries its holder.
		if (null == convertView) {
			view = inflater.inflate(layoutId, parent, false);
			IconCaptionHolder holder = new IconCaptionHolder();
			holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
			holder.caption = (TextView) view.findViewById(R.id.textViewMessage);
			view.setTag(holder);
		} else {
			view = convertView;
		}

		// Icon, text and color are all set on every call, because a recycled row still shows the
		// previous item's values.
		IconCaptionHolder holder = (IconCaptionHolder) view.getTag();
		HomeInfoItem item = getItem(position);

		holder.icon.setImageResource(iconFor(item.type));
		holder.caption.setText(item.message);

		// Levels other than the three listed, such as MAX, leave the color at 0.
		int color = 0;

		switch (item.level) {
		case INFORMATION:
			color = normalColor;
			break;
		case WARNING:
			color = warningColor;
			break;
		case DANGER:
			color = dangerColor;
			break;
		default:
			break;
		}
		holder.caption.setTextColor(color);

		return view;
	}
}
