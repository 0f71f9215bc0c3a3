/*
 * Shows a near full-screen dialog listing rule cards filtered by type through toggle buttons, and
 * reports the outcome through RuleSelectListener when the dialog closes. show builds a new dialog
 * each time through createDialog, which loads the rules and the ids of rules in use, then
 * setFilter rebuilds the list through refreshList, marking the row whose id equals selectedId.
 * Tapping a rule not in use, or the footer row, dismisses the dialog, and onDismiss passes
 * selectedRule and clearSelected to the callback.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class RuleSelectDialog implements DialogInterface.OnDismissListener,
	AdapterView.OnItemClickListener, View.OnClickListener {

	interface RuleSelectListener {
		void onRuleSelected(RuleCard rule, boolean cancel);
	}

	private Context context;
	private View dialogView;
	private ListView listView;

	private ArrayList<RuleCard> rules;
	private ArrayList<Long> usedRuleIds;
	private ArrayList<RuleCard> filteredRules = new ArrayList<RuleCard>();

	private RuleListAdapter adapter;
	private RuleCard selectedRule = null;
	private RuleSelectListener callback;
	private Dialog dialog;
	/**
	 * -1 matches no rule, so no row is marked unless setSelectedId is called before show.
	 */
	private long selectedId = -1L;

	private RuleCard.RuleType filter = RuleCard.RuleType.NONE;
	/**
	 * One toggle per RuleType below MAX. setFilter maps button index i to RuleType.values()[i], so
	 * the order of filterButtonIds must follow the enum order.
	 */
	private ToggleButton filterButtons[] = new ToggleButton[RuleCard.RuleType.MAX
	                                                        .ordinal()];
	/**
	 * Set by a tap on the footer row and reported as the cancel flag of onRuleSelected.
	 */
	boolean clearSelected = false;

	private Dialog createDialog(Context context1, RuleSelectListener callback1) {
		context = context1;
		callback = callback1;
		Dialog dialog = new Dialog(context, R.style.CustomTheme_Dialog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.rule_select, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.addContentView(dialogView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TitleBar.setTitleRes(dialogView, R.string.rule_title_select, 0);

		int i = 0;
		// Button count and order come from RuleManageActivity.filterButtonIds, and the array holds
		// MAX ordinal entries, so the two must agree.
		for (int id : RuleManageActivity.filterButtonIds) {
			filterButtons[i] = (ToggleButton) dialogView.findViewById(id);
			filterButtons[i].setOnClickListener(this);
			i++;
		}

		rules = RuleDatabase.loadRules(context);
		usedRuleIds = RuleManager.getUsedIds(context);
		listView = (ListView) dialogView.findViewById(R.id.listViewRule);
		View footer = View.inflate(context, R.layout.listitem_rule_footer, null);
		listView.addFooterView(footer);
		refreshList();
		dialog.setOnDismissListener(this);

		DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Sizes the window to 95% of the screen in each direction, for example 1080x1920 pixels
        // gives 1026x1824.
        lp.width = (int) (metrics.widthPixels * 0.95d);
        lp.height = (int) (metrics.heightPixels * 0.95d);
        dialog.getWindow().setAttributes(lp);

		// Starts with buttonRuleAll checked; every rule shows only if that button's index maps to
		// NONE.
		setFilter(R.id.buttonRuleAll);
		return dialog;
	}

	private void refreshList() {
		filteredRules.clear();
		for (RuleCard card : rules) {
			// NONE lets every card through.
			if (card.isType(filter) || filter == RuleCard.RuleType.NONE) {
				filteredRules.add(card);
			}
		}
		int selected = -1;
		// The adapter is rebuilt on each filter change so the selection mark is recomputed from
		// selectedId for the new list.
		listView.setAdapter(null);
		adapter = new RuleListAdapter(context, R.layout.listitem_rule, filteredRules);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getId() == selectedId) {
				adapter.setSelected(i);
				selected = i;
			}
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Gets -1 when selectedId is not in the filtered list.
		listView.setSelection(selected);
		adapter.notifyDataSetChanged();
	}

	private void setFilter(int id) {
		int i = 0;
		for (ToggleButton button : filterButtons) {
			boolean match = (button.getId() == id);
			button.setChecked(match);
			// The active button is disabled so it cannot be unchecked, which keeps exactly one
			// filter on.
			button.setEnabled(match == false);
			if (match) {
				filter = RuleCard.RuleType.values()[i];
			}
			i++;
		}
		refreshList();
	}

	public void setSelectedId(long id) {
		selectedId = id;
	}

	public void show(Activity activity, RuleSelectListener callback1) {
		dialog = createDialog(activity, callback1);
		dialog.setOwnerActivity(activity);
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		setFilter(view.getId());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (callback != null) {
			callback.onRuleSelected(selectedRule, clearSelected);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// the footer row has id -1 and clears the selection
		if (id == -1L) {
			clearSelected = true;
		} else {
			// A rule already in use is refused with a toast, and the dialog stays open.
			if (RuleManager.containsId(usedRuleIds, this.adapter.getItem(pos)) == false) {
				selectedRule = this.adapter.getItem(pos);
			} else {
				AppUtils.showToastLong(context, R.string.rule_manage_can_not_select_used_rule, 0);
				return;
			}
		}
		dialog.dismiss();
	}
}
