/*
 * Shows a web page in a WebView, with the address passed as an intent extra; start resolves a
 * string resource to that address and opens the screen. The page loads only when game state is
 * initialized, otherwise the screen closes at once.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class HtmlHelpActivity extends CheckableForegroundActivity {
	
	public static final String TAG_ADDRESS = "address";
	
	/**
	 * The string resource is resolved here, so the extra holds the address text itself.
	 */
	public static void start(Activity activity, int stringId) {
		Intent intent = new Intent(activity, HtmlHelpActivity.class);
		putAddress(intent, activity.getResources().getString(stringId));
		activity.startActivity(intent);
	}
	
	public static void putAddress(Intent intent, String address) {
        intent.putExtra(TAG_ADDRESS, address);
    }

	public static String getAddress(Intent intent) {
        return intent.getStringExtra(TAG_ADDRESS);
    }

    private void setupPage() {
    	TitleBar.hideMenu(this);
    	TitleBar.setTitleResOnly(this, R.string.help_html_title);

    	String address = getAddress(getIntent());
    	WebView webView = (WebView)findViewById(R.id.webView);
		webView.loadUrl(address);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// implements OnClickListener
	@Override
	public void onClick(View view) {
		if (!checkForeground()) return;
		
		switch (view.getId()) {
		default:
			super.onClick(view);
			break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Override of Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.html_help);
		setResult(Activity.RESULT_CANCELED);
		
		if (!GameState.isInitialized()) {
			finish();
			return;
		}

        setupPage();
	}
}
