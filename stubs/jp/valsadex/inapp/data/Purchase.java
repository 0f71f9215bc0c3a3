// Stand-in for the in-app billing service (not rebuilt): one purchase attempt of a product (sku).
package jp.valsadex.inapp.data;

public class Purchase {
	public static final int STATE_PURCHASED = 0;
	public static final int STATE_CANCELED = 1;

	private final String sku;
	private final String developerPayload;
	private final int purchaseState;

	Purchase(String sku, String developerPayload, int purchaseState) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.purchaseState = purchaseState;
	}

	public String getProductId() {
		return sku;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku + " state " + purchaseState;
	}
}
