/*
 * Lists the sex names and returns the index of the tapped one. initList takes one label per Sex
 * value below MAX from the type_sex array and marks the row given by type_id in the launching
 * intent. onItemClick sends the tapped position back under the same type_id key, so the caller
 * reads it with getTypeId.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class SelectSexActivity extends Activity implements AdapterView.OnItemClickListener {

	ListView listView;
	ModeListAdapter adapter;
	ArrayList<String> sexNames;
	
	public static int getTypeId(Intent intent) {
		// No default is given, so a missing type_id reads as 0 and marks the first row.
		return intent.getExtras().getInt("type_id");
	}
	
	private void initList() {
		// 配列データ
		sexNames = new ArrayList<String>();
		for (int i=0;i<PartyMember.Sex.MAX.ordinal();i++) {
			sexNames.add(AppUtils.getStringArrayItem(this, R.array.type_sex, i));
		}
		
		adapter = new ModeListAdapter(this, R.layout.listitem_sex, sexNames);
		adapter.setSelectedPosition(getTypeId(getIntent()));
		adapter.setMode(ModeListAdapter.ViewMode.SEX);

		// 一覧
		listView = (ListView)findViewById(R.id.listViewSex);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public static void putTypeId(Intent intent, int id) {
		intent.putExtra("type_id", id); 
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
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent retData = new Intent();
		putTypeId(retData, position);
		setResult(RESULT_OK, retData);
		finish();
	}

}
