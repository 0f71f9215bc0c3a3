/*
 * Shows a list of string labels whose icon, extra text and coloring depend on a ViewMode chosen
 * with setMode. setMode prepares that mode's resources (the icon sheet and icon size for
 * GARDEN_PUT, the recipes for CRAFT_SHOP). createHolder then builds a GridHolder for each inflated
 * row with the views that mode needs, and getView fills it, handing CRAFT_SHOP rows to
 * bindCraftEntry and GARDEN_PUT rows to bindItem. Those two compare prices and material counts
 * with the player's gold and warehouse and color each line as affordable or not. Row positions map
 * to game ids through the list passed to setIds.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ModeListAdapter extends ArrayAdapter<String> {

	enum ViewMode {
		NONE,
		SEX,
		PRICE,
		POWER_UP,
		DEBUG_ITEM,
		GARDEN_PUT,
		GARDEN_ITEM,
		DUNGEON,
		CRAFT_SHOP,
		DISPELL,
		SELECT_IMAGE,
		SISTER_COMMAND_RESULT,
		MAX,
	}

	/**
	 * View ids for one material line: its name text, its count text and its icon.
	 */
	class MaterialSlot {
		MaterialSlot(int nameId1, int countId1, int iconId1) {
			nameId = nameId1;
			countId = countId1;
			iconId = iconId1;
		}

		int	nameId;
		int countId;
		int iconId;
	}

	Context context;
	private int layoutResId;
	private int selectedPosition;
	private int highlightColor;
	private int affordableColor, unaffordableColor;
	private LayoutInflater inflater;
	/**
	 * Destination square for icons drawn by the icon sheet, set to iconSize by iconSize in
	 * setMode(GARDEN_PUT).
	 */
	private Rect iconBounds = new Rect();
	private IconSheet renderer;
	private GameState playerData;
	private int iconSize;
	/**
	 * Set only by DUNGEON mode, after which getView colors the whole row from the ListView's
	 * checked state.
	 */
	private boolean highlightChecked = false;
	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	private ArrayList<Integer> ids = null;
	private CraftRecipes craftShop = null;
	private ViewMode mode = ViewMode.NONE;
	private ItemManager itemManager;
	private String priceFormat;
	/**
	 * Indexed by row position in SELECT_IMAGE mode, so that list must have at most two entries.
	 */
	private static final int buttonIcons[] = {
		R.drawable.button_icon_back, R.drawable.button_icon_select_image
	};
	/**
	 * Sizes the holder's material arrays; the bind methods index them by material position, so
	 * each material list must fit in these four slots.
	 */
	private MaterialSlot[] materialSlots = {
			new MaterialSlot(R.id.textViewMaterialName1, R.id.textViewMaterialCount1, R.id.imageViewMaterialIcon1),
			new MaterialSlot(R.id.textViewMaterialName2, R.id.textViewMaterialCount2, R.id.imageViewMaterialIcon2),
			new MaterialSlot(R.id.textViewMaterialName3, R.id.textViewMaterialCount3, R.id.imageViewMaterialIcon3),
			new MaterialSlot(R.id.textViewMaterialName4, R.id.textViewMaterialCount4, R.id.imageViewMaterialIcon4),
	};

	private TextView findNameView(View parent, int slot) {
		return (TextView)parent.findViewById(materialSlots[slot].nameId);
	}

	private TextView findCountView(View parent, int slot) {
		return (TextView)parent.findViewById(materialSlots[slot].countId);
	}

	private ImageView findIconView(View parent, int slot) {
		return (ImageView)parent.findViewById(materialSlots[slot].iconId);
	}

	/**
	 * Shows or hides the name, count and icon of one material line together.
	 */
	private void setSlotVisibility(GridHolder holder, int slot, int visibility) {
		holder.cells[slot].setVisibility(visibility);
		holder.labels[slot].setVisibility(visibility);
		holder.icons[slot].setVisibility(visibility);
	}

	public ModeListAdapter(Context context1, int layoutResourceId,
			List<String> objects) {
		super(context1, layoutResourceId, objects);

		context = context1;
		layoutResId = layoutResourceId;
		inflater = (LayoutInflater) context1.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		highlightColor = context.getResources().getColor(R.color.list_select);
		priceFormat = context.getString(R.string.bar_format_price);
		itemManager = ItemManager.getInstance(context);
		playerData = GameState.getInstance(context);
		affordableColor = context.getResources().getColor(R.color.put_item_enable);
		unaffordableColor = context.getResources().getColor(R.color.put_item_disable);
	}

	/**
	 * Runs only when a row is inflated and its result stays in the view tag, so setMode must come
	 * before the list builds rows; a view recycled from an earlier mode keeps that mode's holder.
	 */
	public GridHolder createHolder(View convertView) {

		GridHolder holder = new GridHolder();
		holder.icon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
		holder.title = (TextView) convertView.findViewById(R.id.textViewName);
		holder.container = convertView.findViewById(R.id.linearLayoutListItem);
		convertView.setTag(holder);

		switch (mode) {
		case GARDEN_PUT:
			// GARDEN_PUT rows draw their icon into an offscreen bitmap owned by the holder, sized
			// from iconSize and reused each time the row is bound.
			holder.bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
			holder.canvas = new Canvas(holder.bitmap);
			// falls through to the material slots
		case CRAFT_SHOP:
			holder.header = (TextView) convertView.findViewById(R.id.textViewDescription);
			holder.footer = (TextView) convertView.findViewById(
					R.id.textViewPrice);
			holder.cells = new TextView[materialSlots.length];
			holder.labels = new TextView[materialSlots.length];
			holder.icons = new ImageView[materialSlots.length];
			for (int i = 0; i < materialSlots.length; i++) {
				holder.cells[i] = findNameView(convertView, i);
				holder.labels[i] = findCountView(convertView, i);
				holder.icons[i] = findIconView(convertView, i);
			}
			holder.panel = convertView.findViewById(R.id.linearLayoutMaterial);
			// GARDEN_PUT rows hide the third and fourth material lines once here; bindItem only
			// changes the visibility of the slots it iterates.
			if (mode == ViewMode.GARDEN_PUT) {
				setSlotVisibility(holder, 2, View.GONE);
				setSlotVisibility(holder, 3, View.GONE);
			}
			break;

		case GARDEN_ITEM:
			holder.header = (TextView) convertView.findViewById(R.id.textViewDescription);
			holder.footer = (TextView) convertView.findViewById(
					R.id.textViewPrice);
			convertView.findViewById(R.id.linearLayoutMaterial).setVisibility(View.GONE);
			break;

		// Modes without extra text hide the price view when the layout has one.
		default:
			View view = convertView.findViewById(R.id.textViewPrice);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			break;
		}
		return holder;
	}

	public void setSelectedPosition(int position) { selectedPosition = position; }
	public void setIds(ArrayList<Integer> ids1) { ids = ids1; }
	/**
	 * Must be called before rows are created, since createHolder and the bind methods read the
	 * state set here.
	 */
	public void setMode(ViewMode viewMode) {
		mode = viewMode;
		switch (mode) {
		case DUNGEON:
			highlightChecked = true;
			break;
		case GARDEN_PUT:
			renderer = IconSheet.getInstance(context);
			iconSize = context.getResources().getDrawable(R.drawable.obj000_0).getIntrinsicWidth();
			iconBounds.set(0, 0, iconSize, iconSize);
			break;
		case CRAFT_SHOP:
			craftShop = new CraftRecipes(context);
			break;
		}
	}

	public void bindEntry(GridHolder holder, int craftId) {
		bindCraftEntry(holder, craftId, 1);
	}

	/**
	 * scale multiplies every material quantity, and bindEntry passes 1. Example: need 2 with scale
	 * 3 and a stock of 1234 gives the label "x6 [999]", since the shown count is capped at 999 but
	 * the full count is compared; a stock of 5 gives "x6 [005]" and marks the line unaffordable.
	 */
	public void bindCraftEntry(GridHolder holder, int craftId, int scale) {
		CraftRecipe recipe = craftShop.getRecipes().get(craftId);
		ItemInfo item = recipe.getResultItem(context);
		holder.icon.setImageBitmap(ItemListAdapter2.createItemIcon(context, item.iconId, true));
		holder.header.setText(item.getDescription());
		holder.footer.setText(
				String.format(priceFormat, AppUtils.formatNumber(recipe.price)));

		// The title ends up in the affordable color only if the price fits the gold and every used
		// material slot has enough stock.
		int color = unaffordableColor;
		boolean affordable = true;
		if (recipe.price <= playerData.getGold()) {
			color = affordableColor;
			affordable = true;
		} else {
			affordable = false;
		}
		holder.footer.setTextColor(color);
		holder.footer.setVisibility(View.VISIBLE);
		holder.panel.setVisibility(View.VISIBLE);

		int slot = 0;
		for (Point2 material : recipe.materials) {
			color = unaffordableColor;
			int visibility = View.GONE;
			// Material id 0 marks an empty slot, which is hidden and keeps the unaffordable color
			// without affecting the result.
			if (material.x != 0) {
				visibility = View.VISIBLE;
				int count = playerData.itemWarehouse
						.countOfType(GardenItem.ItemId.values()[material.x]);
				String materialName = itemManager.getItemName(material.x);
				// A material not yet identified is shown under the generic unknown name.
				if (itemManager.isIdentified(material.x) == false) {
					materialName = itemManager.getUnknownName();
				}
				holder.cells[slot].setText(materialName);
				holder.labels[slot].setText(String.format("x%1$d [%2$03d]",
						material.y * scale,
						(count < 1000) ? count : 999));
				holder.icons[slot].setImageBitmap(
						ItemListAdapter2.createItemIcon(context,
								ItemManager.getInstance(context).getItem(material.x).iconId, true));
				if (count >= material.y * scale) {
					color = affordableColor;
				} else {
					affordable = false;
				}
			}
			setSlotVisibility(holder, slot, visibility);
			holder.cells[slot].setTextColor(color);
			holder.labels[slot].setTextColor(color);
			slot++;
		}
		// Hides lines beyond this recipe's materials so a recycled row does not show an earlier
		// recipe's entries.
		for (int i = slot; i < materialSlots.length; i++) {
			setSlotVisibility(holder, i, View.GONE);
		}

		color = affordable ? affordableColor : unaffordableColor;
		holder.title.setTextColor(color);
	}

	private void bindItem(GridHolder holder, int id) {
		boolean affordable = true;
		// Clears the reused bitmap so the previous row's icon does not show through the new
		// drawing.
		holder.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		renderer.drawIcon(holder.canvas, id, iconBounds,
				Color.YELLOW, 0xff808000);
		holder.icon.setImageBitmap(holder.bitmap);

		int color;
		MapObjectData data = MapObjectTable.objects.get(id);
		holder.header.setText(data.getDesc());
		holder.footer.setText(
				String.format(priceFormat, AppUtils.formatNumber((long)data.price)));
		color = unaffordableColor;
		// A nonzero sameItemId hides the price and materials and keeps the price from counting
		// against affordability. Example: price 500 with 300 gold is unaffordable only when
		// sameItemId is 0.
		if ((data.price > playerData.getGold()) && (data.sameItemId == 0)) {
			affordable = false;
		} else {
			color = affordableColor;
		}
		holder.footer.setTextColor(color);
		int visibility = (data.sameItemId == 0) ? View.VISIBLE : View.GONE;
		holder.footer.setVisibility(visibility);
		holder.panel.setVisibility(visibility);

		int slot = 0;
		for (Point2 material : data.materials) {
			color = unaffordableColor;
			visibility = View.GONE;
			if (material.x != 0) {
				holder.cells[slot].setText(itemManager.getItemName(material.x));
				visibility = View.VISIBLE;
				int count = playerData.itemWarehouse
						.countOfType(GardenItem.ItemId.values()[material.x]);
				holder.labels[slot].setText(String.format("x%1$d [%2$03d]",
						material.y, (count < 1000) ? count : 999));
				holder.icons[slot].setImageBitmap(
						ItemListAdapter2.createItemIcon(context,
								ItemManager.getInstance(context).getItem(material.x).iconId, true));
				// Unlike bindCraftEntry, quantities here are not scaled.
				if (count >= material.y) {
					color = affordableColor;
				} else {
					affordable = false;
				}
			}
			setSlotVisibility(holder, slot, visibility);
			holder.cells[slot].setTextColor(color);
			holder.labels[slot].setTextColor(color);
			slot++;
		}

		color = affordable ? affordableColor : unaffordableColor;
		holder.title.setTextColor(color);
	}

	/**
	 * Returns 0 when no id list is set or the position is out of range; the exception is printed
	 * only in debug builds.
	 */
	public int getId(int position) {
		int id = 0;
		if (ids != null) {
			try {
				id = ids.get(position);
			} catch (Exception e) {
				if (AppUtils.isDebug()) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		if (convertView != null) {
			itemView = convertView;
		} else {
			itemView = inflater.inflate(layoutResId, parent, false);
			createHolder(itemView);
		}

		GridHolder holder = (GridHolder) itemView.getTag();
		String name = getItem(position);
		if (name != null) {
			holder.title.setText(name);
		}
		// Modes that set imageId get a resource icon below, while the modes that draw bitmaps
		// themselves leave it at 0.
		int imageId = 0;

		switch (mode) {
		case SEX:
			imageId = PartyMember.sexIcon(position);
			break;
		case CRAFT_SHOP:
			bindEntry(holder, getId(position));
			break;
		case GARDEN_ITEM:
			ItemInfo item = ItemManager.getInstance(context).getItem(getId(position));
			holder.icon.setImageBitmap(ItemListAdapter2.createItemIcon(context, item.iconId, true));
			holder.header.setText(item.getDescription());
			holder.footer.setText(String.format("[%1$d]",
					playerData.itemWarehouse.countOfItemType(item.itemIdOrdinal)));
			break;
		case GARDEN_PUT:
			bindItem(holder, getId(position));
			break;

		case POWER_UP:
			imageId = R.drawable.button_icon_lvup;
			break;

		case SISTER_COMMAND_RESULT:
			// In this mode the ids list holds drawable resource ids, read directly without getId's
			// fallback.
			imageId = ids.get(position);
			break;

		case SELECT_IMAGE:
			imageId = buttonIcons[position];
			break;

		case DUNGEON:
			imageId = R.drawable.button_icon_equip;
			break;

		case DISPELL:
			imageId = R.drawable.button_icon_dispell;
			break;

		case PRICE:
			imageId = R.drawable.button_icon_money;
			break;

		case DEBUG_ITEM:
			// The row position itself is used as the item id.
			item = ItemManager.getInstance(context).getItem(position);
			holder.icon.setImageBitmap(ItemListAdapter2.createItemIcon(context, item.iconId, true));
			break;

		default:
			break;
		}

		if (imageId != 0) {
			holder.icon.setImageResource(imageId);
		}

		int color = 0;
		// These modes leave the container background alone and show state through text colors
		// instead.
		switch (mode) {
		case GARDEN_PUT:
		case SISTER_COMMAND_RESULT:
		case CRAFT_SHOP:
		case GARDEN_ITEM:
			break;
		default:
			if (selectedPosition == position) {
				color = highlightColor;
			}
			holder.container.setBackgroundColor(color);
			break;
		}
		// Runs after the container coloring and sets the background of the whole row; parent must
		// be a ListView.
		if (highlightChecked) {
			ListView list = (ListView) parent;
			color = 0;
			if (list.isItemChecked(position)) {
				color = highlightColor;
			}
			itemView.setBackgroundColor(color);
		}

		return itemView;
	}
}
