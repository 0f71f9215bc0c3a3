// Stand-in for the Google Mobile Ads SDK (not rebuilt): only the banner size AdManager uses (field a).
package com.google.android.gms.ads;

public class AdSize {
	/** The standard banner, 320 x 50 dp. */
	public static final AdSize a = new AdSize(320, 50);

	final int widthDp;
	final int heightDp;

	private AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
