/*
 * Help browser: a two-level expandable list of help categories and their item titles is built from
 * HelpRepository, and tapping an item opens it in a dialog. The dialog's yes and no buttons step
 * to the previous and next item, crossing category borders, through the shared categoryIndex and
 * childIndex. Each step re-opens the dialog through showItem. The repository is created in
 * setupList, which must run before any item is shown.
 */
package jp.valsadex.app.gardendiary;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelpActivity extends CheckableForegroundActivity implements ExpandableListView.OnChildClickListener, MessageDialog.ResultListener {

	ExpandableListView helpList;
    private int categoryIndex;
    private int childIndex;
    private HelpRepository helpRepository;
    /**
     * Wraps one key and value in a map, the row form that SimpleExpandableListAdapter binds by
     * key.
     */
    private HashMap<String, Object> createMap(String name, Object value) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(name, value);

        return map;
    }
	private void setupList() {
		TitleBar.setMenuVisibility(this, View.GONE);
		TitleBar.setTitle(this, AppUtils.formatStringResourceArg(this, R.string.help_title_format, GameState.getInstance(this).getSisterName()));
		
		helpList = (ExpandableListView)findViewById(R.id.expandableListViewHelp);
		
		List<HashMap<String, Object>> parentList = new ArrayList<HashMap<String, Object>>();
		List<List<HashMap<String, Object>>> childList = new ArrayList<List<HashMap<String, Object>>>();
        // Kept in a field because showItem and the step methods read the same item lists later.
        helpRepository = new HelpRepository(this);

        // Data importing
        for(HelpIndexItem index : helpRepository.getItems()) {
            parentList.add(createMap("parent", index.getLocalizedName()));

            List<HashMap<String, Object>> child = new ArrayList<HashMap<String, Object>>();
            for(HelpItem item : index.items) {
                child.add(createMap("child.title", item.getTitle()));
            }
            childList.add(child);
        }

        // Group rows bind the "parent" key and child rows the "child.title" key to their text
        // views. These keys must match the ones passed to createMap above.
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
			this, 
			parentList,
			R.layout.listitem_help_parent,
			new String[] {"parent"},
			new int[] {R.id.textViewHelpParent},
			childList,
			R.layout.listitem_help,
			new String [] {"child.title"},
			new int[] {R.id.textViewTitle});
		
		helpList.setAdapter(adapter);
		helpList.setOnChildClickListener(this);
	}

    private void showItem(int category, int itemId) {
        // Stored so that the dialog's previous and next buttons step from this item.
        categoryIndex = category;
        childIndex = itemId;

        ArrayList<HelpIndexItem> items = helpRepository.getItems();

        boolean hasPrev = true;
        boolean hasNext = true;
        // Previous is disabled only at the first item of the first category, and next only at the
        // last item of the last category. With categories of sizes 3 and 2, item (1,1) has no
        // next.
        if (category == 0 && itemId - 1 < 0) hasPrev = false;
        if (category >= items.size() - 1 && itemId >= items.get(category).items.size() - 1) hasNext = false;

        AppUtils.logDebugObject(this,
                String.format(
                        "G:%d/%d C:%d/%d Prev/Next(%b/%b)",
                        category,
                        items.size() - 1,
                        itemId,
                        items.get(category).items.size() - 1,
                        hasPrev,
                        hasNext));

        HelpItem helpItem = helpRepository.getItems().get(category).items.get(itemId);
        // Yes acts as previous and no as next, matching the mapping in onDialogResult.
        MessageDialog dialog = new MessageDialog(0);
        dialog.setYesButtonText(R.string.button_prev);
        dialog.setYesButtonIcon(R.drawable.button_icon_left);
        dialog.setNoButtonText(R.string.button_next);
        dialog.setNoButtonIcon(R.drawable.button_icon_right);
        dialog.setBackButtonText(R.string.button_close);
        dialog.setBackButtonIcon(R.drawable.button_icon_close);
        dialog.setYesEnabled(hasPrev);
        dialog.setNoEnabled(hasNext);
        dialog.setMessage(helpItem.getMessage());
        MessageDialog.enablePortraitMode();
        dialog.setTitle(helpRepository.getItems().get(category).getLocalizedName() + "\n" + helpItem.getTitle());
        dialog.setStyle(MessageDialog.DialogStyle.CHARACTER);
        dialog.show(this, this);
    }

    private boolean showNextItem() {
        ArrayList<HelpIndexItem> items = helpRepository.getItems();

        ++childIndex;
        // Past the last item the index wraps to 0 and moves to the next category; with sizes 3 and
        // 2, next from (0,2) gives (1,0).
        if (items.get(categoryIndex).items.size() <= childIndex) {
            childIndex = 0;

            if (categoryIndex < items.size() - 1) {
                ++categoryIndex;
            }
        }
        showItem(categoryIndex, childIndex);
        return true;
    }

    private boolean showPreviousItem() {
        ArrayList<HelpIndexItem> items = helpRepository.getItems();

        --childIndex;
        // Before the first item it moves back a category and picks that category's last item;
        // previous from (1,0) with sizes 3 and 2 gives (0,2).
        if (childIndex < 0) {
            if (categoryIndex > 0) {
                --categoryIndex;
            }
            childIndex = items.get(categoryIndex).items.size() - 1;
        }

        showItem(categoryIndex, childIndex);
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // implements MessageDialog.ResultListener
    @Override
    public void onDialogResult(int requestCode, int buttonId) {

        switch (buttonId) {
            case R.id.buttonYes:
                showPreviousItem();
                break;
            case R.id.buttonNo:
                showNextItem();
                break;
            // Close does nothing more, so the dialog stays dismissed.
            case R.id.buttonBack:
                break;
        }
    }

	///////////////////////////////////////////////////////////////////////////////////
	// implements OnClickListener
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
            long id) {

        showItem(groupPosition, childPosition);
		return false;
	}

	@Override
	public void onClick(final View view) {
		if (!checkForeground()) return;
		
		switch (view.getId()) {
		default:
			super.onClick(view);
			break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Override of Activity
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help_view);
		
		// Finishes before building the list when game state is not initialized, since the title
		// uses its sister name.
		if (!GameState.isInitialized()) {
			finish();
			return;
		}

        setupList();
	}
}
