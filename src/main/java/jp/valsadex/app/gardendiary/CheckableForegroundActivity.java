/*
 * Base activity that records in the public foreground flag whether it sits between onResume and
 * onPause. Subclasses call checkForeground first in their click handlers so they can ignore clicks
 * that arrive while the screen is not in front. On creation it applies the fullscreen setting from
 * GameState. Its onClick maps the shared back and menu button IDs to onBackPressed and
 * openOptionsMenu, and subclasses forward unhandled IDs to it. Results from started activities are
 * checked for an uninitialized GameState, which is only reported here, not acted on.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * 表示状態の確認のためのActivity
 */
public class CheckableForegroundActivity extends Activity {
    /**
     * 前面にいるかどうかのフラグ
     */
    public boolean foreground = false;

    /**
     * チェック有効フラグ
     */
    protected boolean checkEnabled = true;

    /**
     * フラグに従い画面を全画面表示にする．
     */
    protected void applyFullscreen() {
        // フラグに従い画面を全画面表示にする．
        if (GameState.isFullscreen(this)) {
            // GameState.isFullscreen is read on each call; since only onCreate calls this here, a
            // changed setting shows on the next creation of the activity.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    /**
     * Activityがフォアグランドにいるかどうか返す
     *
     * @return 前面にいる場合true
     */
    protected boolean checkForeground() {
        // The toast is only a debug hint; callers get the flag either way.
        if (AppUtils.isDebug() == true && foreground == false) {
            // デバッグモードの時に非foreground を表示する
            AppUtils.showDebugToast(getApplicationContext(), "is not foreground !!");
        }

        // 前面フラグを返す
        return foreground;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppUtils.isDebug();

        // 未初期化時にアクティビティが呼び出されないかのチェック
        if (GameState.isInitialized() == false) {
            // Only reports the problem; subclasses such as CollectionRewardActivity decide whether
            // to finish.
            AppUtils.showDebugToast(this, "DEBUG: Status未初期化を検出");
            AppUtils.logDebugObject(this,
                    "DEBUG: Status is not initialize!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        // ビューIDで分岐
        switch (v.getId()) {
            // Going through onBackPressed lets a subclass override, such as a confirmation dialog,
            // handle this button too.
            case R.id.imageButtonBack:
                // 戻るボタンを明示的に押された動作実行
                onBackPressed();
                break;

            case R.id.buttonMenuBottom:
                // メニューを意図的に開く
                openOptionsMenu();
                break;

            case R.id.imageButtonMenu:
                // メニューを意図的に開く
                openOptionsMenu();
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // フラグに従い画面を全画面表示にする．
        applyFullscreen();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // The flag is cleared on pause and set again on resume, so clicks during a transition or
        // while another activity is in front are dropped by checkForeground.
        super.onPause();

        // 前面フラグ
        foreground = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 前面フラグ
        foreground = true;
    }

}
