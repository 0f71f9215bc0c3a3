/*
 * List adapter that marks up to two rows of a GardenItem list: a selected row and a highlighted
 * row, each with its own background color and footer text read from resources. getView lets the
 * parent inflate and bind the row, then sets the background and footer for that position. The
 * setters only store positions, so changes show when the rows are drawn again.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SelectableListAdapter extends ItemListAdapter2 {
    /**
     * A value of -1 matches no row, so nothing is marked until a setter is called.
     */
    private int selectedPosition2 = -1;
    private int highlightPosition = -1;
    private int selectedColor2, highlightColor;
    private String selectedDescription, highlightDescription;

    public void setSelectedPosition2(int position) {
        selectedPosition2 = position;
    }

    public void setHighlightPosition(int position) {
        highlightPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so an unmarked row must be reset to color 0 and an empty footer
        // rather than keep a previous row's marking.
        int backgroundColor = 0;
        String descriptionText = "";

        // ViewHolderの生成、設定
        convertView = inflateView(convertView, parent);

        // Holderを取得して項目を表示する
        DrawViewHolder holder = (DrawViewHolder)convertView.getTag();
        bindItem(getItem(position), holder, position, convertView, parent);
        if(selectedPosition2 == position) {
            backgroundColor = selectedColor2;
            descriptionText = selectedDescription;
        }
        // This check runs second, so when both positions point at the same row, the highlight
        // color and text win.
        if(highlightPosition == position) {
            backgroundColor = highlightColor;
            descriptionText = highlightDescription;
        }
        convertView.setBackgroundColor(backgroundColor);
        holder.footer.setText(descriptionText);
        // The footer is made visible on every row, marked or not.
        holder.footer.setVisibility(View.VISIBLE);

        return convertView;
    }

    public SelectableListAdapter(Context context, int resourceId, ArrayList<GardenItem> entries) {
        super(context, resourceId, entries);
        swapIcons = false;
        // Colors and texts are read once, at construction.
        selectedColor2 =context.getResources().getColor(R.color.object_select_color1);
        highlightColor=context.getResources().getColor(R.color.object_select_color2);
        selectedDescription = context.getString(R.string.garden_color_description_color1);
        highlightDescription = context.getString(R.string.garden_color_description_color2);
    }
}
