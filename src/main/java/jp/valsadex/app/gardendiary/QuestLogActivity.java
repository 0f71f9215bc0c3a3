/*
 * Shows the battle log of the quest named by the "quest.id" extra. Entries from quest.battleLog
 * are appended to logEntries, which backs the list adapter. Playback and the log call onEntry as
 * they advance. In auto-update mode each call appends and scrolls; otherwise each call only
 * refreshes the info panel. A search box looks for text ignoring case, stepping forward or back
 * with wrap-around. The Check button opens the result screen, and on OK the quest is removed, any
 * returned message is shown and the screen closes. onResume rebuilds the screen and starts the
 * quest threads, and onPause stores the auto-update flag and stops the threads.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class QuestLogActivity extends AdSupportActivity
		implements MessageDialog.ResultListener, GameLog.LogCallback, LogPlaybackThread.EntryCallback, TextView.OnEditorActionListener {
	Quest2 quest;
	ArrayList<String> messageList = new ArrayList<>();
	boolean autoUpdate = false;
	boolean firstResume = true;
	protected ArrayList<LogEntry> logEntries = new ArrayList<>();
	boolean questCompleted = false;
	boolean isEmbedded = false;

	ListView logListView;
	LogListAdapter logAdapter;

	private static final String logTag = QuestLogActivity.class.getName();
	/**
	 * This stays true for the rest of the activity's life, so later resumes skip initLogScreen.
	 */
	private boolean returnedFromResult = false;		//結果画面から戻った後は画面を再初期化しない

	private Intent resultIntent;

	public static int getQuestId( Intent intent) {
		return intent.getExtras().getInt("quest.id");
	}

	public static void putQuestId( final Intent intent, final int quest_id ) {
		intent.putExtra("quest.id", quest_id);
	}

	private void showMessage(String message){
		// Dialog id 0 is the status onDialogResult waits for before closing.
		MessageDialog.createCharacterFromText(this, 0, this, message);
	}

	private EditText findEditText;
	private boolean findBoxShown = false;
	private int findIndex = 0;

	/**
	 * The search starts at findIndex, tests that entry, then steps. It stops on a hit or after
	 * coming back to the start. With 5 rows, findIndex 3 and Next, it checks 3, 4, 0, 1, 2 and
	 * then reports not found. After a hit the index has already moved on, so the next press
	 * continues past the match.
	 */
	private void onValueSelected(int id){
		logAdapter.setSelectedPosition(-1);

		//検索テキストボックスのテキストを大文字化
		EditText editText = (EditText) findViewById(R.id.editTextFindText);
		String find_text = editText.getText().toString().toUpperCase();

		//空の場合はエラー
		if( find_text.length() == 0 ){
			AppUtils.showToastLong(this, R.string.toast_find_empty, 0);
			showKeyboard();
			return;
		}

		//ログリストの全体を表示をポーリングして該当する項目を探索
		int start = this.findIndex;
		int end = logListView.getCount() - 1;
		boolean flag_first_loop = true;
		boolean flag_found = false;
		do {
			//１周した？（０には戻らない）
			if( flag_first_loop ){
				flag_first_loop = false;
			} else if( start == this.findIndex ) {
				showKeyboard();
				AppUtils.showToastLong(this, R.string.toast_find_not_found, 0);
				return;
			}

			//対象のログのテキストを大文字化
			LogEntry log_entry = logAdapter.getItem(this.findIndex);
			if( log_entry != null ){
				String log_text = log_entry.message.toUpperCase();
				int text_index = log_text.indexOf(find_text);
				if(text_index >= 0 ){
					logAdapter.setSelectedPosition(this.findIndex);
					logAdapter.notifyDataSetChanged();
					//少し前からスクロール表示
					final int scroll_limit = 1;
					// The list scrolls to one row above the match, clamped at 0. A match at 0
					// gives clampInt(-1,0,0)=0.
					final int scroll_index = AppUtils.clampInt(this.findIndex - scroll_limit, 0, this.findIndex);
					this.logListView.setSelection(scroll_index);
					flag_found = true;
				}
			}

			//次のインデックスを取得
			switch(id){
				case R.id.buttonFindPrev:
					--this.findIndex;
					if( this.findIndex < 0 ){
						this.findIndex = end;
					}
					break;
				case R.id.buttonFindNext:
					++this.findIndex;
					if( this.findIndex > end){
						this.findIndex = 0;
					}
					break;
			}
		} while(!flag_found);

		//キーボードを隠す
		hideKeyboard();
	}

	private void openQuestResult() {
		Intent intent = new Intent(this, QuestResultActivity.class);
		QuestResultActivity.putQuestId(intent, getQuestId(getIntent()));
		startActivityForResult(intent, 0);
	}

	private void updateFindBoxVisibility(){
		// This is a debug log and changes nothing.
		AppUtils.logDebug("showFindWindow", "flag_find_enable:" + findBoxShown);
		int visibility = findBoxShown ? View.VISIBLE : View.GONE;
		View view = getFindBoxView();
		view.setVisibility(visibility);
	}

	private View getFindBoxView(){
		return findViewById(R.id.parts_find_log);
	}

	private void findNext(){
		onValueSelected(R.id.buttonFindNext);
	}

	private void hideKeyboard(){

		AppUtils.logDebug("hideSoftKeyboard", "-------------------------------");

		//キーボードを隠す
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		TextView editText = (TextView) findViewById(R.id.editTextFindText);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private void showKeyboard(){
		AppUtils.logDebug("showSoftKeyboard", "-------------------------------");

		//テキストボックスにフォーカスを当てる
		View view = findViewById(R.id.editTextFindText);
		view.requestFocus();
	}

	protected void initLogScreen() {
		TitleBar.setTitleResOnly(this, R.string.quest_log_title);

		//検索ボックス
		findEditText = (EditText)findViewById(R.id.editTextFindText);
		findEditText.setOnEditorActionListener(this);

		//検索ボックスの表示状態を設定から読み込み
		findBoxShown = AppUtils.getPrefBoolean(this, "QuestLogActivity.flag.show_findbox", false);
		updateFindBoxVisibility();

		Intent intent = getIntent();
		// An intent with no extras cannot name a quest, so the screen closes.
		if(intent == null || intent.getExtras() == null ){
			finish();
			return;
		}

		//クエストを取得
		int quest_id = getQuestId(intent);
		quest = QuestManager2.getInstance(this).findQuest(quest_id);
		if( quest == null ){
			finish();
			return;
		}

		//クエストの情報を表示
		quest.showDialog(this, false);

		//ログリストを設定
		logListView = (ListView)findViewById(R.id.listViewLog);
		// A new adapter is made on every resume over the same logEntries list, so rows already
		// loaded stay.
		logAdapter = new LogListAdapter(this, R.layout.listitem_log, logEntries, quest);
		logListView.setAdapter(logAdapter);

		//ログを取得
		loadMoreEntries(true);
	}

	@Override
	public void onEntry(int index){
		AppUtils.logDebug(logTag, "callbackUpdate");

		try {
            if (autoUpdate) {
                loadNewEntries();
                scrollToBottom();
            } else {
                updateInfo();
            }

            boolean new_combat_finished = quest.isFinished();
            // The toast appears only on the change to finished. A forced load then adds all
            // remaining entries.
            if (new_combat_finished && !questCompleted) {
                AppUtils.showToastLong(this, R.string.msg_quest_completed, 0);
                loadMoreEntries(true);
                scrollToBottom();
            }
            questCompleted = new_combat_finished;
        } catch ( Exception exception) {
            // Failures in the callback are printed and not passed on.
            exception.printStackTrace();
        }
	}

	@Override
	public void onDialogResult(int resultStatus, int buttonId){
		if( resultStatus == 0 ){
			//クエスト実行画面終了
			setResult(RESULT_OK, this.resultIntent);
			finish();
		}
	}

	protected void updateInfo() {
		AppUtils.logDebug(logTag, "updateInfo start");
		// The activity object is the lock for updating the button and the info panel.
		synchronized(this) {
			//ボタンの表示切替
			boolean can_return = false;
			if( quest != null ){
				// Only the COMPLETED, FAILED and STOPPED statuses enable the Check button.
				switch( quest.getStatus() ){
					case COMPLETED:
					case FAILED:
					case STOPPED:
						can_return = true;
						break;
					default:
						break;
				}
			}
			final View button_check = findViewById(R.id.buttonCheck);
			if( button_check != null ) {
				button_check.setEnabled(can_return);
			}

			//情報ウィンドウ更新
			if( quest != null ){
				quest.refreshDialog(this, false);
			}
		}
		AppUtils.logDebug(logTag, "updateInfo end");
	}


	protected void loadMoreEntries(boolean flag_force) {
		int cnt = logEntries.size();

		if( quest == null || quest.battleLog == null) {
			return;
		}

		// end_index is one past the log's current index, so entries up to that index are shown.
		int end_index = quest.battleLog.getCurrentIndex() + 1;

		// Unforced loads with no active task add one entry per call. Example: 4 shown with current
		// index 9 gives end_index 5, which adds entry 4 only.
		if (flag_force == false && GameState.hasActiveTask(this) == false) {
			//通常、同時に一つのログしか表示しない
			int new_count = cnt + 1;
			if (new_count < end_index) {
				end_index = new_count;
			}
		}

		for (int i = cnt; i < end_index; ++i) {
			// Indices not yet present in entries are skipped and picked up on a later call.
			if( quest.battleLog.entries.size() <= i ){
				continue;
			}

			//ログを追加
			logEntries.add(quest.battleLog.entries.get(i));
		}
		logAdapter.notifyDataSetChanged();

		updateInfo();
	}

	protected void scrollToBottom()
	{
		logListView.setSelection(logListView.getCount() - 1);
	}

	protected void updateAutoUpdateButton(boolean flag_toast)
	{
		int icon_id;
		int message_id;
		if (autoUpdate) {
			message_id = R.string.toast_autoupdate_on;
			icon_id = R.drawable.button_icon_update_on;
		} else {
			message_id = R.string.toast_autoupdate_off;
			icon_id = R.drawable.button_icon_update_off;
		}

		//ボタンアイコンの変化
		ImageButton button = (ImageButton)findViewById(R.id.buttonAutoUpdate);
		button.setImageResource(icon_id);
		//トースト
		if( flag_toast ) {
			AppUtils.showToastLong(this, message_id, 0);
		}

		//上下ボタンの有効化
		boolean flag_find_enabled = !autoUpdate;
		if( this.quest != null ){
			if( quest.isFinished() ){
				flag_find_enabled = true;
			}
		}
		View view = findViewById(R.id.buttonFindPrev);
		if( view != null ) {
			view.setEnabled(flag_find_enabled);
		}
		view = findViewById(R.id.buttonFindNext);
		if( view != null ) {
			view.setEnabled(flag_find_enabled);
		}

		try {
			// Callbacks are registered only for a quest with a dungeon event when the screen is
			// not embedded. Errors here are ignored.
			if ( quest != null && quest.dungeonEvent != null && !isEmbedded) {
				quest.battleLog.registerCallback(this);
				quest.playback.setCallback(this);
			}
		} catch (Exception exception) {
			;
		}
	}

	protected void loadNewEntries() {
		loadMoreEntries(false);
	}

	protected void refreshAutoUpdateButton() {
		updateAutoUpdateButton(false);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if( !GameState.isInitialized() ){
			finish();
			return;
		}

		// Only an OK from the result screen (request 0) continues.
		if (requestCode != 0 ) {
			return;
		}
		if( resultCode != RESULT_OK ){
			return;
		}
		if( logListView != null ) {
			// The adapter is detached before the quest is removed.
			logListView.setAdapter(null);
		} else {
			GameState.getInstance(this);
		}

		returnedFromResult = true;
		//ここで完了処理
		String saved_quest = QuestManager2.getInstance(this).removeQuest(this, QuestResultActivity.getQuestId(data));

		//メッセージがあれば表示
		if( saved_quest != null ){
			//メッセージ表示→OKで終了する
			this.resultIntent = data;
			showMessage(saved_quest);
		} else {
			//このまま終了する
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (!checkForeground()) {
			return;
		}
		switch (v.getId()) {
			case R.id.buttonAutoUpdate:
				autoUpdate = !autoUpdate;
				{
					updateAutoUpdateButton(true);

					if (autoUpdate) {
						loadNewEntries();
						scrollToBottom();
					}
				}
				break;
			case R.id.buttonCheck:
				{
					openQuestResult();
				}
				break;
			case R.id.buttonFindPrev:
			case R.id.buttonFindNext:
				{
					onValueSelected(v.getId());
				}
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setResult(RESULT_CANCELED);
		// An embedded instance does not set its own layout.
		if( !isEmbedded) {
			setContentView(R.layout.quest_log);
		}
		if( !GameState.isInitialized()){
			finish();
			return;
		}

		// The soft keyboard starts hidden even though the search box exists.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

		//広告
		updateAdVisibility(R.id.linearLayoutAdBase);
	}

    //メニュー表示
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	//メニューを作成しない
    	if( findEditText == null ){
    		return super.onCreateOptionsMenu(menu);
    	}

        getMenuInflater().inflate(R.menu.log, menu);

        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		//Enterキー、または「次へ」アクションで次を検索
		AppUtils.logDebug("onEditorAction", "actionId:" + actionId);
		if( event != null ) {
			AppUtils.logDebug("onEditorAction", "event.getKeyCode():" + event.getKeyCode());
			// A hardware Enter searches on key-up and consumes both down and up. A soft keyboard
			// Next arrives with a null event.
			if( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ){
				if( event.getAction() == KeyEvent.ACTION_UP){
					findNext();
				}
				return true;
			}
		} else {
			if( actionId == EditorInfo.IME_ACTION_NEXT){
				findNext();
				return true;
			}
		}
		return false;
	}


    //メニュー処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	switch(id){
    		case R.id.menu_log_findbox_show:
				{
					//検索ウィンドウの表示状態を変える
					findBoxShown = !findBoxShown;

					//設定を保存
					AppUtils.putPrefBoolean(this, "QuestLogActivity.flag.show_findbox", findBoxShown);

					//画面上の表示を変える
					updateFindBoxVisibility();
					if( findBoxShown ){
						//テキストボックスにフォーカスを当てる
						findEditText.requestFocusFromTouch();
						//ソフトキーボードの表示を切り替える
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						// Showing the box moves focus to it and toggles the soft keyboard open.
						imm.toggleSoftInput(0, 0);
					} else {
						//ソフトキーボードを隠す
						hideKeyboard();
					}
				}
    			return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause(){
		super.onPause();
		if (!isEmbedded) {
			// The same key is read back in onResume. Stopping all quest threads here pairs with
			// startAllThreads in onResume.
			AppUtils.putPrefBoolean(this, "flag.auroupdate", autoUpdate);

			try {
				QuestManager2.getInstance(this).stopAll(this);
			} catch ( Exception exception) {
				;
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		if( findEditText != null ) {
			//メニューの表示。これまで保存しているフラグを参照
			final int res_id = findEditText.isShown() ?
					R.string.menu_log_findbox_hide : R.string.menu_log_findbox_show;
			MenuItem item1 = menu.findItem(R.id.menu_log_findbox_show);
			item1.setTitle(getString(res_id));
		}

		MenuItem item = menu.findItem(R.id.menu_log_detail_show);
		// The detail item from the shared log menu is always hidden here.
		item.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppUtils.logDebug(logTag, "onResume");
		if (isEmbedded) {
			return;
		}

		// After the result screen the quest was removed, so the screen is not rebuilt.
		if ( returnedFromResult) {
			return;
		}

		initLogScreen();

		try {
		QuestManager2.getInstance(this).startAllThreads(this, null, null);

		if (firstResume) {
			loadNewEntries();
			firstResume = false;
			scrollToBottom();
			// The completion state is recorded on first resume so onEntry does not toast for a
			// quest that was already finished.
			questCompleted = quest.isFinished();
		}
		} catch ( Exception exception) {
			;
		}

		// The flag is read after the first load, so that load always takes the unforced path.
		autoUpdate = AppUtils.getPrefBoolean(this, "flag.auroupdate", false);
		refreshAutoUpdateButton();

		updateInfo();
		AppUtils.logDebug(logTag,"onResume end");
	}
}
