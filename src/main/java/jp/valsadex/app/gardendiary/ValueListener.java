/*
 * Callback for a float value change, tagged with an int id.
 */
package jp.valsadex.app.gardendiary;

public interface ValueListener {

	void onValueChanged(int id, float value);
}
