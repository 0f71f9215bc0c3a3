package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds one Handler2 for each ItemKind that has a case below, in ItemKind order.
 */
public class SisterCommandCatalog {
	private ArrayList<Handler2> items = new ArrayList<Handler2>();

	private Context context;

	SisterCommandCatalog(Context context) {
		this.context = context;
		populate();
	}
	/** リストにアイテムを追加するメソッド */
	private void addItem(Handler2.ItemKind kind, Handler2.CommandAction action, long price, int title_id, int subtitle_id, int right_id, int left_id) {
		 Handler2 h = new Handler2(context, kind, action, price, title_id, subtitle_id, right_id, left_id);
		 items.add(h);		
	}
	
	/** メンバーリストの作成 */
	private void populate() {
		// リソースコードのセットアップ
		for(Handler2.ItemKind kind : Handler2.ItemKind.values()) {
			// Kinds that reach default keep a null action and are left out of the list.
			Handler2.CommandAction action = null;
			long price = 0;
			int title_id = 0;
			int subtitle_id = 0;
			int right_id = 0;
			int left_id = 0;

			switch (kind) {
				case EGG:
					action = Handler2.CommandAction.COLLECTION;
					price = 100;
					title_id = R.string.garden_sister_menu_egg; 
					subtitle_id = R.string.garden_sister_menu_price_egg; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				case FECES:
					action = Handler2.CommandAction.COLLECTION;
					price = 100;
					title_id = R.string.garden_sister_menu_faces; 
					subtitle_id = R.string.garden_sister_menu_price_faces; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				case MILK:
					action = Handler2.CommandAction.COLLECTION;
					price = 300;
					title_id = R.string.garden_sister_menu_milk; 
					subtitle_id = R.string.garden_sister_menu_price_milk; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				case WELL:
					action = Handler2.CommandAction.COLLECTION;
					price = 200;
					title_id = R.string.garden_sister_menu_well; 
					subtitle_id = R.string.garden_sister_menu_price_well; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				case WATERING:
					// PERFORM commands keep right_id and left_id at 0. The adapter hides both
					// buttons for them.
					action = Handler2.CommandAction.PERFORM;
					price = 100;
					title_id = R.string.garden_sister_menu_watering; 
					subtitle_id = R.string.garden_sister_menu_price_watering; 
				break;
				case TREASURE:
					action = Handler2.CommandAction.PERFORM;
					price = 300;
					title_id = R.string.garden_sister_menu_shovel; 
					subtitle_id = R.string.garden_sister_menu_price_shovel; 
				break;
				default:
					break;
			}
			if (action != null) {
				addItem(kind, action, price, title_id, subtitle_id, right_id, left_id);
			}
		}
	}
	
	/** コマンドリストを返す */
	public ArrayList<Handler2> getItems() {
	    // Returns the live list, not a copy.
	    return items;
	}
	
	/** リストアイテムのリフレッシュ */
    public void refreshAll() {
        // Resets every command in place.
        for (Handler2 item: items) {
            item.reset();
        }
    }
}
