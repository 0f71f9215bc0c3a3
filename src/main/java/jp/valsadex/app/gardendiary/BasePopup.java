/*
 * Base for the app's popups. The constructor inflates a layout into contentView and wraps it in a
 * focusable, outside-touchable PopupWindow that spans the full width and wraps its content height.
 * Each show resets clickedId, lets the subclass fill its views through bindViews, and then
 * displays the window. When the window closes, onDismiss forwards to the optional DismissListener,
 * where the caller can read getClickedId to learn which button closed it.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public abstract class BasePopup implements View.OnTouchListener, PopupWindow.OnDismissListener {
    protected PopupWindow popupWindow;
    protected Context context;
    protected View anchorView, contentView;
    static protected BasePopup instance = null;
    protected DismissListener dismissListener = null;
    /**
     * Id of the view that closed the popup, set by subclasses. A value of 0 means none was
     * recorded, and it is reset on every show.
     */
    protected int clickedId = 0;

    public int getClickedId() {
        return clickedId;
    }

    abstract void bindViews(View view);

    public void show(View anchor, int position) {
        clickedId = 0;
        anchorView = anchor;
        // bindViews runs before the window appears, so subclasses can fill the views with current
        // state first.
        bindViews(contentView);
        // The offsets are zero, so the gravity alone places the window within the anchor's window.
        popupWindow.showAtLocation(anchor, position, 0, 0);
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    BasePopup(Context context, int layoutId) {
        this.context = context;
        // initView runs inside the base constructor, so contentView already exists when subclass
        // constructors look up views in it.
        initView(layoutId, 0);
    }

    private void initView(int layoutId, int style) {
        // レイアウトファイルから親ビューを生成
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent, so explicit layout params are set next.
        contentView = layoutInflater.inflate(layoutId, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.AnimationSlideInOut);
        popupWindow.setOnDismissListener(this);
    }

    public void showAtBottom(View rootView) {
        // Bottom and right gravity combined with full width places the popup along the bottom
        // edge.
        show(rootView, Gravity.BOTTOM | Gravity.RIGHT);
    }

    // 閉じられたことを外部に通知する
    interface DismissListener {
        void onDismissed();
    }

    @Override
    public void onDismiss() {
        if(dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
