/*
 * Shows a purchase dialog for one shop entry in normal, craft or special mode, where the buyer
 * picks a quantity with ±1 and ±10 buttons shown as two digit images. setItem must run before
 * showForPurchase, because setupView reads maxCount, itemIndex and shopMode to build the item,
 * price and material views. After every click, updateControls recomputes the digits, which step
 * buttons are enabled, the total price, the weight and whether Buy is allowed. Buy and Cancel both
 * dismiss the dialog, and onDismiss hands resultIndex, itemIndex, quantity and shopMode to the
 * PurchaseListener.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MerchantDialog
	extends BaseDialog
	implements DialogInterface.OnDismissListener, View.OnClickListener {
	/**
	 * Every id here is wired to onClick by setupView.
	 */
	private static final int[] buttonIds = {
		R.id.imageButtonUp1,
		R.id.imageButtonUp2,
		R.id.imageButtonDown1,
		R.id.imageButtonDown2,
		R.id.buttonBuy,
		R.id.buttonCancel,
	};
	/**
	 * Indexed by digit value, so entry n is the image for digit n.
	 */
	private static int[] digitImages = {
		R.drawable.image_number_0,
		R.drawable.image_number_1,
		R.drawable.image_number_2,
		R.drawable.image_number_3,
		R.drawable.image_number_4,
		R.drawable.image_number_5,
		R.drawable.image_number_6,
		R.drawable.image_number_7,
		R.drawable.image_number_8,
		R.drawable.image_number_9,
	};
	/**
	 * Upper bound for quantity. setupView turns -1 into 99 and forces it to 1 in special mode; 0
	 * makes quantity start at 0.
	 */
	private int maxCount = 0;
	private int quantity = 1;	// 購入数

	// アイテムID
	private int itemIndex = 0;
	// 購入処理中
	private boolean purchasing = false;
	// 条件設定
	private ShopActivity.TabMode shopMode = ShopActivity.TabMode.NORMAL;
	private GardenItem selectedItem; // select item

	private CraftRecipe craftRecipe = null;   // select craft recipe
    private int savedIndex;                   // item index (original)
    private ModeListAdapter craftShop;        // craft material binder
    private GridHolder craftDisplay;          // craft material display
    private PurchaseListener purchaseListener;
	private ShopProduct shopPack;
	/**
	 * Stays 0 unless Buy is confirmed, which sets it to -1; onPurchased receives it as its first
	 * argument, so the listener can tell a purchase from a cancel.
	 */
	private int resultIndex = 0;
	public MerchantDialog(Context context) {
		super(context);
	}

	private void setupView() {
		setContentLayout(R.layout.item_buy_dialog);
		setClickListeners(buttonIds, this);

		TitleBar.hideBackButton(contentView);
		TitleBar.hideMenu(contentView);

		TitleBar.updateGoldText(contentView);

		// With -1 mapped to 99 the quantity always fits the two digit images. With 0 the quantity
		// drops to 0, which keeps Buy disabled in updateControls.
		if (maxCount == -1) {
			maxCount = 99;
		} else if (maxCount == 0) {
			quantity = 0;
		}

		int messageRes = R.array.talk_marchant_welcome;

		switch (shopMode) {
		case NORMAL:
			messageRes = R.array.talk_marchant_dialog_normal;
			break;
		case CRAFT:
			messageRes = R.array.talk_marchant_dialog_craft;
			CraftRecipes craftList =
				new CraftRecipes(context);
			// In craft mode itemIndex arrives as a recipe index. It is kept in savedIndex and
			// replaced by the recipe's result id, so the icon, name and weight below describe the
			// crafted product, while confirmPurchase restores the recipe index.
			craftRecipe = (CraftRecipe) craftList.getRecipes().get(itemIndex);
			savedIndex = itemIndex;
			itemIndex = craftRecipe.resultId;

            craftShop = new ModeListAdapter(context, 0, null);
            craftShop.setMode(ModeListAdapter.ViewMode.CRAFT_SHOP);
            craftDisplay = craftShop.createHolder(getWindow().getDecorView());
			break;
		case SPECIAL:
			messageRes = R.array.talk_marchant_dialog_special;
			maxCount = 1;
			break;
		}
		CharacterViews.setViewCharImageTalk(contentView, R.drawable.image_dialog_marchant, messageRes);

		// A fresh item with boosted and cursed cleared and identified set, so the icon and name
		// show the plain item.
		selectedItem = ItemList.createSlotItem(itemIndex);
		selectedItem.boosted = false;
		selectedItem.cursed = false;
		selectedItem.identified = true;

		ImageView imageView = (ImageView) findViewById(R.id.imageViewIcon);
		Bitmap icon = ItemListAdapter2.createIconFor(context, selectedItem);
		imageView.setImageBitmap(icon);

		String itemName = selectedItem.getName();
		String desc = selectedItem.info.getDescription();
		ShopItemCatalog shop =
			new ShopItemCatalog(context);
		long price = selectedItem.info.price;
		
		int indicatorVisibility = View.GONE;
		int priceVisibility = View.VISIBLE;
		
		// Normal and special modes look up shopPack by itemIndex. Special mode needs it non-null
		// here for the label and again in updateControls for the pack quantity.
		switch (shopMode) {
		case NORMAL:
			shopPack = shop.getItemById(itemIndex);
			break;
		case CRAFT:
			indicatorVisibility = View.VISIBLE;
			craftShop.bindCraftEntry(craftDisplay, savedIndex, quantity);
			price = craftRecipe.price;
			break;
		case SPECIAL:
			shopPack = shop.getItemById(itemIndex);
			itemName = shopPack.getLabel(context);
			((Button) findViewById(R.id.buttonBuy)).setText(R.string.button_to_purchase_screen);
			priceVisibility = View.GONE;
			break;
		}

		((TextView) findViewById(R.id.textViewName))
			.setText(itemName);
		((TextView) findViewById(R.id.textViewDescription))
			.setText(desc);
		AppUtils.logDebugObject(this, selectedItem.getName() + ":" + selectedItem.info.getDescription());

		((TextView) findViewById(R.id.textViewPrice))
			.setVisibility(priceVisibility);
		((TextView) findViewById(R.id.textViewPrice))
			.setText(String.format(
				context.getString(R.string.shop_format_price),
				AppUtils.formatNumber(price)));
		
		findViewById(R.id.linearLayoutMaterial)
			.setVisibility(indicatorVisibility);

		updateControls();
	}

	/**
	 * Callers pass single decimal digits; updateControls supplies the tens and ones of quantity.
	 */
	public static int getDigitImage(int value) {
		return digitImages[AppUtils.clampIndex(value, 0, digitImages.length)];
	}

	private void updateControls() {
		// Splits quantity into two digits, e.g. 37 gives ones 7 and tens (37-7)/10 = 3.
		int count = quantity;
		int ones = count % 10;
		int tens = (count - ones)/10;

		((ImageView) findViewById(R.id.imageViewNumber2))
			.setImageResource(getDigitImage(tens));
		((ImageView) findViewById(R.id.imageViewNumber1))
			.setImageResource(getDigitImage(ones));
		
		// A step button is enabled only if the step keeps quantity within 1..maxCount. For
		// example, with quantity 95 and maxCount 99, +1 is enabled and +10 is not. onClick applies
		// steps without checking bounds, so these enable flags are what keep quantity in range.
		findViewById(R.id.imageButtonUp1)
			.setEnabled(quantity + 1 <= maxCount);
		findViewById(R.id.imageButtonDown1)
			.setEnabled(quantity - 1 >= 1);
		findViewById(R.id.imageButtonUp2)
			.setEnabled(quantity + 10 <= maxCount);
		findViewById(R.id.imageButtonDown2)
			.setEnabled(quantity - 10 >= 1);

		Resources resources = context.getResources();
		int errorColor = resources.getColor(R.color.shop_error);

		GameState gs = GameState.getInstance(context);

		long price = selectedItem.info.price;
		if (shopMode == ShopActivity.TabMode.CRAFT) {
			price = craftRecipe.price;
		}
		// The total is a long product of a long price, e.g. price 120 × quantity 5 = 600. The
		// price colour turns to the error colour when the total exceeds the player's gold.
		long total = price * quantity;
		TextView totalPrice =
			((TextView) findViewById(R.id.textViewTotalPrice));
		totalPrice.setText(
				String.format(
						context.getString(R.string.shop_format_price),
						AppUtils.formatNumber(total)));
		int priceColor = resources.getColor(R.color.shop_price);
		boolean ok = (total <= gs.getGold());
		totalPrice.setTextColor(
			ok ? priceColor: errorColor);

		// In special mode the weight uses the pack's item count rather than quantity (which is at
		// most 1), and both total price views are hidden.
		int amount = quantity;
		if (shopMode == ShopActivity.TabMode.SPECIAL) {
			findViewById(R.id.textViewTotalPriceDesc)
				.setVisibility(View.GONE);
			totalPrice.setVisibility(View.GONE);
			amount = shopPack.getQuantity();
		}
		int weight =
			amount * selectedItem.info.weight;
		TextView totalWeight =
			((TextView) findViewById(R.id.textViewTotalWeight));
		totalWeight.setText(
				String.format(
						context.getString(R.string.item_detail_weight_format),
						CharacterViews.formatTenths(weight)));

		// In craft mode the recipe's totalPower for amount is subtracted from the product weight
		// before the warehouse capacity check, with the difference passed through
		// AppUtils.nonNegative.
		int craftUse = 0;
		if (shopMode == ShopActivity.TabMode.CRAFT) {
			craftUse = craftRecipe.totalPower(context, amount);
		}
		int weightColor = resources.getColor(R.color.shop_weight);
		ok = gs.itemWarehouse.canAddWeight(
				AppUtils.nonNegative(weight - craftUse));
		totalWeight.setTextColor(ok ? weightColor : errorColor);

		// ok 有効
		switch (shopMode) {
		case NORMAL:
			ok &= (total <= gs.getGold());
			break;
		case CRAFT:
			craftShop.bindCraftEntry(craftDisplay, savedIndex, amount);
			ok &= craftRecipe.hasEnoughMaterials(context, amount);
			ok &= (total <= gs.getGold());
			break;
		}
		// A zero quantity (from maxCount 0) always disables Buy, whatever the other checks say.
		ok = (quantity != 0) ? ok : false;

		findViewById(R.id.buttonBuy).setEnabled(ok);
	}

	private void confirmPurchase() {
		// Craft mode reports the recipe index rather than the result item id.
		itemIndex = shopMode == ShopActivity.TabMode.CRAFT ?
			savedIndex : itemIndex;
		resultIndex = -1;
		dismiss();
	}

	/**
	 * Must be called before showForPurchase; the values take effect only when setupView reads
	 * them.
	 */
	public void setItem(int max, int index, ShopActivity.TabMode shopMode) {
		maxCount = max;
		itemIndex = index;
		this.shopMode = shopMode;
	}

	public void showForPurchase(Activity parent,
		PurchaseListener listener) {
		// setupView builds every view before the dialog is shown, and the listener is stored
		// before display so every dismissal path can reach it.
		setupView();

		setOnDismissListener(this);
		this.purchaseListener = listener;
		super.showOwned(parent);
	}

	@Override
	public void onClick(View view) {
		// The purchasing flag lets only the first Buy tap confirm, and it is never cleared, so a
		// dialog instance confirms at most once. updateControls still runs after Buy and Cancel,
		// once dismiss has been requested.
		switch (view.getId()) {
		case R.id.imageButtonUp1:
			quantity++;
			break;
		case R.id.imageButtonUp2:
			quantity += 10;
			break;
		case R.id.imageButtonDown1:
			quantity--;
			break;
		case R.id.imageButtonDown2:
			quantity -= 10;
			break;
		case R.id.buttonBuy:
			boolean start = false;
			synchronized (this) {
				if (!purchasing) {
					start = true;
					purchasing = true;
				}
			}
			if (start) {
				confirmPurchase();
			}
			break;
		case R.id.buttonCancel:
			dismiss();
			break;
		}
		updateControls();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including Cancel and other dismiss paths; only a confirmed Buy
		// passes resultIndex -1.
		if (purchaseListener != null) {
			purchaseListener.onPurchased(resultIndex, itemIndex, quantity, shopMode);
		}
	}

	interface PurchaseListener {
		void onPurchased(int index,
			int itemId, int quantity, ShopActivity.TabMode shopMode);
	}
}
