package jp.valsadex.app.gardendiary;

import static jp.valsadex.app.gardendiary.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;
import jp.valsadex.inapp.data.PurchaseManager;

/** Job 19: the shop's normal tab buys with gold, the craft tab crafts, the special tab goes through billing. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	private static ShopActivity openShop(HomeActivity home) {
		click(home, R.id.buttonShop);
		ShopActivity shop = startNext(home, ShopActivity.class).get();
		waitUntil("billing setup", shop::getSetupSuccessful);
		return shop;
	}

	/** Taps the row in the shop list, then Buy in the merchant dialog with the quantity raised to count. */
	private static void buy(ShopActivity shop, int row, int count) {
		((ListView) shop.findViewById(R.id.listViewItem)).performItemClick(null, row, 0);
		Dialog merchant = topDialog();
		assertTrue(merchant instanceof MerchantDialog);
		for (int i = 1; i < count; i++) click(merchant, R.id.imageButtonUp1);
		click(merchant, R.id.buttonBuy);
		assertFalse(merchant.isShowing());
	}

	@Test
	public void normalTabBuysWithGoldAndCraftTabCrafts() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		game.addGold(1000);
		long gold = game.getGold();
		ShopActivity shop = openShop(home);

		// the banner went through AdManager and its listener took the placeholder down
		ViewGroup ads = shop.findViewById(R.id.linearLayoutAdBase);
		waitUntil("the banner to load", () -> ads.getChildAt(0) instanceof AdView && ads.getChildAt(0).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, shop.findViewById(R.id.imageViewBanner).getVisibility());

		// normal tab: two herbs (row 0 of shop.csv) at their buying price, counted against today's limit
		ShopProduct herbs = new ShopItemCatalog(home).getShopItems().get(0);
		int price = ItemManager.getInstance(home).getItem(herbs.itemId).price;
		buy(shop, 0, 2);
		waitForWork();
		assertEquals(2, game.itemWarehouse.countOfItemType(herbs.itemId));
		assertEquals(gold - 2 * price, game.getGold());
		assertEquals(herbs.count - 2, new ItemPurchaseRestriction(home).getRemaining(herbs.itemId));
		gold = game.getGold();

		// craft tab: three pieces of wood and the recipe's price make a board
		for (int i = 0; i < 3; i++) give(home, ItemId.PIECE_OF_WOOD);
		click(shop, R.id.toggleButtonCraft);
		CraftRecipes recipes = new CraftRecipes(home);
		ModeListAdapter rows = (ModeListAdapter) ((ListView) shop.findViewById(R.id.listViewItem)).getAdapter();
		int row = 0;
		while (recipes.getRecipes().get(rows.getId(row)).resultId != ItemId.PIECE_OF_BOARD.ordinal()) row++;
		long cost = recipes.getRecipes().get(rows.getId(row)).price;
		buy(shop, row, 1);
		waitForWork();
		assertEquals(1, game.itemWarehouse.countOfType(ItemId.PIECE_OF_BOARD));
		assertEquals(0, game.itemWarehouse.countOfType(ItemId.PIECE_OF_WOOD));
		assertEquals(gold - cost, game.getGold());
	}

	@Test
	public void specialTabPurchaseEndsUnpaidAndGrantsOnlyWhenPaid() {
		HomeActivity home = playFirstStart();
		GameState game = GameState.getInstance(home);
		ShopActivity shop = openShop(home);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.toggleButtonSpecial).getVisibility());
		click(shop, R.id.toggleButtonSpecial);
		ShopProduct pack = new ShopItemCatalog(home).getRealShopItems().get(0);
		int owned = game.itemWarehouse.countOfItemType(pack.itemId) + game.presentBox.countOfItemType(pack.itemId);

		// the billing stand-in answers unpaid: nothing is granted and back works again
		buy(shop, 0, 1);
		waitUntil("the purchase to end", () -> shop.backEnabled);
		assertEquals(owned, game.itemWarehouse.countOfItemType(pack.itemId) + game.presentBox.countOfItemType(pack.itemId));

		// paid (only through the test hook): consumed, then the pack goes to the warehouse or the present box
		PurchaseManager.setPaidForTest(true);
		try {
			buy(shop, 0, 1);
			waitUntil("the pack granted", () -> game.itemWarehouse.countOfItemType(pack.itemId)
					+ game.presentBox.countOfItemType(pack.itemId) == owned + pack.count);
		} finally {
			PurchaseManager.setPaidForTest(false);
		}
		waitUntil("back enabled", () -> shop.backEnabled);
	}
}
