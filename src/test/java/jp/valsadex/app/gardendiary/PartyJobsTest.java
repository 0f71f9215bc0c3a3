/*
 * Robolectric tests for the party screens reached from home, each starting a game with
 * playFirstStart and moving between screens with the startNext and returnResult helpers. After
 * each step they check the shared GameState: member list size and order, parameters, equipment and
 * bookmarks. The hair-colour test relaunches home to check that a change survives a restart.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 11-13: managing the party, raising parameters and equipping items, all from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PartyJobsTest {

	@Test
	public void makeRenameAndDischargeAMember() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		// give adds a character-making ticket; the count of zero at the end shows that making a
		// member uses it up.
		give(home, GardenItem.ItemId.TICKET_OF_MAKING_CHARACTER);
		click(home, R.id.buttonParty);
		PartyCharSelectActivity party = startNext(home, PartyCharSelectActivity.class).get();
		// Taking the size first means the new member's index equals before.
		int before = game.characterStore.getCharacters().size();

		click(party, R.id.buttonMakeChar);
		clickLabel(waitForDialog("Yes"), "Yes");
		PartyCharDetailActivity made = startNext(party, PartyCharDetailActivity.class).get();
		((EditText) made.findViewById(R.id.editTextName)).setText("Bea");
		click(made, R.id.buttonSave);
		answerDialogActivity(made, R.id.buttonYes);
		returnResult(made, party);
		assertEquals(before + 1, game.characterStore.getCharacters().size());
		// The new member is appended at index before, and the loop requires its SORT_ID to exceed
		// every existing member's.
		PartyMember bea = game.characterStore.getCharacters().get(before);
		for (int i = 0; i < before; i++)
			assertTrue("new member sorts last", bea.getParam(PartyMember.Param.SORT_ID)
					> game.characterStore.getCharacters().get(i).getParam(PartyMember.Param.SORT_ID));
		assertEquals(0, game.itemWarehouse.countOfType(GardenItem.ItemId.TICKET_OF_MAKING_CHARACTER));

		ListView list = party.findViewById(R.id.listViewChara);
		clickRow(list, before);
		PartyCharDetailActivity detail = startNext(party, PartyCharDetailActivity.class).get();
		// clickMenuItem sends the options item straight to the activity, without building the
		// menu.
		shadowOf(detail).clickMenuItem(R.id.menu_char_detail_change_name);
		Dialog rename = topDialog();
		type(rename, R.id.editTextEdit, "Cleo");
		click(rename, R.id.buttonYes);
		assertEquals("Cleo", game.characterStore.getCharacters().get(before).name);

		shadowOf(detail).clickMenuItem(R.id.menu_char_detail_discharge);
		click(topDialog(), R.id.buttonYes);
		assertTrue(detail.isFinishing());
		returnResult(detail, party);
		// Discharging finishes the detail screen and brings the party back to its old size.
		assertEquals(before, game.characterStore.getCharacters().size());

		shadowOf(party).clickMenuItem(R.id.menu_item_bookmark_character_list);
		MarkedCharSelectActivity marked = startNext(party, MarkedCharSelectActivity.class).get();
		ListView bookmarks = marked.findViewById(R.id.listViewChara);
		// The discharged member, under its new name, stays reachable as the single bookmarked
		// character.
		assertEquals(1, bookmarks.getCount());
		assertEquals("Cleo", ((PartyMember) bookmarks.getItemAtPosition(0)).name);
		clickRow(bookmarks, 0);
		BarCharDetailActivity visitor = startNext(marked, BarCharDetailActivity.class).get();
		((CheckBox) visitor.findViewById(R.id.checkBoxBookMark)).setChecked(false);
		visitor.onBackPressed();
		answerDialogActivity(visitor, R.id.buttonYes);
		returnResult(visitor, marked);
		// Clearing the bookmark and confirming on back empties the bookmark list and leaves
		// BarManager with no active characters.
		assertEquals(0, bookmarks.getCount());
		assertTrue(BarManager.getInstance(home).collectActive().isEmpty());
	}

	@Test
	public void spendBonusPointsOnAParameter() {
		HomeActivity home = playFirstStart();
		PartyCharDetailActivity detail = openOwnCharacter(home);
		PartyMember me = GameState.getInstance(home).characterStore.getCharacters().get(0);
		// Extra bonus points are added before the baseline values are read, so the expected
		// numbers below are relative.
		me.addBonusTotal(50);
		int bonus = me.getParam(PartyMember.Param.BONUS_POINT);
		int strength = me.getParam(PartyMember.Param.STRENGTH);
		int attack = me.getParam(PartyMember.Param.ATTACK);

		click(detail, R.id.imageButtonUseBonusPoint);
		CharParamActivity param = startNext(detail, CharParamActivity.class).get();
		// Rows of the parameter list follow the Param enum order, so STRENGTH's ordinal is its
		// row.
		clickRow(param.findViewById(R.id.listViewParam), PartyMember.Param.STRENGTH.ordinal());
		// The popup is raised by one step and saved, all before leaving the screen.
		View popup = param.paramDialog.contentView;
		popup.findViewById(R.id.imageButtonUp).performClick();
		popup.findViewById(R.id.buttonSave).performClick();
		ShadowLooper.idleMainLooper();
		click(param, R.id.buttonHelp);
		HtmlHelpActivity help = startNext(param, HtmlHelpActivity.class).get();
		assertEquals("file:///android_asset/help/character_parameter.html", shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

		param.onBackPressed();
		// Leaving with back asks for confirmation, and Yes keeps the change.
		answerDialogActivity(param, R.id.buttonYes);
		returnResult(param, detail);
		PartyMember saved = GameState.getInstance(home).characterStore.getCharacters().get(0);
		assertEquals(strength + 1, saved.getParam(PartyMember.Param.STRENGTH));
		// Raising strength from s to s+1 costs s+1 points; for example, going from 10 to 11 takes
		// 11 points.
		assertEquals(bonus - (strength + 1), saved.getParam(PartyMember.Param.BONUS_POINT));
		// Attack is derived from strength, so it rises as well.
		assertTrue(saved.getParam(PartyMember.Param.ATTACK) > attack);
	}

	@Test
	public void aColourChosenInThePopupIsKeptAfterBack() {
		HomeActivity home = playFirstStart();
		click(home, R.id.buttonParty);
		PartyCharSelectActivity party = startNext(home, PartyCharSelectActivity.class).get();
		clickRow(party.findViewById(R.id.listViewChara), 0);
		PartyCharDetailActivity detail = startNext(party, PartyCharDetailActivity.class).get();
		PartyMember me = GameState.getInstance(home).characterStore.getCharacters().get(0);
		int hair = me.getParam(PartyMember.Param.HAIR_COLOR);
		click(detail, R.id.imageButtonColor);
		// getLatestPopupWindow returns the last popup shown in the application, here the colour
		// picker opened by the button.
		View wheel = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.viewColorCircle);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) on the wheel changes the member's hair colour at once,
		// with no save step.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		int chosen = me.getParam(PartyMember.Param.HAIR_COLOR);
		assertNotEquals(hair, chosen);
		detail.onBackPressed();
		returnResult(detail, party);
		// A fresh home launch reads the member back from storage, proving that back alone kept the
		// colour.
		HomeActivity again = launchHome();
		assertEquals(chosen, GameState.getInstance(again).characterStore.getCharacters().get(0).getParam(PartyMember.Param.HAIR_COLOR));
	}

	@Test
	public void equipAWeaponAndOpenItsDetail() {
		HomeActivity home = playFirstStart();
		// give returns the item instance itself, so later checks compare by identity.
		GardenItem pen = give(home, GardenItem.ItemId.BALL_PEN);
		PartyCharDetailActivity detail = openOwnCharacter(home);
		ListView slots = detail.findViewById(R.id.listViewEquip);
		// Slot row 0 is the weapon slot, as the WEAPON assertion below confirms.
		clickRow(slots, 0);
		PartyCharSelectEquipActivity equip = startNext(detail, PartyCharSelectEquipActivity.class).get();
		ListView items = equip.findViewById(R.id.listViewEquip);
		int row = -1;
		// The loop looks for the same instance; row stays -1 if the pen is not offered.
		for (int i = 0; i < items.getCount(); i++) if (items.getItemAtPosition(i) == pen) row = i;
		clickRow(items, row);
		equip.onBackPressed();
		returnResult(equip, detail);
		PartyMember me = GameState.getInstance(home).characterStore.getCharacters().get(0);
		assertSame(pen, me.getEquipItem(ItemInfo.ItemCategory.WEAPON));
		assertSame(pen, slots.getItemAtPosition(0));

		// The long-click listener is called directly with a null view to open the equipped item's
		// detail screen.
		slots.getOnItemLongClickListener().onItemLongClick(slots, null, 0, 0);
		ItemDetailActivity itemDetail = startNext(detail, ItemDetailActivity.class).get();
		assertFalse(itemDetail.isFinishing());
	}

	/**
	 * Index 0 of the character list is the member that the bonus and colour tests treat as their
	 * own.
	 */
	private static PartyCharDetailActivity openOwnCharacter(HomeActivity home) {
		click(home, R.id.buttonParty);
		PartyCharSelectActivity party = startNext(home, PartyCharSelectActivity.class).get();
		clickRow(party.findViewById(R.id.listViewChara), 0);
		return startNext(party, PartyCharDetailActivity.class).get();
	}
}
