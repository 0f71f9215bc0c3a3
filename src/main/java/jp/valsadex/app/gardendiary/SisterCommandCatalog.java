/*
 * Creates the garden sister command list at construction, with a fixed price and string resources
 * for each kind. Kinds that can be collected start in COLLECTION mode with collection and sale
 * labels, while watering and treasure start in PERFORM with no labels. getItems returns the stored
 * list itself, which the adapter changes in place, and refreshAll saves each entry.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds one SisterCommand for each CommandKind that has a case below, in CommandKind order.
 */
public class SisterCommandCatalog {
	/**
	 * Entries follow CommandKind declaration order, and kinds with no case are skipped.
	 */
	private ArrayList<SisterCommand> items = new ArrayList<SisterCommand>();

	private Context context;

	SisterCommandCatalog(Context context) {
		this.context = context;
		populate();
	}
	/** リストにアイテムを追加するメソッド */
	private void addItem(SisterCommand.CommandKind kind, SisterCommand.CommandMode action, long price, int title_id, int subtitle_id, int right_id, int left_id) {
		 SisterCommand h = new SisterCommand(context, kind, action, price, title_id, subtitle_id, right_id, left_id);
		 items.add(h);		
	}
	
	/** メンバーリストの作成 */
	private void populate() {
		// リソースコードのセットアップ
		for(SisterCommand.CommandKind kind : SisterCommand.CommandKind.values()) {
			// A null action marks a kind with no case, and that kind is not added.
			SisterCommand.CommandMode action = null;
			long price = 0;
			int title_id = 0;
			int subtitle_id = 0;
			int right_id = 0;
			int left_id = 0;

			switch (kind) {
				case EGG:
					action = SisterCommand.CommandMode.COLLECTION;
					price = 100;
					title_id = R.string.garden_sister_menu_egg; 
					subtitle_id = R.string.garden_sister_menu_price_egg; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				case FECES:
					action = SisterCommand.CommandMode.COLLECTION;
					price = 100;
					title_id = R.string.garden_sister_menu_faces; 
					subtitle_id = R.string.garden_sister_menu_price_faces; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				case MILK:
					action = SisterCommand.CommandMode.COLLECTION;
					price = 300;
					title_id = R.string.garden_sister_menu_milk; 
					subtitle_id = R.string.garden_sister_menu_price_milk; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				case WELL:
					action = SisterCommand.CommandMode.COLLECTION;
					price = 200;
					title_id = R.string.garden_sister_menu_well; 
					subtitle_id = R.string.garden_sister_menu_price_well; 
					right_id = R.string.garden_sister_command_collection; 
					left_id = R.string.garden_sister_command_sale; 
				break;
				// PERFORM entries leave both command label ids at 0.
				case WATERING:
					action = SisterCommand.CommandMode.PERFORM;
					price = 100;
					title_id = R.string.garden_sister_menu_watering; 
					subtitle_id = R.string.garden_sister_menu_price_watering; 
				break;
				case TREASURE:
					action = SisterCommand.CommandMode.PERFORM;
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
	public ArrayList<SisterCommand> getItems() {
	    // Returns the stored list, so mode changes made through it are what refreshAll later
	    // saves.
	    return items;
	}
	
	/** リストアイテムのリフレッシュ */
    public void refreshAll() {
        // Stores every command's chosen mode and selection, which the next catalog reads back.
        for (SisterCommand item: items) {
            item.save();
        }
    }
}
