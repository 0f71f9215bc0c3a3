/*
 * Lists the bookmarked characters that BarManager.collectActive returns and lets the player open
 * one in BarCharDetailActivity, with the sub-party and mark-management flags set and the list
 * position passed as the party id. When that screen returns RESULT_OK, the same position is used
 * to look up the member in a freshly collected list; the member is removed from both the adapter
 * and BarManager, and the change is saved. The removed name is held until the next onResume shows
 * it once in a toast. The screen finishes whenever GameState is not initialized.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class MarkedCharSelectActivity extends CheckableForegroundActivity
	implements AdapterView.OnItemClickListener
{

	// UI
	CharacterListAdapter2 charAdapter;
	ListView charListView;

	// data
	BarManager bookmarks;
	GameState gameState;

	/**
	 * Name of the member removed by the last detail result; it is non-null only between
	 * onActivityResult and the next onResume, which shows it once and resets it.
	 */
	private String removedName = null;

	// ---------------------
	//  onCreate
	// ---------------------

	private void initViews() {
		bookmarks = BarManager.getInstance(this);
		gameState = GameState.getInstance(this);

		TitleBar.refreshGoldText(this);
		TitleBar.setTitleResOnly(this, R.string.subparty_title);
		TitleBar.hideMenu(this);

		View v = findViewById(R.id.parts_char);
		// The character parts block of this layout is not used on this screen, so it is hidden.
		v.setVisibility(View.GONE);

		// create adapter
		ArrayList<PartyMember> activeChars = bookmarks.collectActive();
		charAdapter
			= new CharacterListAdapter2(this, R.layout.listitem_chara_info, activeChars);
		charAdapter.setDisplayMode(CharacterListAdapter2.DisplayMode.BAR);

		// setup list
		charListView = (ListView)findViewById(R.id.listViewChara);
		charListView.setAdapter(charAdapter);
		charListView.setOnItemClickListener(this);
	}

	// -----------------
	//  onActivityResult
	// -----------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		switch (requestCode) {
		// bar char detail
		case 0:
			if (resultCode == RESULT_OK) {
				// result : characters updated
				// refresh data for myself
				bookmarks = BarManager.getInstance(this);

				// remove character
				int returnedId = BarCharDetailActivity.getPartyId(data);
				// The returned party id is used as an index into a new collectActive list, which
				// matches the row only because onItemClick passed the list position as that id;
				// the order from collectActive has to be the same between the two calls.
				ArrayList<PartyMember> activeChars = bookmarks.collectActive();
				PartyMember m = activeChars.get(returnedId);
				// The adapter is updated so the row disappears now, and the manager is updated so
				// that saveSelf persists the removal.
				charAdapter.remove(m);
				bookmarks.removeMember(m);
				bookmarks.saveSelf();
				removedName = m.name;
			}
			// Runs for every result of this request, including a cancel.
			charAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	// --------------------
	//  onClick
	// --------------------

	@Override
	public void onClick(View v) {
		if (!checkForeground()) {
			return;
		}

		int id = v.getId();
		switch (id) {
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bar_select_char);
		// Defaults the result to cancelled, so any exit, including the early finish below, reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		// Without initialized game state, the screen closes before initViews reads the managers.
		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		initViews();
	}

	// --------------------
	//  onItemClick
	// --------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, BarCharDetailActivity.class);
		BarCharDetailActivity.setSubPartyFlag(i, true);
		// The list position doubles as the party id that onActivityResult later uses as an index.
		BarCharDetailActivity.setPartyId(i, position);
		BarCharDetailActivity.setMarkManageFlag(i, true);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// -------------------
	//  onResume
	// -------------------

	@Override
	protected void onResume() {
		super.onResume();
		TitleBar.refreshGoldText(this);

		// Shows the removal message once after returning from the detail screen, then clears it so
		// that later resumes stay silent.
		if (removedName != null) {
			AppUtils.showToastShort(this,
				String.format(getString(R.string.subparty_removed_bookmark),
					removedName),
				Toast.LENGTH_LONG);
			removedName = null;
		}
	}
}
