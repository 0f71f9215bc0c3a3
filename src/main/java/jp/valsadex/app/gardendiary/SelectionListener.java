package jp.valsadex.app.gardendiary;

/** 画面要素選択の監視機能のインタフェース **/
public interface SelectionListener{
	
	/** 選択時の処理 **/
	public void onSelected(int position);
}
