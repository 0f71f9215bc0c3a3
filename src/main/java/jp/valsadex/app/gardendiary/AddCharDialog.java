/*
 * A debug dialog that lists every party member from PartyManager.getAllCharacters and adds new
 * characters to it. onCreate sets the layout, then setupViews wires the list, the two add buttons,
 * the type toggle and the dismiss listener. Each add goes through addCharacter, and the toggle
 * decides whether the character is built by BarManager and stored through PartyManager, or created
 * and registered by BarManager alone. The new character is appended to the list that the adapter
 * shares, and the adapter is refreshed. On dismiss, portrait bitmaps are released and BarManager
 * saves itself.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class AddCharDialog extends BaseDialog implements
	DialogInterface.OnDismissListener,
	View.OnClickListener,
	AdapterView.OnItemClickListener,
	AdapterView.OnItemSelectedListener
{
	ArrayList<PartyMember> characters;
	private PartyManager charManager;
	private BarManager partyManager;
	private CharacterListAdapter adapter;
	private ListView listView;
	private ToggleButton typeToggle;
	private int[] addButtonIds = new int[] {
		R.id.buttonAddNormal,
		R.id.buttonAddDuplicate,
	};

	/**
	 * The button is looked up on every call, so this only works once setContentLayout has run in
	 * onCreate.
	 */
	private void setAddDuplicateEnabled(boolean enable) {
		View view = findViewById(R.id.buttonAddDuplicate);
		view.setEnabled(enable);
	}

	/**
	 * List position of the last clicked or selected row. It stays -1 until the user picks a row,
	 * which is why the duplicate button starts disabled.
	 */
	private int selectedIndex = -1;

	public AddCharDialog(Context context) {
		super(context);
	}

	private void setupViews() {
		// キャラデータ読み出し
		charManager = PartyManager.getInstance(context);
		partyManager = BarManager.getInstance(context);
		// The adapter holds this same list object, so characters.add in onClick followed by
		// notifyDataSetChanged is enough to show a new row.
		characters = PartyManager.getAllCharacters(context);

		// ListView要素設定
		adapter = new CharacterListAdapter(context, R.layout.listitem_debug_add_char, characters);
		listView = (ListView)findViewById(R.id.listViewChar);
		listView.setOnItemClickListener(this); 
		listView.setOnItemSelectedListener(this); 
		listView.setAdapter(adapter);

		setClickListeners(addButtonIds, this);

		setOnDismissListener(this);

		typeToggle = (ToggleButton)findViewById(R.id.toggleButtonType);
		// Starts checked, so by default addCharacter takes the PartyManager path.
		typeToggle.setChecked(true);

		// Kept disabled until a row is picked, because the duplicate path reads
		// adapter.getItem(selectedIndex).
		setAddDuplicateEnabled(false);

	}

	/**
	 * If the toggle is checked, BarManager.createCharacter builds the character and PartyManager
	 * adds it with a unique id. If unchecked, BarManager.createAndRegister does both steps. Both
	 * paths show a toast with the name and mark the new character.
	 */
	private PartyMember addCharacter() {
		PartyMember newChar = null;
		if(typeToggle.isChecked()) {
			newChar = partyManager.createCharacter(context);
			charManager.addCharacterWithUniqueId(newChar, true);
			AppUtils.showToastSimple(context, "add MyParty: " + newChar.name);
		}
		else {
			newChar = partyManager.createAndRegister(context);
			AppUtils.showToastSimple(context, "add SubParty: " + newChar.name);
		}
		newChar.setMarked(true);
		return newChar;
	}

	@Override
	public void onClick(View v) {
		PartyMember newChar = null;
		int id = v.getId();
		switch(id) {
		case R.id.buttonAddNormal:
			newChar = addCharacter();
			break;
		case R.id.buttonAddDuplicate:
			// The new character gets the selected row's unique id as its CHARACTER_UNIQUE_ID
			// param. This is what makes CharacterListAdapter flag both rows with the duplicate
			// marker.
			newChar = addCharacter();
			// 追加したキャラクタの重複指定に、元キャラのuniqueIdを設定する
			newChar.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, adapter.getItem(selectedIndex).getUniqueId());
			// Only the PartyManager path is saved immediately. Characters on the BarManager path
			// are written together by saveSelf in onDismiss.
			if(typeToggle.isChecked()) {
				// 直接シリアライズ
				charManager.saveCharacter(context, newChar);
			}
			break;
		default:
			break;
		}
		// newChar stays null only for ids that neither case handles, so nothing is added then.
		if(newChar != null) {
			characters.add(newChar);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.debug_add_chr);

		setupViews();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		AppUtils.logDebugObject(this, "onDismiss");
		// 各キャラクタ追加終了後、チームデータをシリアライズ
		adapter.releaseImages();
		// releaseImages runs first, so bitmaps are dropped before the save.
		partyManager.saveSelf();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int pos, long id) {
		selectedIndex = pos;
		setAddDuplicateEnabled(true);

		// チェック更新
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterview, View view, int pos, long id) {
		// リストで選択されたときの処理
		selectedIndex = pos;
		setAddDuplicateEnabled(true);
	}

	/**
	 * Only the button is disabled here; selectedIndex keeps its last value.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterview) {
		// 何も選択されなかったときの処理
		setAddDuplicateEnabled(false);
	}

}
