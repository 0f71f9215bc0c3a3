/*
 * Extends the color wheel popup so that one wheel edits three body parts: hair, eyes and skin.
 * configure makes this popup the wheel's change listener and stores the character and an outer
 * PartColorListener, so each wheel change is forwarded together with the currently selected part.
 * The three toggle buttons act as a radio group. selectPart checks exactly one of them, disables
 * it, and loads that part's stored color into the wheel. configure must be called before show,
 * because bindViews selects hair and reads the character's color.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

public class BodyColorPopup extends ColorWheelPopup implements View.OnClickListener, ColorWheelPopup.ColorChangeListener {
    private static final int[] toggleButtonIds = {
      R.id.toggleButtonHair, R.id.toggleButtonEye, R.id.toggleButtonSkin,
    };

    interface PartColorListener {
        void onPartColorChanged(int color, PartyMember.Param colorPart);
    }

    BodyColorPopup(Context context, int layoutId) {
        super(context, layoutId);
    }

    // 選択している部位を保持する
    private PartyMember.Param selectedPart = PartyMember.Param.HAIR_COLOR;
    /**
     * Keeps the toggles in step with selectedPart. A part other than the three handled here leaves
     * all buttons unchecked and enabled.
     */
    private void selectPart(PartyMember.Param newSelectedPart) {
        boolean hairChecked = false;
        boolean eyeChecked = false;
        boolean skinChecked = false;
        selectedPart = newSelectedPart;
        switch(newSelectedPart) {
            case HAIR_COLOR:
                hairChecked = true;
                break;
            case EYE_COLOR:
                eyeChecked = true;
                break;
            case SKIN_COLOR:
                skinChecked = true;
                break;
        }
        // The wheel starts from the new part's stored color, not from the last color picked for
        // the previous part.
        colorWheel.setColor(character.getParam(newSelectedPart));

        ToggleButton hairButton = contentView.findViewById(R.id.toggleButtonHair);
        ToggleButton eyeButton = contentView.findViewById(R.id.toggleButtonEye);
        ToggleButton skinButton = contentView.findViewById(R.id.toggleButtonSkin);

        hairButton.setChecked(hairChecked);
        eyeButton.setChecked(eyeChecked);
        skinButton.setChecked(skinChecked);
        // The checked button is disabled, so a second tap can't uncheck it and leave no part
        // selected.
        hairButton.setEnabled(!hairChecked);
        eyeButton.setEnabled(!eyeChecked);
        skinButton.setEnabled(!skinChecked);
    }

    private PartColorListener listener2 = null;
    private PartyMember character;

    @Override
    public void onColorChanged(int color) {
        if(listener2 != null) {
            listener2.onPartColorChanged(color, selectedPart);
        }
    }

    @Override
    void bindViews(View rootView) {
        // Parent wiring runs first, so colorWheel exists before selectPart uses it.
        super.bindViews(rootView);
        // イベントの登録
        for(int id : toggleButtonIds) {
            ToggleButton button1 = rootView.findViewById(id);
            button1.setOnClickListener(this);
        }
        // Every showing starts on hair, which replaces the color the parent bindViews just applied
        // from the stored color.
        selectPart(PartyMember.Param.HAIR_COLOR);
    }

    public void configure(BodyColorPopup.PartColorListener listener, int color, PartyMember character) {
        // Routing the parent's listener back to this popup lets onColorChanged add the selected
        // part before it calls listener2.
        this.listener = this;
        listener2 = listener;
        this.color = color;
        this.character = character;
    }

    @Override
    public void onClick(View v) {
        PartyMember.Param newSelectedPart;
        switch(v.getId()) {
            case R.id.toggleButtonHair:
                newSelectedPart = PartyMember.Param.HAIR_COLOR;
                break;
            case R.id.toggleButtonEye:
                newSelectedPart = PartyMember.Param.EYE_COLOR;
                break;
            case R.id.toggleButtonSkin:
                newSelectedPart = PartyMember.Param.SKIN_COLOR;
                break;
            default:
                return;
        }
        selectPart(newSelectedPart);
    }
}
