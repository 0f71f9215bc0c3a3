/*
 * Checks one runtime permission and reports the outcome to one stored listener. If the permission
 * is already granted, the result comes at once. Otherwise the system request dialog is shown, and
 * onRequestPermissionsResult reports later under the same request code. Each checkPermission call
 * replaces the listener, so only the latest caller hears results.
 */
package jp.valsadex.app.gardendiary;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionCheckActivity extends AdSupportActivity {

	public interface PermissionListener {
		void onPermissionResult(int request_code, boolean has_permission);
	};

	private PermissionListener permissionListener;

	/**
	 * With no listener set, results are dropped.
	 */
	private void notifyPermissionResult(int request_code, boolean has_permission){
		if( permissionListener != null ) {
			permissionListener.onPermissionResult(request_code, has_permission);
		}
	}

	private void requestPermission(final String permission, final int request_code){
		String[] permissions = { permission };
		// A single permission is requested, so only the first grant result is read on return.
		ActivityCompat.requestPermissions(this, permissions, request_code);
	}

	public void checkPermission(final String permission, final int request_code, PermissionListener listener){

		this.permissionListener = listener;

		//権限を持っている
		if(ContextCompat.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED){
			// An already granted permission is reported at once, without the system dialog.
			notifyPermissionResult(request_code, true);
		}
		//権限を持っていない
		else {
			//ユーザーが過去にこの権限の許可を拒否している
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
				//要求
				requestPermission(permission, request_code);
			}

			//ユーザーが過去にこの権限の許可を拒否していない
			else {
				//要求
				requestPermission(permission, request_code);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean has_permission = false;

		// An empty result array, which happens when a request is interrupted, counts as denied.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
			has_permission = true;
		}

		notifyPermissionResult(requestCode, has_permission);
	}

}
