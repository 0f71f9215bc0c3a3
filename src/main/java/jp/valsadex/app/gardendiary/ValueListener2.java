/*
 * Callback that passes an int for two events, a value change and a value selection.
 */
package jp.valsadex.app.gardendiary;

/**
 *  値の通知リスナー
 */
interface ValueListener2 {
    public void onValueChanged( int value);

    public void onValueSelected( int value);
}
