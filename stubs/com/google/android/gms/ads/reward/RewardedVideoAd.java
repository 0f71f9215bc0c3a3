// Stand-in for the Google Mobile Ads SDK (not rebuilt): no video and no network. Loading reports
// loaded; showing reports a fully watched video (opened, started, rewarded, completed, closed).
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	/** One reward per watched video; the type and amount are set per ad unit in the real service. */
	static final String REWARD_TYPE = "reward";
	static final int REWARD_AMOUNT = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RewardedVideoAdListener mListener;
	private boolean mLoaded = false;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		mListener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				if (mListener != null) {
					mListener.onRewardedVideoAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/** A loaded video is used up and watched to its end. */
	public void show() {
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				RewardedVideoAdListener listener = mListener;
				if (listener == null) {
					return;
				}
				listener.onRewardedVideoAdOpened();
				listener.onRewardedVideoStarted();
				listener.onRewarded(new RewardItem(REWARD_TYPE, REWARD_AMOUNT));
				listener.onRewardedVideoCompleted();
				listener.onRewardedVideoAdClosed();
			}
		});
	}

	public void resume(Context context) {
	}

	public void pause(Context context) {
	}

	/** No further events are reported. */
	public void destroy(Context context) {
		mListener = null;
		mLoaded = false;
	}
}
