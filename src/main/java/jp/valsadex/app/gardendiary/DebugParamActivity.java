/*
 * Debug screen that loads game values and notification, cheat and debug flags into edit boxes and
 * check boxes, then writes them all back when the save button or the back key is pressed.
 * setupViews fills the widgets and caches the GameState instance that saveSettings later writes
 * through, so it must run before any save. Saving reports RESULT_OK and closes the screen. The
 * options menu offers one-shot actions (add a character, set kidnapping, reset dungeon progress)
 * that act at once without saving the fields.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

public class DebugParamActivity extends CheckableForegroundActivity {
	
	EditText goldInput;
	EditText foodInput;
	EditText expUnitInput;
    EditText dailyTimeInput;

	CheckBox notifyCheckBox;
	CheckBox vibrationCheckBox;
	CheckBox soundCheckBox;
	CheckBox lightCheckBox;
	CheckBox timeCheatCheckBox;
    CheckBox reportCheatCheckBox;
    CheckBox adFreeCheckBox;
    CheckBox itemCheckCheckBox;

	GameState gameState;
	
	// /////////////////////////////////////////////////////////////////////////////////
	// private
	private void setupViews() {
		// Cached here because saveSettings writes gold, food and exp unit back through this same
		// instance.
		gameState = GameState.getInstance(this);
		
		goldInput = (EditText)findViewById(R.id.editTextGold);
		goldInput.setText(String.valueOf(gameState.getGold()));

		foodInput = (EditText)findViewById(R.id.editTextFood);
		foodInput.setText(String.valueOf(gameState.getFood()));

		expUnitInput = (EditText)findViewById(R.id.editTextExpUnit);
		expUnitInput.setText(String.valueOf(gameState.getExpUnit()));
		
		notifyCheckBox = (CheckBox)findViewById(R.id.checkBoxNotify);
		notifyCheckBox.setChecked(GameState.isNotifyEnabled(this));
		
		vibrationCheckBox = (CheckBox)findViewById(R.id.checkBoxVibration);
		vibrationCheckBox.setChecked(GameState.isNotifyVibration(this));
		
		soundCheckBox = (CheckBox)findViewById(R.id.checkBoxSound);
		soundCheckBox.setChecked(GameState.isNotifySound(this));
		
		lightCheckBox = (CheckBox)findViewById(R.id.checkBoxLight);
		lightCheckBox.setChecked(GameState.isNotifyLight(this));
		
		timeCheatCheckBox = (CheckBox)findViewById(R.id.checkBoxTimeCheat);
		// The box is ticked when a task is active, and on save its state is passed to
		// setTaskAlarm.
		timeCheatCheckBox.setChecked(GameState.hasActiveTask(this));

        adFreeCheckBox = (CheckBox)findViewById(R.id.checkBoxAdFree);
        adFreeCheckBox.setChecked(AdFreeManager.getInstance(this).checkExpiry(0));

        reportCheatCheckBox = (CheckBox)findViewById(R.id.checkBoxReportCheat);
        reportCheatCheckBox.setChecked(DailyReport.isDebugEnabled(this));
        
        itemCheckCheckBox = (CheckBox)findViewById(R.id.checkBoxItemCheck);
        itemCheckCheckBox.setChecked(DebugPrefs.isDebugItemCheck(this));

        // The stored debug minutes are shown as text, and saving clamps whatever is typed here.
        long dailyTime = DailyReport.getDebugMinutes(this);
        dailyTimeInput = (EditText)findViewById(R.id.editTextDailyTime);
        dailyTimeInput.setText(String.valueOf(dailyTime));
	}
	
	/**
	 * Reads every widget and writes it back, then finishes with RESULT_OK. It relies on setupViews
	 * having set gameState and all widget fields.
	 */
	private void saveSettings() {
		gameState.setGold(AppUtils.parseLong(
			goldInput.getText().toString()));
		gameState.setFood(AppUtils.parseLong(
			foodInput.getText().toString()));
		gameState.setExpUnit(AppUtils.parseLong(
			expUnitInput.getText().toString()));

        // The value is clamped to 1..1440 minutes (one day), so typing 0 stores 1 and 2000 stores
        // 1440. The report flag is saved in the same call.
        long dailyTime = AppUtils.parseLong(dailyTimeInput.getText().toString());
        DailyReport.setDebugSettings(
                this, AppUtils.clampLongValue(dailyTime, 1, 24 * 60),
                reportCheatCheckBox.isChecked());

		GameState.setNotifyEnabled(this, notifyCheckBox.isChecked());
		GameState.setNotifyVibration(this, vibrationCheckBox.isChecked());
		GameState.setNotifySound(this, soundCheckBox.isChecked());
		GameState.setNotifyLight(this, lightCheckBox.isChecked());
		GameState.setTaskAlarm(this, timeCheatCheckBox.isChecked());
        GameState.setDMailAlarm(this, adFreeCheckBox.isChecked());
        DebugPrefs.setDebugItemCheck(this, itemCheckCheckBox.isChecked());
		
		// Replaces the RESULT_CANCELED set in onCreate so the caller can tell the values were
		// applied.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
    private void addDebugCharacter() {
        AddCharDialog dialog = new AddCharDialog(this);
        dialog.showOwned(this);
    }

    private void kidnapCharacter() {
        // A null result means no character was picked, and the toast then hints at the party-size
        // condition.
        PartyMember kidnapped = GameState.getInstance(this).tryRescueCharacter(this, true);
        if (kidnapped != null) {
            AppUtils.showDebugToast(this, "Set kidnapping " + kidnapped.name);
        } else {
            AppUtils.showDebugToast(this, "Failed kidnapping. Is party num <= 3 ?");
        }
    }

    /**
     * Resets every dungeon first, then recomputes the added flags from the reset state, and only
     * then persists, so the saved progress matches the reset dungeons.
     */
    private void resetDungeonInfo() {
        DungeonManager dungeonMan = DungeonManager.getInstance(this);
        for (Dungeon dungeon : dungeonMan.dungeons) {
            dungeon.reset();
        }
        dungeonMan.updateAddedFlags(null);
        dungeonMan.saveProgress(this);
    }

	///////////////////////////////////////////////////////////////////////////////////
	// Override of Activity
	@Override
	public void onBackPressed() {
		// Pressing back applies the edits too, so leaving by back does not discard them.
		saveSettings();
		super.onBackPressed();
	}

	///////////////////////////////////////////////////////////////////////////////////
	// implements OnClickListener
	@Override
	public void onClick(View view) {
		// Ignores clicks while the base class reports the activity is not in the foreground.
		if (!checkForeground()) return;
		
		switch (view.getId()) {
		case R.id.buttonSave:
			saveSettings();
			break;
		default:
			super.onClick(view);
			break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Override of Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.debug_param);
		// Default result until saveSettings replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		
		// Keeps the soft keyboard closed on entry even though the screen holds edit boxes.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setupViews();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.debug_param, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.logDebugObject(this, "onOptionsItemSelected");
        // Each handled item returns true to consume the selection, and any other item falls back
        // to the default handling.
        switch (item.getItemId()) {
            case R.id.menu_debug_add_character:
                addDebugCharacter();
                return true;
            case R.id.menu_debug_kidnapping:
                kidnapCharacter();
                return true;
            case R.id.menu_debug_reset_dungeon_info:
                resetDungeonInfo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only logs the feature id and then hands the item to the normal dispatch.
        AppUtils.logDebugObject(this, "onMenuItemSelected: featureId = " + featureId);
        return super.onMenuItemSelected(featureId, item);
    }

}
