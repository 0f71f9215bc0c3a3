/*
 * Binds the log entries of one quest to list rows, keeping each row's child views in a holder
 * stored in the view's tag so that recycled rows skip the lookups. The dungeon name is read from
 * the quest once at construction, while floor labels are formatted for each row through the
 * quest's dungeon. When binding a row it hides the floor row if the previous entry was on the same
 * floor, swaps in a spacer layout for walking entries, and highlights the one position last passed
 * to setSelectedPosition.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LogListAdapter extends ArrayAdapter<LogEntry> {
	Context context;
	int layoutResId;
	String dungeonName;
	Quest2 quest;
	private LayoutInflater inflater;

	/**
	 * -1 matches no row because list positions start at 0, so nothing is highlighted until
	 * setSelectedPosition is called.
	 */
	private int selectedPosition = -1;
	private int highlightColor;

	public LogListAdapter(Context context, int layoutRecsourceId, ArrayList<LogEntry> list, Quest2 aQuest){
		super(context, layoutRecsourceId, list);
		this.context = context;
		this.layoutResId = layoutRecsourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.quest = aQuest;
		dungeonName = aQuest.dungeonName;
		// Resolved once here, so getView does not read the resource again for every row.
		highlightColor = context.getResources().getColor(R.color.log_find_bg);
	}
	
	/**
	 * The value is only stored; the highlight changes when getView next binds the rows.
	 */
	public void setSelectedPosition(int value){
		selectedPosition = value;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int color = 0;
		try{
		if(convertView==null){
			//LayoutInflaterで行Viewを作成
			convertView = inflater.inflate(layoutResId, parent , false);
	
			// 行ホルダー作成
			ListRowHolder holder = new ListRowHolder();
	
			// 行Viewから各オブジェクトを特定し、holderに保持する
			holder.icon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
			holder.name = (TextView) convertView.findViewById(R.id.textViewDungeonName);
			holder.price = (TextView) convertView.findViewById(R.id.textViewFloor);
			holder.count = (TextView) convertView.findViewById(R.id.textViewMessage);
			holder.amount = (TextView) convertView.findViewById(R.id.textViewTime);
			
			
			holder.row1 = (LinearLayout) convertView.findViewById(R.id.linearLayoutLogTimeFloor);
			holder.row2 = (LinearLayout) convertView.findViewById(R.id.linearLayoutLog);
			holder.row3 = (LinearLayout) convertView.findViewById(R.id.linearLayoutSpacer);

			holder.total = (TextView) convertView.findViewById(R.id.textViewSpacerFloor);

			
	
			// holderをTagで保存
			convertView.setTag(holder);
		}
		
		// Tagからholderを取得
		ListRowHolder holder = (ListRowHolder)convertView.getTag();
		
		// データを取得
		LogEntry item = getItem(position);
		holder.icon.setImageResource(GameLog.getIconRes(item.icon));
		
		String time = AppUtils.formatTimeOfDay(item.time);

		// The same formatted floor string goes to both the floor row (price) and the spacer row
		// (total), so whichever of the two is visible shows the floor.
		String s = quest.dungeon.formatFloor(holder.price.getContext(),item.floor);
		holder.name.setText(dungeonName);
		holder.price.setText(s);
		holder.total.setText(s);
		holder.amount.setText(time);
		holder.count.setText(item.message);
		holder.count.setTextColor(item.color);
		
		
		//前の行と同じ階層なら階層の行は表示しない
		boolean row1visible = true;
		// Position 0 has no predecessor, so it keeps its floor row. Example: entries on floors 3,
		// 3, 4 show the floor row at positions 0 and 2 and hide it at position 1.
		if(position>0){
			 LogEntry prev = getItem(position-1); 
			 if(item.floor == prev.floor){
				 row1visible = false;
			 }
		}
		
		int row3visible = View.GONE;
		int row2visible = View.VISIBLE;
		
		// Walking entries override the floor comparison above: only the spacer row is shown, and
		// both the log row and the floor row are hidden.
		if(item.icon == GameLog.LogIcon.WALKING.ordinal()){
			row3visible = View.VISIBLE;
			row2visible = View.GONE;
			row1visible = false;
		}
		
		
		holder.row2.setVisibility(row2visible);
		holder.row1.setVisibility(row1visible?View.VISIBLE:View.GONE );
		holder.row3.setVisibility(row3visible);
		// The transparent branch matters because a recycled view may still carry the highlight
		// from the position it showed before.
		color = selectedPosition == position ? highlightColor : 0x00000000;
		convertView.setBackgroundColor(color);
		
		}catch(Exception e){
		}
		
		//情報をセットしたViewを返す
		return convertView;
	}
}
