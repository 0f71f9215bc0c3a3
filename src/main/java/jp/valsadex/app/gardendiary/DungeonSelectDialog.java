/*
 * Builds and shows a dialog with a checkable list of dungeons (skipping Zone.NONE) and reports the
 * checked zone ordinals through SelectCallback. createDialog fills the parallel lists texts and
 * dungeonIds, checks rows that match the given ids, scrolls, binds the three buttons and sets the
 * width to 95% of the display. Save collects the selection, sets confirmed to BUTTON_POSITIVE and
 * dismisses. Cancel collects the selection with confirmed 0. onDismiss delivers the result and
 * clears the callback.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class DungeonSelectDialog implements
DialogInterface.OnCancelListener,
DialogInterface.OnDismissListener,
View.OnClickListener
{
	/** 選択ダンジョン設定コールバック */
	public static interface SelectCallback {
		public void onSelected(int which, int[] selected_ids);
	}
	/**
	 * Set to null after the first delivery. On cancel, onDismiss runs twice (directly from
	 * onCancel, then through the dismiss listener), and this keeps the callback from firing a
	 * second time.
	 */
	private SelectCallback callback = null;
	/** 選択結果、{@link Dungeon.Zone}の序数 */
	private int[] selectedIds = null;
	/** OKボタンの選択結果 */
	private int confirmed = 0;

	public Context context;
	private Dialog dialog;
	private View dialogView;
	private ListView listView;
	private ModeListAdapter adapter;
	private ArrayList<Integer> dungeonIds;

	/**
	 * The array is sized by the checked count, then list positions are mapped to zone ordinals in
	 * list order. With dungeonIds [1,2,3,5] and rows 1 and 3 checked, the result is {2,5}.
	 */
	private void collectSelection() {
		selectedIds = new int[AppUtils.countCheckedItems(listView)];
		int pos = 0;
		for(int i = 0; i < listView.getCount(); ++i) {
			if( ! listView.isItemChecked(i)) {
				continue;
			}
			selectedIds[pos] = dungeonIds.get(i);
			++pos;
		}
	}

	private void bindButton(int id) {
		Button button = (Button)dialogView.findViewById(id);
		if(button != null) {
			button.setOnClickListener(this);
		}
	}

	private void setAllChecked(boolean checked) {
		for(int i = 0; i < listView.getCount(); ++i) {
			int id = dungeonIds.get(i);
			// REBORN_FOREST以降の場所のみ変更する
			if(Dungeon.Zone.REBORN_FOREST.ordinal() <= id) {
				// Rows whose zone ordinal is below REBORN_FOREST's keep their current check state.
				listView.setItemChecked(i, checked);
			}
		}
	}

	public Dialog createDialog(Context context, SelectCallback callback, int[] selected_ids) {
		AppUtils.logDebugRaw("LoadingDialog", "doLoadingDialog");

		this.callback = callback;
		this.context = context;

		dialog = new Dialog(context, R.style.CustomTheme_Dialog);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.debug_select_dungeon, null);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		ArrayList<Dungeon> dungeons = DungeonManager.getInstance(context).dungeons;
		ArrayList<String> texts = new ArrayList<String>();
		dungeonIds = new ArrayList<Integer>();
		for(Dungeon dungeon: dungeons) {
			if(Dungeon.Zone.NONE == dungeon.zone) {
				continue;
			}
			texts.add(dungeon.getDisplayName());
			dungeonIds.add(dungeon.zone.ordinal());
		}

		listView = (ListView)dialogView.findViewById(R.id.listViewDungeon);
		adapter = new ModeListAdapter(context, R.layout.listitem_price, texts);
		adapter.setMode(ModeListAdapter.ViewMode.DUNGEON);
		adapter.setIds(dungeonIds);

		listView.setAdapter(adapter);

		// pos becomes the first list row matched, taking selected_ids in order. Ids with no
		// matching row are ignored.
		int pos = -1;
		if(selected_ids != null) {
			for(int id: selected_ids) {
				for(int i = 0; i < dungeonIds.size(); ++i) {
					if(dungeonIds.get(i) == id) {
						listView.setItemChecked(i, true);
						if(pos == -1) {
							pos = i;
						}
					}
				}
			}
		}
		// When nothing matched, REBORN_FOREST's ordinal minus one is used directly as a list
		// position.
		pos = (pos == -1) ? Dungeon.Zone.REBORN_FOREST.ordinal() - 1: pos;
		listView.setSelection(pos);

		// OK ボタン
		bindButton(R.id.buttonSave);

		// 全チェック解除ボタン
		bindButton(R.id.buttonAllClear);
		// 全チェックボタン
		bindButton(R.id.buttonAllSelect);

		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);

		DisplayMetrics display = dialog.getContext().getResources().getDisplayMetrics();
		double displayWidth = display.widthPixels;

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// For example, a 1080 px wide display gives a 1026 px dialog.
		lp.width = (int)(displayWidth * 0.95);
		dialog.getWindow().setAttributes(lp);

		return dialog;
	}

	/**
	 * Uses the activity as the context and the dialog's owner.
	 */
	public void showDialog(Activity activity, SelectCallback callback, int[] selectedIds) {
		Dialog dialog = createDialog(activity, callback, selectedIds);
		dialog.setOwnerActivity(activity);
		dialog.show();
	}

	/**
	 * confirmed is still 0 here unless Save was pressed, so the callback sees a non-positive
	 * result while still receiving the checked ids.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		collectSelection();
		onDismiss(arg0);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Reset on every click so that only Save reports BUTTON_POSITIVE.
		confirmed = 0;
		switch(id) {
		case R.id.buttonAllClear:
			setAllChecked(false);
			break;
		case R.id.buttonAllSelect:
			setAllChecked(true);
			break;
		case R.id.buttonSave:
			confirmed = DialogInterface.BUTTON_POSITIVE;
			collectSelection();
			dialog.dismiss();
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		this.context = null;
		// selectedIds is null if the dialog closes without Save or cancel having collected it.
		if(this.callback != null) {
			callback.onSelected(confirmed, selectedIds);
			callback = null;
		}
	}

}
