/*
 * A dialog base class that uses the app's dialog theme and keeps the creating context so it can
 * inflate a layout into a content view filling the window. Call setContentLayout first:
 * setClickListeners looks up ids in the content it adds, and the title feature must be removed
 * before that content is added. showOwned records the owner activity and then shows the dialog.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class BaseDialog extends Dialog
{
	/**
	 * Kept so setContentLayout can get the layout inflater service from it.
	 */
	protected Context context;
	/**
	 * Holds the most recently inflated layout; each setContentLayout call replaces it.
	 */
	protected View contentView;

	public BaseDialog(Context context)
	{
		super(context, R.style.CustomTheme_Dialog);

		setContext(context);
	}

	private void setContext(Context context)
	{
		this.context = context;
	}

	public void setContentLayout(int id)
	{
		// Instantiate the layout XML file into its corresponding View objects
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contentView = inflater.inflate(id, null);

		// Make the dialog take up the full screen without a title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature is removed first because window features cannot be requested once
		// content has been added.
		this.addContentView(this.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showOwned(Activity owner)
	{
		// The owner is set before show so getOwnerActivity already returns it while the dialog is
		// on screen.
		this.setOwnerActivity(owner);
		this.show();
	}

	/**
	 * Every id must exist in the added content; findViewById returns null otherwise and the call
	 * would throw.
	 */
	protected void setClickListeners(int[] ids, View.OnClickListener listener)
	{
		for(int id : ids)
		{
			findViewById(id).setOnClickListener(listener);
		}
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		return super.onSaveInstanceState();
	}

}
