/*
 * Fills each shop row with an item icon, name, a price-like figure, weight and a stock or limit
 * line, and picks figures and formats by the tab mode given to setMode. The constructor loads the
 * icon sheet, the dummy icon and all strings and colors once. getView reuses rows via obtainView,
 * which gives each new row a holder with its own mutable bitmap and canvas. Icon buttons send
 * clicks through onClick to the ItemClickListener, using the row position stored at bind time.
 * recycleBitmaps frees every holder bitmap and must come after the list stops drawing.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * アイテム表示用アダプタ
 */
public class ShopItemAdapter extends ArrayAdapter<ShopProduct> implements View.OnClickListener {

	/** 生成した行ホルダーの格納用リスト */
	protected ArrayList<ButtonPanelHolder> items = new ArrayList<ButtonPanelHolder>();

	/** インフレーター */
	protected LayoutInflater inflater;

	/** コンテキスト */
	protected Context context;

	/** リストのrowレイアウト */
	protected int layoutResId;

	/**
	 * srcRect selects one cell of the icon sheet for each row, while dstRect stays the full size
	 * of the dummy icon, so each cell is scaled to that size.
	 */
	protected Rect srcRect = new Rect();

	protected Rect dstRect = new Rect();

	/**
	 * Icon sheet laid out as one horizontal strip of square cells whose side equals the sheet
	 * height.
	 */
	protected Bitmap itemIcon;

	/** アイテムアイコンの高さ */
	protected int iconHeight;

	/**
	 * Template bitmap; each new row holder copies it to get a mutable bitmap of the same size.
	 */
	protected Bitmap dummyIcon;

	protected Paint paint = new Paint();

	/**
	 * -1 matches no row position, so no row is highlighted until setSelectedPosition is called.
	 */
	protected int selectedPosition = -1;

	/** 選択状態ポジションの色 */
	protected int listSelectColor = 0;

	/** 選択状態ポジションの色 */
	private int shopSelectColor = 0;

	/** 説明色 */
	private int descColor = 0;

	/** 説明（警告）色 */
	private int warningColor = 0;

	/**
	 * SRC mode replaces destination pixels, alpha included, so a reused holder bitmap keeps no
	 * trace of the previous row's icon.
	 */
	protected PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

	/**
	 * Price format; it is also the fallback for modes that set no format of their own.
	 */
	private String priceFormat;

	/** パック表示フォーマット */
	private String packFormat;

	/** ポイント表示フォーマット */
	private String pointFormat;

	/** 在庫表示フォーマット */
	private String stockFormat;

	/** 1日の購入個数表示フォーマット */
	private String maxCountFormat;

	/** 重量表示用フォーマット */
	private String weightFormat;

	/** 無制限表示 */
	private String infinityStockText;

	/** 副.コレクション表示フォーマット（購入可能時） */
	private String collectionWarningFormat;

	/** 副.コレクション表示フォーマット（購入不可時） */
	private String collectionDescFormat;

	/** 本日の購入可能個数 */
	private ItemPurchaseRestriction helper;

	/** アイテムリスト可変・不可 */
	private boolean clickable = true;


	/** アイテムボタンクリックリスナ */
	protected ItemClickListener listener = null;

	/** タブの表示モード */
    private ShopActivity.TabMode mode = ShopActivity.TabMode.NORMAL;
    
	public ShopItemAdapter(Context context, int textViewResourceId, ArrayList<ShopProduct> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		layoutResId = textViewResourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    // Turning off density scaling keeps bitmap pixel sizes equal to the resource files, so
	    // iconHeight matches the cell width in the sheet.
	    opt.inScaled = false;
		dummyIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_item_icon_dummy, opt);
		itemIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_item, opt);
		iconHeight = itemIcon.getHeight();
		paint.setXfermode(xfermode);
		dstRect.set(0, 0, dummyIcon.getWidth(), dummyIcon.getHeight());
		listSelectColor = context.getResources().getColor(R.color.list_select);

		// 説明文フォーマットを取得
		priceFormat = context.getResources().getString(R.string.shop_format_price);

		packFormat = context.getResources().getString(R.string.shop_format_pack);

		// 交換ポイント表示フォーマット
		pointFormat = context.getResources().getString(R.string.shop_format_point);

		// 在庫数表示フォーマット
		stockFormat = context.getResources().getString(R.string.item_detail_format_stock);

		// 最大個数表示フォーマット
		maxCountFormat = context.getString(R.string.shop_format_max_count_today);

		// 重量表示フォーマット
		weightFormat = context.getString(R.string.item_detail_weight_format);

		// 本日の在庫が無限
		infinityStockText = context.getString(R.string.shop_today_stock_infinity);

		shopSelectColor = context.getResources().getColor(R.color.shop_select);

		descColor = context.getResources().getColor(R.color.shop_desc_color);

		warningColor = context.getResources().getColor(R.color.shop_desc_color_warning);

		// コレクション説明（警告）フォーマット
		collectionWarningFormat = context.getString(R.string.quest_result_collection_desc_warning_format);

		// コレクション説明フォーマット
		collectionDescFormat = context.getString(R.string.quest_result_collection_desc_format);

		helper = new ItemPurchaseRestriction(context);

	}

	/**
	 * Same as the three-argument version with attachToRoot false, because the list view adds each
	 * row itself.
	 */
	protected View obtainView(View v, ViewGroup parent) {
		return obtainView(v, parent, false);
	}

	protected View obtainView(View v, ViewGroup parent, boolean fre) {
		
		// Only a fresh inflation builds a holder; recycled views keep theirs through the tag. Each
		// holder is also kept in items so recycleBitmaps can reach it.
		if (v == null) {
			v = inflater.inflate(layoutResId, parent, fre);
			ButtonPanelHolder holder = new ButtonPanelHolder();
			holder.title = (TextView) v.findViewById(R.id.textViewItemName);
			holder.subtitle = (TextView) v.findViewById(R.id.textViewPrice);
			holder.amount = (TextView) v.findViewById(R.id.textViewSubDescription);
			holder.price = (TextView) v.findViewById(R.id.textViewWeight);
			holder.count = (TextView) v.findViewById(R.id.textViewGetCount);
			holder.total = (TextView) v.findViewById(R.id.textViewGetCountDesc);
			holder.container = v.findViewById(R.id.viewColor);
			holder.bitmap = dummyIcon.copy(AppUtils.bitmapConfig(), true);
			holder.canvas = new Canvas(holder.bitmap);
			holder.button = (ImageButton) v.findViewById(R.id.imageButtonDetail); 
			if (holder.button != null) {
				holder.button.setFocusable(false);
			}
			items.add(holder);
			v.setTag(holder);			
		}

		return v;
	}

	/** 購入可能個数保持インスタンスを返す */
	public ItemPurchaseRestriction getHelper() {
		return helper;
	}

	/**
	 * 表示モードを設定する
	 */
	public void setMode(ShopActivity.TabMode mode) {
		this.mode = mode;
	}

	/** リスト内のカーソル位置 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
	
	/** アイテムリストのリスナ */
	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Passes straight through to ItemPurchaseRestriction; getView treats -1 as no daily limit.
	 */
	public int getRemainingToday(int itemId) {
		return helper.getRemaining(itemId);
	}

	/**
	 * Releases the resources of every holder ever created. Afterwards those holders have no
	 * canvas, so getView must not run on them again; call it only when the list is no longer
	 * shown.
	 */
	public void recycleBitmaps() {
		for (ButtonPanelHolder bph : items) {
			if (bph.button != null) {
				// Drawableのsetを解除
				bph.button.setImageBitmap(null);
				bph.button = null;
			}
			if (bph.bitmap != null) {
				bph.bitmap.recycle();
				bph.bitmap = null;
			}
			if (bph.canvas != null) {
				bph.canvas = null;
			}
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View checkedView = obtainView(v, parent);
		ButtonPanelHolder holder = (ButtonPanelHolder)checkedView.getTag();
        ShopProduct item = getItem(position);        
        ItemInfo model = ItemManager.getInstance(context).getItem(item.itemId);
        
        ImageButton button = holder.button;

        // Jewel items use a drawable chosen from the item's effect and leave the holder bitmap
        // untouched; other items copy a cell from the sheet.
        if (model.category == ItemInfo.ItemCategory.JUWEL) {
        	int iconRes = CrystalSlot.iconFor(GardenItem.effectOf(model.itemIdOrdinal));
        	button.setImageResource(iconRes);
        } else {
	        // アイコン画像の作成
			srcRect.set(model.iconIndex * iconHeight, 0, (model.iconIndex * iconHeight) + iconHeight, itemIcon.getHeight());
			paint.setXfermode(xfermode);
			holder.canvas.drawBitmap(itemIcon, srcRect, dstRect, paint);
			
			button.setImageBitmap(holder.bitmap);
        }
        
		holder.title.setText(model.getName());
		
		// NORMAL and NPC show model.price with the price format, and the weight multiplied by
		// one.
		String format = priceFormat;
		int month = model.price;
		int times = 1;
		// COLLECTION shows maxCount in the point format. SPECIAL shows the pack count and
		// multiplies the weight by it, so count 5 and weight 12 pass 60 to formatTenths.
		switch (mode) {
		case COLLECTION:
			month = item.maxCount;
			format = pointFormat;
			break;
		case NPC:
			break;
		case SPECIAL:
			format = packFormat;
			times = item.count;
			month = item.count;
			break;
		case NORMAL:
		default:
			break;
		}
		holder.subtitle.setText(String.format(format, AppUtils.formatNumber(month)));
		holder.price.setText(String.format(weightFormat, CharacterViews.formatTenths(model.weight * times)));
		int visibility = View.GONE;
		// Only COLLECTION shows the count and total views, with basePrice as the count.
		if (mode == ShopActivity.TabMode.COLLECTION) {
			holder.count.setText(String.valueOf(item.basePrice));
			visibility = View.VISIBLE;
		}
		holder.count.setVisibility(visibility);
		holder.total.setVisibility(visibility);

		int remainingToday = getRemainingToday(model.itemIdOrdinal);
		int currentStock = GameState.peekInstance().itemWarehouse.countOfItemType(model.itemIdOrdinal);
		int color = descColor;
		// The unlimited-stock text stays unless a mode below replaces it.
		String subDesc = infinityStockText;

		switch (mode) {
		// NPCはアイテムの短い名前を表示
		case NPC:
			subDesc = model.getDescription();
			break;
		// 副. コレクションは、購入可否表示を変える
		case COLLECTION:
			// Available items get the warning format and color. Unavailable items with a positive
			// count value get the normal format, and all other items keep the unlimited text. The
			// stock follows on a new line, passed through clampInt with bounds 0 and 999.
			if (item.isAvailable()) {						
				subDesc = String.format(collectionWarningFormat, item.getCountValue());
				color = warningColor;
			} else if (item.getCountValue() > 0) {
				subDesc = String.format(collectionDescFormat, item.getCountValue());
			}
			subDesc += "\n" + String.format(stockFormat, AppUtils.clampInt(currentStock, 0, 999));
			break;
		// 副. コレクション以外は、本日の販売上限数を表示
		case SPECIAL:
		case NORMAL:
		default:
			// A result of -1 keeps the unlimited text; 3 remaining shows the daily-count format
			// with 3. The stock is added after a space.
			if (remainingToday != -1) {
				subDesc = String.format(maxCountFormat, remainingToday);
			}
			subDesc += " " + String.format(stockFormat, AppUtils.clampInt(currentStock, 0, 999));
			break;
		}

		holder.amount.setText(subDesc);
		holder.amount.setTextColor(color);
		
		// Reused views still carry the previous row's background, so it is set again for every
		// row.
		checkedView.setBackgroundColor((selectedPosition == position) ? shopSelectColor : Color.TRANSPARENT);

		if (clickable  == true) {
			// The position is stored on each bind because views are reused. onClick reads it back,
			// so the listener gets the row now shown, not the row the view was first made for.
			holder.mode = position;
			holder.model = model;
			
			if(holder.button != null) {
				holder.button.setTag(holder);
				holder.button.setOnClickListener(this);
			}
		}
		return checkedView;
	}

	@Override
	public void onClick(View view) {
		ButtonPanelHolder holder = (ButtonPanelHolder) view.getTag();
		
		AppUtils.logDebugRaw("MultipleChoiceListActivity onClick", "p=" + String.valueOf(holder.mode));
		if (listener != null) {
			listener.onItemClick2(holder.mode);
		}
	}

	/**
	 * アイテムボタンクリックリスナインタフェース
	 */
	interface ItemClickListener {

		/**
		 * アイテムがクリックされた時に呼び出される
		 * 
		 * @param position クリックされた行の位置
		 */
		void onItemClick2(int position);
	}
}
