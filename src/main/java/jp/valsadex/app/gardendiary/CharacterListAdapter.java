/*
 * An ArrayAdapter of PartyMember rows for the add dialog. Each row shows the name, unique id,
 * PARTY_ID param and portrait, a "*" when another entry has the same unique id, a type icon, and a
 * highlight when the row is checked. The constructor casts the given list to ArrayList and keeps
 * it as characters, so callers must pass an ArrayList and add to that same object. Every
 * ViewHolder created is remembered in holders, so releaseImages can clear the portraits later;
 * AddCharDialog calls it from onDismiss.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CharacterListAdapter extends ArrayAdapter<PartyMember> {
	Context context;
	private int layoutRes;
	private LayoutInflater inflater;
	private ArrayList<PartyMember> characters;
	/**
	 * Count of PartyManager.getCharacters() taken at construction. With 3 characters, rows 0–2 get
	 * button_icon_char and rows from 3 on get button_icon_treat.
	 */
	private int normalCount;
	/**
	 * cachedSize and cachedIds are rebuilt by refreshIdCache whenever the list size differs from
	 * cachedSize or the id list has not been built yet.
	 */
	private int cachedSize;
	private ArrayList<Integer> cachedIds;
	class ViewHolder {
		ImageView typeIcon;
		ImageView icon;
		TextView name;
		TextView duplicateMark;
		TextView uniqueId;
		TextView partyId;
	}
	private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
	private String[] markers = new String[] {
		"",
		"*",
	};

	public CharacterListAdapter(Context context, int textViewResourceId, List<PartyMember> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.layoutRes = textViewResourceId;

		// inflater インスタンス化
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		characters = (ArrayList<PartyMember>) objects;
		cachedSize = characters.size();
		normalCount = PartyManager.getInstance(context).getCharacters().size();
	}

	/**
	 * Compares this entry's unique id with every other entry, skipping itself by identity. If
	 * entries 0 and 4 both have id 12, both rows return true. An entry that is alone in the list
	 * returns false. Each call scans the whole list.
	 */
	private boolean isDuplicate(int position) {
		refreshIdCache();
		PartyMember obj = characters.get(position);
		int uid = obj.getUniqueId();

		for(PartyMember item: characters) {
			if(obj == item) {
				continue;
			}
			if(uid == item.getUniqueId()) {
				return true;
			}
		}
		return false;
	}

	private void refreshIdCache() {
		if((cachedSize != characters.size()) || (cachedIds == null)) {
			// リストの要素数が変更された場合、全要素のUniqueIDを再取得しておく
			cachedSize = characters.size();
			cachedIds = null;
			cachedIds = new ArrayList<Integer>();
			for(PartyMember item: characters) {
				cachedIds.add(item.getUniqueId());
			}
		}
	}

	/**
	 * 画像リソースを解放する
	 */
	public void releaseImages() {
		// Clears each remembered icon's bitmap and drops the holder's reference to the ImageView.
		for(ViewHolder holder: holders) {
			if(holder.icon != null) {
				// 画像を捨てる
				holder.icon.setImageBitmap(null);
				holder.icon = null;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(layoutRes, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.typeIcon = (ImageView) view.findViewById(R.id.imageViewType);
			holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
			holder.name = (TextView) view.findViewById(R.id.textViewName);
			holder.duplicateMark = (TextView) view.findViewById(R.id.textViewDuplicate);
			holder.uniqueId = (TextView) view.findViewById(R.id.textViewUniqueId);
			holder.partyId = (TextView) view.findViewById(R.id.textViewPartyId);
			view.setTag(holder);
			// キャッシュ
			holders.add(holder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();

		PartyMember obj = getItem(position);

		holder.name.setText(obj.name);
		holder.uniqueId.setText(String.valueOf(obj.getUniqueId()));
		holder.partyId.setText(String.valueOf(obj.getParam(PartyMember.Param.PARTY_ID)));

		// The portrait is fetched again on every bind; nothing here caches it.
		holder.icon.setImageBitmap(obj.getPortraitBitmap(getContext()));

		// 重複マーカ
		boolean dupe = isDuplicate(position);
		// markers[1] is "*" for duplicates; markers[0] is used otherwise.
		holder.duplicateMark.setText(markers[dupe ? 1: 0]);

		// 登録タイプ
		int typeIconRes = (position >= this.normalCount) ?
				R.drawable.button_icon_treat: R.drawable.button_icon_char;
		holder.typeIcon.setImageResource(typeIconRes);

		// チェックON: 選択色に設定
		int backColor = 0;
		int pos = position;
		// Casts parent to ListView, so this adapter needs a ListView host. Checked rows get opaque
		// dark blue 0xFF000080, and other rows get 0, which is transparent. The colour is set on
		// every bind so a recycled view loses its old highlight.
		ListView lv = (ListView) parent; 
		if(lv.isItemChecked(pos)) {
			backColor = 0xFF000080;
		}
		view.setBackgroundColor(backColor);

		return view;
	}

}
