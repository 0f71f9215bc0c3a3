/*
 * Lists GardenItem rows using the parent adapter's inflate and bind helpers. It highlights the row
 * whose item slotIndex equals the cursor position set by setCursorPosition.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ItemAdapter extends ItemListAdapter2 {

    public ItemAdapter(Context context, int layoutId, ArrayList<GardenItem> itemList) {
        super(context, layoutId, itemList);
        swapIcons = false;
    }

    /**
     * The value is compared with item slotIndex values, not with list positions.
     */
    public void setCursorPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int listPosition, View convertView, ViewGroup parent){
        View row = inflateView(convertView, parent);
        DrawViewHolder holder = (DrawViewHolder)row.getTag();

        final GardenItem item = getItem(listPosition);
        bindItem(item, holder, listPosition, row, parent);

        // Other rows are set back to 0 because recycled views could otherwise keep an old
        // highlight.
        row.setBackgroundColor(selectedPosition == item.slotIndex ? selectedColor : 0);

        return row;
    }

}
