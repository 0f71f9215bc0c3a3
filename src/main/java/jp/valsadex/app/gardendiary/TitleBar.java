/*
 * Static helpers for a title bar inside an activity or any view: each finds a widget by id and
 * sets its text, image, visibility or enabled state. Most Activity overloads take the window's
 * decor view and hand off to the View overloads, which do nothing when the widget is not in the
 * layout. setTitleButtonIcon2, hideTitleButton and setBackEnabled instead call
 * activity.findViewById and use the result with no null check, so those need the widget to be
 * present. Gold and food counts are read from the GameState instance each time they are shown.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class TitleBar {

    /**
     * 右側のアイコンとテキストを設定
     */
    static void setRightIconAndText(Activity activity, int newImage, String newText) {
        // The decor view is the window's root, so the lookup covers the whole window, including a
        // title bar placed inside the content.
        setRightIconAndText(getDecorView2(activity), newImage, newText);
    }

    /**
     * 右側の金額を更新（GameStateから自動取得）
     */
    public static void updateGoldText(View view) {
        TextView goldText = (TextView) view.findViewById(R.id.textViewGold);
        if (goldText != null) {
            // Reads the current gold from GameState.getInstance with this view's context on every
            // call; nothing is cached here, so call it again after the gold changes.
            goldText.setText(AppUtils.formatNumber(GameState.getInstance(view.getContext()).getGold()));
        }
    }

    /**
     * 右側の食料（餌）を更新（GameStateから自動取得）
     */
    public static void updateFoodText(View view) {
        TextView foodText = (TextView) view.findViewById(R.id.textViewFood);
        if (foodText != null) {
            // Same pattern as the gold text, applied to the food count in textViewFood.
            foodText.setText(AppUtils.formatNumber(GameState.getInstance(view.getContext()).getFood()));
        }
    }

    /**
     * タイトルを設定（アイコンなし）
     */
    public static void setTitleResOnly(Activity activity, int titleResId) {
        // Icon id 0 makes setTitleWithImage hide the title icon, and that call also refreshes the
        // gold and food counts.
        setTitleRes(activity, titleResId, 0);
    }

    /**
     * タイトルテキストのみを設定
     */
    public static void setTitleResOnly(View view, int titleResId) {
        // Unlike the Activity overload, only the title text changes; the icon and the counts are
        // left as they are.
        setTitle(view, view.getContext().getString(titleResId));
    }

    /**
     * 右上の食料を更新
     */
    public static void refreshFoodText(Activity activity) {
        // Refreshes from the whole window, so textViewFood is found wherever the title bar sits in
        // it.
        updateFoodText(activity.getWindow().getDecorView());
    }

    /**
     * 右上の金額を更新
     */
    public static void refreshGoldText(Activity activity) {
        updateGoldText(activity.getWindow().getDecorView());
    }

    /**
     * アクティビティのDecorViewを取得
     */
    static View getDecorView2(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * 戻るボタンを表示
     */
    static void showBackButton(Activity activity) {
        setBackVisibility(activity, View.VISIBLE);
    }

    /**
     * 戻るボタンを非表示
     */
    static void hideBackButton(Activity activity) {
        // GONE also frees the button's layout space, which INVISIBLE would keep.
        setBackVisibility(activity, View.GONE);
    }

    /**
     * 戻るボタンの表示/非表示を設定
     */
    static void setBackVisibility(Activity activity, int visibility) {
        setBackVisibility(getDecorView2(activity), visibility);
    }

    /**
     * 戻るボタンのアイコンを変更
     */
    static void setBackIcon(Activity activity, int iconResId) {
        setBackIcon(getDecorView2(activity), iconResId);
    }

    /**
     * メニューボタンを表示
     */
    static void showMenu(Activity activity) {
        setMenuVisibility(activity, View.VISIBLE);
    }

    /**
     * メニューボタンの表示/非表示を設定
     */
    static void setMenuVisibility(Activity activity, int visibility) {
        setMenuVisibility(getDecorView2(activity), visibility);
    }

    /**
     * メニューボタンを非表示
     */
    static void hideMenu(Activity activity) {
        setMenuVisibility(activity, View.GONE);
    }

    /**
     * メニューボタンを無効化
     */
    static void disableMenu(Activity activity) {
        // Only calls setEnabled(false), so the button stays visible, and no method here enables it
        // again.
        disableMenu(getDecorView2(activity));
    }

    /**
     * タイトルボタンのアイコンを変更
     */
    public static void setTitleButtonIcon2(Activity activity, int iconResId) {
        // Unlike setTitleButtonIcon there is no null check here, so the layout must contain
        // imageButtonTitle.
        ImageButton titleBtn = activity.findViewById(R.id.imageButtonTitle);
        titleBtn.setImageResource(iconResId);
    }

    /**
     * タイトルボタンのアイコンを変更
     */
    static void setTitleButtonIcon(Activity activity, int iconResId) {
        setTitleButtonIcon(getDecorView2(activity), iconResId);
    }

    /**
     * タイトルボタンを非表示
     */
    public static void hideTitleButton(Activity activity) {
        // Needs imageButtonTitle in the layout, as setTitleButtonIcon2 does; GONE also removes the
        // button from the layout.
        ImageButton titleBtn = activity.findViewById(R.id.imageButtonTitle);
        titleBtn.setVisibility(View.GONE);
    }

    /**
     * View用・戻るボタンを非表示
     */
    static void hideBackButton(View view) {
        setBackVisibility(view, View.GONE);
    }

    /**
     * View用・戻るボタンの表示/非表示を設定
     */
    static void setBackVisibility(View view, int visibility) {
        ImageButton btn = view.findViewById(R.id.imageButtonBack);
        // Views without a back button are skipped, so the helper can be used on any layout.
        if (btn != null) {
            btn.setVisibility(visibility);
        }
    }

    /**
     * View用・戻るボタンのアイコンを変更
     */
    static void setBackIcon(View view, int iconResId) {
        ImageButton btn = view.findViewById(R.id.imageButtonBack);
        if (btn != null) {
            btn.setImageResource(iconResId);
        }
    }

    /**
     * View用・メニューボタンの表示/非表示を設定
     */
    static void setMenuVisibility(View view, int visibility) {
        // The menu is looked up as a plain View, so any view type can carry this id.
        View btn = view.findViewById(R.id.imageButtonMenu);
        if (btn != null) {
            btn.setVisibility(visibility);
        }
    }

    /**
     * View用・メニューボタンを非表示
     */
    static void hideMenu(View view) {
        setMenuVisibility(view, View.GONE);
    }

    /**
     * View用・タイトルボタンのアイコンを変更
     */
    static void setTitleButtonIcon(View view, int iconResId) {
        ImageButton btn = view.findViewById(R.id.imageButtonTitle);
        if (btn != null) {
            btn.setImageResource(iconResId);
        }
    }

    /**
     * View用・右側のアイコンとテキストを設定
     */
    static void setRightIconAndText(View view, int newImage, String newText) {
        ImageView imageViewRight = view.findViewById(R.id.imageViewRight);
        if (imageViewRight != null) {
            imageViewRight.setImageResource(newImage);
        }
        // The text goes into textViewGold, the same view that updateGoldText fills, so a later
        // gold refresh or setTitleWithImage call replaces newText with the gold amount.
        TextView textViewGold = view.findViewById(R.id.textViewGold);
        if (textViewGold != null) {
            textViewGold.setText(newText);
        }
    }

    /**
     * View用・メニューボタンを無効化
     */
    static void disableMenu(View view) {
        View menuBtn = view.findViewById(R.id.imageButtonMenu);
        if (menuBtn != null) {
            menuBtn.setEnabled(false);
        }
    }

    /**
     * ==========================================
     * タイトルテキスト制御
     * ==========================================
     */

    /**
     * タイトルのみを変更（文字列）
     */
    public static void setTitle(Activity activity, String text) {
        // Takes the decor view, then updates only textViewTitle.
        View root = activity.getWindow().getDecorView();
        setTitle(root, text);
    }

    /**
     * タイトル + アイコン を更新（リソースID）
     */
    public static void setTitleRes(Activity activity, int resId, int iconResId) {
        View root = activity.getWindow().getDecorView();
        // The string is resolved here, and setTitleWithImage also refreshes gold and food.
        setTitleWithImage(root, activity.getString(resId), iconResId);
    }

    /**
     * View用・タイトル + アイコン を更新（リソースID）
     */
    public static void setTitleRes(View view, int resId, int iconResId) {
        setTitleWithImage(view, view.getContext().getString(resId), iconResId);
    }

    /**
     * View用・タイトルを変更（文字列）
     */
    public static void setTitle(View view, String text) {
        TextView title = view.findViewById(R.id.textViewTitle);
        if (title != null) {
            title.setText(text);
        }
    }

    /**
     * タイトル + アイコン を更新（文字列）
     */
    public static void setTitleWithImage(Activity activity, String text, int iconResId) {
        View root = activity.getWindow().getDecorView();
        setTitleWithImage(root, text, iconResId);
    }

    /**
     * タイトルボタンの有効/無効を設定
     */
    public static void setBackEnabled( Activity activity, boolean enabled) {
        // Acts on imageButtonTitle, not imageButtonBack, so the back button is untouched; the
        // title button must be present in the layout.
        ImageButton backButton = activity.findViewById( R.id.imageButtonTitle);
        backButton.setEnabled( enabled);
    }

    /**
     * View用・タイトル + アイコン を更新（文字列）
     */
    public static void setTitleWithImage(View view, String text, int iconResId) {
        // Each step skips its own missing widget, so a layout that has only a title still gets its
        // text set.
        setTitle(view, text);
        updateGoldText(view);
        updateFoodText(view);
        setTitleImage(view, iconResId);
    }

    /**
     * タイトル横のアイコンを変更（表示専用）
     * 0 を指定すると非表示
     */
    public static void setTitleImage(View view, int iconResId) {
        ImageView icon = view.findViewById(R.id.imageViewTitle);
        if (icon == null) {
            return;
        }
        // A non-zero id only sets the image and never sets VISIBLE, so an icon hidden earlier by
        // id 0 or by hideTitleImages stays hidden.
        if (iconResId == 0) {
            // 画像なし → アイコン非表示
            icon.setVisibility(View.GONE);
        } else {
            // 画像あり → Drawable設定
            icon.setImageResource(iconResId);
        }
    }

    /**
     * タイトル画像とアイコンを非表示にする
     */
    static void hideTitleImages(Activity activity) {
        hideTitleImages(getDecorView2(activity));
    }

    /**
     * View用・タイトル画像とアイコンを非表示にする
     */
    static void hideTitleImages(View view) {
        // Hides imageViewTitle and imageViewIcon, skipping each one that is absent; no method here
        // makes them visible again.
        ImageView titleIcon = view.findViewById(R.id.imageViewTitle);
        if (titleIcon != null) {
            titleIcon.setVisibility(View.GONE);
        }
        ImageView backIcon = view.findViewById(R.id.imageViewIcon);
        if (backIcon != null) {
            backIcon.setVisibility(View.GONE);
        }
    }

}
