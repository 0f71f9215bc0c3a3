/*
 * Popup holding a color wheel and two gradation bars, one for saturation and one for value.
 * bindViews links the bars and the wheel, gives the wheel its starting color, and makes this popup
 * the wheel's callback. onSelected then passes each selected color to the ColorChangeListener, if
 * one is set. setColorListener should be called before show, so the starting color is in place
 * when bindViews runs.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class ColorWheelPopup extends BasePopup implements SelectionListener {
    protected ColorWheelView colorWheel;
    protected ColorChangeListener listener;
    protected int color;

    // 外部にイベントを通知
    interface ColorChangeListener {
        void onColorChanged(int color);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touches to the PopupWindow's own handling.
        return false;
    }

    @Override
    void bindViews(View rootView) {
        colorWheel = rootView.findViewById(R.id.viewColorCircle);
        GradationView saturationView = rootView.findViewById(R.id.gradationViewSaturation);
        GradationView valueView = rootView.findViewById(R.id.gradationViewValue);
        colorWheel.setSaturationView(saturationView);
        colorWheel.setValueView(valueView);
        colorWheel.setCallback(this);
        // The bars report to the wheel rather than to this popup, so only the wheel's callback
        // reaches onSelected.
        saturationView.setCallback(colorWheel);
        valueView.setCallback(colorWheel);
        colorWheel.setColor(color);
    }

    public void setColorListener(ColorWheelPopup.ColorChangeListener listener, int color1) {
        this.listener = listener;
        color = color1;
    }

    @Override
    public void onSelected(int color) {
        // With no listener set, a selected color is simply dropped.
        if(listener != null) {
            listener.onColorChanged(color);
        }
    }

    ColorWheelPopup(Context context, int layoutId) {
        super(context, layoutId);
    }
}
