package jp.valsadex.app.gardendiary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app the way a player does: starts screens through their real intents, clicks views. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Runs the main looper until the condition holds, letting the app's background threads finish. */
	static void waitUntil(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Waits until the work behind the LoadingDialog that was shown last has ended: its Close button enabled, or the
	 * dialog closed by itself (a short job may close it before the click that started it returns).
	 */
	static void waitForWork() {
		Dialog loading = ShadowDialog.getLatestDialog();
		View close = loading.findViewById(R.id.buttonClose);
		waitUntil("the work behind the dialog to end", () -> !loading.isShowing()
				|| close.getVisibility() == View.VISIBLE && close.isEnabled());
	}

	static Dialog topDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Waits for a dialog showing the given text and returns it. */
	static Dialog waitForDialog(String text) {
		try {
			waitUntil("a dialog with \"" + text + "\"", () -> topDialog() != null && texts(topDialog().getWindow().getDecorView()).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; on top: " + (topDialog() == null ? "no dialog" : texts(topDialog().getWindow().getDecorView())));
		}
		return topDialog();
	}

	static String texts(View root) {
		StringBuilder out = new StringBuilder();
		StartAppTest.collectTexts(root, out);
		return out.toString();
	}

	static void click(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		assertNotNull("view in dialog", view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the visible button in the dialog that shows the given label. */
	static void clickLabel(Dialog dialog, String label) {
		View view = findLabel(dialog.getWindow().getDecorView(), label);
		assertNotNull("button \"" + label + "\" in dialog", view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View findLabel(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findLabel(group.getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Whether any toast shown so far holds the text (the app's toasts use the toast_simple layout). */
	static boolean toastShown(String text) {
		for (android.widget.Toast toast : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts())
			if (toast.getView() != null && texts(toast.getView()).contains(text)) return true;
		return false;
	}

	/** Taps a list row as a player does. */
	static void clickRow(android.widget.ListView list, int position) {
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	/** Puts a new item of the given kind into the game's storage (made-up input). */
	static GardenItem give(Activity activity, GardenItem.ItemId id) {
		GardenItem item = ItemList.createSlotItem(id);
		GameState.getInstance(activity).addItem(activity, item, false);
		return item;
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("view on " + activity.getClass().getSimpleName(), view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Pages through a story dialog (MessageDialog2) with its Next button until it closes. */
	static void readStory(Dialog dialog) {
		for (int i = 0; i < 50 && dialog.isShowing(); i++) click(dialog, R.id.buttonNext);
		if (dialog.isShowing()) fail("story did not end");
	}

	/** Starts the activity that the given one asked for, through the intent it sent. */
	static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
		if (!type.getName().equals(intent.getComponent().getClassName())) fail("started " + intent.getComponent());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Answers the DialogActivity that the screen opened with the given button, and hands the result back. */
	static void answerDialogActivity(Activity from, int buttonId) {
		DialogActivity dialog = startNext(from, DialogActivity.class).get();
		click(dialog, buttonId);
		returnResult(dialog, from);
	}

	/**
	 * Forgets every app singleton (a class's static "instance"), as a new process would. The old process comes to rest
	 * first: its quests and log players stop, its other worker threads end (the garden screen's endless redraw loop
	 * aside) and the main looper runs what they posted, so that none of them brings an old singleton into the new one.
	 */
	static void resetSingletons() {
		QuestManager2 quests = org.robolectric.util.ReflectionHelpers.getStaticField(QuestManager2.class, "instance");
		if (quests != null) quests.stopAll(org.robolectric.util.ReflectionHelpers.getField(quests, "context"));
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof LogPlaybackThread) thread.interrupt();
		waitUntil("the old process's threads to end", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
				&& !thread.getKey().getClass().getName().startsWith(MapEditActivity.class.getName()) && java.util.Arrays.toString(thread.getValue()).contains("jp.valsadex")));
		ShadowLooper.idleMainLooper();
		java.io.File dir = new java.io.File(HomeActivity.class.getResource("HomeActivity.class").getPath()).getParentFile();
		for (String name : dir.list()) {
			if (!name.endsWith(".class")) continue;
			try {
				java.lang.reflect.Field field = Class.forName(HomeActivity.class.getPackage().getName() + "." + name.replace(".class", ""),
						false, HomeActivity.class.getClassLoader()).getDeclaredField("instance");
				if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
				field.setAccessible(true);
				field.set(null, null);
			} catch (ReflectiveOperationException | LinkageError e) {
				// no singleton in this class
			}
		}
		for (String field : new String[] {"instance", "storagePath", "appContext"}) org.robolectric.util.ReflectionHelpers.setStaticField(jp.valsadex.crypto.AppPrefs.class, field, null);
	}

	static HomeActivity launchHome() {
		resetSingletons();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil("the game data to load", () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(home, "initFinished"));
		return home;
	}

	/**
	 * A fresh install played through its first start: licence accepted, the story read, one's own character
	 * saved as "Alex" and the sister named "Mia". Returns the home screen in normal play.
	 */
	static HomeActivity playFirstStart() {
		HomeActivity home = launchHome();
		click(waitForDialog(home.getString(R.string.license_title)), R.id.buttonYes);
		readStory(waitForDialog(home.getString(R.string.first_message_title)));
		PartyCharDetailActivity detail = startNext(home, PartyCharDetailActivity.class).get();
		clickLabel(waitForDialog(detail.getString(R.string.chara_detail_description_message)), "Close");
		((EditText) detail.findViewById(R.id.editTextName)).setText("Alex");
		click(detail, R.id.buttonSave);
		answerDialogActivity(detail, R.id.buttonYes);
		returnResult(detail, home);
		readStory(waitForDialog(home.getResources().getStringArray(R.array.first_boot_message2)[0].substring(0, 10)));
		readStory(waitForDialog(home.getResources().getStringArray(R.array.first_boot_message3)[0].substring(0, 10)));
		Dialog name = waitForDialog(home.getString(R.string.system_enter_sister_name));
		type(name, R.id.editTextEdit, "Mia");
		click(name, R.id.buttonYes);
		readStory(waitForDialog(home.getString(R.string.sister_message_title)));
		ShadowLooper.idleMainLooper();
		return home;
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static Button button(Activity activity, int id) {
		return (Button) activity.findViewById(id);
	}
}
