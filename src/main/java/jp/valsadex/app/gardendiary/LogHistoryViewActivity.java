/*
 * Shows one quest's battle log in a list, with jumps between floors and a case-insensitive text
 * search. onCreate sets up the title bar and calls initViews, which looks up the quest by the id
 * in the launching intent and opens a LoadingDialog with this activity as its listener. The dialog
 * calls onValueSelected to load the quest details, then onValueChanged to restore the quest,
 * attach the list adapter and build the floor-start index. The list, adapter and index exist only
 * after onValueChanged, so the navigation buttons, search and menu act on state that loading fills
 * in. Whether the search box and detail panel are shown is saved in preferences and restored on
 * the next start.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class LogHistoryViewActivity extends AdSupportActivity implements View.OnClickListener, TextView.OnEditorActionListener, ValueListener2 {
	private Quest2 quest;
	QuestRecord quest2;
	QuestManager questStore;
	private ListView logListView;
	private LogListAdapter logAdapter;
	private EditText findText;

	/**
	 * List positions where each floor's log begins, in floor order, with the last entry's position
	 * appended at the end; built once in onValueChanged.
	 */
	private ArrayList<Integer> logPositions = new ArrayList<Integer>();
	/**
	 * Index into logPositions, not into the list, so prev/next move one floor at a time.
	 */
	private int currentLogPosition = 0;
	/**
	 * List position where the next search starts testing; it stays set between searches, so
	 * repeated searches continue from the last hit.
	 */
	private int findIndex =0;
	private boolean findBoxShown = false;

	/**
	 * Reads the id stored by putQuestId under the same "quest.id" key.
	 */
	public static int getQuestId(final Intent intent){
		Bundle extras = intent.getExtras();
		return extras.getInt("quest.id");
	}

	private void initViews(){
		GameState.getInstance(LogHistoryViewActivity.this);

		TitleBar.setTitleResOnly(LogHistoryViewActivity.this, R.string.log_history_title);
		//クエスト情報取得
		questStore = QuestManager.getInstance(this);
		// The intent's quest id is used directly as the key into the manager's records.
		quest2 = questStore.records.get(getQuestId(getIntent()));
		quest = quest2.quest;
		quest.showDialog(LogHistoryViewActivity.this, false);

		// Passing this as the listener makes the dialog call onValueSelected and then
		// onValueChanged, where the log list is filled.
		new LoadingDialog().showWaitDialogRes(this, 0, this, R.array.loading_log_title, R.array.loading_log_message, R.drawable.button_icon_note);

		//--------------------------------------------------.
		//  検索ボックス.

		findText = (EditText)findViewById(R.id.editTextFindText);
		findText.setOnEditorActionListener(this);
		// Restores the search box's shown state from the last run; the menu item toggles and saves
		// it.
		findBoxShown = AppUtils.getPrefBoolean(this, "LogHistoryViewActivity.flag.show_findbox", false);
		updateFindBox();


		//--------------------------------------------------.
		//  詳細情報.
		// 上部バーのクリック有効.
		View linearLayoutQuestHeader = findViewById(R.id.linearLayoutQuestHeader);
		linearLayoutQuestHeader.setClickable(true);
		linearLayoutQuestHeader.setOnClickListener(this);
		//クエストをクリックした時に詳細情報の表示・非表示を切り替え.
		boolean flag = isDetailShown();

		// A saved false flag means the user hid the panel, so one toggle flips it from its layout
		// visibility and also rewrites the flag to match.
		if(!flag){
			toggleDetailView();
		}
	}
	public static void putQuestId(Intent intent, int questId){
		intent.putExtra("quest.id", questId);
	}

	private boolean isDetailShown(){
		return  AppUtils.getPrefBoolean(this, "LogHistoryViewActivity.flag_view_detail", true);
	}

	private void toggleDetailView(){
		View linearLayoutQuestDetail = findViewById(R.id.linearLayoutQuestDetail);
		int visibility;

		visibility = linearLayoutQuestDetail.getVisibility();
		if(visibility == View.VISIBLE){
			visibility = View.GONE;
		}
		else{
			visibility = View.VISIBLE;
		}
		linearLayoutQuestDetail.setVisibility(visibility);
		// Saves the new state so isDetailShown, the menu title and the next start all agree.
		AppUtils.putPrefBoolean(this, "LogHistoryViewActivity.flag_view_detail", visibility == View.VISIBLE ? true : false);

		AppUtils.logDebugObject(this, "switchInfoView: flag_visible = " + visibility);
	}

	private void moveToPrevLog(){
		// Already at the first floor's entry, so nothing moves.
		if(currentLogPosition <= 0){
		}
		else{
			currentLogPosition --;
			logListView.setSelection(logPositions.get(currentLogPosition));
		}
	}

	/**
	 * Tests entries one by one from findIndex, stepping forward or back by the button id and
	 * wrapping at either end, until one contains the text or the scan returns to where it started.
	 * The entry is tested before findIndex moves, so a hit leaves findIndex one step past it and
	 * the next search starts beyond that hit.
	 */
	private void findLog(int id){
		logAdapter.setSelectedPosition(-1);
		// Index of the last list row; stepping past it wraps to 0, and stepping below 0 wraps to
		// it.
		int adapterSize = logListView.getCount() -1;
		EditText editTextFindText = (EditText)findViewById(R.id.editTextFindText);
		String searchText = editTextFindText.getText().toString().toUpperCase();
		// Starting point of this scan; reaching it again after the first step means every row has
		// been tested.
		int goHome = findIndex;
		if(searchText.length() == 0){
			AppUtils.showToastLong(LogHistoryViewActivity.this, R.string.toast_find_empty, 0);
			//キーボードを表示.
			showKeyboard();
			return;
		}
		for(boolean isFirst = true;;){
			if(isFirst){
				isFirst = false;
			}
			else{
				if(goHome == findIndex){
					//完全一致が見つからなかった時点で、キーボード表示.
					showKeyboard();
					
					//一致が見つからなかったことを表示して終了.
					AppUtils.showToastLong(LogHistoryViewActivity.this, R.string.toast_find_not_found, 0);
					return;
				}
			}
			LogEntry entry = logAdapter.getItem(findIndex);
			boolean found = false;
			// Both sides are upper-cased, so "rose" matches "Rose".
			if(entry != null && (entry.message.toUpperCase().indexOf(searchText) >= 0)){
				// 検索ビットを表示.
				found = true;
				
				logAdapter.setSelectedPosition(findIndex);
				logAdapter.notifyDataSetChanged();
				// Scrolls so the hit shows one row below the top, clamped at 0; a hit at row 5
				// puts row 4 at the top.
				logListView.setSelection(AppUtils.clampInt(findIndex - 1, 0, findIndex));
			}
			// findIndex advances even on a hit, so a search for the same text finds the next
			// match.
			switch(id){
			case R.id.buttonFindNext:
				findIndex ++;
				if(findIndex > adapterSize ){
					findIndex = 0;
				}
				break;
			case R.id.buttonFindPrev:
				findIndex --;
				if(findIndex < 0){
					findIndex = adapterSize;
				}
				break;
			}
			if(found){
				//キーボードを隠す.
				hideKeyboard();
				
				break;
			}
		}
	}

	private void moveToNextLog(){
		// Stops at the last stored position, which is the final log entry.
		if(currentLogPosition < logPositions.size() - 1){
			currentLogPosition ++;
			logListView.setSelection(logPositions.get(currentLogPosition));
		}
	}
	private void moveToTopLog(){
		logListView.setSelection(0);
		currentLogPosition = 0;
	}
	private void moveToBottomLog(){
		logListView.setSelection(logListView.getCount() - 1);
		// The list jumps to its last row and the floor cursor to the last stored position, so Prev
		// then steps back to the final floor's start.
		currentLogPosition = (logPositions.size() - 1);
	}
	private void updateFindBox(){
		AppUtils.logDebug("showFindWindow", "flag_find_enable:" + findBoxShown);
		findViewById(R.id.parts_find_log).setVisibility(findBoxShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * 次方向に検索する.
	 */
	private void findNext(){
		findLog(R.id.buttonFindNext);
	}
	
	private void hideKeyboard(){
		AppUtils.logDebug("hideSoftKeyboard","-------------------------------");
		InputMethodManager mgr = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);	
		mgr.hideSoftInputFromWindow(((TextView)findViewById(R.id.editTextFindText)).getWindowToken(), 0);
	}

	private void showKeyboard(){
		AppUtils.logDebug("showSoftKeyboard","-------------------------------");
		View editTextFindText = findViewById(R.id.editTextFindText);
		editTextFindText.requestFocus();
	}

	/**
	 * Runs after the loading dialog's work and builds the adapter from the restored battle log.
	 */
	@Override
	public void onValueChanged(int actionId) {
		//クエスト情報取得
		questStore.restoreQuest(this, quest2);

		//ログ披露.
		//--------------------------------------------------.
		//  フィールド.
		logListView = (ListView) findViewById(R.id.listViewLog);
		logAdapter = new LogListAdapter(this, R.layout.listitem_log, quest.battleLog.entries, quest);
		logListView = (ListView)findViewById(R.id.listViewLog);
		logListView.setAdapter(logAdapter);

		int defLevel = 1;
		int pos = 0;
		// Records the first entry whose floor equals 1, then the next entry with floor 2, and so
		// on; floors 1,1,2,2,3 give positions 0, 2 and 4.
		for(LogEntry entry :quest.battleLog.entries){
			if(entry.floor == defLevel){
				logPositions.add(pos);
				defLevel ++;
			}
			pos ++;
		}
		// Appends the last entry's index as a final stop, so the example above ends as 0, 2, 4, 4.
		logPositions.add(quest.battleLog.entries.size() - 1);

	}


	/**
	 * Called by the loading dialog before onValueChanged to load the quest's details.
	 */
	@Override
	public void onValueSelected(int actionId) {
		//クエスト情報取得
		questStore.loadDetails(this, quest2);
	}

	@Override
	public void onClick(View v) {
		if(!checkForeground()){
			return;
		}
		int navId = v.getId();
		AppUtils.logDebugObject(this, "onClick:" + navId + v.toString());
		switch(navId){
		case R.id.buttonFindNext:
		case R.id.buttonFindPrev:
			findLog(navId);
			break;
		case R.id.buttonPrev:
			moveToPrevLog();
			break;
		case R.id.buttonNext:
			moveToNextLog();
			break;
		case R.id.buttonBottom:
			moveToBottomLog();
			break;
		case R.id.buttonTop:
			moveToTopLog();
			break;
		case R.id.linearLayoutQuestHeader:
			toggleDetailView();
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quest_log_history);
		setResult(RESULT_CANCELED);

		if(!GameState.isInitialized()){
			finish();
			return;
		}

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);   //ソフトキーボード非表示に.

		//--------------------------------------------------.
		//  タイトル.
		TitleBar.showBackButton(this);
		TitleBar.showMenu(this);
		TitleBar.hideTitleImages(this);
		TitleBar.setBackIcon(this, R.drawable.button_icon_note);

		View linearLayoutQuestHeader = findViewById(R.id.linearLayoutQuestHeader);
		linearLayoutQuestHeader.setBackgroundResource(R.drawable.bg_title);
		updateAdVisibility(R.id.linearLayoutAdBase);

        initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.log, menu);
		return true;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		AppUtils.logDebug("onEditorAction", "actionId:" + actionId);
		if(event != null){
			AppUtils.logDebug("onEditorAction", "event.getKeyCode():" + event.getKeyCode());
			// Enter is consumed on both key down and key up, but the search runs only on key up,
			// so one press searches once.
			if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
				if(event.getAction() == KeyEvent.ACTION_UP){
					findNext();
				}
				return true;
			}
		}
		else if(actionId ==  EditorInfo.IME_ACTION_NEXT){
			// A null event means the soft keyboard's Next action, which also searches forward.
			findNext();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_log_findbox_show:
			// The flipped flag is saved right away, so the box keeps this state on the next start.
			findBoxShown = !findBoxShown;
			AppUtils.putPrefBoolean(this, "LogHistoryViewActivity.flag.show_findbox", findBoxShown);
			updateFindBox();
			if(findBoxShown){
				//キーボード自動表示.
				findText.requestFocusFromTouch();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Toggling the soft input shows the keyboard for the field that just took focus.
				imm.toggleSoftInput(0, 0);
			}
			else{
				// キーボード自動非表示.
				hideKeyboard();
			}
			return true;
		case R.id.menu_log_detail_show:
			toggleDetailView();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem menuFindBox = menu.findItem(R.id.menu_log_findbox_show);
		// The label follows whether the text field is on screen, not the saved flag.
		menuFindBox.setTitle( getString( findText.isShown() ?  R.string.menu_log_findbox_hide : R.string.menu_log_findbox_show) );

		MenuItem menuDetaiShow = menu.findItem(R.id.menu_log_detail_show);
		menuDetaiShow.setTitle( getString(isDetailShown() ? R.string.menu_log_detail_hide : R.string.menu_log_detail_show) );
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
