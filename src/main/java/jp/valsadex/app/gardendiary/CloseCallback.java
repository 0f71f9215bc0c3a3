/*
 * Callback with one method that LoadingDialog calls once loading has finished.
 */
package jp.valsadex.app.gardendiary;

interface CloseCallback {
	void onClose();
}
