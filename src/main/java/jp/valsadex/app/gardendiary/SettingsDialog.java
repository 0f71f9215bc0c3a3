/*
 * Edits the fullscreen and notification preferences stored through GameState and runs the backup
 * and restore flows. Every checkbox or toggle change writes all five preferences back at once.
 * Backup and restore are chained through numbered modes: MessageDialog answers arrive in
 * onDialogResult, and LoadingDialog work calls onValueSelected, which stores its outcome in
 * dataCheckResult, and then onValueChanged, which reacts to it. Loading mode 0 is backup, 1 checks
 * for a restorable backup and 2 restores. showSettings must build the views, and it sets the owner
 * activity that the permission requests and child dialogs need.
 */
package jp.valsadex.app.gardendiary;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;
import jp.valsadex.crypto.AppPrefs;

public class SettingsDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, MessageDialog.ResultListener, ValueListener2 {
	View contentView;
	CheckDialog progressDialog;

	private CheckBox fullscreenCheckBox;
	private CheckBox notifyCheckBox;
	private ToggleButton vibeToggle;
	private ToggleButton soundToggle;
	private ToggleButton lightToggle;
	private Button backupButton;
	private Button restoreButton;
	private Button notifySettingsButton;

	/**
	 * Passes the BackupManager outcome from onValueSelected to onValueChanged for the same mode,
	 * so onValueChanged assumes it runs after onValueSelected.
	 */
	private boolean dataCheckResult = false;

	Context appContext;

	public SettingsDialog(Context context) {
		super(context, R.style.CustomTheme_Dialog);
		appContext = context.getApplicationContext();
	}

	private void saveSettings() {
		GameState.setFullscreen(appContext, fullscreenCheckBox.isChecked());
		GameState.setNotifyEnabled(appContext, notifyCheckBox.isChecked());
		GameState.setNotifyVibration(appContext, vibeToggle.isChecked());
		GameState.setNotifySound(appContext, soundToggle.isChecked());
		GameState.setNotifyLight(appContext, lightToggle.isChecked());
	}

	/**
	 * Formats the message with the storage path and shows it with this dialog's owner as parent.
	 * Answers come back to listener under the given mode.
	 */
	private void showMessageDialog(int messageRes, int mode, MessageDialog.ResultListener listener) {
		String message = AppUtils.formatStringResourceArg(
				appContext,
				messageRes,
				AppPrefs.getStoragePath());
		MessageDialog.enablePortraitMode();
		MessageDialog.createFromTextWithImage(getOwnerActivity(), mode, listener,
				message, R.drawable.image_dialog_sister);
	}

	public static void refreshAlarmNotification(Context applicationContext) {
		AlarmNotification.openChannelSettings(applicationContext);
	}

	/**
	 * The permission is requested only when the owner is HomeActivity; otherwise the button does
	 * nothing. A refusal, or a result for any mode other than 0, shows a toast.
	 */
	private void requestRestorePermission() {
		if (getOwnerActivity() instanceof HomeActivity) {
			((HomeActivity) getOwnerActivity()).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, new PermissionCheckActivity.PermissionListener() {
				@Override
				public void onPermissionResult(int mode, boolean result) {
					if (mode == 0 && result) {
						startRestore();
					} else {
						AppUtils.showToastLong(getOwnerActivity(), R.string.backup_permission_error, Toast.LENGTH_LONG);
					}
				}
			});
		}
	}

	private void startRestore() {
		// If BackupManager.deleteCoreData() returns false, the user sees the no-data message and
		// no loading dialog starts. Otherwise loading mode 1 checks for a newer backup.
		if (!BackupManager.deleteCoreData()) {
			showMessageById(R.string.restore_no_data);
			return;
		}
		LoadingDialog waitDialog = new LoadingDialog();
		waitDialog.setLayoutRes(R.layout.working);
		waitDialog.showWaitDialog(getOwnerActivity(),
				1, this,
				appContext.getString(R.string.restore_title),
				appContext.getString(R.string.restore_checking_data),
				R.drawable.image_dialog_sister);
	}

	/**
	 * Informational only, shown with mode 0 and no listener, so no answer is routed back.
	 */
	private void showMessageById(int messageRes) {
		String message = AppUtils.formatStringResourceArg(
				appContext,
				messageRes,
				AppPrefs.getStoragePath());
		MessageDialog.enablePortraitMode();
		MessageDialog.createCharacterFromTextWithImage(getOwnerActivity(),
				0, null,
				message, R.drawable.image_dialog_sister);
	}

	/**
	 * Keeps the CheckDialog in progressDialog, because onDismiss later reads which button was
	 * chosen on it.
	 */
	private void startRestoreProgress() {
		String message = AppUtils.formatStringResourceArg(
				appContext,
				R.string.restore_start_format,
				AppPrefs.getStoragePath());
		progressDialog = CheckDialog.show5(getOwnerActivity(), this,
				message);
	}

	private void requestBackupPermission() {
		if (getOwnerActivity() instanceof HomeActivity) {
			((HomeActivity) getOwnerActivity()).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, new PermissionCheckActivity.PermissionListener() {
				@Override
				public void onPermissionResult(int mode, boolean result) {
					if (mode == 0 && result) {
						startBackup();
					} else {
						AppUtils.showToastLong(getOwnerActivity(), R.string.backup_permission_error, Toast.LENGTH_LONG);
					}
				}
			});
		}
	}

	private void startBackup() {
		// Resolves and stores the storage path first, because every later message embeds it.
		// Backup is refused while any quest is queued.
		AppPrefs.setStoragePath(AppPrefs.resolveStoragePath(appContext));
		// no backup while a quest is running
		if (QuestManager2.getInstance(appContext).quests.size() > 0) {
			showMessageById(R.string.backup_refuse_for_executing_quest);
			return;
		}
		showMessageDialog(R.string.backup_start_format, 0,
				this);
	}

	private void confirmOverwriteBackup() {
		// If a backup already exists, asks for overwrite confirmation under mode 1. Otherwise it
		// goes straight to the backup wait dialog.
		if (BackupManager.isAvailable()) {
			showMessageDialog(R.string.backup_exist_data_format, 1,
					this);
			return;
		}
		showBackupWait();
	}

	private void showBackupWait() {
		LoadingDialog waitDialog = new LoadingDialog();
		waitDialog.setLayoutRes(R.layout.working);
		waitDialog.showWaitDialog(getOwnerActivity(),
				0, this,
				appContext.getString(R.string.backup_title),
				appContext.getString(R.string.backup_wait_for_saving),
				R.drawable.image_dialog_sister);
	}

	private void showRestoreWait() {
		LoadingDialog waitDialog = new LoadingDialog();
		waitDialog.setLayoutRes(R.layout.working);
		waitDialog.showWaitDialog(getOwnerActivity(),
				2, this,
				appContext.getString(R.string.restore_title),
				appContext.getString(R.string.restore_wait_for_restoring),
				R.drawable.image_dialog_sister);
	}

	private void showRestoreComplete() {
		MessageDialog.createCharacterFromResourceWithImage(getOwnerActivity(), 3, this,
				R.string.restore_complete,
				R.drawable.image_dialog_sister);
	}

	private void openNotifySettings() {
		refreshAlarmNotification(getContext());
	}

	@Override
	public void onDialogResult(int mode, int result) {
		// Modes 0 to 2 continue only on a Yes answer. Mode 0 leads to the overwrite check and mode
		// 1 to the backup wait. Mode 3 follows the restore-complete message and kills the process
		// after the toast, whatever the button, so the app restarts on the restored data.
		boolean isPositive = result == R.id.buttonYes;
		switch (mode) {
		case 0:
			if (isPositive) {
				confirmOverwriteBackup();
			}
			break;
		case 1:
			if (isPositive) {
				showBackupWait();
			}
			break;
		case 2:
			if (isPositive) {
				showRestoreWait();
			}
			break;
		case 3:
			AppUtils.showToastLong(appContext, R.string.restore_complete_restart, Toast.LENGTH_LONG);
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		}
	}

	public void showSettings(Activity parent, final DialogInterface.OnDismissListener listener) {
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.setting, null);
		// requestWindowFeature is called before content is added, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		fullscreenCheckBox = (CheckBox) contentView.findViewById(R.id.checkBoxFullscreen);
		notifyCheckBox = (CheckBox) contentView.findViewById(R.id.checkBoxNotify);
		vibeToggle = (ToggleButton) contentView.findViewById(R.id.toggleButtonVibe);
		soundToggle = (ToggleButton) contentView.findViewById(R.id.toggleButtonSound);
		lightToggle = (ToggleButton) contentView.findViewById(R.id.toggleButtonLight);

		backupButton = (Button) contentView.findViewById(R.id.buttonBackup);
		restoreButton = (Button) contentView.findViewById(R.id.buttonRestore);
		notifySettingsButton = (Button) contentView.findViewById(R.id.buttonOpenNotifySetting);

		// The saved values are loaded before the listeners are attached, so these setChecked calls
		// trigger no saves.
		fullscreenCheckBox.setChecked(GameState.isFullscreen(appContext));
		notifyCheckBox.setChecked(GameState.isNotifyEnabled(appContext));
		vibeToggle.setChecked(GameState.isNotifyVibration(appContext));
		soundToggle.setChecked(GameState.isNotifySound(appContext));
		lightToggle.setChecked(GameState.isNotifyLight(appContext));

		// Called by hand to enable or disable the three notification toggles from the initial
		// notify state. It also runs saveSettings, which writes back the values just loaded.
		onCheckedChanged(notifyCheckBox, notifyCheckBox.isChecked());

		fullscreenCheckBox.setOnCheckedChangeListener(this);
		notifyCheckBox.setOnCheckedChangeListener(this);

		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		notifySettingsButton.setOnClickListener(this);

		vibeToggle.setOnCheckedChangeListener(this);
		soundToggle.setOnCheckedChangeListener(this);
		lightToggle.setOnCheckedChangeListener(this);

		TitleBar.setTitleResOnly(contentView, R.string.setting_title);
		TitleBar.setTitleImage(contentView, R.drawable.button_icon_setting);

		if (listener != null) {
			setOnDismissListener(listener);
		}
		AppUtils.setDialogWidthRatio(this, 0.95f);
		// From API 26 (O) the toggle group is hidden and a button opening the system
		// notification-channel settings is shown instead.
		boolean hasNotifyChannels = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
		notifySettingsButton.setVisibility(hasNotifyChannels ? View.VISIBLE : View.GONE);
		contentView.findViewById(R.id.linearLayoutGroup).setVisibility(hasNotifyChannels ? View.GONE : View.VISIBLE);

		setOwnerActivity(parent);
		show();
	}

	@Override
	public void onValueChanged(int mode) {
		switch (mode) {
		case 0:
			showMessageById(dataCheckResult ? R.string.backup_complete_format : R.string.backup_error_message);
			break;
		case 1:
			if (!dataCheckResult) {
				showMessageById(R.string.restore_refuse_data);
				return;
			}
			startRestoreProgress();
			break;
		case 2:
			if (!dataCheckResult) {
				showMessageById(R.string.backup_error_message);
				return;
			}
			showRestoreComplete();
			break;
		}
	}

	@Override
	public void onValueSelected(int mode) {
		// Any other mode returns early and leaves dataCheckResult unchanged.
		boolean result;
		switch (mode) {
		case 0:
			result = BackupManager.backup(appContext);
			break;
		case 1:
			result = BackupManager.hasNewerBackup(appContext);
			break;
		case 2:
			result = BackupManager.restore(appContext);
			break;
		default:
			return;
		}
		dataCheckResult = result;
	}

	@Override
	public void onBackPressed() {
		// Saves before closing, so values are stored even if no listener fired.
		saveSettings();
		super.onBackPressed();
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.checkBoxFullscreen:
			// Saves before applyFullscreen so the activity reads the new value. The trailing
			// saveSettings then writes again for every button.
			saveSettings();
			Activity parent = getOwnerActivity();
			if (parent instanceof HomeActivity) {
				((HomeActivity) parent).applyFullscreen();
			}
			break;
		case R.id.checkBoxNotify:
			vibeToggle.setEnabled(isChecked);
			soundToggle.setEnabled(isChecked);
			lightToggle.setEnabled(isChecked);
			break;
		}
		saveSettings();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonOpenNotifySetting:
			openNotifySettings();
			break;
		case R.id.buttonBackup:
			requestBackupPermission();
			break;
		case R.id.buttonRestore:
			requestRestorePermission();
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reads progressDialog, so this is only valid after startRestoreProgress has created it. A
		// Yes answer starts the restore in loading mode 2.
		if (progressDialog.getSelectedButtonId() == R.id.buttonYes) {
			showRestoreWait();
		}
	}
}
