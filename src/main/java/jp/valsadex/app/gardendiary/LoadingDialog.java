/*
 * Shows a non-cancelable waiting dialog while work runs on a background thread, then either lets
 * the user close it or closes it itself. createWaitDialog inflates and sizes the layout, starts a
 * thread that calls the work listener's onValueSelected, and posts onValueChanged plus the
 * finishing UI steps back through mainHandler. The setters only store values that createWaitDialog
 * reads, so they must be called before it. When used as its own listener, as showLoadingDialog
 * does, the dialog loads GameState on the worker thread and reports completion through
 * closeCallback.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.valsadex.crypto.AppPrefs;

public class LoadingDialog implements DialogInterface.OnDismissListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, ValueListener2 {
    Context context;
    ValueListener2 workListener;
    Handler handler = new Handler();
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so this object
     * must be created on the UI thread for the posted finishing steps to touch views safely.
     */
    Handler mainHandler = new Handler();
    private Dialog dialog;
    private View contentView;
    IndexListener dismissListener = null;
    boolean closing = false;
    int dialogId = 0;
    private boolean saveOnDismiss = false;
    private boolean autoClose = false;
    private boolean enabled = true;
    private boolean closeButtonEnabled = false;
    private int closeTextRes = 0;
    private int completeTextRes = 0;
    private int layoutRes = 0;
    private String description = null;
    private int iconRes = R.drawable.button_icon_hanger;
    private int checkBoxId = 0;
    private String prefKey = null;
    private CheckBox checkBox = null;

	/**
	 * Returns true without showing anything if GameState is already initialized. Otherwise it
	 * shows the dialog and returns false, and the caller must wait for closeCallback before using
	 * the game state.
	 */
	public static boolean showLoadingDialog(Activity context, CloseCallback closeCallback) {
		if (GameState.isInitialized()) {
			return true;
		}

		final LoadingDialog me = new LoadingDialog();
        me.closeCallback = closeCallback;

        me.setCloseButtonEnabled(true);
        me.setLayoutRes(R.layout.loading_data);
        // The auto-close checkbox state is persisted under this key; the true passed to
        // createWaitDialog below makes it checked by default.
        me.setCheckBox(R.id.checkBoxAutoClose, "LoadingDialog.autoclose");
        int charId = -1;
    
        String title   = context.getString(R.string.app_name);
        String message = AppUtils.randomStringArrayItem(context, R.array.loading_message);
        
        me.createWaitDialog(context, charId, me, title, message, R.drawable.image_dialog_sister, true);
        
        return false;
	}
    
    private void saveAutoClose(Context context) {
    	SharedPreferences pref = AppPrefs.AppPreferences(context.getApplicationContext());
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("flag.autoclose", autoClose);
    	editor.commit();
    }
	
    private boolean isEnabled() {
        return enabled;
    }

    /**
     * Persists the checkbox under prefKey and returns its state, so a checked box tells the caller
     * to dismiss automatically. Returns false when no checkbox was configured.
     */
    private boolean saveCheckedState() {
        if (checkBox != null) {
            boolean checked = checkBox.isChecked();
            AppUtils.putPrefBoolean(dialog.getContext(), prefKey, checked);
            return checked;
        }
        return false;
    }
    
    /**
     * Title and message are random items of the two string arrays; the checkbox defaults to
     * unchecked.
     */
    public Dialog showWaitDialogRes(Activity context, int charId, ValueListener2 listener, int titleRes, int messageRes, int charImage) {
        String title   = AppUtils.randomStringArrayItem(context, titleRes);
        String message = AppUtils.randomStringArrayItem(context, messageRes);
        
        return createWaitDialog(context, charId, listener, title, message, charImage, false);
    }
    
    public Dialog showWaitDialog(Activity context, int charId, ValueListener2 listener, String title, String message, int charImage) {
    	return createWaitDialog(context, charId, listener, title, message, charImage, false);
    }
    
    /**
     * Here enabled is only the checkbox's default when no preference is stored yet. The dialog
     * starts non-cancelable with the close button disabled, and only the posted finishing step
     * releases both.
     */
    public Dialog createWaitDialog(Activity context, final int charId, final ValueListener2 listener, String title, String message, int charImage, boolean enabled) {
        AppUtils.logDebugRaw("LoadingDialog", "doWaitDialog");
        this.context = context;
        this.workListener = listener;
        this.dialogId = charId;
        dialog = new Dialog(context, R.style.CustomTheme_Dialog);
        LayoutInflater inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)); 
        final View content = inflater.inflate(layoutRes != 0 ? layoutRes : R.layout.loading, null);
        this.contentView = content;
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // The dialog is 95% of the screen width, so a 1080-pixel-wide screen gives 1026 pixels.
        double ratio = 0.95;
        Resources res = dialog.getContext().getResources();
        double width = res.getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (width * ratio);
        dialog.getWindow().setAttributes(params);
        
        TitleBar.setTitleImage(content, iconRes);
        if (title != null) {
        	TextView textView = (TextView) content.findViewById(R.id.textViewTitle);
        	if (textView != null) {
        		textView.setText(title);
        	}
        }
        final int charImageRes = CharacterViews.resolveCharImage((Context)context, charImage);
        ((ImageView) content.findViewById(R.id.imageViewIcon)).setImageResource(charImageRes);
        ((TextView) content.findViewById(R.id.textViewMessage)).setText(message);

        if (description != null) {
        	showDescription(description);
        }
        
        // The layout must contain a view with checkBoxId, because its result is used without a
        // null check.
        if (checkBoxId != 0) {
            checkBox = ((CheckBox) content.findViewById(checkBoxId));
            checkBox.setChecked(AppUtils.getPrefBoolean(context, prefKey, enabled));
        }
        dialog.setCancelable(false);

        final Button closeButton = (Button)(content.findViewById(R.id.buttonClose));
        if (closeButton != null) {
	        if (!closeButtonEnabled) {
	            closeButton.setVisibility(View.GONE);
	        } else {
	            closeButton.setEnabled(false);
	            closeButton.setOnClickListener(this);
	        }
	        
	        if (closeTextRes != 0) {
	            closeButton.setText(closeTextRes);
	        }
        }
        View bar = content.findViewById(R.id.progressBar);
        if (bar != null) {
        	bar.setVisibility(View.GONE);
        }

        dialog.setOwnerActivity(context);
        dialog.show();
        // The dismiss listener is set after show, so every later dismiss, whether automatic or by
        // button, goes through onDismiss.
        dialog.setOnDismissListener(this);

        final Thread t = new Thread() {
			@Override
			public void run() {
            	// Runs on the worker thread; for showLoadingDialog this is the blocking GameState
            	// load.
            	workListener.onValueSelected(dialogId);
                Runnable r = new Runnable() {
                    @Override
					public void run() {
                        workListener.onValueChanged(dialogId);
                        
                        try {
                            // The finishing step runs on the UI thread. It hides the spinner, then
                            // either enables the close button and makes the dialog cancelable, or
                            // dismisses the dialog at once. A checked auto-close box also
                            // dismisses it. Any IllegalArgumentException from these calls is
                            // swallowed, and the remaining steps are skipped.
                            content.findViewById(R.id.progressBarCircle).setVisibility(View.INVISIBLE);
                            if (completeTextRes != 0) {
                                closeButton.setText(completeTextRes);
                                closeButton.setVisibility(View.VISIBLE);
                            }
                            if (closeButtonEnabled) {
                                closeButton.setEnabled(true);
                                dialog.setCancelable(true);
                            } else {
                                dialog.dismiss();
                            }
                            boolean ignorable = saveCheckedState();
                            if (ignorable) {
                                dialog.dismiss();
                            }
                        } catch(IllegalArgumentException e) { }
                    }
                };
                mainHandler.post(r);

                // Runs right after posting, not after the finishing step has run, so that step
                // must not rely on context.
                LoadingDialog.this.context = null;
            }
        };
        t.start();
        
        return dialog;
    }
    
    public void setCheckBox(int checkBoxId, String prefKey) {
        this.checkBoxId = checkBoxId;
        this.prefKey = prefKey;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setDismissListener(IndexListener listener) {
        this.dismissListener = listener;
    }
    
    public void setCloseButtonEnabled(boolean enabled) {
        this.closeButtonEnabled = enabled;
    }
    
	public void setCloseButtonText(int textRes) {
		this.closeTextRes = textRes;
		// Setting a close text also turns the close button on.
		this.closeButtonEnabled = true;
	}
	
	public void setCompleteButtonText(int textRes) {
	    this.completeTextRes = textRes;
	    // A completion text also turns the close button on and shows it when the work ends.
	    this.closeButtonEnabled = true;
	}
	
	public void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}
	
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.autoClose = isChecked;
    }

	public void showDescription(String text) {
		TextView textView = (TextView) (contentView.findViewById(R.id.textViewDescription));
		// Layouts without a description view ignore the text.
		if (textView == null) return;
		
		textView.setText(text);
	}
	CloseCallback closeCallback;
	
	@Override
    public void onValueChanged(int value) {
		if (closeCallback != null) {
			closeCallback.onClose();
		}
    }

	// ワーカースレッドで呼ばれる
	@Override
    public void onValueSelected(int value) {
        // Called on the worker thread; it initializes the GameState singleton, relying on context
        // set by createWaitDialog.
        GameState.getInstance(context);
    }
    
    @Override
    public void onClick(View v) {
        // After the first click the dialog disables itself, so repeated taps do not save or
        // dismiss twice.
        if (!isEnabled()) return;
        
        if (v.getId() == R.id.buttonClose) {
            saveCheckedState();
            enabled = false;
            dialog.dismiss();
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	if (saveOnDismiss) {
    		saveAutoClose(context);
    	}
    	if (dismissListener != null) {
    		// The listener receives the dialogId passed to createWaitDialog.
    		dismissListener.onIndexSelected(dialogId);
    	}
        // Dropping the reference keeps the finished dialog from holding the Activity.
        context = null;
    }
}
