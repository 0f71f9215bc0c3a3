/*
 * Records a purchase notice on a new background thread, then passes it to the shared static
 * listener or caches it. startPurchase saves the order and gets the product's purchase count. It
 * then polls the listener under the class lock, up to 600 times at 100 ms apart, which is about 60
 * seconds.
 */
package jp.valsadex.util.billing;

import android.content.Context;

import jp.valsadex.app.gardendiary.AppUtils;
import jp.valsadex.util.billing.BillingTypes.PurchaseState;

/**
 * 購入通知の記録とリスナへの通知を行う。
 * 通知先のリスナがない場合は一時アイテムとしてキャッシュする。
 * 
 */
public class BillingManager {
	private static PurchaseCallback listener;

	/**
	 * Returns at once, so the store may not be updated yet when the caller continues.
	 */
	public static void startPurchase(final Context context, final PurchaseState state, final String productId, final String orderId, final long purchaseTime, final String developerPayload) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PurchaseStore store = new PurchaseStore(context);
				int purchased = store.recordAndCount(orderId, productId, state, purchaseTime,
				    developerPayload);
				// Closed before polling so the database isn't held open during the wait.
				store.close();

				// リスナが登録されるまで最大600回、100ミリ秒ごとに待つ
				AppUtils.logDebugObject(this, "purchaseResponse thread loop");
				for (int i = 0; i < 600; i++) {
					// Locking each pass, not across the sleep, lets clearListener run between
					// polls.
					synchronized (BillingManager.class) {
						if (listener != null) {
							listener.dispatchResult(state, productId, purchased, purchaseTime, developerPayload);
							return;
						}
					}
					// An interrupt is swallowed and the loop keeps going.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				// エラーを飛ばさずに、キャッシュするにとどめる
				if (state == PurchaseState.PURCHASED) {
					// Only PURCHASED orders are cached; others remain in history alone.
					PurchaseStore store2 = new PurchaseStore(context);
					store2.addTempItem(orderId, productId);
					store2.close();
				}
			}
		}).start();
	}

	/**
	 * 購買通知を受け取るリスナを解放する。
	 */
	public synchronized static void clearListener(PurchaseCallback l) {
		// リスナを解放
		listener = null;
	}
}
