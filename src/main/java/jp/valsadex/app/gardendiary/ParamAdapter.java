/*
 * Shows one row per ListItem with its name, description and value, plus an icon chosen by row
 * position from a fixed table. Inflated rows keep their child views in an ItemRowHolder tag, so
 * recycled rows skip the findViewById lookups.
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

public class ParamAdapter extends ArrayAdapter<ListItem> {
	private LayoutInflater inflater;
	private int layoutResId;
	Context context;
	
	/**
	 * Indexed by list position, so the list can hold at most this many (8) rows.
	 */
	static private final int [] paramIcons = new int []
			{ 
			R.drawable.button_icon_param_strength,
			R.drawable.button_icon_param_stamina,
			R.drawable.button_icon_param_intelligence,
			R.drawable.button_icon_param_charm,
			R.drawable.button_icon_param_eyesight,
			R.drawable.button_icon_param_agility,
			R.drawable.button_icon_param_spritual,
			R.drawable.button_icon_param_charm,
			};
	public ParamAdapter(Context context, int resource, List<ListItem> objects) {
		super(context, resource, objects);
		this.context = context;
		this.layoutResId = resource;
		inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only newly inflated views get a holder; a recycled convertView already carries one in
        // its tag.
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
            ItemRowHolder holder = new ItemRowHolder();
            holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
            holder.name = (TextView) view.findViewById(R.id.textViewName);
            holder.detail = (TextView)view.findViewById(R.id.textViewDesc);
            holder.value = (TextView)view.findViewById(R.id.textViewPoint);
            view.setTag(holder);
        }
        ItemRowHolder holder = (ItemRowHolder) view.getTag();
        final ListItem item = getItem(position);

        holder.name.setText(item.name);
        holder.detail.setText(item.description);
        holder.value.setText(String.valueOf(item.value));
		// A position beyond the icon table throws ArrayIndexOutOfBoundsException.
		holder.icon.setImageResource(paramIcons[position]);
        
        return view;
    }
}
