/*
 * Provides a base activity with a back-key lock and a purchase callback. Subclasses change the
 * lock through setBackEnabled, which also notifies them via onBackEnabledChanged, and
 * onBackPressed ignores the key while the lock is off. PurchaseObserver forwards PURCHASED results
 * to onItemPurchased and unlocks back on CANCELED or REFUNDED. onDestroy detaches the observer
 * from BillingManager and unbinds the billing service when one exists.
 */
package jp.valsadex.app.gardendiary;

import android.os.Handler;

import jp.valsadex.util.billing.BillingManager;
import jp.valsadex.util.billing.BillingService;
import jp.valsadex.util.billing.BillingTypes;
import jp.valsadex.util.billing.PurchaseCallback;

public abstract class BillingSupportActivity extends AdSupportActivity
{
    /**
     * While false, onBackPressed swallows the back key.
     */
    boolean backEnabled = true;

    private PurchaseObserver purchaseObserver;

    private Handler handler = null;

    private BillingService billingService = null;

    protected abstract void onItemPurchased(String productId, long time);

    protected abstract void onBackEnabledChanged(boolean enabled);

    protected void setBackEnabled(boolean enabled)
    {
        this.backEnabled = enabled;

        AppUtils.logDebug(this, "updateEnableBackLocal: " + enabled);

        onBackEnabledChanged(enabled);
    }

    /**
     * 戻るキーが押されたときの処理を行う
     */
    @Override
    public void onBackPressed()
    {
        if (this.backEnabled)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        AppUtils.logDebug(this, "onDestroy");

        BillingManager.clearListener(this.purchaseObserver);

        // Unbinds only when a service was created, since the field starts as null.
        if (this.billingService != null)
        {
            this.billingService.unbind();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private class PurchaseObserver extends PurchaseCallback
    {
        /**
         * Every result dereferences this owner, so it must be set before results arrive.
         */
        BillingSupportActivity activity;

        @Override
        public void onPurchaseResult(BillingTypes.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
        {
            AppUtils.logDebugRaw("FriendPurchaseObserver", "onPurchaseStateChange() itemId: " + productId + " " + purchaseState);

            AppUtils.logDebugRaw("FriendPurchaseObserver", productId + ":" + purchaseState);

            // Other purchase states are ignored and leave the back lock as it is.
            switch (purchaseState)
            {
            case PURCHASED:
                this.activity.onItemPurchased(productId, purchaseTime);
                break;

            case CANCELED:
            case REFUNDED:
                this.activity.setBackEnabled(true);
                break;

            default:
                break;
            }
        }
    }
}
