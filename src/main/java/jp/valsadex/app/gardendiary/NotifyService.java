/*
 * Started service that posts a notification through AlarmNotification.notifyNow with the start id
 * on every start, then stops itself at once. It cannot be bound, because onBind returns null.
 * Creation, start and destruction are logged.
 */
package jp.valsadex.app.gardendiary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotifyService extends Service
{
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppUtils.logDebugRaw("UpdateService", "onCreate() ###################################");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppUtils.logDebugRaw("UpdateService", "onDestroy() ##############################");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId)
	{
		AppUtils.logDebugRaw("UpdateService", "onStart() id:" + startId);

		// notify
		AlarmNotification.notifyNow(getApplicationContext(), startId);

		// stop service
		stopSelf();
	}
}
