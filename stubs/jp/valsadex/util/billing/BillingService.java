// Stand-in for the legacy in-app billing service (not rebuilt): it binds nothing, so there is nothing to unbind.
package jp.valsadex.util.billing;

public class BillingService {
	public void unbind() {
	}
}
