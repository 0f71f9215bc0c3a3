/*
 * Starts HomeActivity as on a fresh install and waits for the licence dialog, reading the screen
 * as text. screen idles the main looper and then gathers visible text from the window and from the
 * latest dialog if it is still showing. The test polls this until the licence title appears,
 * prints it and asserts on it.
 */
package jp.valsadex.app.gardendiary;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the launcher activity on a fresh install and prints what the screen shows
 * (README: "Starting the app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	/**
	 * Depth-first walk in which a hidden view skips its whole subtree; each non-empty TextView,
	 * including subclasses such as Button, adds a line like "  [Button] OK".
	 */
	static void collectTexts(View view, StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
		}
	}

	static String screen(android.app.Activity activity) {
		// Idling first runs posted UI work, so the text read is current.
		ShadowLooper.idleMainLooper();
		StringBuilder out = new StringBuilder("Screen " + activity.getClass().getSimpleName() + ":\n");
		collectTexts(activity.getWindow().getDecorView(), out);
		// Only the latest dialog is read, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog on top:\n");
			collectTexts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	@Test
	public void startsWithTheLicenceDialog() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		String shown = screen(home);
		// Polls at most 200 times, 25 ms apart (about 5 s); an interrupted sleep just moves on to
		// the next read.
		for (int i = 0; i < 200 && !shown.contains(home.getString(R.string.license_title)); i++) {
			try { Thread.sleep(25); } catch (InterruptedException e) { }
			shown = screen(home);
		}
		System.out.println(shown);
		assertTrue(shown, shown.contains(home.getString(R.string.license_title)));
	}
}
