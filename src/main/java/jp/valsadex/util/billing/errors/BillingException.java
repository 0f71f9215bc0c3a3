/*
 * Checked exception for billing failures; callers must catch or declare it, optionally with a
 * detail message.
 */
package jp.valsadex.util.billing.errors;

public class BillingException extends Exception {
	public BillingException() {}
	public BillingException(String detailMessage) {
		super(detailMessage);
	}
}
