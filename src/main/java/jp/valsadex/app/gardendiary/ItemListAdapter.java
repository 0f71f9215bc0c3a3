/*
 * Shows GardenItem rows with the item name, its power as a signed number and an icon. Views are
 * recycled through a SmallRowHolder tag, and every field is set again on each bind.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter<GardenItem> {
	Context context;
	private int layoutRes;
	private LayoutInflater inflater;

	public ItemListAdapter(Context context, int textViewResourceId, List<GardenItem> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.layoutRes = textViewResourceId;

		// inflater インスタンス化
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			view = inflater.inflate(layoutRes, parent, false);

			SmallRowHolder holder = new SmallRowHolder();
			holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
			holder.title = (TextView) view.findViewById(R.id.textViewName);
			holder.subtitle = (TextView) view.findViewById(R.id.textViewCount);
			view.setTag(holder);
		}

		SmallRowHolder holder = (SmallRowHolder) view.getTag();

		GardenItem item = getItem(position);
		holder.title.setText(item.getName());
		holder.subtitle.setText(AppUtils.formatSignedNumber(item.power));
		// A new bitmap is built by ItemListAdapter2.createIconFor on every bind; nothing here
		// caches it.
		Bitmap icon = ItemListAdapter2.createIconFor(context, item);
		holder.icon.setImageBitmap(icon);

		return view;
	}

}
