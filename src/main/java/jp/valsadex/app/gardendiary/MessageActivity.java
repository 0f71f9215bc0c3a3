/*
 * Pages through the strings of a single string-array resource, one at a time, using Prev and Next
 * buttons; on the last page Next becomes Close and finishes the activity. On a fresh start the
 * array id comes from the Intent's "id" extra; on re-creation the array id and the current page
 * come from the saved bundle. loadMessages reads the whole array, then showMessage clamps the page
 * and sets the state of both buttons. Back is ignored until the last page is shown, so the user
 * has to page through to the end to leave.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * メッセージ画面。
 */
public class MessageActivity extends CheckableForegroundActivity
{
	private static final String TAG = "jp.valsadex.app.gardendiary.MessageActivity";

	// メッセージリソースID（取得時点で配列に展開する）
	private String[] messages;
	/**
	 * Number of pages in messages; the last page index is messageCount - 1.
	 */
	private int messageCount;
	private TextView messageView;

	// 配列ID
	private int arrayId;
	// 現在表示しているメッセージID
	private int currentIndex = 0;

	/**
	 * Intentから String配列メッセージリソースIDを取得する
	 */
	public static int getIdFromIntent(Intent intent) {
		// Yields 0 when the Intent has no "id" extra.
		return intent.getIntExtra("id", 0);
	}

	/**
	 * メッセージを取得して表示する。
	 */
	private void showMessage(int newIndex) {

		// 最後までいった状態から戻ろうとした場合や、何らかの理由で指定されたテキストIDが間違っている場合
		// 間違っているIDをそのまま表示しようとするとエラーなるので、最初かラストに丸める
		currentIndex = AppUtils.clampIndex(newIndex, 0, messageCount);
		messageView.setText(messages[currentIndex]);

		// 表示インデックスからボタン表示を決定する
		boolean prevEnabled = currentIndex > 0;
		// Prev is disabled only on the first page.
		findViewById(R.id.buttonPrev).setEnabled(prevEnabled);
		Button buttonNext = (Button)findViewById(R.id.buttonNext);
		// With 3 messages, indices 0 and 1 show Next and index 2 shows Close; with a single
		// message the first page already shows Close.
		buttonNext.setText(currentIndex < (messageCount - 1) ? R.string.button_next : R.string.button_close);
		// Re-enabled here because onClick disables the tapped button before handling it.
		buttonNext.setEnabled(true);
	}

	/**
	 * リソースに格納されている配列内のメッセージを読み込んで表示する。
	 * @param newrArrayId  配列リソースID
	 * @param newid        表示するメッセージ
	 */
	private void loadMessages(int newrArrayId, int newid) {
		// The whole array is read once; later page changes only index into it.
		messages = getResources().getStringArray(newrArrayId);
		messageCount = messages.length;

		// 表示エリアを取得
		messageView = (TextView)findViewById(R.id.textViewMessage);

		// 指定ページを表示
		showMessage(newid);
	}

	/**
	 * 現在、最後のページを表示しているかどうかを返す
	 */
	private boolean isLastMessage() {
		return (currentIndex == (messageCount - 1));
	}

	// --------------------
	//  onBackPressed
	// --------------------

	@Override
	public void onBackPressed() {
		// On any page before the last, the back press is swallowed.
		if (isLastMessage()) {
			super.onBackPressed();
		}
	}

	// --------------------
	//  onClick
	// --------------------

	@Override
	public void onClick(View v){
		if (!checkForeground()) {
			return;
		}
		// クリックしたIDを取得
		int id = v.getId();
		// Disables the tapped view at once to block a repeated tap; showMessage sets the enabled
		// state of both buttons again, and finish ends the screen otherwise.
		findViewById(id).setEnabled(false);
		// クリックしたIDに応じて処理を分ける
		switch(id) {
		case R.id.buttonNext:
			// 最後までいった場合は画面を閉じる
			if (isLastMessage()) {
				// Next on the last page, which is labelled Close, ends the screen instead of
				// paging.
				finish();
				return;
			}
			showMessage(currentIndex + 1);
			break;
		case R.id.buttonPrev:
			showMessage(currentIndex - 1);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.logDebugObject(this, "onCreate : savedInstanceState = " + savedInstanceState);

		// タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);

		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		// レイアウト・データインスタンスの取得
		int id = 0;
		// When re-created, the array and the page come from the keys written in
		// onSaveInstanceState; otherwise the page starts at 0.
		if (savedInstanceState != null) {
			// 保存用Bundleが提供されている場合は、そこから復元する
			arrayId = savedInstanceState.getInt("id");
			id = savedInstanceState.getInt("current_id");
		} else {
			// それ以外は、Intentにより渡された引数で初期化する
			arrayId = getIdFromIntent(getIntent());
		}
		AppUtils.logDebugObject(this, "onCreate: array_id = " + arrayId + "  id = " + id);
		loadMessages(arrayId, id);
	}

	// --------------------
	// onDestroy
	// --------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// ------------------
	//  onPause
	// ------------------
	@Override
	protected void onPause() {
		super.onPause();

		AppUtils.logDebugObject(this, "onPause ---------------------------------");
	}

	// -------------------
	//  onRestoreInstanceState
	// -------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		AppUtils.logDebugObject(this, "onRestoreInstanceState ---------------------------------");
		// Loads again from the same saved keys that onCreate has already read from this bundle.
		if (savedInstanceState != null) {
			// 保存用Bundleが提供されている場合は、そこから復元する
			arrayId = savedInstanceState.getInt("id");
			int id = savedInstanceState.getInt("current_id");
			AppUtils.logDebugObject(this, "onRestoreInstanceState: array_id = " + arrayId + "  id = " + id);
			loadMessages(arrayId, id);
		}
	}

	// -------------------
	//  onResume
	// -------------------

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.logDebugObject(this, "onResume ---------------------------------");
	}

	// -------------------
	//  onSaveInstanceState
	// -------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppUtils.logDebugObject(this, "onSaveInstanceState ---------------------------------");
		super.onSaveInstanceState(outState);

		// These keys have to match those read in onCreate and onRestoreInstanceState.
		outState.putInt("id", arrayId);
		outState.putInt("current_id", currentIndex);
	}
}
