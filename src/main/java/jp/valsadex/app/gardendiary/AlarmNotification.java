/*
 * Posts the quest-finished notification and manages the Android notification channels and alarms
 * behind it. scheduleAlarm sets an alarm at the time of the last battle log entry, keyed by quest
 * number. On API 23 and up the alarm fires this receiver, whose onReceive passes the request code
 * to notifyNow and showNotification; older versions start NotifyService. showNotification applies
 * the stored notify, vibration, sound and light settings, and on API 26 and up first creates the
 * channel chosen by useLegacyChannel. Notification ids are the request code plus one, the same
 * rule cancelNotification uses.
 */
package jp.valsadex.app.gardendiary;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

public class AlarmNotification extends BroadcastReceiver {
	/**
	 * Picks the channel that createChannel builds and openChannelSettings opens: true selects
	 * GardenDiaryNotify, false GardenDiaryNotifyNew.
	 */
	private static boolean useLegacyChannel = false;

	public static void createChannel(Context context)
	{
		if (useLegacyChannel) {
			createLegacyChannel(context);
		} else {
			createNewChannel(context);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra falls back to 0, which posts notification id 1.
		int intKey = intent.getIntExtra("RequestCode", 0);
		notifyNow(context, intKey);
	}

	public static void notifyNow(Context aContext, int anIntKey)
	{
		long timestamp = System.currentTimeMillis();
		showNotification(aContext, anIntKey, timestamp);
	}
	public static void showNotification(Context aContext, int anIntKey, long aTimestamp)
	{
		boolean isNotify = GameState.isNotifyEnabled(aContext);
		boolean isVibrate = GameState.isNotifyVibration(aContext);
		boolean isSound = GameState.isNotifySound(aContext);
		boolean isLight = GameState.isNotifyLight(aContext);

		// The other settings are read first but matter only when notifications are enabled;
		// otherwise nothing is built or posted.
		if (!isNotify) return;

		NotificationManager notifyManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

		String titleNotifyText = aContext.getResources().getString(R.string.notify_msg_quest_finish);
		String tickerTitle = aContext.getResources().getString(R.string.app_name);
		String tickerMessage = aContext.getResources().getString(R.string.notify_msg_quest_finish);

		//通知をクリックした際に起動
		Intent intent = new Intent(aContext, HomeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(aContext, 0, intent, 0);

		NotificationCompat.Builder builder = null;
		// Channels exist only from API 26, so the channel is created before the builder names
		// GardenDiaryNotifyNew; older versions use the channel-less builder.
		if (Build.VERSION.SDK_INT >= 26) {
			createChannel(aContext);
			builder = new NotificationCompat.Builder(aContext, "GardenDiaryNotifyNew")
					.setContentTitle(tickerTitle)
					.setContentText(tickerMessage)
					.setSmallIcon(R.drawable.icon_notice)
					.setWhen(aTimestamp)
					.setContentIntent(contentIntent);
		} else {
			builder = new NotificationCompat.Builder(aContext)
					.setContentTitle(tickerTitle)
					.setContentText(tickerMessage)
					.setSmallIcon(R.drawable.icon_notice)
					.setWhen(aTimestamp)
					.setContentIntent(contentIntent);
		}

		Notification notify = builder.build();
		// Plain assignment replaces any flags the builder set, leaving only auto-cancel before the
		// light flag is OR-ed in.
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		if (isVibrate) notify.defaults |= Notification.DEFAULT_VIBRATE;
		if (isSound) notify.defaults |= Notification.DEFAULT_SOUND;
		if (isLight) {
			// Green LED lit for 100 ms and dark for 4900 ms, a 5 second blink cycle.
			notify.ledARGB = 0xFF00FF00;
			notify.ledOnMS = 100;
			notify.ledOffMS = 4900;
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
		}

		if (Build.VERSION.SDK_INT >= 26) {
			// isLegacySoundChannel deletes the old sound channel when it returns true, so only the
			// first call after that channel is found skips posting; later calls post normally.
			if (isLegacySoundChannel(aContext)) {
				//通知ボイスに固定音設定のChannelがある場合はNotifyを出さない。
			} else {
				// The id is offset by one, so quest key 0 maps to id 1; cancelNotification must
				// use the same offset to remove it.
				notifyManager.notify(anIntKey + 1, notify);
			}
		} else {
			notifyManager.notify(anIntKey + 1, notify);
		}
	}

	public static void deleteChannel(Context aContext, String aChannelId)
	{
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notifyManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notifyManager.getNotificationChannel(aChannelId) != null) {
				notifyManager.deleteNotificationChannel(aChannelId);
			}
		}
	}

	@SuppressLint("NewApi")
	public static void scheduleAlarm(Context aContext, Quest2 data)
	{
		// Fires at the time of the last battle log entry; an empty entry list makes get throw
		// IndexOutOfBoundsException.
		long alarmTime = data.battleLog.entries.get(data.battleLog.entries.size() - 1).time;
		AlarmManager aManager = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent anIntent;
		// From API 23 the exact, idle-allowed alarm wakes this receiver; the quest number is both
		// the extra and the request code, so FLAG_UPDATE_CURRENT replaces an earlier alarm for the
		// same quest instead of adding one.
		if (Build.VERSION.SDK_INT >= 23) {
			int anIntKey = data.questNumber;
			Intent aIntent = new Intent(aContext.getApplicationContext(), AlarmNotification.class);
			aIntent.putExtra("RequestCode", anIntKey);
			anIntent = PendingIntent.getBroadcast(aContext.getApplicationContext(), anIntKey, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			aManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, anIntent);
		} else {
			int anIntKey = data.questNumber;
			// Before API 23 the alarm starts NotifyService through a service PendingIntent with an
			// inexact set.
			Intent aIntent = new Intent(aContext.getApplicationContext(), NotifyService.class);
			aIntent.putExtra("RequestCode", anIntKey);
			anIntent = PendingIntent.getService(aContext, anIntKey, aIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
			aManager.set(AlarmManager.RTC_WAKEUP, alarmTime, anIntent);
		}
		// The PendingIntent is kept on the quest so the same alarm can be referred to later.
		data.pendingIntent = anIntent;
	}

	public static void createNewChannel(Context aContext)
	{
		if (Build.VERSION.SDK_INT >= 26) {
			String aChannelId = "GardenDiaryNotify";
			// The GardenDiaryNotify channel is removed before GardenDiaryNotifyNew is created, so
			// only the new channel remains visible in the system settings.
			deleteChannel(aContext, aChannelId);
			aChannelId = "GardenDiaryNotifyNew";

			NotificationManager notifyManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean isVibrate = GameState.isNotifyVibration(aContext);
			boolean isSound = GameState.isNotifySound(aContext);
			boolean isLight = GameState.isNotifyLight(aContext);

			boolean isDebug = AppUtils.isDebug();

			CharSequence aName = aContext.getString(R.string.notify_channel_name);
			String description = aContext.getString(R.string.notify_channel_desc);
			int aChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;
			// Sound and vibration are not set here, so the channel keeps the system defaults;
			// re-creating an existing id updates only its name and description, and settings the
			// user changed stay as they are.
			NotificationChannel aChannel = new NotificationChannel(aChannelId, aName, aChannelImportance);
			aChannel.setDescription(description);
			aChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			aChannel.setLightColor(0xFF00FF00);

			notifyManager.createNotificationChannel(aChannel);
		}
	}

	@SuppressLint("NewApi")
	static void cancelNotification(Context aContext, int anIntKey)
	{
		NotificationManager notifyManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same plus-one offset as showNotification, so it cancels the notification posted
		// for this key.
		notifyManager.cancel(anIntKey + 1);

	}


	/**
	 * Returns false whenever notifications are disabled or the API is below 26. True only when
	 * GardenDiaryNotify exists with a sound whose path equals that of the relative Uri
	 * notification_sound; the channel is then deleted, so the next call returns false.
	 */
	public static boolean isLegacySoundChannel(Context context)
	{
		//通知ボイスに固定音設定のChannelがある場合Trueを返す。
		if (!GameState.isNotifyEnabled(context)) return false;

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel aChannel = mgr.getNotificationChannel("GardenDiaryNotify");
			if (aChannel != null) {
				Uri aSound = aChannel.getSound();
				if (aSound != null) {
					if (aSound.getPath().equals(Uri.parse("notification_sound").getPath())) {
						//通知音自由設定チャネルは削除してからTrueを返す。
						deleteChannel(context, "GardenDiaryNotify");
						return true;
					}
				}
			}
		}

		return false;
	}

	public static void createLegacyChannel(Context aContext)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationManager notifyManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
			String aChannelId = "GardenDiaryNotify";
			boolean isVibrate = GameState.isNotifyVibration(aContext);
			boolean isSound = GameState.isNotifySound(aContext);
			boolean isLight = GameState.isNotifyLight(aContext);

			boolean isDebug = AppUtils.isDebug();
			// Debug builds force vibration and sound on, whatever the stored settings say.
			if (isDebug) {
				isVibrate = true;
				isSound = true;
			}

			CharSequence aName = aContext.getString(R.string.notify_channel_name);
			String description = aContext.getString(R.string.notify_channel_desc);
			int aChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel aChannel = new NotificationChannel(aChannelId, aName, aChannelImportance);
			aChannel.setDescription(description);
			aChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			aChannel.enableVibration(isVibrate);
			aChannel.enableLights(isLight);
			aChannel.setLightColor(0xFF00FF00);
			aChannel.setShowBadge(true);

			AppUtils.logDebugRaw("setNotification", String.format("\nsound:%1d\nvibe:%2d\nlight:%3d",
					isSound ? 1 : 0, isVibrate ? 1 : 0, isLight ? 1 : 0));
			// These logs only record the channel's default audio attributes and sound before they
			// are replaced below.
			AudioAttributes audioAttributes = aChannel.getAudioAttributes();
			AppUtils.logDebugRaw("setNotification", String.format("\ndescribeContents:%1d\ngetContentType:%2d\ngetFlags:%3d\ngetUsage:%4d\n" +
							"getVolumeControlStream:%5d\nhashCode:%6d",
					audioAttributes.describeContents(),
					audioAttributes.getContentType(),
					audioAttributes.getFlags(),
					audioAttributes.getUsage(),
					audioAttributes.getVolumeControlStream(),
					audioAttributes.hashCode()));
			Uri uri = aChannel.getSound();
			AppUtils.logDebugRaw("setNotification", "uri:" + (uri != null ? uri.getPath() : "null"));

			if (isSound) {
				// With sound on, the channel gets the default notification ringtone played with
				// sonification content type, the notification stream and notification-event usage.
				audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
				AppUtils.logDebugRaw("setNotification2", String.format("\ndescribeContents:%1d\ngetContentType:%2d\ngetFlags:%3d\ngetUsage:%4d\n" +
								"getVolumeControlStream:%5d\nhashCode:%6d",
						audioAttributes.describeContents(),
						audioAttributes.getContentType(),
						audioAttributes.getFlags(),
						audioAttributes.getUsage(),
						audioAttributes.getVolumeControlStream(),
						audioAttributes.hashCode()));
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				AppUtils.isDebug();

				AppUtils.logDebugRaw("setNotification2", "uri:" + uri.getPath());
				aChannel.setSound(uri, audioAttributes);
			} else {
				// With sound off, both the Uri and the attributes are cleared, so the channel is
				// silent; the log that follows still prints the default attributes read earlier.
				aChannel.setSound(null, null);
				uri = aChannel.getSound();
				AppUtils.logDebugRaw("setNotification2(sound off)", "uri:" + (uri != null ? uri.getPath() : "null"));
				AppUtils.logDebugRaw("setNotification2(sound off)", String.format("\ndescribeContents:%1d\ngetContentType:%2d\ngetFlags:%3d\ngetUsage:%4d\n" +
								"getVolumeControlStream:%5d\nhashCode:%6d",
						audioAttributes.describeContents(),
						audioAttributes.getContentType(),
						audioAttributes.getFlags(),
						audioAttributes.getUsage(),
						audioAttributes.getVolumeControlStream(),
						audioAttributes.hashCode()));
			}

			notifyManager.createNotificationChannel(aChannel);
		}
	}

	/**
	 * Opens the system settings page of the channel that useLegacyChannel selects, for this app's
	 * package; the settings action exists only from API 26.
	 */
	public static void openChannelSettings(Context context)
	{
		String channelId = useLegacyChannel ? "GardenDiaryNotify" : "GardenDiaryNotifyNew";
		Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		context.startActivity(intent);
	}
}
