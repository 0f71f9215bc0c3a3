// Stand-in for the Google Mobile Ads SDK (not rebuilt): a banner is a plain framed "AD" placeholder,
// and loading reports loaded without any network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final TextView mLabel;
	private AdListener mAdListener;
	private boolean mDestroyed = false;

	public AdView(Context context) {
		super(context);
		mLabel = new TextView(context);
		mLabel.setText("AD");
		mLabel.setTextColor(Color.WHITE);
		mLabel.setBackgroundColor(0xFF606060);
		mLabel.setGravity(Gravity.CENTER);
		addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdUnitId(String adUnitId) {
		// Any id is taken; nothing is fetched.
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		mLabel.setMinimumWidth((int) (adSize.widthDp * density));
		mLabel.setMinimumHeight((int) (adSize.heightDp * density));
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/** Reports the placeholder as loaded on the main thread, as a filled request would. */
	public void loadAd(AdRequest request) {
		final AdListener listener = mAdListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed && (listener != null)) {
					listener.onAdLoaded();
				}
			}
		});
	}

	/** The placeholder has nothing running. */
	public void pause() {
	}

	public void resume() {
	}

	/** No further events are reported. */
	public void destroy() {
		mDestroyed = true;
		mAdListener = null;
	}
}
