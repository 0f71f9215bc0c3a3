/*
 * Drives a fresh install through its first start in the Robolectric runtime. Refusing the licence
 * dialog must close the Home screen. Going through the whole first start must leave the game in
 * normal play, with the player's and sister's names stored and the dungeon button usable.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3: the licence gate, the opening story with one's own character, and naming the sister. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void declineClosesTheApp() {
		HomeActivity home = launchHome();
		Dialog licence = waitForDialog(home.getString(R.string.license_title));
		click(licence, R.id.buttonNo);
		assertTrue(home.isFinishing());
		// Declining does not move the stored game status past B_LISENCE_CHECK.
		assertEquals(HomeActivity.State.B_LISENCE_CHECK.ordinal(), HomeActivity.getGameStatus(home));
	}

	@Test
	public void acceptLeadsThroughStoryOwnCharacterAndSisterName() {
		HomeActivity home = playFirstStart();
		assertEquals(HomeActivity.State.G_NORMAL_GAME.ordinal(), HomeActivity.getGameStatus(home));
		GameState game = GameState.getInstance(home);
		assertEquals("Alex", game.characterStore.getPlayerName());
		assertEquals("Mia", game.getSisterName());
		assertTrue(home.findViewById(R.id.buttonDungeon).isEnabled());
	}
}
