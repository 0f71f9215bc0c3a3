/*
 * Lets the player pick which jewel-category item fills one crystal slot of a base item, or clear
 * that slot. onCreate checks GameState and then calls initialize, which reads the base item uid,
 * slot index and character from the launching intent, loads and sorts the jewels, and scrolls the
 * list through selectStoneId. Each tap in onItemClick writes the change straight into the slot
 * with refresh, then runs selectStoneId again. On back, the activity returns RESULT_OK with the
 * party, slot and base ids only if the slot's stone changed since entry; otherwise the
 * RESULT_CANCELED set in onCreate stands.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class SelectCrystalActivity extends CharActivity implements AdapterView.OnItemClickListener {
	
	private ListView stoneListView;
	
	private ArrayList<GardenItem> stones;
	private ItemAdapter stoneAdapter = null;
	private ItemList stoneRepository;
	
	private int selectedStoneId;
	/**
	 * Stone id the slot held on entry; onBackPressed compares the current selection against it to
	 * decide whether to return a result.
	 */
	private int initialStoneId = -1;
	
	private GardenItem baseStone;
	private CrystalSlot slot;
	
	private int baseId;
	private int slotId;

	private void initialize() {
		TitleBar.hideMenu(this);
		TitleBar.setTitleResOnly(this, R.string.select_stone_title);

		Intent intent = getIntent();
		character = getCharacter(intent);
		
		GameState gs = GameState.getInstance(this);
		stoneRepository = gs.itemWarehouse;
		stones = stoneRepository.getItemsByType(ItemInfo.ItemCategory.JUWEL);
		ItemManager.sortItems(stones);

		baseId = getBaseId(intent);
		baseStone = stoneRepository.getItemByUid(baseId);
		slotId = getSlotId(intent);
		// The slot id is used as an index into the base item's slot list, and that entry is cast
		// to CrystalSlot.
		slot = (CrystalSlot) baseStone.wear.inventory.getSlots().get(slotId);
		
		initialStoneId = slot.getStoneId();
		selectedStoneId = initialStoneId;
		
		stoneAdapter = null;
		stoneAdapter = new ItemAdapter(this, R.layout.listitem_item_ex, stones);
		stoneAdapter.setCursorPosition(selectedStoneId);

		// 一覧
		stoneListView = (ListView)findViewById(R.id.listViewStone);
		View paddingFooterView = View.inflate(this, R.layout.listitem_equipitem_footer, null);
		// The footer row pads the end of the list; a tap on it reaches onItemClick with id -1 and
		// clears the slot.
		stoneListView.addFooterView(paddingFooterView);
		stoneListView.setAdapter(null);
		stoneListView.setAdapter(stoneAdapter);
		stoneListView.setOnItemClickListener(this);
		
		selectStoneId(selectedStoneId);
	}
	
	private void selectStoneId(int newStone) {
		selectedStoneId = newStone;

		// スロットがディスプレイ領域内に入るようにリストを制御する。
		int position = -1;
		for (int i = 0; i < stones.size(); i++) {
			GardenItem item = stones.get(i);
			if (item.slotIndex == selectedStoneId) {
				position = i;
				break;
			}
		}
		// Fallback when no jewel matches, for example when the slot is empty (-1): scroll to the
		// first jewel that is not boosted.
		if (position == -1) {
			for (int i = 0; i < stones.size(); i++) {
				GardenItem item = stones.get(i);
				if (!item.isBoosted()) {
					position = i;
					break;
				}
			}
		}

		stoneAdapter.setCursorPosition(selectedStoneId);
		// Scrolls to one row above the match so it is not pinned to the top edge; position 5 shows
		// from row 4, and position 0 stays at 0.
		stoneListView.setSelection(position > 0 ? position - 1 : position);

		stoneAdapter.notifyDataSetChanged();

		int visibility;
		// Character info is refreshed and shown only when the intent carried a character.
		if (character != null) {
			CharacterWidgetUpdater.update(character, this);
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		findViewById(R.id.tableLayoutSkillInfo).setVisibility(visibility);
	}

	private static final String SLOT_ID = "slot_id";
	public static int getSlotId(Intent intent) {
		return intent.getExtras().getInt(SLOT_ID, -1);
	}
	public static void putSlotId(Intent intent, int slotId) {
		intent.putExtra(SLOT_ID, slotId); 
	}
	
	private static final String BASE_ID = "base_id";
	public static int getBaseId(Intent intent) {
		return intent.getExtras().getInt(BASE_ID,  -1);
	}
	public static void putBaseId(Intent intent, int value) {
		intent.putExtra(BASE_ID, value);
	}
	
	@Override
	public void onBackPressed() {
		if (selectedStoneId != initialStoneId) {
			// 設定が変更された場合
			Intent retData = new Intent();
			int partyId = getPartyIdOrDefault(getIntent(), -1);
			setPartyId(retData, partyId);
			
			putSlotId(retData, slotId);
			putBaseId(retData, baseId);
			
			setResult(RESULT_OK, retData);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (!checkForeground()) { return; }
		
		v.getId();
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.select_stone);
		
		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		initialize();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppUtils.logDebugObject(this, "onItemClick pos:"+position+"  id:"+id+String.format(" 0x%08X", id));
		GardenItem srcItem = null;
		if (id != -1) {
			// 新しい設定
			srcItem = stoneAdapter.getItem(position);
			// A boosted jewel can be picked only if it is the one already in this slot; taps on
			// other boosted jewels are ignored.
			if (srcItem.isBoosted()) {
				if (srcItem.slotIndex != slot.getStoneId()) {
					return;
				}
			}
		}
		
		int oldStoneId = slot.getStoneId();
		int newStoneId = -1;
		if (srcItem != null) {
			// Tapping the jewel already in the slot leaves newStoneId at -1, so it toggles off: if
			// the slot holds 7, tapping 7 gives -1 and tapping 9 gives 9.
			if (oldStoneId != srcItem.slotIndex) {
				newStoneId = srcItem.slotIndex;
			}
		}

		slot.refresh(GameState.getInstance(this).itemWarehouse, newStoneId);

		selectStoneId(newStoneId);
	}

}
