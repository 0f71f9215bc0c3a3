/*
 * A general list picker: the caller fills the intent with labels, optional ids, a view mode, a
 * title and a preselected row through the put methods, and gets the chosen id back under
 * select_id. initList reads those extras and builds a ModeListAdapter, switching to the garden
 * layout for the two garden modes. A filter passed through putFilter is kept in a static field
 * shared across instances, so it must be set before the activity starts. onItemClick consults the
 * filter only when the flag_button extra is true.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectStringActivity extends Activity implements AdapterView.OnItemClickListener {

	interface SelectionFilter {
		public boolean accept(ModeListAdapter.ViewMode mode, int id);
	};
	
	ListView listView;
	ModeListAdapter adapter;
	ArrayList<String> labels;
	ModeListAdapter.ViewMode mode;
	ArrayList<Integer> itemIds = null;
	boolean showButton = false;
	
	/**
	 * Static because the filter is a callback object, not an intent extra; putFilter sets it and
	 * onDestroy clears it when the screen finishes.
	 */
	private static SelectionFilter itemFilter;
	
	
	public static int getSelectId(Intent intent) {
		return intent.getExtras().getInt("select_id", -1);
	}
	
	private void initList() {
		Intent intent = getIntent();
		showButton = getShowButton(intent);
		
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(getTitle(intent));
		
		// 配列データ
		labels = getStringArray(intent);
		itemIds = getIntegerArray(intent);
		mode = getType(intent);
		
		int layout = R.layout.listitem_sex;
		switch(mode) {
		case GARDEN_PUT:
		case GARDEN_ITEM:
			layout = R.layout.listitem_garden_put;
			break;
		default:
			break;
		}
		adapter = new ModeListAdapter(this, layout, labels);
		adapter.setSelectedPosition(getSelectId(intent));
		adapter.setMode(mode);
		adapter.setIds(itemIds);

		// 一覧
		listView = (ListView)findViewById(R.id.listViewSex);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public static void putSelectId(Intent intent, int id) {
		intent.putExtra("select_id", id); 
	}
	
	public static void putStringArray(Intent intent, ArrayList<String> values) {
		intent.putStringArrayListExtra("string_array", values);
	}
	
	public static void putFilter(Intent intent, SelectionFilter filter) {
		// Setting the filter also sets flag_button, which is what makes onItemClick consult it.
		intent.putExtra("flag_button", true);
		itemFilter = filter;
	}
	
	public static void putType(Intent intent, ModeListAdapter.ViewMode mode) {
		intent.putExtra("type", mode.ordinal());
	}
	
	public static void putTitle(Intent intent, int resId) {
		intent.putExtra("title", resId);
	}

	public static void putIntegerArray(Intent intent, ArrayList<Integer> values) {
		intent.putIntegerArrayListExtra("integer_array", values);
	}
	
	public static boolean getShowButton(Intent intent) {
		return intent.getExtras().getBoolean("flag_button", false);
	}
	
	public static ModeListAdapter.ViewMode getType(Intent intent) {
		// The mode travels as its ordinal; without a type extra, the first ViewMode is used.
		return ModeListAdapter.ViewMode.values()[intent.getExtras().getInt("type", 0)];
	}
	
	public static ArrayList<Integer> getIntegerArray(Intent intent) {
		return intent.getIntegerArrayListExtra("integer_array");
	}

	public ArrayList<String> getStringArray(Intent intent) {
		return intent.getStringArrayListExtra("string_array");
	}
	
	public String getTitle(Intent intent) {
		return getString(intent.getExtras().getInt("title", R.string.app_name));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_sex);
		setResult(RESULT_CANCELED);

		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		initList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so the filter does not outlive this screen; a screen
		// recreated after a configuration change keeps it.
		if (isFinishing()) itemFilter = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (itemIds != null) {
			// When ids were supplied, the row position is replaced by its id, so both the filter
			// and the result see the id; row 2 with ids [4,8,15] returns 15.
			position = itemIds.get(position);
		}
		
		boolean enabled = true;
		if (showButton) {
			if (itemFilter != null) {
				enabled = itemFilter.accept(mode, position);
			}
		}

		// A pick the filter rejects keeps the screen open and returns nothing.
		if (enabled) {
			Intent retData = new Intent();
			putSelectId(retData, position);
			setResult(RESULT_OK, retData);
			finish();
		}
	}

}
