/*
 * Popup for spending bonus points on one character parameter. setup must run before the popup
 * binds its views, because bindViews calls refresh, which writes to param and activity. The up and
 * down buttons move currentValue and the remaining bonus in maxValue, and refresh pushes both to
 * the activity and the labels. Cancel and Save both close the popup; only Save marks clickedId,
 * and Save writes the chosen value while Cancel restores the original.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class ParamEditDialog extends BasePopup implements View.OnClickListener {

    private CharParamActivity activity = null;
    private ListItem param;
    private TextView bonusText;
    private TextView paramText;

    /**
     * Remaining bonus points after the edits so far; initialValue holds the bonus at setup for
     * comparison.
     */
    private int maxValue = 0;
    private int initialValue = 0;
    private int currentValue = 0;
    private int originalValue = 0;

    ParamEditDialog(Context context, int layout) {
        super(context, layout);

        setupButtons(layout);
    }

    private void setupButtons(int layout) {
        int buttonIds[] = {R.id.imageButtonUp, R.id.imageButtonDown};
        for (int id :
                buttonIds) {
            ImageButton button = contentView.findViewById(id);
            button.setOnClickListener(this);
        }

        buttonIds = new int[]{R.id.buttonCancel, R.id.buttonSave};
        for (int id :
                buttonIds) {
            Button button = contentView.findViewById(id);
            button.setOnClickListener(this);
        }

        bonusText = contentView.findViewById(R.id.textViewBonusPoint);
        paramText = contentView.findViewById(R.id.textViewParam);

    }

    /**
     * Writes the value into param on every step, so the edited value is visible before Save;
     * Cancel and commit undo it.
     */
    private void refresh() {
        param.value = currentValue;

        activity.updateBonusPoint(maxValue);

        bonusText.setText(String.valueOf(maxValue));
        paramText.setText(String.valueOf(currentValue));

        // Up stays enabled only while currentValue < maxValue, which means the next step's cost of
        // currentValue + 1 fits, so the bonus never goes below zero. Down is limited by ListItem's
        // own originalValue field.
        contentView.findViewById(R.id.imageButtonUp).setEnabled(currentValue < maxValue);
        contentView.findViewById(R.id.imageButtonDown).setEnabled(param.originalValue < currentValue);
        contentView.findViewById(R.id.buttonSave).setEnabled(maxValue != initialValue);
    }

    @Override
    void bindViews(View popup) {
        // Reset to 0 on each show, so -1 afterwards tells that Save was pressed.
        clickedId = 0;

        TextView nameText = popup.findViewById(R.id.textViewName);
        nameText.setText(param.name);

        refresh();
    }

    /**
     * For example, a param value of 3 with a bonus of 10 starts at current 3, remaining 10, and
     * Save disabled.
     */
    public void setup(CharParamActivity activity, ListItem param, int bonus) {
        this.activity = activity;
        this.param = param;
        originalValue = currentValue = param.value;
        maxValue = bonus;

        initialValue = bonus;
    }

    /**
     * Puts param back to its value at setup and returns the bonus from setup, leaving the edits
     * unapplied.
     */
    public int commit() {
        param.value = originalValue;

        return initialValue;
    }

    public int getValue() {
        return maxValue;
    }

    @Override
    public void onClick(View view) {

        // Raising a parameter costs its new value in bonus points; lowering refunds it
        switch (view.getId()) {
            // From current 3 with 10 left, up gives 4 and 6 left; down from there refunds 4, which
            // returns to 3 with 10 left.
            case R.id.imageButtonUp:
                currentValue++;
                maxValue -= currentValue;
                refresh();
                break;

            case R.id.imageButtonDown:
                maxValue += currentValue;
                currentValue--;
                refresh();
                break;

            case R.id.buttonCancel:
                param.value = originalValue;
                popupWindow.dismiss();
                break;

            case R.id.buttonSave:
                // Marks the popup as saved for code that reads clickedId after it closes.
                clickedId = -1;
                param.value = currentValue;
                popupWindow.dismiss();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touch events unconsumed.
        return false;
    }
}
