/*
 * Shows a list of fixed prices in steps of 500 and returns the tapped price to the caller.
 * initList formats each price through the bar_format_price string and shows it with a
 * ModeListAdapter in PRICE mode. onItemClick puts the price into the result intent under the price
 * key and finishes; backing out leaves the RESULT_CANCELED set in onCreate.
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

public class SelectPriceActivity extends Activity implements AdapterView.OnItemClickListener {

	ListView listView;
	ModeListAdapter priceAdapter;
	ArrayList<String> prices;
	
	public static int getPriceCount() {
		return 9;
	}
	
	public static int getPriceIndex(int price) {
		// Integer division by 500, so 1500 gives 3 and 1999 also gives 3.
		return price / 500;
	}
	
	public static int getPrice(Intent intent) {
		return intent.getExtras().getInt("price");
	}
	
	public static void putPrice(Intent intent, int price) {
		intent.putExtra("price", price);
	}
	
	private int getPriceAt(int position) {
		// Row 0 is 500 and row 9 is 5000; the loop in initList builds rows 0 through 9.
		return (position + 1) * 500;
	}
	
	private void initList() {
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(R.string.select_price_title);
		
		// 配列データ
		prices = new ArrayList<String>();
		for (int i=0;i<10;i++) {
			int price = getPriceAt(i);
			prices.add(String.format(getString(R.string.bar_format_price), AppUtils.formatNumber((long) price)));
		}

		priceAdapter = new ModeListAdapter(this, R.layout.listitem_price, prices);
		priceAdapter.setMode(ModeListAdapter.ViewMode.PRICE);
		
		// 一覧
		listView = (ListView)findViewById(R.id.listViewSex);
		listView.setAdapter(priceAdapter);
		listView.setOnItemClickListener(this);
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
		putPrice(retData, getPriceAt(position));
		
		setResult(RESULT_OK, retData);
		finish();
	}

}
