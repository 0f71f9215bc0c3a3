/*
 * Lists the party's characters and manages them from one screen. Tapping a row opens the character
 * detail screen (request 0). The adapter's own item click opens rule editing. A long press swaps a
 * row with the one above it. The make button creates a character when a special item is held
 * (request 2). The order at load time is kept in originalOrder, and onPause writes new SORT_ID
 * values only if that order has changed. onActivityResult runs before onResume, so a pendingSave
 * set there makes onResume show the save dialog. That dialog calls back into this activity as
 * listener 0.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class PartyCharSelectActivity extends CheckableForegroundActivity
		implements ListView.OnItemClickListener, ListView.OnItemLongClickListener, MessageDialog.ResultListener, ValueListener2, CharacterListAdapter2.ItemClickListener {
	CharacterListAdapter2 characterAdapter;
	GameState saveData;
	int[] originalOrder;
	ListView charListView;
	boolean pendingSave = false;

	private String dischargedName = null;

	/**
	 * The title shows active characters against the party maximum, for example 3 of 6. It is
	 * refreshed after every returned result because creation or discharge changes the count.
	 */
	private void updateTitle(){
		GameState state = GameState.getInstance(this);
		final int party_char_count = state.characterStore.countActive();
		final int max_party_count = PartyManager.getMaxCharacters();
		final String title = String.format(getString(R.string.party_select_title), party_char_count, max_party_count);
		TitleBar.setTitleWithImage(this, title, R.drawable.button_icon_make_char);
	}

	private void initViews(){
		saveData = GameState.getInstance(this);

		//タイトルのゲージ
		TitleBar.refreshGoldText(this);
		//タイトルのテキスト
		updateTitle();

		//キャラクター画像とセリフ
		CharacterViews.setActivityCharImageTalk(this,
				R.drawable.image_dialog_sister,
				R.array.talk_party_select_char
		);

		//キャラクターリスト
		charListView = (ListView)findViewById(R.id.listViewChara);
		// The footer is added before loadCharacters sets the adapter, which older ListView
		// versions require.
		AppUtils.addListFooter(this, charListView, R.layout.listitem_party_manage_footer);
		loadCharacters();
		charListView.setOnItemClickListener(this);
		charListView.setOnItemLongClickListener(this);
		
		//キャラ作成チケットがあればボタンを表示
		updateMakeButton();
	}	

	/**
	 * Rule editing uses request code 4. No case in onActivityResult handles it, so on return only
	 * the title is refreshed.
	 */
	private void editRule(int position){
		PartyMember party = characterAdapter.getItem(position);
		Intent intent = new Intent(this, RuleEditActivity.class);
		final int id = party.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID);
		RuleEditActivity.setPartyId(intent, id);
		startActivityForResult(intent, 4);
	}

	private void loadCharacters(){
		final ArrayList<PartyMember> party = GameState.getInstance(this).characterStore.getCharacters();
		// With no characters the screen closes and characterAdapter stays null. originalOrder also
		// stays null, which lets saveOrderIfChanged return at once in onPause.
		if( party.size() == 0){
			finish();
			return;
		}
		characterAdapter = new CharacterListAdapter2(this, R.layout.listitem_chara_info, party);
		characterAdapter.setStarVisible(false);
		characterAdapter.setItemClickListener(this);

		cacheCharIds();

		charListView = (ListView)findViewById(R.id.listViewChara);
		charListView.setAdapter(characterAdapter);
	}

	//起動時点でのIDを配列に取得
	private void cacheCharIds(){
		final int count = characterAdapter.getCount();
		originalOrder = new int[count];
		for( int i = 0; i < count; ++i){
			PartyMember this_character = characterAdapter.getItem(i);
			final int id = this_character.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID);
			originalOrder[i] = id;
		}
	}
	//保存時に順番が変わっていれば保存
	private void saveOrderIfChanged(){
		// This is null when loadCharacters finished early on an empty party.
		if( originalOrder == null ){
			return;
		}

		int count = characterAdapter.getCount();
		// A different row count, such as after a creation, counts as a change without comparing
		// ids.
		boolean needs_update = (count != originalOrder.length);
		if( needs_update == false ){
			// Example: original ids [5,7,9] and current [7,5,9] differ at index 0, so needs_update
			// becomes true.
			for( int i = 0; i < count; ++i){
				PartyMember this_character = characterAdapter.getItem(i);
				final int id = this_character.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID);
				if( originalOrder[i] != id){
					needs_update = true;
					break;
				}
			}
		}
		if( needs_update == false){
			return;
		}

		//順番が変わっていれば保存
		for (int i = 0; i < count; ++i){
			PartyMember this_character = characterAdapter.getItem(i);
			this_character.setParam(PartyMember.Param.SORT_ID, i);
		}
		CharacterDatabase.updateSortIds(this);
	}

	/**
	 * The button is hidden unless the warehouse holds a special item, and it is re-evaluated on
	 * resume and after each detail result.
	 */
	private void updateMakeButton(){
		int visibility = View.GONE;

		//キャラ作成チケットがあれば作成ボタンを表示
		GameState state = GameState.peekInstance();
		if( state.itemWarehouse.hasSpecialItem() ){
			visibility = View.VISIBLE;
		}

		findViewById(R.id.buttonMakeChar).setVisibility(visibility);
	}

	private void openMarkedList(){
		Intent intent = new Intent(this, MarkedCharSelectActivity.class);
		startActivityForResult(intent, 3);
	}

	//キャラ作成
	public void confirmMakeChar(){
		// A full party is refused before the question is asked, so no character is created.
		if( !GameState.getInstance(this).characterStore.hasRoom() ){
			AppUtils.showToastLong(this, R.string.toast_can_not_add_party_member, 0);
			return;
		}

		//本当に作成する？
		String name = ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.TICKET_OF_MAKING_CHARACTER);
		// The question shows the ticket name and how many tickets are held.
		final int ticket_count = GameState.getInstance(this).itemWarehouse.countOfType(GardenItem.ItemId.TICKET_OF_MAKING_CHARACTER);
		String message = String.format(getString(R.string.party_question_make_character), name, ticket_count);
		// Dialog id 1 must match the constant checked in onDialogResult.
		final int RESULT_CREATE_CHAR = 1;
		MessageDialog.createFromText(this, RESULT_CREATE_CHAR, this, message);
	}

	@Override
	public void onDialogResult(int resultStatus, int buttonId) {
		final int RESULT_CREATE_CHAR = 1;
		// The ticket check is repeated at answer time, so a tap of Yes with no ticket only shows a
		// toast.
		if( resultStatus == RESULT_CREATE_CHAR ){
			if( buttonId == R.id.buttonYes ){

				//キャラ作成チケットがなければ中止
				GameState state = GameState.peekInstance();
				if( !state.itemWarehouse.hasSpecialItem() ){
					AppUtils.showToastLong(this, R.string.toast_no_have_ticket, 0);
					return;
				}

				//キャラ詳細を表示（キャラ作成用）
				openCharDetail();
			}
		}
	}

	@Override
	public void onValueChanged(int value){
		// This only fires for result value 0 while a discharge name is pending. The name is
		// cleared afterwards, so the toast appears once per discharge.
		if( value == 0 && dischargedName != null) {
			String message = String.format(getString(R.string.msg_discharged_char), dischargedName);
			AppUtils.showToastSimple(this, message);
			dischargedName = null;
		}
	}

	//キャラ作成用のキャラ詳細表示
	public void openCharDetail(){
		// The character is added to the store before the detail screen opens. The flags tell that
		// screen it is new, editable and paid for with a ticket.
		PartyMember char_info = saveData.characterStore.createCharacter();
		char_info.setDefaultName(this);
		characterAdapter.notifyDataSetChanged();

		//キャラ管理画面を直で開く＋作成モード
		Intent intent = new Intent(this, PartyCharDetailActivity.class);
		PartyCharDetailActivity.setPartyId(intent, char_info.getUniqueId());
		PartyCharDetailActivity.setNewDataFlag(intent, true);
		PartyCharDetailActivity.setEditFlag(intent, true);
		PartyCharDetailActivity.putUseTicket(intent, true);
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void onValueSelected(int which)
	{
		// Value 0 is the id passed to the loading dialog in onResume. It saves all characters at
		// once.
		if( which == 0){
			GameState state = GameState.getInstance(this);
			state.saveCharacters(this);
		}
	}

	@Override
	public void onItemClick3(int position){
		editRule(position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// If the game state was lost while away, the screen closes instead of touching it.
		if( !GameState.isInitialized() ){
			finish();
			return;
		}

		switch(requestCode){
		case 0:
			{
				// The detail screen reports whether it needs saving. If no member matches the id
				// (default -1), this flag still carries over to onResume.
				pendingSave = PartyCharDetailActivity.getSave(data);
				final int party_id = PartyCharDetailActivity.getPartyIdOrDefault(data, -1);
				PartyMember member = PartyManager.findByUniqueId(this, party_id);
				if( member != null ){
					// RESULT_OK from the detail screen means discharge: reliability is zeroed, the
					// character is discharged, and the name is kept for the toast after saving.
					if( resultCode == RESULT_OK ){
						member.setParam(PartyMember.Param.RELIABILITY, 0);
						GameState.getInstance(this).characterStore.dischargeCharacter(this, member);
						dischargedName = member.name;
						pendingSave = true;
					} else if( pendingSave ){
						GameState.getInstance(this).characterStore.saveCharacter(this, member);
						pendingSave = false;
					}

					characterAdapter.notifyDataSetChanged();
					updateMakeButton();
				}
			}
			break;
		case 2:
			{
				int party_id = PartyCharDetailActivity.getPartyId(data);
				// Only a confirmed creation uses up one ticket and raises the new member's
				// reliability to its maximum before saving.
				if( resultCode == RESULT_OK ){
					GameState.getInstance(this).itemWarehouse.removeItemsOfType(GardenItem.ItemId.TICKET_OF_MAKING_CHARACTER, 1);
					final String name = ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.TICKET_OF_MAKING_CHARACTER);
					final String toast_message = AppUtils.formatStringResourceArg(this, R.string.party_use_character_make_ticket, name);
					AppUtils.showToastShort(this, toast_message, 1);

					//作成したキャラの信頼度を最大値にする
					PartyMember member = PartyManager.findByUniqueId(this, party_id);
					if( member != null ){
						member.setParam(PartyMember.Param.RELIABILITY, member.getParam(PartyMember.Param.MAX_RELIABILITY));
						GameState.peekInstance().characterStore.saveCharacter(this, member);
					}
				}
				// The list is refreshed even on cancel because openCharDetail already added the
				// character to the store.
				characterAdapter.notifyDataSetChanged();
			}
			break;
		}

		updateTitle();
	}

	@Override
	public void onClick(View v){
		// Clicks are ignored unless checkForeground passes.
		if( !checkForeground() ){
			return;
		}
		switch(v.getId()){
		case R.id.buttonMakeChar:
			confirmMakeChar();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.party_select);
		// RESULT_CANCELED is the default unless something later sets another result.
		setResult(RESULT_CANCELED);
		if( !GameState.isInitialized() ){
			finish();
			return;
		}
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.party_select, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		PartyMember info = characterAdapter.getItem(position);
		// High-rank members cannot open the detail screen, so a toast is shown instead.
		if( info.isHighRank() ){
			final int duration = Toast.LENGTH_LONG;
			AppUtils.showToastLong(this, R.string.party_detail_cannot_show_client, duration);
			return;
		}

		//キャラ管理画面を直で開く
		Intent intent = new Intent(this, PartyCharDetailActivity.class);
		PartyCharDetailActivity.setPartyId(intent, info.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID));
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
		// The first row has no row above it, so false leaves the long press unconsumed.
		if( position <= 0){
			return false;
		}
		// Long-pressing row 2 swaps it with row 1 in the store's character list. The new order is
		// saved on pause.
		Collections.swap(saveData.characterStore.getCharacters(), position - 1, position);
        characterAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_bookmark_character_list:
            openMarkedList();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Saving the order here covers leaving the screen by any path.
		saveOrderIfChanged();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		TitleBar.refreshGoldText(this);
		updateMakeButton();
		// The flag is cleared before the dialog is shown, so one result produces one save.
		if( pendingSave ){
			pendingSave = false;
			LoadingDialog dialog = new LoadingDialog();
			dialog.showWaitDialogRes(this, 0, this, R.array.loading_save_title, R.array.loading_save_message, R.drawable.button_icon_note);
		}
	}
}
