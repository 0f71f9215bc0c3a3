// Stand-in for the in-app billing service (not rebuilt): it answers unpaid. Setup succeeds, the
// inventory holds no purchase, and a purchase flow ends not paid (response 1, user cancelled).
// It takes whatever key it is given and checks none. Only a test's own call to setPaidForTest
// makes purchase flows end paid; the app never calls it.
package jp.valsadex.inapp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_ITEM_NOT_OWNED = 8;

	private static boolean paidForTest = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Purchases made paid through the test hook and not yet consumed. */
	private final List<Purchase> owned = new ArrayList<Purchase>();

	public interface SetupListener {
		void onSetupFinished(PurchaseResult result);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(PurchaseResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(PurchaseResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, PurchaseResult result);
	}

	public interface ConsumeMultiListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<PurchaseResult> results);
	}

	/** For tests only: while set, purchase flows end paid. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public PurchaseManager(Context context, String base64PublicKey) {
	}

	public void setDebugLogging(boolean enable) {
	}

	public void startSetup(final SetupListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(new PurchaseResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final PurchaseListener listener, String payload) {
		final Purchase purchase;
		final PurchaseResult result;
		if (paidForTest) {
			purchase = new Purchase(sku, payload, Purchase.STATE_PURCHASED);
			owned.add(purchase);
			result = new PurchaseResult(RESPONSE_OK, "Paid (test).");
		} else {
			purchase = new Purchase(sku, payload, Purchase.STATE_CANCELED);
			result = new PurchaseResult(RESPONSE_USER_CANCELED, "Not paid.");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(result, purchase);
			}
		});
	}

	private PurchaseResult consume(Purchase purchase) {
		if (owned.remove(purchase)) {
			return new PurchaseResult(RESPONSE_OK, "Consumed.");
		}
		return new PurchaseResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned.");
	}

	public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
		final PurchaseResult result = consume(purchase);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final ConsumeMultiListener listener) {
		final List<PurchaseResult> results = new ArrayList<PurchaseResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryListener listener) {
		final Inventory inventory = new Inventory(owned);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new PurchaseResult(RESPONSE_OK, "Inventory refreshed."), inventory);
			}
		});
	}

	/** No purchase screen is started, so no activity result belongs to this manager. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
