/*
 * Callback that receives the index chosen from a list.
 */
package jp.valsadex.app.gardendiary;

/**
 * 選択したリスト番号を通知する
 */
interface IndexListener {
    void onIndexSelected(int index);
}
