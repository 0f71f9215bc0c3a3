/*
 * Shows a paged dialog that steps through a string-array resource one page at a time, filling each
 * page's format string with up to five caller-supplied parameters. A static show method builds the
 * dialog, configure stores the ids, listener and parameters and sets the layout, and onCreate then
 * calls init, which loads the title, character image and message array before showing the first
 * page. Each page change disables both buttons and re-enables them 200 ms later through a posted
 * runnable. The dismiss listener receives the array resource id, and the array id and page index
 * are written on instance-state save and read back on restore.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MessageDialog2 extends BaseDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
	private static final String TAG = MessageActivity.class.getName();

	private int titleId;
	private int arrayId;
	private int imageId;
	/**
	 * Always holds exactly five entries; configure fills missing or null inputs with empty
	 * strings, so String.format in showPage always receives five arguments.
	 */
	private String[] params = new String[5];

	private String[] messages;
	private TextView messageView;
	private int messageCount;
	private int pageIndex = 0;
	
	public interface DismissListener {
		public void onDismissed(int id_array);
	};
	DismissListener listener = null;
	
	private int[] buttonIds = {
		R.id.buttonPrev,
		R.id.buttonNext
	};
	
	/**
	 * Shows the dialog with no format parameters, so every page placeholder gets an empty string.
	 */
	public static MessageDialog2 show4(Activity owner, int idTitle, int idArray, int idImage, DismissListener listener)
	{
		return show3(owner, idTitle, idArray, idImage, listener, null);
	}
	
	public static MessageDialog2 show3(Activity owner
			, int idTitle, int idArray, int idImage
			, DismissListener listener, String[] params)
	{
		MessageDialog2 dialog = new MessageDialog2(owner);
		// configure must run before showOwned because it sets the layout and the ids that onCreate
		// and init read.
		dialog.configure(idTitle, idArray, idImage, listener, params);
		dialog.showOwned(owner);

		return dialog;
	}
	
	private Handler handler = new Handler();
	// ページ表示から少し遅れてボタンを有効にする
	private Runnable updateButtons = new Runnable()
	{
		@Override
		public void run()
		{
			boolean shouldEnablePrev = (pageIndex > 0);
			boolean shouldEnableNext = true;

			// On the last page (pageIndex >= messageCount - 1) the next button becomes a close
			// button; for a three-page array that happens at pageIndex 2.
			int drawable = R.drawable.button_icon_right;
			int resName = R.string.button_next;
			if (pageIndex >= messageCount - 1) {
				drawable = R.drawable.button_icon_close;
				resName = R.string.button_close;
			}

			View prevBtn = findViewById(R.id.buttonPrev);
			prevBtn.setEnabled(shouldEnablePrev);
			Button nextBtn = (Button)findViewById(R.id.buttonNext);
			nextBtn.setText(resName);
			nextBtn.setEnabled(shouldEnableNext);
			nextBtn.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
		}
	};
	
	public MessageDialog2(Context context)
	{
		super(context);
	}
	

	private void init(int idArray, int pageNumber)
	{
		TitleBar.setTitleRes(contentView, titleId, R.drawable.image_icon_quest);
		
		TextView title = (TextView)findViewById(R.id.textViewTitle);
		title.setText(getContext().getText(titleId));
		
		CharacterViews.setViewCharImage(contentView, imageId);
		
		Resources resources = getContext().getResources();
		// The page count comes from the array length, and isLastPage and updateButtons both
		// compare against it.
		messages = resources.getStringArray(idArray);
		messageCount = messages.length;
		
		messageView = (TextView)findViewById(R.id.textViewMessage);
		
		showPage(pageNumber);
	}
	
	private void configure(int idTitle, int idArray, int idImage, DismissListener listener, String[] inParams)
	{
		
		setOnDismissListener(this);
		
		this.titleId = idTitle;
		this.arrayId = idArray;
		this.imageId = idImage;
		this.listener = listener;

		// With inParams {"A","B"}, params becomes {"A","B","","",""}; entries past the fifth are
		// dropped.
		for (int i=0; i<params.length; ++i) {
			if (inParams == null || inParams.length <= i) {
				params[i] = "";
			} else {
				params[i] = inParams[i];
			}
		}
		
		setContentLayout(R.layout.message);
		setClickListeners(buttonIds, this);
	}
	
	private boolean isLastPage()
	{
		return(this.pageIndex == this.messageCount - 1);
	}
	
	private void showPage(int pageNumber)
	{
		pageIndex = AppUtils.clampIndex(pageNumber, 0, messageCount);
		
		// 文字列リソースの書式にパラメータの値を反映する
		String format = messages[pageIndex];
		String nameParam = params[0];
		String operationParam = params[1];
		String inputParam = params[2];
		String aliasParam = params[3];
		String inputParam2 = params[4];
		// Arguments always go in this order, so a page format refers to them by position, e.g.
		// %1$s for the name and %5$s for the second input; a format asking for a sixth argument
		// makes String.format throw.
		String message = String.format(format
			, nameParam
			, operationParam
			, inputParam
			, aliasParam
			, inputParam2);

		
		messageView.setText(message);
		
		View prevBtn = findViewById(R.id.buttonPrev);
		View nextBtn = findViewById(R.id.buttonNext);
		// Taps during the 200 ms delay are not delivered because both buttons stay disabled until
		// updateButtons runs.
		prevBtn.setEnabled(false);
		nextBtn.setEnabled(false);
		
		handler.postDelayed(updateButtons, 200);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back does nothing before the last page, so the user must page to the end before back
		// closes the dialog.
		if (isLastPage()) { 
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		int newPageIndex = -1;
		switch (id) {
		case R.id.buttonPrev:
			newPageIndex = pageIndex - 1;
			break;
		case R.id.buttonNext:
			// On the last page the next button acts as close; dismissing fires onDismiss and thus
			// the listener.
			if (isLastPage()) {
				dismiss();
				return;
			} else {
				newPageIndex = pageIndex + 1;
			}
			break;
		default:
			return;
		}
		
		showPage(newPageIndex);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Starts at page 0 unless a saved state supplies the array id and page index written by
		// onSaveInstanceState.
		int current_id = 0;
		AppUtils.logDebugObject(this, "onCreate : savedInstanceState = " + savedInstanceState);
		if (savedInstanceState != null ) {
			arrayId = savedInstanceState.getInt("id");
			current_id = savedInstanceState.getInt("current_id");
		}
		AppUtils.logDebugObject(this, "onCreate: array_id = " + arrayId + "  id = " + current_id);

		init(arrayId, current_id);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (listener != null) {
			// Passes arrayId so a listener shared by several dialogs can tell which message array
			// was closed.
			listener.onDismissed(arrayId);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		AppUtils.logDebugObject(this, "onRestoreInstanceState ---------------------------------");
        if( inState != null )
        {
			arrayId = inState.getInt("id");
			int current_id = inState.getInt("current_id");
			AppUtils.logDebugObject(this, "onRestoreInstanceState: array_id = " + arrayId + "  id = " + current_id);
			init(arrayId, current_id);
        }
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		AppUtils.logDebugObject(this, "onSaveInstanceState ---------------------------------");
		Bundle bundle = super.onSaveInstanceState();
		bundle.putInt("id", arrayId);
		// Stores the page index under "current_id"; onCreate and onRestoreInstanceState read the
		// same two keys back.
		bundle.putInt("current_id", pageIndex);
		return bundle;
	}

}
