/*
 * Static helpers shared across the app: random numbers, clamping and parsing of numbers,
 * comma-separated id lists, date and number formatting, preference access, toasts, list footers,
 * file copying and gated debug logging. Two Random instances are kept. randomInt and the helpers
 * built on it draw from a private one that setRandomDisabled can make fail, while rollPercent
 * draws from the public sharedRandom, which setRandomSeed can make repeatable. All preference
 * helpers open the store through AppPrefs.AppPreferences on the application context and write with
 * commit. Logging and debug-only behaviour depend on static flags that all start false.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import jp.valsadex.crypto.AppPrefs;

public class AppUtils
{
	/**
	 * Master switch for tracing; the three flags below copy its value once at class load, so they
	 * stay false as written.
	 */
	private static boolean traceEnabled = false;
	private static boolean logEnabled = traceEnabled;
	private static boolean debugEnabled = traceEnabled;
	private static boolean sequenceTimeEnabled = traceEnabled;
	/**
	 * When true, randomInt throws instead of returning a value; it is set through
	 * setRandomDisabled.
	 */
	private static boolean randomDisabled = false;
	/**
	 * Used by randomInt and randomRange. sharedRandom below is a separate instance, so reseeding
	 * it does not change this sequence.
	 */
	private static Random privateRandom = new Random(System.currentTimeMillis());
	public static Random sharedRandom = new Random(System.currentTimeMillis());
	
	private static Paint paint = new Paint();
	public static Toast lastToast = null;
	/**
	 * formatTime reuses this one Calendar on every call, and each call overwrites its time.
	 */
	private static Calendar calendar = Calendar.getInstance();
	
	/**
	 * Returns 0..max-1, or 0 when max is 0. While random use is disabled, the division by zero
	 * throws ArithmeticException, so a caller fails at once instead of getting a value.
	 */
	public static int randomInt(int max)
	{
		int val;
		
		if (randomDisabled) {
			logDebugRaw("RANDOM", "Invalid using random !!!!!!!!!!!!!!!!!!!");
			val = 1 / 0;
			return val;
		} else {
		
		val = 0;
		if (max != 0) {
			val = privateRandom.nextInt(max);
		}
		return val;
		}
	}
	
	public static long currentTimeMillis()
	{
		Calendar now = Calendar.getInstance();
		return now.getTimeInMillis();
	}
	
	public static boolean isDebug()
	{
		return logEnabled || debugEnabled;
	}
	
	public static boolean isVerbose()
	{
		return debugEnabled;
	}
	
	public static void setRandomDisabled(boolean disabled)
	{
		AppUtils.randomDisabled = disabled;
	}
	
	public static boolean isDebugOnly()
	{
		return debugOr(false);
	}
	
	/**
	 * Returns fixedValue only in debug mode and false otherwise. isDebugOnly passes false, so it
	 * gets false in both cases.
	 */
	public static boolean debugOr(boolean fixedValue)
	{
		return isDebug() ? fixedValue : false;
	}
	
	/**
	 * nextInt(100) yields 0..99, so percentage 30 wins for 30 of the 100 outcomes, 0 never wins
	 * and 100 or more always wins. It uses sharedRandom, so setRandomSeed makes the sequence
	 * repeatable.
	 */
	public static boolean rollPercent(int percentage)
	{
		return (percentage > AppUtils.sharedRandom.nextInt(100));
	}
	
	/**
	 * Same odds as rollPercent, but it draws through randomInt and so throws while random use is
	 * disabled.
	 */
	public static boolean isAbovePercentRoll(int percentage)
	{
		return (percentage > randomInt(100));
	}
	
	/**
	 * limit is exclusive: clampIndex(10, 0, 5) gives 4 and clampIndex(-2, 0, 5) gives 0. The upper
	 * check runs last, so when limit <= lower the result is limit - 1, e.g. -1 for the empty range
	 * (0, 0).
	 */
	static int clampIndex(int value, int lower, int limit)
	{
		int v = value;
		if (v < lower) {
			v = lower;
		}
		if (v >= limit) {
			v = limit - 1;
		}
		return v;
	}
	
	public static int countCheckedItems(ListView lv)
	{
		int count = 0;
		if (lv != null) {
			for (int pos = 0; pos < lv.getCount(); ++pos) {
				if (lv.isItemChecked(pos)) {
					++count;
				}
			}
		}
		return count;
	}
	
	public static int nonNegative(int val)
	{
		int res;
		
		if (val < 0) {
			res = 0;
		} else {
			res = val;
		}
		return res;
	}
	
	/**
	 * The float cast keeps the fraction: percentOf(25, 80) gives 0.25 * 80 = 20.0, where integer
	 * division would give 0.
	 */
	public static float percentOf(int percentage, int value)
	{
		return ((float) percentage) / 100 * value;
	}
	
	/**
	 * Both ends are inclusive: randomRange(3, 5) has range 3 and returns 3, 4 or 5. It reads
	 * privateRandom directly, so setRandomDisabled has no effect here. max < min makes nextInt
	 * throw IllegalArgumentException.
	 */
	public static int randomRange(int min, int max)
	{
		int range = max - min + 1;
		
		return AppUtils.privateRandom.nextInt(range) + min;
	}
	
	/**
	 * -1 is the marker for an unset time.
	 */
	public static boolean isNoValue(long time)
	{
		return time == -1;
	}
	
	/**
	 * Both bounds are inclusive. If min > max, the upper check runs last and max is returned.
	 */
	static int clampInt(int value, int min, int max)
	{	int v = value;
		if (v < min) {
			v = min;
		}
		if (v > max) {
			v = max;
		}
		return v;
	}
	
	
	static long clampLongValue(long value, long min, long max)
	{	long v = value;
		if (v < min) {
			v = min;
		}
		if (v > max) {
			v = max;
		}
		return v;
	}
	
	static float clampFloat(float value, float min, float max)
	{	float v = value;
		if (v < min) {
			v = min;
		}
		if (v > max) {
			v = max;
		}
		return v;
	}
	
	/**
	 * The cast keeps only the low 32 bits. Any negative outcome becomes Integer.MAX_VALUE, whether
	 * it comes from a negative input or a wrapped large one: -1 and 3,000,000,000 both give
	 * 2147483647.
	 */
	public static int toSafeInt(long value)
	{
		int ret = 0;
		ret = (int) value;
		if (ret < 0) {
			ret = Integer.MAX_VALUE;
		}
		return ret;
	}
	
	/**
	 * Same as clampLongValue, except that min is an int widened to long.
	 */
	public static long clampLong(long value, int min, long max)
	{	long v = value;
		if (v < min) {
			v = min;
		}
		if (v > max) {
			v = max;
		}
		return v;
	}
	
	/**
	 * Every preference getter and setter here opens the same store through the application context
	 * rather than the caller's context.
	 */
	public static int getPrefInt(Context context, String key, int defaultInt)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		int intValue = pref.getInt(key, defaultInt);
		return intValue;
	}
	
	/**
	 * API level 19 and above gets 8 bits per channel; older levels get 4 bits per channel.
	 */
	public static Bitmap.Config bitmapConfig()
	{
		Bitmap.Config c;
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			c = Bitmap.Config.ARGB_8888;
		} else {
			c = Bitmap.Config.ARGB_4444;
		}
		return c;
	}
	
	public static String formatNumber(long num)
	{
		return NumberFormat.getInstance().format(num);
	}
	
	public static String formatDateYmd(long date)
	{
		return formatTime(date, "yyyy/MM/dd");
	}

	public static String formatCalendarDate(Calendar cal)
	{
		return formatTime(cal.getTimeInMillis(), "yyyy/MM/dd");
	}

	/**
	 * Returns 0 for null and for any text Long.valueOf rejects, such as "12a" or " 12" with a
	 * space, so a stored 0 cannot be told apart from a failed parse.
	 */
	public static long parseLong(String value)
	{
		if (value == null) {
			return 0;
		}
		
		long number = 0;
		
		try {
			number = Long.valueOf(value);
		} catch (NumberFormatException e) {}
		return number;
	}
	
	public static void setKeepScreenOn(Activity activity, boolean keep)
	{
		if (keep) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * The width is the screen width in pixels times widthRatio, truncated: 1080 px at 0.9 gives
	 * 972. Height and the other attributes keep their values.
	 */
	public static void setDialogWidthRatio(Dialog dialog, float widthRatio)
	{
		Context context = dialog.getContext();
		
		int w = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = w;
		
		dialog.getWindow().setAttributes(lp);
	}
	

	/**
	 * Looks up the string resource and shows it through the custom toast layout.
	 */
	public static void showToastRes(Context context, int resId, int duration, boolean centerGravity)
	{
		String text = context.getString(resId);
		
		showToastWithGravity(context, text, duration, centerGravity);
	}
	
	public static void showToastCentered(Context context, int resId, int duration)
	{
		showToastRes(context, resId, duration, true);
	}
	
	/**
	 * Passes centerGravity false; the toast length comes from the duration argument, not from this
	 * method.
	 */
	public static void showToastLong(Context context, int resId, int duration)
	{
		showToastRes(context, resId, duration, false);
	}
	
	/**
	 * The resource string is a format with one string placeholder, which arg fills.
	 */
	public static void showToastFormatted(Context context, int resId, String arg, int duration)
	{
		showToastShort(context, String.format(context.getString(resId), arg), duration);
	}
	
	public static void showToastCenteredText(Context context, String text, int duration)
	{
		showToastWithGravity(context, text, duration, true);
	}
	
	public static void showToastShort(Context context, String text, int duration)
	{
		showToastWithGravity(context, text, duration, false);
	}
	
	public static void showToastSimple(Context context, String text)
	{
		showToastShort(context, text, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Inflates toast_simple without a parent, writes the text into textViewMessage and optionally
	 * centres the toast. The toast is then recorded in lastToast as the most recent one shown.
	 */
	public static void showToastWithGravity(Context context, String text, int duration, boolean centerGravity)
	{	LayoutInflater inflater;
		View view;
		TextView tv;
		
		// inflate layout
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.toast_simple, null);
		{
			tv = (TextView) view.findViewById(R.id.textViewMessage);
			tv.setText(text);
			
			Toast toast = new Toast(context);
			toast.setView(view);
			
			if (centerGravity) {
				toast.setGravity(Gravity.CENTER, 0, 0);
			}
			toast.setDuration(duration);
			toast.show();
			
			AppUtils.lastToast = toast;
		}
	}

	
	public static String formatDateTime(long time)
	{
		return AppUtils.formatTime(time,  "MM/dd kk:mm");
	}
	

	/**
	 * Gated by debugEnabled, while the other log helpers use logEnabled. The tag is the runtime
	 * class name of obj, so obj must not be null.
	 */
	public static void logDebug(Object obj, String message)
	{
		if (debugEnabled) {
			Log.d(obj.getClass().getName(), message);
		}
	}
	
	public static void logDebugObject(Object obj, String message)
	{
		if (logEnabled) {
			Log.d(obj.getClass().getName(), message);
		}
	}
	

	/**
	 * Prefixes the message with tag and a colon, e.g. "load:done".
	 */
	public static void logDebugTagged(Object obj, String tag, String message)
	{
		if (logEnabled) {
			Log.d(obj.getClass().getName(), tag + ":" + message);
		}
	}
	
	public static void logDebugRaw(String tag, String message)
	{
		if (logEnabled) {
			Log.d(tag, message);
		}
	}
	
	/**
	 * android.util.Log writes each line at once, so there is nothing left to flush.
	 */
	public static void flushLog()
	{
	}
	
	// Logs every row of the given table (debug builds only).
	public static void dumpTable(SQLiteDatabase db, String tableName)
	{
		// Runs only in debug mode, and the output goes through logDebugRaw, so it also needs
		// logEnabled. It logs the column names, then one line per row with each value read as a
		// string, then closes the cursor.
		if (isDebug()) {
			logDebugRaw("putDBTable", tableName + "------------------------------: ");
			Cursor cursor = db.rawQuery("select * from " + tableName, null);
			String[] columnNames = cursor.getColumnNames();
			String header = "";
			for (int index = 0; index < columnNames.length; ++index) {
				header += columnNames[index] + " ";
			}
			logDebugRaw("HEAD", header);
			while (cursor.moveToNext()) {
				String row = "";
				for (int index = 0; index < cursor.getColumnCount(); ++index) {
					row += cursor.getString(index) + " ";
				}
				logDebugRaw("DATA", row);
			}
			cursor.close();
		}
	}
	
	/**
	 * Float.valueOf trims surrounding whitespace, unlike the integer parsers. Null or unparseable
	 * text gives 0.0f.
	 */
	public static float parseFloat(String value)
	{
		if (value == null) {
			return 0.0f;
		}
		float number = 0.0f;
		try {
			number = Float.valueOf(value);
		} catch (NumberFormatException e) {
		}
		return number;
	}
	
	/**
	 * Null, and any text Integer.valueOf rejects (including out-of-range numbers), returns 0.
	 */
	public static int parseInt(String value)
	{
		if (value == null) {
			return 0;
		}
		int number = 0;
		try {
			number = Integer.valueOf(value);
		} catch (NumberFormatException e) {

		}
		return number;
	}
	
	/**
	 * Unparseable text counts as zero, so "abc" gives false.
	 */
	public static boolean isNonZeroInt(String value)
	{
		return (AppUtils.parseInt(value) != 0) ? true : false;
	}
	
	/**
	 * commit writes synchronously; its success flag is not used by any of these setters.
	 */
	public static void putPrefString(Context context, String key, String value)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getPrefString(Context context, String key, String defaultString)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		String value = pref.getString(key, defaultString);
		return value;
	}
	
	public static void putPrefBoolean(Context context, String key, boolean value)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static boolean getPrefBoolean(Context context, String key, boolean defaultBoolean)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		boolean value = pref.getBoolean(key, defaultBoolean);
		return value;
	}
	
	
	public static long getPrefLong(Context context, String key, long defaultLong)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		long value = pref.getLong(key, defaultLong);
		return value;
	}
	
	
	public static void putPrefInt(Context context, String key, int value)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void putPrefLong(Context context, String key, long value)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * Converts epoch milliseconds to text with android.text.format.DateFormat, using the shared
	 * calendar and the device time zone.
	 */
	public static String formatTime(long date, String pattern)
	{
		calendar.setTimeInMillis(date);
		return DateFormat.format(pattern, calendar).toString();
	}

	/**
	 * Passes 0 as the text view id, so no text is set, and the footer is selectable.
	 */
	public static void addListFooterSimple(Context context, ListView lv, int resId)
	{
		addListFooterText(context, lv, resId, 0, null);
	}
	
	public static void addListFooterText(Context context, ListView lv, int layoutId, int idText, String text)
	{
		addListFooterFull(context, lv, layoutId, idText, text, null, true);
	}
	
	/**
	 * Adds a footer with no text and no data that cannot be selected.
	 */
	public static void addListFooter(Context context, ListView lv, int layoutId)
	{
		addListFooterFull(context, lv, layoutId, 0, null, null, false);
	}

	/**
	 * Inflates layoutId without a parent. When idText is non-zero, the view with that id receives
	 * text. data and isSelectable are passed straight to ListView.addFooterView.
	 */
	public static void addListFooterFull(Context context,
			ListView lv,
			int layoutId,
			int idText,
			String text,
			Object data,
			boolean isSelectable)
	{
		View view = View.inflate(context, layoutId, null);
		
		if (idText != 0) {
			TextView textView = (TextView) view.findViewById(idText);
			textView.setText(text);
		}
		lv.addFooterView(view, data, isSelectable);
	}
	
	/**
	 * Each channel is 0..255. red*65536 + green*256 + blue packs RGB, and subtracting 16777216
	 * (2^24) sets the top byte to 0xFF, an opaque colour. For example, red 255, green 0, blue 0
	 * gives 16711680 - 16777216 = -65536, which is 0xFFFF0000.
	 */
	public static int randomColor()
	{
		int red = AppUtils.randomInt(256);
		int green = AppUtils.randomInt(256);
		int blue = AppUtils.randomInt(256);
		
		int color = red * 65536 + green * 256 + blue * 1 - 16777216;
		return color;
	}
	
	/**
	 * Only positive numbers get a '+'. Zero stays "0" and negatives keep the formatter's minus
	 * sign; 1234 gives "+1,234" under a locale that groups with commas.
	 */
	public static String formatSignedNumber(long num)
	{
		String str = "";
		if (num > 0) {
			str += "+";
		}
		str += NumberFormat.getInstance().format(num);
		
		return str;
	}
	
	public static String formatStringResourceArg(Context context, int resourceId, String text)
	{
		String format = context.getString(resourceId);
		return String.format(format, text);
	}
	
	public static String formatIntResource(Context context, int resourceId, int num)
	{
		String format = context.getString(resourceId);
		return String.format(format, num);
	}
	
	public static String getFilesDirPath(Context context)
	{
		return context.getApplicationContext().getFilesDir().toString();
	}
	
	
	public static String getStringArrayItem(Context context, int arrayId, int index)
	{
		return context.getResources().getStringArray(arrayId)[index];
	}
	
	/**
	 * Chooses the entry through randomInt, so it throws while random use is disabled.
	 */
	public static String randomStringArrayItem(Context context, int arrayId)
	{
		String[] messages = context.getResources().getStringArray(arrayId);
		if (messages == null) {
			return "";
		}
		int index = AppUtils.randomInt(messages.length);
		
		return messages[index];
	}
	
	/**
	 * Picks a random entry of the array resourceId and uses it as a format whose single
	 * placeholder takes the string argument.
	 */
	public static String formatStringResource(Context context, int resourceId, String format)
	{
		String tmpFormat = AppUtils.randomStringArrayItem(context, resourceId);
		return String.format(tmpFormat, format);
	}
	
	/**
	 * Gives the same result as formatStringResource; CharacterViews.setViewTalkMessage calls this
	 * one.
	 */
	public static String formatResourceString(Context context, int resourceId, String format)
	{
		String tmpFormat = AppUtils.randomStringArrayItem(context, resourceId);
		return String.format(tmpFormat, format);
	}
	
	/**
	 * Null or empty input gives null, not an empty array. String.split drops trailing empty parts,
	 * and parseInt maps bad parts to 0: "1,2," gives [1, 2] and "1,x,3" gives [1, 0, 3].
	 */
	public static int[] parseIntArray(String csv)
	{
		String[] ids;

		if (csv == null) {
			return null;
		}
		if (csv.length() == 0) {
			return null;
		}
		ids = csv.split(",");
		int[] list = new int[ids.length];

		for (int index = 0; index < ids.length; ++index) {
			list[index] = parseInt(ids[index]);
		}
		return list;
	}
	
	/**
	 * Same rules as parseIntArray, but returns a list.
	 */
	public static ArrayList<Integer> parseIntList(String csv)
	{
		String[] ids;
		if (csv == null) {
			return null;
		}
		if (csv.length() == 0) {
			return null;
		}
		ids = csv.split(",");
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (String id : ids) {
			list.add(parseInt(id));
		}
		return list;
	}
	
	/**
	 * Same rules again, with parseLong for each part.
	 */
	public static ArrayList<Long> parseLongList(String csv)
	{
		String[] ids;
		if (csv == null) {
			return null;
		}
		if (csv.length() == 0) {
			return null;
		}
		ids = csv.split(",");
		ArrayList<Long> list = new ArrayList<Long>();
		for (String id : ids) {
			list.add(AppUtils.parseLong(id));
		}
		return list;
	}
	
	
	/**
	 * delim is a regular expression for String.split, so "." or "|" must be escaped. csv must not
	 * be null.
	 */
	public static ArrayList<String> splitToList(String csv, String delim)
	{
		String[] items = csv.split(delim);
		ArrayList<String> list = new ArrayList<String> (Arrays.asList(items));
		return list;
	}
	
	
	/**
	 * Reverses parseIntArray: [3, 7] gives "3,7". Null or empty input gives an empty string rather
	 * than null. The length check puts a comma only between items.
	 */
	public static String joinIntArray(int[] idList)
	{
		String csv = "";
		
		if (idList != null) {
			for (int filterId : idList) {
				if (csv.length() > 0) {
					csv += ",";
				}
				csv += filterId;
			}
			
		}
		return csv;
	}
	
	public static String joinIntegers(ArrayList<Integer> idList)
	{
		String csv = "";
		
		if (idList != null) {
			for (int filterId : idList) {
				if (csv.length() > 0) {
					csv += ",";
				}
				csv += filterId;
			}
			
		}
		return csv;
	}

	
	public static String joinLongs(ArrayList<Long> idList)
	{
		String csv = "";
		
		if (idList != null) {
			for (long filterId : idList) {
				if (csv.length() > 0) {
					csv += ",";
				}
				csv += filterId;
			}
			
		}
		return csv;
	}
	
	/**
	 * The delimiter is added only once the text is non-empty, so leading empty strings leave no
	 * delimiter: ["", "a"] gives "a". stringList must not be null.
	 */
	public static String joinStrings(ArrayList<String> stringList, String delimiter)
	{
		String csv = "";
		
		for (String filterId : stringList) {
			if (csv.length() > 0) {
				csv += delimiter;
			}
			csv += filterId;
		}
		
		return csv;
	}
	
	/**
	 * Copies the whole source size with one FileChannel.transferTo call. Any exception, including
	 * a missing source, returns false. The finally block attempts to close whichever channels were
	 * opened, and an IOException while closing does not change the result.
	 */
	public static boolean copyFile(String fromPath, String toPath)
	{	FileChannel inChannel = null;
		FileChannel outChannel = null;
		boolean result = false;
		
        try {
            File fromFile = new File(fromPath);
            File toFile = new File(toPath);
            inChannel = new FileInputStream(fromFile).getChannel();
            outChannel = new FileOutputStream(toFile).getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);
            result = true;
        } catch(IOException ex) {
            // copy failed; result stays false
        } catch (Exception ex) {
        	
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                	outChannel.close();
                }
            } catch(IOException ex) {
                // close errors do not change the result
            }
        }
		return result;
	}

	/**
	 * A null or empty base gives the line alone, with no leading newline; otherwise the result is
	 * base, a newline, then the line.
	 */
	public static String appendLine(String baseString, String line)
	{
		String text;
		
		if (baseString == null || baseString.length() == 0) {
			text = line;
		} else {
			text = baseString + "\n";
			text += line;
		}
		return text;
	}

	
	public static void showDebugToast(Context context, String message)
	{
		if (AppUtils.isDebug()) {
			AppUtils.showToastSimple(context, message);
		}
	}

	public static void setRandomSeed(long seed)
	{
		AppUtils.sharedRandom.setSeed(seed);
	}


	/**
	 * Compares the calling thread with the main looper's thread and logs the result with the
	 * thread id in hex.
	 */
	public static boolean isUiThread(Context context, String moduleName)
	{
		boolean uiThread;
		Thread thisThread = Thread.currentThread();
		uiThread = thisThread.equals(context.getMainLooper().getThread());
		AppUtils.logDebugRaw(moduleName, String.format("isUIThread: %b ID:0x%08X", uiThread, thisThread.getId()));
		return uiThread;
	}
	
	
	/**
	 * min is inclusive and max is exclusive: isInRange(5, 0, 5) is false.
	 */
	public static boolean isInRange(int value, int min, int max)
	{
		return (min <= value && value < max) ? true : false;
	}


	/**
	 * prevTime is an earlier currentTimeMillis value; the elapsed milliseconds are appended to the
	 * message.
	 */
	public static void logSequenceTime(Object obj, long prevTime, String message)
	{
		if (sequenceTimeEnabled) {
			long elapsed;
			long currentTime;
			
			currentTime = currentTimeMillis();
			elapsed = currentTime - prevTime;
			
			message = "SequenceTime:: " + message + String.format("(%d ms)", elapsed);
			
			Log.d(obj.getClass().getName(), message);
			
		}
	}


	/**
	 * Removes the remainder before dividing, giving whole hours: 5,400,000 ms leaves 1,800,000
	 * over and yields 1. Negative input rounds toward zero because % keeps the sign.
	 */
	public static long millisToHours(long time)
	{
		long hours = (time - time % (1000 * 60 * 60)) / (1000 * 60 * 60);
		AppUtils.logDebugRaw("getTimeToHour", String.format("time:%d -> %d hour", time, hours));
		return hours;
	}


	/**
	 * Compares only the language code of the default locale, so Japanese in any region matches.
	 */
	public static boolean isJapaneseLocale()
	{
		String languageCode = Locale.getDefault().getLanguage();
		return (languageCode.compareTo("ja") == 0) ? true : false;
	}


	/**
	 * Debug mode adds seconds to the time.
	 */
	public static String formatTimeOfDay(long time)
	{
		String format;
		
		format = "kk:mm";
		if (AppUtils.isDebug()) {
			format += ":ss";
		}
		return AppUtils.formatTime(time,  format);
	}
}
