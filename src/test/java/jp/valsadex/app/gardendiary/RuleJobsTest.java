/*
 * Drives two rule card flows through Robolectric, using the screen helpers imported from
 * AppTestSupport. The first test saves one ExitRule card and opens the party screen. It gives the
 * card to the first member through RuleEditActivity and its selection dialog, then saves on back
 * and reloads the party to check that the member holds exactly that card. The second test spends a
 * lottery ticket on the roulette and draws frames until the back button appears. It then exchanges
 * the card it won for a craft hammer and checks that Buy leads home to the shop's special tab.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 14-15: a character's battle rules, and the rule card collection with its roulette. */
@RunWith(RobolectricTestRunner.class)
public class RuleJobsTest {

	@Test
	public void giveAMemberARuleCard() {
		HomeActivity home = playFirstStart();
		RuleCard card = new ExitRule(ExitRule.ExitType.HP, 30);
		RuleDatabase.saveRule(home, card);
		click(home, R.id.buttonParty);
		PartyCharSelectActivity party = startNext(home, PartyCharSelectActivity.class).get();
		ListView members = party.findViewById(R.id.listViewChara);
		// Idling the main looper lets the list lay out its rows, so getChildAt(0) returns the
		// first member's row rather than null.
		ShadowLooper.idleMainLooper();
		members.getChildAt(0).findViewById(R.id.imageButtonRule).performClick();
		RuleEditActivity edit = startNext(party, RuleEditActivity.class).get();

		// Row 0 of the edit list opens the selection dialog; picking its row 0 assigns the only
		// saved card and closes the dialog.
		clickRow(edit.findViewById(R.id.listViewRule), 0);
		Dialog select = topDialog();
		clickRow(select.findViewById(R.id.listViewRule), 0);
		assertFalse(select.isShowing());
		// Back with an unsaved change asks msg_question_save, and only Yes saves and finishes the
		// screen.
		edit.onBackPressed();
		clickLabel(waitForDialog(edit.getString(R.string.msg_question_save)), "Yes");
		assertTrue(edit.isFinishing());

		PartyManager store = GameState.getInstance(home).characterStore;
		// Reloading makes the checks below read the party as it was saved.
		store.reloadParty(home);
		PartyMember me = store.getCharacters().get(0);
		assertEquals(1, me.diaryEntries.size());
		assertEquals(card.getId(), me.diaryEntries.get(0).getId());
		// A card given to a member no longer counts as available.
		assertEquals(0, RuleManager.getAvailableRules(home).size());
	}

	@Test
	public void spinTheRouletteThenExchangeTheCard() {
		HomeActivity home = playFirstStart();
		give(home, GardenItem.ItemId.TICKET_OF_RULE_LOTTERY);
		click(home, R.id.buttonRule);
		RuleManageActivity manage = startNext(home, RuleManageActivity.class).get();
		ListView cards = manage.findViewById(R.id.listViewRule);
		assertEquals(0, cards.getCount());

		click(manage, R.id.buttonGacha);
		clickLabel(waitForDialog("Yes"), "Yes");
		Dialog roulette = topDialog();
		RuleRouletteView wheel = roulette.findViewById(R.id.viewRoulette);
		ShadowLooper.idleMainLooper();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, with no movement, start the spin.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		Canvas canvas = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
		View back = roulette.findViewById(R.id.buttonBack);
		// Frames come only from these draw calls: at most 200 are drawn, stopping once back is
		// visible, and the assert below fails if 200 were not enough.
		for (int i = 0; i < 200 && back.getVisibility() != View.VISIBLE; i++) wheel.draw(canvas);
		assertEquals(View.VISIBLE, back.getVisibility());
		// The one ticket given was used up by the spin.
		assertEquals(0, GameState.getInstance(home).itemWarehouse.countOfType(GardenItem.ItemId.TICKET_OF_RULE_LOTTERY));
		back.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, cards.getCount());

		clickRow(cards, 0);
		click(manage, R.id.buttonExchange);
		clickLabel(waitForDialog("Yes"), "Yes");
		// Exchanging deletes the card and puts one craft hammer in the present box, not the
		// warehouse.
		assertEquals(0, RuleDatabase.loadRules(home).size());
		assertEquals(1, GameState.getInstance(home).getPresentBox().countOfType(GardenItem.ItemId.CRAFT_HAMMER));

		click(manage, R.id.buttonBuy);
		// Home receives the manage screen's result and starts ShopActivity with the SPECIAL tab.
		returnResult(manage, home);
		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(ShopActivity.TabMode.SPECIAL, ShopActivity.parseTabMode(shop));
	}
}
