/*
 * Binds Achievement objects to list rows, choosing each row's icon and text colour from the
 * achievement's achieved, shown and hidden flags. The constructor resolves the inflater and all
 * three colours once. getView then reuses recycled rows through an IconLabelHolder stored in each
 * row's tag. A static helper also turns bytes into Base64 text.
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

public class AchievementAdapter extends ArrayAdapter<Achievement> {
	Context context;
	private int layoutResId;
	private LayoutInflater inflater;
	private int clearColor,noclearColor,updateColor;
	
	public AchievementAdapter(Context context, int textViewResourceId,	List<Achievement> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
        this.layoutResId = textViewResourceId;
		
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Colours are read once here so that getView does not query resources for every row it
        // binds.
        clearColor = context.getResources().getColor(R.color.achievement_clear);
        noclearColor = context.getResources().getColor(R.color.achievement_noclear);
        updateColor = context.getResources().getColor(R.color.achievement_update);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A row is inflated only when there is no recycled view; the holder kept in its tag lets
		// later calls skip findViewById.
		if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            
            IconLabelHolder holder = new IconLabelHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.imageViewIcon);
            holder.label = (TextView)convertView.findViewById(R.id.textViewDescription);
            convertView.setTag(holder);
		}
		IconLabelHolder holder = (IconLabelHolder)convertView.getTag();

		Achievement ac = getItem(position);
		// Starts from the not-cleared icon and colour. An achieved item switches to the clear
		// look, or to the update look if it is also shown. An unachieved hidden item gets the hide
		// icon but keeps the not-cleared colour.
		int icon = R.drawable.button_icon_achievement_noclear;
		int color = noclearColor;
		if(ac.achieved){
			icon = R.drawable.button_icon_achievement_clear;
			color = clearColor;
			if(ac.shown){
				icon = R.drawable.button_icon_achievement_update;
				color = updateColor;
			}
		}
		else if(ac.hidden){
			icon = R.drawable.button_icon_achievement_hide;
		}
		holder.icon.setImageResource(icon);
		holder.label.setText(ac.getDescription());
		holder.label.setTextColor(color);
		return convertView;
	}

	/**
	 * The bytes as Base64 text, without line breaks.
	 */
	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

}
