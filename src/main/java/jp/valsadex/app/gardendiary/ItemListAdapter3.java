/*
 * Renders each ItemInfo row as an icon and a name, reusing recycled row views through an
 * IconNameHolder kept in the view tag, and paints the background of the row at the selected
 * position with the list selection color.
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

public class ItemListAdapter3 extends ArrayAdapter<ItemInfo> {

	Context context;
	private int layoutResId;
	/**
	 * Defaults to 0, so the first row is highlighted until setSelectedPosition is called, and a
	 * new value only shows on rows drawn after the change.
	 */
	private int selectedPosition;
	private int highlightColor;
	private LayoutInflater inflater;
	
	public ItemListAdapter3(Context context1, int layoutResourceId, List<ItemInfo> objects) {
		super(context1, layoutResourceId, objects);
		
		context = context1;
		layoutResId = layoutResourceId;
		inflater = (LayoutInflater) context1.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		highlightColor = context.getResources().getColor(R.color.list_select);
	}

	public int getSelectedPosition() { return selectedPosition; }
	public void setSelectedPosition(int position) { selectedPosition = position; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		if (convertView != null) {
			itemView = convertView;
		} else {
			itemView = inflater.inflate(layoutResId, parent, false);

			IconNameHolder holder = new IconNameHolder();
			holder.icon = (ImageView) itemView.findViewById(R.id.imageViewIcon);
			holder.name = (TextView) itemView.findViewById(R.id.textViewName);
			// The holder is built only when a row is inflated, so the id lookups happen once per
			// view and recycled rows reuse them.
			itemView.setTag(holder);
		}

		IconNameHolder holder = (IconNameHolder) itemView.getTag();
		ItemInfo item = getItem(position);
		if (item != null) {
			holder.name.setText(item.getName());
		}
		holder.icon.setImageBitmap(ItemListAdapter2.createItemIcon(context, item.iconId, true));
		int color = 0;
		if (selectedPosition == position) {
			color = highlightColor;
		}
		// Color 0 is fully transparent, which clears a highlight left on a recycled view.
		itemView.setBackgroundColor(color);
		return itemView;
	}
}
