/*
 * Gives a base activity for the newer billing flow, with the same back-key lock as
 * BillingSupportActivity plus helpers over PurchaseStore. setupBilling clears the stored temporary
 * items and queryItems reads them back; each opens its own store and closes it before returning.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

import jp.valsadex.util.billing.PurchaseStore;

public abstract class BillingSupportV3Activity extends IabActivity
{
    boolean backEnabled = true;

    protected abstract void onBackEnabledChanged(boolean enabled);

    protected void setupBilling()
    {
        PurchaseStore ps = new PurchaseStore(this);

        ps.clearTempItems();

        ps.close();
    }

    protected void setBackEnabled(boolean enabled)
    {
        this.backEnabled = enabled;

        AppUtils.logDebug(this, "updateEnableBackLocal: " + enabled);

        onBackEnabledChanged(enabled);
    }

    protected ArrayList<PurchaseStore.PendingItem> queryItems()
    {
        PurchaseStore ps = new PurchaseStore(this);

        // The pending list is read before the store is closed and returned to the caller.
        ArrayList<PurchaseStore.PendingItem> pendingItems = ps.getTempItems();

        ps.close();

        return pendingItems;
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
}
