// Stand-in for the in-app billing service (not rebuilt): a response code (0 = OK) and its message.
package jp.valsadex.inapp.data;

public class PurchaseResult {
	private final int response;
	private final String message;

	PurchaseResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == PurchaseManager.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "PurchaseResult: " + message + " (response " + response + ")";
	}
}
