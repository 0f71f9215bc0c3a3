/*
 * Base class for purchase result receivers: BillingManager's worker thread calls dispatchResult,
 * which posts onPurchaseResult through the handler.
 */
package jp.valsadex.util.billing;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import jp.valsadex.util.billing.BillingTypes.PurchaseState;

public abstract class PurchaseCallback {
	private static final Class[] argTypes = new Class[] {IntentSender.class,
	    Intent.class,
	    int.class,
	    int.class,
	    int.class};

	private Handler handler;

	public abstract void onPurchaseResult(PurchaseState state, String productId,
	    int purchased, long purchaseTime, String devPayload);

	void dispatchResult(final PurchaseState state, final String productId,
	    final int purchased, final long purchaseTime, final String devPayload) {
		// Posting keeps the subclass callback off the caller's background thread and runs it on
		// the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseResult(state, productId, purchased, purchaseTime, devPayload);
			}
		});
	}
}
