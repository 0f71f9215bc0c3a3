/*
 * Checks the settings dialog opened from the home menu. The first test turns on notifications and
 * fullscreen and checks that each takes effect at once. It then follows backup and restore through
 * a denied permission, a restore with nothing saved, a real backup that writes five files, and a
 * second backup that warns before overwriting. The second test saves a known gold amount and name,
 * backs up, and sees that restore refuses the running game's own backup. It then wipes preferences
 * and databases and replays the first start. Restoring there kills the process, and a relaunched
 * home shows the saved gold, name and normal game state.
 */
package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;

import jp.valsadex.crypto.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Job 31: the settings dialog from the home menu, its saved toggles, and backup and restore through external storage. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

	/**
	 * The only permission these flows ask for.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Assumes the menu item leaves the settings dialog as the topmost dialog.
	 */
	private static SettingsDialog openSettings(HomeActivity home) {
		MiscJobsTest.menu(home, R.id.menu_item_home_log_setting);
		return (SettingsDialog) topDialog();
	}

	/**
	 * Fills both %1$s and %s with the storage path, so format strings written either way match;
	 * with path /x, "Save to %1$s?" becomes "Save to /x?".
	 */
	private static String message(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId).replace("%1$s", AppPrefs.getStoragePath()).replace("%s", AppPrefs.getStoragePath());
	}

	/** Backs the game up through the settings dialog, with the storage permission granted. */
	private static void backup(HomeActivity home) {
		SettingsDialog settings = openSettings(home);
		click(settings, R.id.buttonBackup);
		// The start dialog must be confirmed before the complete dialog appears, so both waits are
		// needed in this order.
		click(waitForDialog(message(R.string.backup_start_format)), R.id.buttonYes);
		waitForDialog(message(R.string.backup_complete_format));
	}

	@Test
	public void togglesAreSavedAndBackupAsksForStorage() {
		HomeActivity home = playFirstStart();
		NotificationManager notices = home.getSystemService(NotificationManager.class);
		// On a fresh start notify is off, so this posts nothing.
		AlarmNotification.notifyNow(home, 0);
		assertEquals(0, shadowOf(notices).size());
		SettingsDialog settings = openSettings(home);
		click(settings, R.id.checkBoxFullscreen);
		click(settings, R.id.checkBoxNotify);
		// Each toggle is saved as soon as its box is clicked.
		assertTrue(GameState.isFullscreen(home));
		assertTrue(GameState.isNotifyEnabled(home));
		assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		AlarmNotification.notifyNow(home, 0);
		assertEquals(1, shadowOf(notices).size());
		click(settings, R.id.buttonOpenNotifySetting);
		Intent channel = shadowOf(home).getNextStartedActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
		// The channel id sent to system settings must name a channel that already exists.
		assertNotNull(notices.getNotificationChannel(channel.getStringExtra(Settings.EXTRA_CHANNEL_ID)));

		click(settings, R.id.buttonBackup);
		assertEquals(STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
		// Request code 0 with a denial is answered with the permission error toast.
		home.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(toastShown(home.getString(R.string.backup_permission_error)));

		click(settings, R.id.buttonRestore);
		// A grant with nothing backed up yet ends at restore_no_data.
		home.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		waitForDialog(message(R.string.restore_no_data));
		// With the permission granted on the application, backup() proceeds without another
		// request.
		shadowOf(home.getApplication()).grantPermissions(STORAGE);
		backup(home);
		File dir = new File(AppPrefs.getStoragePath());
		// Each of the five names must exist as a file in the storage folder.
		for (String name : new String[] {"tables.list", "prefs.dat", "chr", "item", "map"}) assertTrue(name, new File(dir, name).isFile());
		// a second backup asks before it overwrites the first
		click(openSettings(home), R.id.buttonBackup);
		click(waitForDialog(message(R.string.backup_start_format)), R.id.buttonYes);
		waitForDialog(message(R.string.backup_exist_data_format));
	}

	@Test
	public void restoreBringsBackAnotherGamesBackup() {
		HomeActivity home = playFirstStart();
		shadowOf(home.getApplication()).grantPermissions(STORAGE);
		GameState game = GameState.getInstance(home);
		game.setGold(12345);
		game.characterStore.getPlayer().name = "Zed";
		// Flushed first so the backup holds this gold and name.
		game.saveAndFlush(home);
		backup(home);
		// the backup of the game that is running is not offered back
		click(openSettings(home), R.id.buttonRestore);
		waitForDialog(message(R.string.restore_refuse_data));

		// the data is lost: a fresh install, played through its first start again
		Application app = home.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		// After this, playFirstStart runs as on a new install, so the player is back to the
		// default name Alex.
		for (String db : app.databaseList()) app.deleteDatabase(db);
		home = playFirstStart();
		assertEquals("Alex", GameState.getInstance(home).characterStore.getPlayer().name);

		click(openSettings(home), R.id.buttonRestore);
		Dialog check = waitForDialog(message(R.string.restore_start_format));
		// Restore proceeds only with the checkbox ticked before Yes.
		click(check, R.id.checkBox);
		click(check, R.id.buttonYes);
		clickLabel(waitForDialog(home.getString(R.string.restore_complete)), "Close");
		// Closing the completion dialog kills the app's own process, so the restored data is
		// loaded only by a new launch.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		HomeActivity restarted = launchHome();
		// State is read only after homeInfoAdapter is set, once the home screen is built.
		waitUntil("the home screen", () -> restarted.homeInfoAdapter != null);
		game = GameState.getInstance(restarted);
		assertEquals(12345, game.getGold());
		assertEquals("Zed", game.characterStore.getPlayer().name);
		assertEquals(HomeActivity.State.G_NORMAL_GAME.ordinal(), HomeActivity.getGameStatus(restarted));
	}
}
