/*
 * Shows an accept/reject license dialog and stores, under "license_accept_version", the version
 * code the user last accepted, with -1 meaning never. The constructor loads that value.
 * isLicenseUpdated reads the installed version code into versionCode and reports whether it
 * differs, and showLicenseDialog presents the dialog. Accepting saves versionCode and tells the
 * listener whether this was a first acceptance; any other button finishes the activity.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.valsadex.crypto.AppPrefs;

public class LicenseChecker implements MessageDialog.ResultListener
{
	interface ResultListener
	{
		void onLicenseResult(boolean justAccepted);
	}
	
	Context context = null;
	Activity activity = null;
	private ResultListener listener = null;
	private boolean dialogEnabled = true;
	
	private int acceptedVersion;
	/**
	 * Set only by isLicenseUpdated. Until that runs it is 0, and 0 is what accepting would store.
	 */
	private int versionCode = 0;
	
	LicenseChecker(Activity activity, ResultListener listerner)
	{
		this.activity = activity;
		this.context = activity;
		
		loadAcceptedVersion(activity);
		
		this.listener = listerner;
	}
	
	
	private boolean isDialogEnabled()
	{
		return dialogEnabled;
	}

	private void onLicenseDone()
	{
	}
	
	private boolean isNotAccepted()
	{
		return (acceptedVersion == -1 ? true : false);
	}

	
	public void showLicenseDialog()
	{
		MessageDialog dialog = new MessageDialog(0);
		{
			dialog.setYesButtonText(R.string.license_accept);
			dialog.setNoButtonText(R.string.license_reject);
			
			dialog.setTitleResource(context, R.string.license_title);
			dialog.setMessageRes(R.string.license_text);
			dialog.setStyle(MessageDialog.DialogStyle.NORMAL);
		}
		dialog.show(activity, this);
	}

	public void setAcceptedVersion(int version)
	{
		this.acceptedVersion = version;
	}
	
	@Override
	public void onDialogResult(int type, int buttonId)
	{
		// After the first answer dialogEnabled is false, so later callbacks are ignored.
		if (!isDialogEnabled()) return;
		
		switch (type) {
		case 0:
			switch (buttonId) {
			case R.id.buttonYes: {
				dialogEnabled = false;
				
				// Read before the new version is set, so the listener learns whether any version
				// had been accepted before.
				boolean notAcceptedPrev = isNotAccepted();
				setAcceptedVersion(versionCode);
				saveAcceptedVersion(context);
				
				onLicenseDone();
				
				if (this.listener != null) {
					this.listener.onLicenseResult(notAcceptedPrev);
				}
				
				break;
			}
			default:
				dialogEnabled = false;
				
				activity.finish();
				break;
			}
			break;
		}

	}

	public void saveAcceptedVersion(Context context)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt("license_accept_version", acceptedVersion);
		editor.commit();
	}

	public void loadAcceptedVersion(Context context)
	{
		SharedPreferences pref = AppPrefs.AppPreferences(context);
		
		acceptedVersion = pref.getInt("license_accept_version", -1);
	}

	/**
	 * Returns true when the stored version differs from the installed one, and also when the
	 * package lookup fails.
	 */
	public boolean isLicenseUpdated()
	{
		PackageManager pm = context.getPackageManager();
		
		boolean isAccessUpdated = true;
		
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 16);
			{
				versionCode = info.versionCode;
				isAccessUpdated = (getAcceptedVersion() == versionCode ? false : true);
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return isAccessUpdated;
	}

	public int getAcceptedVersion()
	{
		return acceptedVersion;
	}
}
