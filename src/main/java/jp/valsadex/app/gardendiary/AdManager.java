/*
 * Shows banner ads in a container view and runs a rewarded video ad for one activity, with a
 * placeholder image in the banner slot while no banner ad is loaded. create initializes the ads
 * SDK once per process, and createBanner then picks a placeholder, registers AdMob as a provider
 * and inserts an AdView. addBannerAndRefresh chooses a provider either at random or by a rotating
 * index kept in default SharedPreferences, and refreshBanner attaches a listener that swaps
 * between the placeholder and the ad view. For rewards, startRewardAd registers this object as the
 * video listener and forwards load, failure and close results to a RewardListener. The activity
 * has to forward its lifecycle through onResume, the pause methods and the destroy methods.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;

public class AdManager implements RewardedVideoAdListener {
	/**
	 * Placeholder drawables; showRandomBannerImage sets one of them on imageViewBanner each time
	 * createBanner runs.
	 */
	private static final int[] BANNER_IMAGES = new int[] {
			R.drawable.adbanner_dd,
			R.drawable.adbanner_ma,
			R.drawable.adbanner_kumatimer,
			R.drawable.adbanner_sj,
			R.drawable.adbanner_sc,
	};

	/**
	 * Static, so the SDK is initialized at most once per process across all AdManager instances.
	 */
	private static boolean sAdsInited = false;
	/**
	 * Only ever false here, so addBannerAndRefresh always takes the persisted rotation through
	 * getCountId instead of Math.random.
	 */
	private boolean mRandomized = false;
	private Activity mActivity;
	private int mContainerId;

	private RewardedVideoAd mRewardedVideoAd;
	private RewardListener mRewardListener;

	private boolean mIsLoaded = false;
	private View mAdContainer = null;
	private AdView mAdView = null;
	private String mAdMobUnitId = "";
	private String mRewardUnitId = "";
	private String mErrorString = "";
	private AdMobCallback mAdCallback = null;

	private com.google.android.gms.ads.InterstitialAd mInterstitialAd = null;

	private int mCountId = 1;
	private static final String KEY_COUNT_ID = "AdManager.count.id";

	// Returns the stored rotation index (wrapped to count) and advances it for the next call.
	private int getCountId(Context context, int count) {
		// Worked example with count 3: stored values 0, 1, 2 return 0, 1, 2; a stored 3 resets to
		// 0. With one provider it always returns 0 and stores 1. commit writes synchronously, so
		// the next call sees the advanced value.
		int ret = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_COUNT_ID, 0);
		if (ret >= count) {
			ret = 0;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(KEY_COUNT_ID, ret + 1);
		editor.commit();
		if (AppUtils.isDebug()) {
			AppUtils.logDebugRaw("AM", "KEY_COUNT_ID:" + ret + "/" + count);
		}
		return ret;
	}

	/**
	 * Set in onRewarded and read and cleared in onRewardedVideoAdClosed, so a reward earned in one
	 * showing decides only that showing's result.
	 */
	private boolean mRewarded = false;

	private enum AdProvider {
		AdMob
		,MAX
	}

	/**
	 * Filled in call order by setAdMobUnitId; each call appends another AdMob entry, which raises
	 * its share of the selection.
	 */
	private ArrayList<AdProvider> mProviders = new ArrayList<AdProvider>();
	
	AdManager() {
	}

	/**
	 * Only stores the activity and initializes the SDK; no banner or reward ad is requested yet.
	 */
	public static AdManager create(Activity activity) {
		AdManager ret = new AdManager();
		ret.mActivity = activity;
		ret.initAds(activity);
		return ret;
	}

	public static AdManager createForContainer(Activity activity, int containerId) {
		return createBanner(activity, containerId, false);
	}

	public static AdManager createBanner(Activity activity, int containerId, boolean includeFullScreen) {
		AdManager ret = AdManager.create(activity);
		ret.mContainerId = containerId;
		// A placeholder is chosen before any ad loads, so the slot shows an image until onAdLoaded
		// hides it.
		ret.showRandomBannerImage();
		// Has to run before addBanner, because addBannerAndRefresh returns without doing anything
		// while mProviders is empty.
		ret.setAdMobUnitId("YOUR_BANNER_AD_UNIT_ID");

        // The container is looked up in the activity's current layout, so the content view must
        // already be set.
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		ret.addBanner(activity, container, 0);
		return ret;
	}

	public static void initAds(Context activity) {
        String sAD_APP_ID = "YOUR_ADMOB_APP_ID";
		AdManager.initAdsWithAppId(activity, sAD_APP_ID);
	}

    public static void initAdsWithAppId(Context activity, String sAD_APP_ID) {
		// Skipped when already initialized or when the app id is null or empty; the flag is set
		// before the SDK call.
		if (!sAdsInited && (sAD_APP_ID != null) && !sAD_APP_ID.isEmpty()) {
			AdManager.sAdsInited = true;
			MobileAds.initialize(activity.getApplicationContext(), sAD_APP_ID);
		}
	}

	/**
	 * Each refresh installs a fresh listener, so mFirst starts again at true and a new ad request
	 * is made.
	 */
	private void setAdListener() {
		AdRequest adRequest = buildAdRequest();
		mAdView.setAdListener(new AdListener() {
			private boolean mFirst = true;

			// Only the four listed codes get text; any other code logs an empty string.
			private String getErrorString(int code) {
				String ret = "";
				switch (code) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					ret = "Internal error";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					ret = "Invalid request";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					ret = "Network Error";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					ret = "No fill";
					break;
				}
				return ret;
			}

			@Override
			public void onAdClosed() {
				AppUtils.logDebugObject(this, "onAdClosed");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				AppUtils.logDebugObject(this, "onAdFailedToLoad: " + getErrorString(errorCode));
                // The AdView stays GONE from setAdListener, so showing the placeholder keeps the
                // slot filled after a failed load.
                showBannerPlaceholder();
			}

			@Override
			public void onAdLeftApplication() {
				AppUtils.logDebugObject(this, "onAdLeftApplication");
			}

			@Override
			public void onAdOpened() {
				AppUtils.logDebugObject(this, "onAdOpened");
			}

			@Override
			public void onAdLoaded() {
				AppUtils.logDebugObject(this, "onAdLoaded");
                hideBannerPlaceholder();
				mAdView.setVisibility(View.VISIBLE);
				// The background colour is applied only on this listener's first successful load;
				// later loads leave it as set.
				if (mFirst) {
					mFirst = false;
					mAdView.setBackgroundColor(0xFF004038);
				}
			}
		});
		// Hidden before loading, so until an ad arrives only the placeholder is visible.
		mAdView.setVisibility(View.GONE);
		mAdView.loadAd(adRequest);
	}

	private AdRequest buildAdRequest() {
		// The listed devices are registered as test devices, so they receive test ads instead of
		// live ones.
		AdRequest ret = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("25ADC03E9CE56DABEC5545F7310F59D9")
				.addTestDevice("CD80FD6B9BC306F44A394F543309A550")
				.build();
		return ret;
	}

	private void showRandomBannerImage() {
		ImageView banner = (ImageView) mActivity.findViewById(R.id.imageViewBanner);
		// Does nothing when the layout has no imageViewBanner.
		if (null != banner) {
			int index = AppUtils.randomInt(BANNER_IMAGES.length);
			int id = AdManager.BANNER_IMAGES[index];
			banner.setImageResource(id);
		}
	}

	private void loadRewardAd() {
		// Does nothing until startRewardAd has created the rewarded video instance.
		if (null != mRewardedVideoAd) {
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("25ADC03E9CE56DABEC5545F7310F59D9");
            builder.addTestDevice("CD80FD6B9BC306F44A394F543309A550");
			mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", builder.build());
		}
	}

	public void refreshBanner() {
		// Does nothing until addBannerAndRefresh has created mAdView, and again after
		// destroyBanner.
		if (null != mAdView) {
			setAdListener();
		}
	}
	
	public void addBanner(Activity activity, ViewGroup container, int index) {
		addBannerAndRefresh(activity, container, index, true);
	}
	
	/**
	 * With refresh false the AdView is added but no ad is requested until refreshBanner is called.
	 */
	public void addBannerAndRefresh(Activity activity, ViewGroup container, int index, boolean refresh) {
		int size = mProviders.size();
		if (0 == size) {
			return;
		}
		int num = 0;
		{
			double d = Math.random();
			if (mRandomized) {
				// d is in [0, 1), so the truncated product lies in 0..size-1; for size 1 it is
				// always 0.
				num = (int) (d * size);
			} else {
				num = getCountId(activity, size);
			}
		}
		AdProvider provider = mProviders.get(num);
		switch (provider) {
		case AdMob:
		{
            if (AppUtils.isDebug()) {
                AppUtils.logDebugRaw("AM", "AdMob selected ----------------------------------------");
            }
            mAdView = new AdView(activity);
            mAdView.setAdUnitId(mAdMobUnitId);
			mAdView.setAdSize(AdSize.a);
			mAdContainer = mAdView;
			// Only a LinearLayout gets gravity set, placing the banner at the top and centred
			// horizontally.
			if (container instanceof LinearLayout) {
				((LinearLayout) container).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			}
			// index is the child position inside the container; createBanner passes 0, which puts
			// the banner first.
			container.addView(mAdContainer, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (refresh) {
				refreshBanner();
			}
		}
			break;
		}
	}

	public void setAdMobUnitId(String id) {
		mAdMobUnitId = id;
		mProviders.add(AdProvider.AdMob);
	}
	
	public static interface AdMobCallback {
	};

	public static interface RewardListener {
		public void onRewardStatus(RewardState status);
		public void onRewardFinished(RewardState status);
	}

	/**
	 * READY and NONE arrive through onRewardStatus after a load or a failed load; GET or NONE
	 * arrives through onRewardFinished when a showing ends.
	 */
	public static enum RewardState {
		NONE, GET, READY
	}

	/**
	 * Replaces any earlier listener; whether the video is ready is reported later and
	 * asynchronously through onRewardStatus.
	 */
	public void startRewardAd(RewardListener listener) {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mActivity);
		mRewardedVideoAd.setRewardedVideoAdListener(this);
		mRewardListener = listener;
		loadRewardAd();
	}

	void onResume() {
		if (null != mAdView) {
			mAdView.resume();
		}
		if (null != mRewardedVideoAd) {
			mRewardedVideoAd.resume(mActivity);
		}
	}

	void onStart() {
	}

	/**
	 * Banner and reward are paused by separate methods, so either can be paused on its own.
	 */
	void onPauseReward() {
		if (null != mRewardedVideoAd) {
			mRewardedVideoAd.pause(mActivity);
		}
	}
	void onPauseBanner() {
		if (null != mAdView) {
			mAdView.pause();
		}
	}

	void destroyBanner() {
		if (null != mAdView) {
			mAdView.destroy();
			// Cleared so that refreshBanner, onResume and onPauseBanner skip the destroyed view.
			mAdView = null;
		}
	}

	void destroyReward() {
		if (null != mRewardedVideoAd) {
			mRewardedVideoAd.destroy(mActivity);
		}
		mAdContainer = null;
	}

	public void hideBannerPlaceholder() {
		View imageView = mActivity.findViewById(R.id.imageViewBanner);
		if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
	}

	public void showBannerPlaceholder() {
		View imageView = mActivity.findViewById(R.id.imageViewBanner);
		if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
	}

	public boolean isRewardReady() {
		if (null != mRewardedVideoAd) {
			return mRewardedVideoAd.isLoaded();
		}
		return false;
	}

	public void showReward() {
		// When nothing is loaded the listener gets onRewardFinished(NONE) straight away instead of
		// any video callback.
		if ((null != mRewardedVideoAd) && mRewardedVideoAd.isLoaded()) {
			mRewardedVideoAd.show();
		} else {
			if (null != mRewardListener) {
				mRewardListener.onRewardFinished(RewardState.NONE);
			}
		}
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		AppUtils.logDebugRaw("AM", "ads: onRewarded: " + rewardItem.a() + " = " + rewardItem.b());
		mRewarded = true;
	}

	@Override
	public void onRewardedVideoAdClosed() {
		AppUtils.logDebugRaw("AM", "ads: onRewardedVideoAdClosed");
		// The next video is requested as soon as this one closes, so READY is reported again once
		// it loads.
		loadRewardAd();
		if (null != mRewardListener) {
			// Example: a video watched to its reward gives onRewarded then close, so GET; closing
			// it early gives NONE.
			mRewardListener.onRewardFinished(mRewarded ? AdManager.RewardState.GET : AdManager.RewardState.NONE);
			mRewarded = false;
		}
	}
	@Override
	public void onRewardedVideoAdFailedToLoad(int code) {
		AppUtils.logDebugRaw("AM", "ads: onRewardedVideoAdFailedToLoad:" + code);
		if (null != mRewardListener) {
			// A failed load is reported as status NONE, not as a finished showing.
			mRewardListener.onRewardStatus(AdManager.RewardState.NONE);
		}
	}
	@Override
	public void onRewardedVideoAdLeftApplication() {
		AppUtils.logDebugRaw("AM", "ads: onRewardedVideoAdLeftApplication");
	}
	@Override
	public void onRewardedVideoAdLoaded() {
		AppUtils.logDebugRaw("AM", "ads: onRewardedVideoAdLoaded");
		if (null != mRewardListener) {
			mRewardListener.onRewardStatus(AdManager.RewardState.READY);
		}
	}
	@Override
	public void onRewardedVideoAdOpened() {
		AppUtils.logDebugRaw("AM", "ads: onRewardedVideoAdOpened");
	}

	@Override
	public void onRewardedVideoCompleted() {
		AppUtils.logDebugRaw("AM", "ads: onRewardedVideoCompleted:");
	}

	@Override
	public void onRewardedVideoStarted() {
		AppUtils.logDebugRaw("AM", "ads: onRewardedVideoStarted");
	}
}
