/*
 * Fills a screen's character picture and speech text. Each helper finds imageViewChar or
 * textViewMessage under a root view or an activity's decor view, and skips a view that is absent.
 * Speech text is either given directly or picked at random from a string array and formatted with
 * the player's name from GameState. Once HomeActivity reports that the ending has been reached,
 * the sister image is swapped for its alternate.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class CharacterViews
{
	/**
	 * Multiplying by 10 and casting truncates toward zero: 2.37 becomes 23 and is shown as "2.3",
	 * and -0.05 becomes 0.
	 */
	public static String formatOneDecimal(float number)
	{
		// scale to tenths
		int num10 = (int) (number * 10);
		return formatTenths(num10);
	}

	/**
	 * num10 is in tenths. At least one fraction digit is always printed, so 20 gives "2.0".
	 */
	public static String formatTenths(long num10)
	{
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(1);

		float value = num10 / 10.0f;

		return format.format(value);
	}

	public static void setActivityTalkMessage(Activity act, int talkArrayId)
	{
		View decorView = act.getWindow().getDecorView();
		setViewTalkMessage(decorView, talkArrayId);
	}

	/**
	 * Only image_dialog_sister is replaced, and only after the ending; every other id is returned
	 * unchanged.
	 */
	public static int resolveCharImage(Context context, int imageId)
	{
		int accessoryId;
		if (HomeActivity.isEndingReached(context)) {
			accessoryId = imageId;

			switch (imageId) {
				case R.drawable.image_dialog_sister:
					accessoryId = R.drawable.image_dialog_sister2;
					break;
			}
		} else {
			accessoryId = imageId;
		}
		return accessoryId;
	}

	public static void setViewCharImage(View decorView, int imageId)
	{
		ImageView imageView = decorView.findViewById(R.id.imageViewChar);

		if (imageView != null) {
			int adjId = resolveCharImage(decorView.getContext(), imageId);
			imageView.setImageResource(adjId);
		}
	}

	public static void setViewCharImageTalk(View decorView, int imageId, int talkArrayId)
	{
		setViewCharImage(decorView, imageId);
		setViewTalkMessage(decorView, talkArrayId);
	}

	public static void setActivityCharImageTalk(Activity act, int imageId, int talkArrayId)
	{
		View decorView = act.getWindow().getDecorView();
		setViewCharImageTalk(decorView, imageId, talkArrayId);
	}

	public static void setActivityCharText(Activity act, int imageId, String message)
	{
		View decorView = act.getWindow().getDecorView();
		setViewCharText(decorView, imageId, message);
	}

	public static void setViewCharText(View decorView, int imageId, String message)
	{
		setViewCharImage(decorView, imageId);
		setViewMessage(decorView, message);
	}

	public static void setActivityMessage(Activity act, String text)
	{
		View decorView = act.getWindow().getDecorView();
		setViewMessage(decorView, text);
	}

	public static void setViewMessage(View decorView, String message)
	{
		TextView textView = decorView.findViewById(R.id.textViewMessage);

		if (textView != null) {
			textView.setText(message);
		}
	}

	/**
	 * talkArrayId names a string array. One random entry is used as a format with the character's
	 * name, and the result is written to the message view.
	 */
	public static void setViewTalkMessage(View decorView, int talkArrayId)
	{
		Context context = decorView.getContext();
		GameState gameState = GameState.getInstance(context);

		String myName = gameState.characterStore.getPlayerName();
		setViewMessage(decorView, AppUtils.formatResourceString(context, talkArrayId, myName));
	}
}
