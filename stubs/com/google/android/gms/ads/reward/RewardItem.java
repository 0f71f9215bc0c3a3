// Stand-in for the Google Mobile Ads SDK (not rebuilt): a reward's type (a) and amount (b).
package com.google.android.gms.ads.reward;

public class RewardItem {
	private final String mType;
	private final int mAmount;

	RewardItem(String type, int amount) {
		mType = type;
		mAmount = amount;
	}

	/** type */
	public String a() {
		return mType;
	}

	/** amount */
	public int b() {
		return mAmount;
	}
}
