/*
 * Shows a bottom action menu for one map cell and records which of its eight action buttons was
 * pressed. setTarget stores the cell and the buy flag and works out whether selling is possible.
 * BasePopup.show then calls bindViews, which clears the recorded id and runs updateButtons to set
 * each button's visibility, enabled state and, for the put button, its label and icon from the
 * cell and its map object. A click on an action button stores its id and dismisses the window, so
 * the caller can read getClickedId once the menu has closed. setTarget must be called before show,
 * because updateButtons reads target directly.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ActionMenuPopup extends BasePopup implements View.OnClickListener {
    /**
     * Cell the menu acts on. It is set by setTarget and read by every step of updateButtons.
     */
    private MapCell target = null;
    /**
     * canBuy comes from the caller, while setTarget recomputes canSell from the target on each
     * call.
     */
    private boolean canBuy = false, canSell = false;

    ActionMenuPopup(Context context, int layoutId) {
        super(context, layoutId);
        bindButtons(layoutId);
    }

    /**
     * Returning false leaves every intercepted touch to the PopupWindow's normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Registers this popup as the click listener of the eight action buttons. This runs once, at
     * construction, on the already inflated contentView.
     */
    private void bindButtons(int layoutId) {
        final int[] buttons = new int[] {
                R.id.buttonBuy,
                R.id.buttonItem,
                R.id.buttonPut,
                R.id.buttonSale,
                R.id.buttonColor,
                R.id.buttonLove,
                R.id.buttonDraw,
                R.id.buttonMilk,
        };

        // Each id must exist in the inflated layout, because the found view is used without a null
        // check.
        for(int viewId : buttons) {
            Button view = contentView.findViewById(viewId);
            view.setOnClickListener(this);
        }
    }

    private void updateButtons() {
        // 購入
        contentView.findViewById(R.id.buttonBuy).setVisibility((canBuy || !target.isSearching()) ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.buttonBuy).setEnabled(canBuy);

        // アイテム
        boolean canUseItem = target.collectUsableItems(context, null, null);
        // Only the boolean result of collectUsableItems is used here, to enable or disable the
        // item button.
        contentView.findViewById(R.id.buttonItem).setEnabled(canUseItem);

        // 置く、移動する
        int resourceId, iconId;
        // Defaults are the put label and hanger icon, which stay enabled on a searched empty cell.
        // A movable object switches the button to the move label and back icon. An unmovable
        // object or an unsearched cell disables the button.
        resourceId = R.string.button_put;
        iconId = R.drawable.button_icon_hanger;
        boolean enable = true;
        if (target.isSearching()) {
            if (target.mapObject != null) {
                if (target.mapObject.canMoveParts()) {
                    resourceId = R.string.button_move;
                    iconId = R.drawable.button_icon_back;
                } else {
                    enable = false;
                }
            }
        } else {
            enable = false;
        }
        Button buttonPut = contentView.findViewById(R.id.buttonPut);
        buttonPut.setText(resourceId);
        buttonPut.setEnabled(enable);
        // The icon goes in the top drawable slot, above the label.
        buttonPut.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);

        // 売る
        contentView.findViewById(R.id.buttonSale).setVisibility(canSell ? View.VISIBLE : View.GONE);

        // 色を選ぶ
        int color = ((target.mapObject != null) && target.isSearching()) ? View.VISIBLE : View.GONE;
        // Color choice appears only on a searched cell that holds an object.
        contentView.findViewById(R.id.buttonColor).setVisibility(color);

        // 井戸で水を汲む
        int[] visibility = {0, View.GONE};
        boolean[] enables = {false, false};
        // Drawing water appears only on a searched cell holding a well, and it is enabled only
        // when that well reports that water can be drawn.
        if ((target.mapObject != null) && target.isSearching() && target.mapObject.isType(MapObjectData.ObjectType.WELL)) {
            visibility[1] = View.VISIBLE;
            enables[1] = target.mapObject.canDrawWater();
        }
        contentView.findViewById(R.id.buttonDraw).setVisibility(visibility[1]);
        contentView.findViewById(R.id.buttonDraw).setEnabled(enables[1]);

        // 愛でる
        visibility = new int[]{0, View.GONE};
        enables = new boolean[]{false, false};
        // Loving needs a dynamic object that is not a carcass. When shown, the button is enabled
        // by the object's canWater check.
        if ((target.mapObject != null) && target.isSearching() && target.mapObject.data.flagDynamic && target.mapObject.isCarcass() == false) {
            visibility[1] = View.VISIBLE;
            enables[1] = target.mapObject.canWater();
        }
        contentView.findViewById(R.id.buttonLove).setVisibility(visibility[1]);
        contentView.findViewById(R.id.buttonLove).setEnabled(enables[1]);

        // 乳搾り
        visibility = new int[]{0, View.GONE};
        enables = new boolean[]{false, false};
        // Milking appears only for a cow on a searched cell, and it is enabled by canMilk.
        if ((target.mapObject != null) && target.isSearching() && target.mapObject.isType(MapObjectData.ObjectType.COW)) {
            visibility[1] = View.VISIBLE;
            enables[1] = target.mapObject.canMilk();
        }
        contentView.findViewById(R.id.buttonMilk).setVisibility(visibility[1]);
        contentView.findViewById(R.id.buttonMilk).setEnabled(enables[1]);
    }

    @Override
    void bindViews(View rootView) {
        clickedId = 0;
        // Button states are rebuilt on every show, so they always reflect the target given most
        // recently to setTarget.
        updateButtons();
    }

    public void setTarget(MapCell target, boolean canBuy) {
        this.target = target;
        this.canBuy = canBuy;
        this.canSell = false;
        // Selling needs an object on a searched cell that reports itself salable. Every other case
        // leaves canSell false, because it was reset just above.
        if(this.target.mapObject != null && this.target.isSearching() && this.target.mapObject.isSalable()) {
            canSell = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the eight action ids record a result and close the menu. Any other view id returns
        // without dismissing.
        switch(v.getId()) {
            case R.id.buttonBuy:
            case R.id.buttonItem:
            case R.id.buttonPut:
            case R.id.buttonSale:
            case R.id.buttonColor:
            case R.id.buttonDraw: // 水を汲む
            case R.id.buttonLove: // 愛でる
            case R.id.buttonMilk: // 乳搾り
                clickedId = v.getId();
                break;
            default:
                return;
        }
        // Dismissing runs BasePopup.onDismiss, so the dismiss listener is notified after clickedId
        // has already been set.
        popupWindow.dismiss();
    }
}
