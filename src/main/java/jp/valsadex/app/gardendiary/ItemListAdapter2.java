/*
 * Fills list rows with garden items. Each newly inflated row gets a holder with its own mutable
 * copy of the placeholder icon, and bindItem draws the item's square cell from a horizontal icon
 * strip into it. bindItem then sets the name, marks, slot and stat texts and the row background.
 * Clicks on the row buttons reach an ItemActionListener with the position stored in the holder.
 * Static helpers build a standalone icon bitmap the same way, and recycleBitmaps frees every
 * holder's bitmap.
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemListAdapter2 extends ArrayAdapter<GardenItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	protected Context context;
	protected LayoutInflater inflater;
	protected int layoutRes;
	protected Bitmap emptyIcon;
	/**
	 * A horizontal strip of square icon cells, so iconWidth comes from its height; emptyIcon sets
	 * the size of each holder bitmap and of dstRect.
	 */
	protected Bitmap itemBitmap;
	protected int iconWidth;
	/**
	 * When true and the parent is a ListView, the item icon moves to the left button instead of
	 * the icon view, and the background follows the list's checked state. Otherwise the background
	 * follows selectedPosition.
	 */
	protected boolean swapIcons = true;
	protected boolean inputDisabled = false;
	protected boolean showStatus = false;
	protected boolean showSameSelect = false;
	protected ItemActionListener actionListener = null;
	
	protected Rect srcRect = new Rect();
	protected Rect dstRect = new Rect();
	protected Paint paint = new Paint();
	protected int selectedPosition = -1;
	protected int selectedColor = 0;
	/**
	 * SRC overwrites the holder bitmap's pixels, alpha included, so a reused row never shows the
	 * previous item's icon beneath the new one.
	 */
	protected PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	private int normalColor;
	private int descColor;
	private int maxColor;
	private int artifactColor;
	protected String emptySlotText;
	protected String fullSlotText;
	private String noneText;
	private String maxFormat;
	private String weightFormat;
	private String pointFormat;
	private String stockFormat;
	/**
	 * Keeps every holder ever created so recycleBitmaps can reach the bitmaps of rows no longer on
	 * screen.
	 */
	protected ArrayList<DrawViewHolder> holders = new ArrayList<DrawViewHolder>();

	public ItemListAdapter2(Context context, int layoutRes,
			ArrayList<GardenItem> objects) {
		super(context, layoutRes, objects);
		this.context = context;
		this.layoutRes = layoutRes;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false; // リサイズさせないで元のまま読み込む
		emptyIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_item_icon_dummy, options);
		itemBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_item, options);
		iconWidth = itemBitmap.getHeight();
		paint.setXfermode(xferMode);
		dstRect.set(0, 0, emptyIcon.getWidth(), emptyIcon.getHeight());
		selectedColor = context.getResources().getColor(R.color.list_select);
		normalColor = context.getResources().getColor(R.color.item_name);
		descColor = context.getResources().getColor(R.color.item_desc_max_normal);
		maxColor = context.getResources().getColor(R.color.item_desc_max_full);
		artifactColor = context.getResources().getColor(R.color.item_desc_artifact);
		this.emptySlotText = context.getString(R.string.item_detail_slot_empty);
		this.fullSlotText = context.getString(R.string.item_detail_slot_full);
		noneText = context.getResources().getText(R.string.equip_none).toString();
		maxFormat = context.getString(R.string.item_detail_format_max);
		weightFormat = context.getString(R.string.item_detail_weight_format);
		pointFormat = context.getResources().getString(R.string.shop_format_point);
		stockFormat = context.getResources().getString(R.string.item_detail_format_stock);
	}
	public static Bitmap loadDummyBitmap(Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false; // リサイズさせないで元のまま読み込む
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.image_item_icon_dummy, options);
	}
	
	/**
	 * Decodes both resources again on each call and returns a new mutable copy of the placeholder
	 * with the chosen cell drawn over it.
	 */
	public static Bitmap createItemIcon(Context context, int drawParam, boolean identified) {
		Bitmap dummy = loadDummyBitmap(context);
		Bitmap bitmap = loadItemBitmap(context);
		Bitmap result = copyBitmap(context, dummy);
		Canvas canvas = new Canvas(result);
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		Paint paint = new Paint();
		setupPaint(context, dummy, paint, dstRect);
		dstRect.set(0, 0, dummy.getWidth(), dummy.getHeight());
		drawIconFrame(drawParam, identified, paint, canvas, srcRect, dstRect, bitmap);
		return result;
	}

	public static Bitmap copyBitmap(Context context, Bitmap source) {
		Bitmap bitmap = source.copy(AppUtils.bitmapConfig(), true);
		return(bitmap);
	}

	public static Bitmap createIconFor(Context context, GardenItem item) {
		Bitmap result = createItemIcon(context, item.info.iconIndex, item.isIdentified());
		return result;
	}
	/**
	 * Cells are square with the strip's height as their side, so cell n starts at n times that
	 * side: with side 32, iconParam 3 reads x 96 to 128. Unidentified items always show cell 0.
	 */
	public static void drawIconFrame(int iconParam, boolean identified,
			Paint paint, Canvas canvas, Rect srcRect, Rect dstRect, Bitmap bitmap) {
		int side = bitmap.getHeight();
		int curX = iconParam * side;
		if(!identified){
			curX = 0;
		}
		srcRect.set(curX, 0, curX + side, side);
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}

	public static void setupPaint(Context context, Bitmap dummy, Paint paint, Rect dstRect) {
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		dstRect.set(0, 0, dummy.getWidth(), dummy.getHeight());
	}
	
	public static Bitmap loadItemBitmap(Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false; // リサイズさせないで元のまま読み込む
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_item, options);
	}

	protected View inflateView(View convertView, ViewGroup parent) {
		return inflateView(convertView, parent, false);
	}
	
	/**
	 * A holder is made only when no convertView is offered. A reused view keeps its holder, its
	 * bitmap and the visibility set when it was inflated, so later changes to swapIcons or
	 * showSameSelect reach only newly inflated rows.
	 */
	protected View inflateView(View convertView, ViewGroup parent, boolean force){
		View v = null;
		if(convertView == null){
			v = inflater.inflate(layoutRes, parent, force);
			DrawViewHolder holder = new DrawViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.imageViewIcon);
			holder.thumb = (ImageView) v.findViewById(R.id.imageViewEquip);
			holder.badge = (ImageView) v.findViewById(R.id.imageViewEquipMini);
			holder.photo = (ImageView) v.findViewById(R.id.imageViewCursed);
			holder.title = (TextView) v.findViewById(R.id.textViewItemName);
			holder.subtitle = (TextView) v.findViewById(R.id.textViewSubDescription);
			holder.extra = (TextView) v.findViewById(R.id.textViewSlot);
			holder.footer = (TextView) v.findViewById(R.id.textViewMaxPlus);
			holder.container = v.findViewById(R.id.viewColor);
			holder.leftButton = (ImageButton) v.findViewById(R.id.imageButtonDetail);
			// Focusable buttons inside a ListView row keep the row itself from taking clicks, so
			// both buttons are made non-focusable.
			if(holder.leftButton != null)holder.leftButton.setFocusable(false);
			holder.rightButton = (ImageButton) v.findViewById(R.id.imageButtonSameSelect);
			if(holder.rightButton != null)holder.rightButton.setFocusable(false);
			if(!swapIcons && holder.leftButton != null)holder.leftButton.setVisibility(View.GONE);
			if(showSameSelect)holder.rightButton.setVisibility(View.VISIBLE);
			// Each row gets its own mutable copy, so drawing one row's icon leaves the other rows
			// untouched.
			holder.bitmap = emptyIcon.copy(AppUtils.bitmapConfig(), true);
			holder.canvas = new Canvas(holder.bitmap);
			holders.add(holder);
			v.setTag(holder);
		}else{
			v = convertView;
		}
		
		return v;
	}
	
	/**
	 * Detaches each bitmap from its view before recycling so no view draws a recycled bitmap. The
	 * holders stay in the list without bitmap or canvas, so bindItem cannot draw icons into them
	 * afterwards.
	 */
	public void recycleBitmaps(){
		for(DrawViewHolder holder : holders){
			if(holder.icon != null){
				holder.icon.setImageBitmap(null);
				holder.icon = null;
			}
			if(holder.leftButton != null){
				holder.leftButton.setImageBitmap(null);
				holder.leftButton = null;
			}
			if(holder.bitmap != null){
				holder.bitmap.recycle();
				holder.bitmap = null;
			}
			if(holder.canvas != null){
				holder.canvas = null;
			}
		}
	}
	
	public void setSelectedPosition(int position){
		this.selectedPosition = position;
	}
	
	public void setActionListener(ItemActionListener listener){
		this.actionListener = listener;
	}


	public void bindItem(GardenItem item, DrawViewHolder holder,
			int position, View convertView, ViewGroup parent) {
		bindItem(item, holder, position, convertView, parent, false);
	}
	
	public void bindItem(GardenItem item, DrawViewHolder holder,
			int position, View convertView, ViewGroup parent, boolean force) {
		
		if(item == null){
			// An empty row shows strip cell position + 1 on the left button, which is disabled.
			// Position 0, for example, uses the cell starting at x = iconWidth.
			int cur= (position + 1) * iconWidth;
			srcRect.set(cur, 0, cur + iconWidth, this.itemBitmap.getHeight());
			paint.setXfermode(xferMode);
			holder.canvas.drawBitmap(itemBitmap, srcRect, dstRect, paint);
			holder.leftButton.setImageBitmap(holder.bitmap);
			holder.leftButton.setEnabled(false);
			AppUtils.logDebugObject(this, "setItemInfo: pos:" + position);
		}else{
			boolean isListView = (parent instanceof ListView);
			ImageView leftView = holder.icon;
			ImageView rightView = holder.leftButton;
			// Only a ListView parent with swapIcons moves the icon to the left button; whichever
			// view is unused is hidden.
			if(isListView && swapIcons){
				leftView = holder.leftButton;
				rightView = holder.icon;
			}
			leftView.setVisibility(View.VISIBLE);
			leftView.setEnabled(true);
			rightView.setVisibility(View.GONE);
			if(item.isIdentified() && item.info.category == ItemInfo.ItemCategory.JUWEL){
				int resId = CrystalSlot.iconFor(item.getEffectType());
				leftView.setImageResource(resId);
			}else{
				int curX = item.info.iconIndex * iconWidth;
				if(!item.isIdentified()){
					curX = 0;
				}
				srcRect.set(curX, 0, curX + iconWidth, itemBitmap.getHeight());
				paint.setXfermode(xferMode);
				holder.canvas.drawBitmap(itemBitmap, srcRect, dstRect, paint);
				leftView.setImageBitmap(holder.bitmap);
			}
		}
		int resId = R.drawable.image_item_status_normal;
		if(item != null)resId = item.getIconRes();
		holder.thumb.setImageResource(resId);
		if(holder.badge != null){
			int resMini = R.drawable.image_icon_mini_dummy;
			if(item != null){
				if(item.isBoosted())resMini = R.drawable.image_icon_mini_equip;
			}
			holder.badge.setImageResource(resMini);
		}
		if(holder.photo != null){
			int resMini = R.drawable.image_icon_mini_dummy;
			if(item != null){
				// The cursed mark also needs identification, so an unidentified cursed item shows
				// the blank mark.
				if(item.isCursed() && item.isIdentified())resMini = R.drawable.image_icon_mini_cursed;
			}
			holder.photo.setImageResource(resMini);
		}
		int textColor = normalColor;
		if(item != null){
			holder.title.setText(item.getDisplayName(force));
			if(item.isPowerUp())textColor = maxColor;
			// hasEnchant is checked last, so an enchanted item gets artifactColor even when it is
			// also powered up.
			if(item.hasEnchant())textColor = artifactColor;
		}else{
			holder.title.setText(noneText);
		}
		holder.title.setTextColor(textColor);
		if(holder.extra != null){
			String text = "";
			textColor = normalColor;
			if(item != null && item.isIdentified() && item.info.isEquipment() && item.wear != null){
				if(item.wear.inventory != null){
					for(CrystalSlot slot : item.wear.inventory.getSlots()){
						String format = fullSlotText;
						if(slot.isEmpty())format = emptySlotText;
						// Each slot is prepended, so the marks read in reverse of getSlots
						// order.
						text = format + text;
					}
					// MAX is added only when at least one slot mark was produced and the slot
					// count equals the expansion maximum; the whole line then turns maxColor.
					if(text.length() > 0 && item.wear.inventory.count() == item.wear.inventory.getMaxSlotExpandNum()){
						text = "MAX" + text;
						textColor = maxColor;
					}
				}
			}
			holder.extra.setText(text);
			holder.extra.setTextColor(textColor);
		}
		if(holder.container != null){
			int seed = 0;
			// Identified usable items color the strip with their seed value; all others get 0,
			// which is fully transparent.
			if(item != null && item.isIdentified() && item.info.isUsable())seed = item.seed;
			holder.container.setBackgroundColor(seed);
			holder.container.setVisibility(View.VISIBLE);
		}
		if(holder.footer != null){
			if(showStatus){
				textColor = descColor;
				holder.footer.setTextColor(textColor);
				String text = String.format(pointFormat, item.info.getValue());
				holder.footer.setText(text);
				holder.footer.setVisibility(View.VISIBLE);
			}else{
				textColor = descColor;
				// The text is still formatted with 0 while hidden. It shows only for identified
				// equipment with wear data, and turns maxColor once depth reaches info.maxValue.
				int wear = 0; int visible = View.GONE;
				if(item != null && item.isIdentified() && item.info.isEquipment() && item.wear != null){
					wear = item.wear.depth;
					visible = View.VISIBLE;
					if(wear >= item.info.maxValue)textColor = maxColor;
				}
				holder.footer.setTextColor(textColor);
				String text = String.format(maxFormat, wear);
				holder.footer.setText(text);
				holder.footer.setVisibility(visible);
			}
		}
		if(holder.subtitle != null && item != null){
			String format = weightFormat; String weight = "?";
			// Weight shows ? until the item is identified; identified items also show the
			// warehouse count of the same item type, clamped to 0..999.
			if(item.isIdentified())weight = CharacterViews.formatTenths(item.info.weight);
			String text = String.format(format, weight);
			if(item.isIdentified()){
				GameState master = GameState.peekInstance();
				format = " " + stockFormat;
				int stock = master.itemWarehouse.countOfItemType(item.info.itemIdOrdinal);
				stock = AppUtils.clampInt(stock, 0, 999);
				text += String.format(format, stock);
			}
			if(AppUtils.isDebug()){
				text += " unqid:" + item.slotIndex + " dbid" + item.lastUsedTime;
				if(item.wear != null && item.wear.inventory != null){
					text += " slot_max:" + item.wear.inventory.getMaxSlotNum();
				}
			}
			holder.subtitle.setText(text);
		}
		if(showSameSelect && holder.rightButton != null){
			holder.rightButton.setTag(holder);
			holder.rightButton.setOnClickListener(this);
		}
		// holder.mode and holder.model keep the position and item that the click handlers report.
		// The background ends as selectedColor when the ListView has this position checked, and
		// transparent otherwise.
		if(swapIcons){
			holder.mode = position;
			holder.model = item;
			if(holder.leftButton != null){
				holder.leftButton.setTag(holder);
				holder.leftButton.setOnClickListener(this);
				int color = 0;
				if(parent instanceof ListView && ((ListView) parent).isItemChecked(position))
					color = selectedColor;
				convertView.setBackgroundColor(color);
			}
			if(parent instanceof ListView && ((ListView) parent).isItemChecked(position))
				convertView.setBackgroundColor(selectedColor);
			else
				convertView.setBackgroundColor(Color.TRANSPARENT);
		}else{
			// Without swapIcons the highlight follows the single selectedPosition; the initial -1
			// highlights no row.
			if(position == selectedPosition){
				convertView.setBackgroundColor(selectedColor);
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	public void setSwapIcons(boolean swap) {
		swapIcons = swap;
	}

	public void setInputDisabled(boolean disable) {
		inputDisabled = disable;
	}
	
	public void setShowStatus(boolean show){
		showStatus = show;
	}
	
	public void setShowSameSelect(boolean show){
		showSameSelect = show;
	}

	/**
	 * Binding runs under the adapter's lock because bindItem reuses the shared srcRect, dstRect
	 * and paint. Any exception from binding is caught; a toast and stack trace appear only when
	 * AppUtils.isDebug() is true, and the view is returned as far as it was bound. The enabled
	 * state set after bindItem replaces the one bindItem chose for the left button.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = inflateView(convertView, parent);
		DrawViewHolder holder = (DrawViewHolder) v.getTag();
		synchronized(this){
			try{
				bindItem(getItem(position), holder, position, v, parent);
				holder.leftButton.setEnabled(!inputDisabled);
			}catch(Exception e){
				if(AppUtils.isDebug()){
					e.printStackTrace();
					AppUtils.showDebugToast(context, "Exception getView:" + position);
				}
			}
		}
		return v;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		DrawViewHolder holder = (DrawViewHolder) buttonView.getTag();
		AppUtils.logDebugRaw("MultipleChoiceListActivity",
				"p=" + holder.mode + ", isChecked=" + isChecked);
		if(this.actionListener != null)this.actionListener.onItemChecked(holder.mode);
	}
	/**
	 * Clicks on the same-select button go to onSameSelectClicked; any other view, such as the left
	 * button, reports onItemChecked. The position is the one the last bindItem stored in
	 * holder.mode.
	 */
	@Override
	public void onClick(View view) {
		DrawViewHolder holder = (DrawViewHolder) view.getTag();
		AppUtils.logDebugRaw("MultipleChoiceListActivity onClick", "p=" + holder.mode);
		if(this.actionListener != null){
			if(view.getId() == R.id.imageButtonSameSelect)
				this.actionListener.onSameSelectClicked(holder.mode);
			else
				this.actionListener.onItemChecked(holder.mode);
		}
	}
	
	interface ItemActionListener {
		public void onSameSelectClicked(int position);

		public void onItemChecked(int position);
	}
}
