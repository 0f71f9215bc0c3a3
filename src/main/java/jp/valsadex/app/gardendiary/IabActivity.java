/*
 * Wraps an in-app billing helper for an activity and turns its asynchronous callbacks into
 * abstract hooks that subclasses implement. A subclass first calls setupHelper with a key, and the
 * setup listener records the outcome through setSetupSuccessful. Purchase, consume and inventory
 * requests go to the helper together with one of the stored listeners. Each listener ignores its
 * result if disposeHelper has cleared the helper in the meantime; otherwise it unpacks the result
 * and forwards it to the matching hook. Activity results are offered to the helper first, and the
 * helper is disposed when the activity is destroyed.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.List;

import com.a.a.a.a_2;
import jp.valsadex.inapp.data.Inventory;
import jp.valsadex.inapp.data.PurchaseManager;
import jp.valsadex.inapp.data.PurchaseResult;
import jp.valsadex.inapp.data.Purchase;

public abstract class IabActivity extends AdSupportActivity {

	// the helper object
	PurchaseManager helper = null;
	a_2 service = null;
	
	/**
	 * Stays false until the setup listener reports success, and is set false again when setup
	 * fails or the helper was disposed before setup finished.
	 */
	boolean setupSuccessful = false;

	ServiceConnection serviceConnection = null;
	
	//
	// Listener
	//
	
	// Callback for when an inventory query is finished
    PurchaseManager.QueryInventoryListener queryInventoryListener
    	= new PurchaseManager.QueryInventoryListener() {
		// On failure the hook receives false and a null inventory, so implementations must check
		// the flag before using the inventory.
		@Override
		public void onQueryInventoryFinished(PurchaseResult result, Inventory inventory) {
            AppUtils.logDebugObject(this, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                AppUtils.logDebugObject(this, "Failed to query inventory: " + result);
                onInventoryQueried(false, null);
                return;
            }

            AppUtils.logDebugObject(this, "Query inventory was successful.");

            onInventoryQueried(true, inventory);
		}
    };

    // Callback for when a purchase is finished
    PurchaseManager.PurchaseListener purchaseListener = new PurchaseManager.PurchaseListener() {
        // Copies the product id, payload, purchase state and response code out of the purchase and
        // result, so the subclass hook receives plain values; IabActivity.this is needed because
        // this listener method has the same name as the hook.
        @Override
        public void onPurchaseFinished(PurchaseResult result, Purchase purchase) {
            AppUtils.logDebugObject(this, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            String productId = purchase.getProductId();
            String payload = purchase.getDeveloperPayload();
            int status = purchase.getPurchaseState();
            boolean isSuccess = result.isSuccess();
            int errorCode = result.getResponse();
            
            IabActivity.this.onPurchaseFinished(purchase, status, productId, payload, isSuccess, errorCode);
        }
    };
    
    PurchaseManager.ConsumeListener consumeListener
    = new PurchaseManager.ConsumeListener(){
        // Forwards the purchase with only the success flag of the result and the purchase's
        // product id.
        @Override
        public void onConsumeFinished(Purchase purchase, PurchaseResult result) {
            AppUtils.logDebugObject(this, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;
            
            IabActivity.this.onConsumeFinished(purchase, result.isSuccess(), purchase.getProductId());
        }
    };
    
    PurchaseManager.ConsumeMultiListener consumeMultiListener
    = new PurchaseManager.ConsumeMultiListener(){
    	// Passes both lists through unchanged, leaving it to the subclass to pair each purchase
    	// with its result.
    	@Override
    	public void onConsumeMultiFinished(List<Purchase> purchases, List<PurchaseResult> results) {
    		if (helper == null) {
    			return;
    		}
    		
    		IabActivity.this.onConsumeMultiFinished(purchases, results);
    	}
    };
	
	//
	// Setup
	//
	public void setupHelper(String key) {
        // Create the helper with this context and the given key
        helper = new PurchaseManager(this, key);

        // enable debug logging
        if( AppUtils.isDebug() ){
        	helper.setDebugLogging(true);
        }
        
        // Start setup; the listener is called once setup completes.
        helper.startSetup(new PurchaseManager.SetupListener() {
            @Override
        	public void onSetupFinished(PurchaseResult result) {
                AppUtils.logDebugObject(this, "Setup finished.");

                // Both failure paths store false, so getSetupSuccessful returns true only when
                // setup succeeded while the helper was still present.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                	AppUtils.logDebugObject(this, "Problem setting up in-app billing: " + result);
                    setSetupSuccessful(false);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null){
                	setSetupSuccessful(false);
                	return;
                }

                // IAB is fully set up.
                setSetupSuccessful(true);
            }
        });
	}
	
    /**
     * The outcome arrives later through purchaseListener and onPurchaseFinished, not as a return
     * value.
     */
    public void launchPurchaseFlow(final String itemKey, final int code, final String payload) {
		helper.launchPurchaseFlow(this, itemKey, code, purchaseListener, payload);
	}
    
	/**
	 * Does nothing if the helper was never created or has been disposed; results arrive at
	 * onConsumeMultiFinished.
	 */
	public void consumeAsync(List<Purchase> list){
    	if (helper == null) {
    		return;
    	}

    	helper.consumeAsync(list, consumeMultiListener);
	}
	
	public abstract void onConsumeMultiFinished(List<Purchase> purchases, List<PurchaseResult> results);
	
    /**
     * Same null guard as the list version; the result arrives at onConsumeFinished.
     */
    public void consumeAsync(Purchase purchase) {
    	if (helper == null) {
    		return;
    	}

    	helper.consumeAsync(purchase, consumeListener);
    }
    
    public abstract void onPurchaseFinished(Purchase purchase, int status, String productId, String payload, boolean isSuccess, int errorCode);
    public abstract void onConsumeFinished(Purchase purchase, boolean isSuccess, String productId);
    public abstract void onInventoryQueried(boolean isSuccess, Inventory inventory);
    
	/**
	 * Results reach onInventoryQueried through queryInventoryListener.
	 */
	public void queryInventory(){
    	helper.queryInventoryAsync(queryInventoryListener);
	}
	

	public void setSetupSuccessful(boolean setupSuccessful) {
		AppUtils.logDebugObject((Object) this, "onServiceStartResult");
		this.setupSuccessful = setupSuccessful;
	}


	/**
	 * Returns the last value stored by setSetupSuccessful; disposeHelper does not reset it, so it
	 * can stay true after the helper is gone.
	 */
	public boolean getSetupSuccessful(){
		return this.setupSuccessful;
	}

	//
	// Activity
	//

	public void disposeHelper(){
		AppUtils.logDebugObject((Object) this, "unbindService:START");

    	// Setting the helper to null after dispose makes every listener ignore late callbacks and
    	// makes the consume methods and onActivityResult skip the helper; because of this check, a
    	// second call does nothing.
    	if(helper != null){
	    	helper.dispose();
	    	helper = null;
    	}

		AppUtils.logDebugObject((Object) this, "unbindService:END");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // helper オブジェクトがNULLの場合は、何もすることは無いのでスーパークラスに処理を依頼する
        if (helper == null){
        	super.onActivityResult(requestCode, resultCode, data);
        	return;
        }

        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so let the superclass handle it
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            AppUtils.logDebugObject((Object) this, "onActivityResult handled by IABUtil.");
        }
    }

	@Override
	protected void onDestroy(){
		// The superclass is destroyed first, and only then is the helper disposed.
		super.onDestroy();
		disposeHelper();
	}
}
