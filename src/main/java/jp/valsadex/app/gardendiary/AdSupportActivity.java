/*
 * Base activity that owns one AdManager for banner and reward ads and forwards lifecycle events to
 * it. The manager is created lazily: showAd makes it for reward ads, and updateAdVisibility makes
 * it for a banner container when the user is not ad-free. The pause, resume and destroy overrides
 * act only once it exists, and pause and resume also skip it while ad-free.
 */
package jp.valsadex.app.gardendiary;

import android.view.View;

public class AdSupportActivity extends CheckableForegroundActivity {
	protected AdManager adManager = null;
	protected int adViewId = 0;

	protected void showAd(AdManager.RewardListener adConfig) {
		// Reuses any manager already made, including one created by updateAdVisibility for a
		// banner.
		if (adManager == null) {
			adManager = AdManager.create(this);
		}
		adManager.startRewardAd(adConfig);
	}

	protected void updateAdVisibility(int viewId)
	{
		// Stores the container id, shows the container when ads apply and hides it with GONE when
		// ad-free; any exception is swallowed so this step can never stop the screen.
		try {
			adViewId = viewId;

			boolean isAdFree = AdFreeManager.getInstance(this).isAdFree();

			if (!isAdFree && (adManager == null)) {
				adManager = AdManager.createForContainer(this, adViewId);
			}

			boolean isVisible = !isAdFree;
			int vis = isVisible ? View.VISIBLE : View.GONE;
			View v = findViewById(viewId);
			if (v != null) {
				v.setVisibility(vis);
			}
		} catch (Exception ex) {
			//止まったら困る
		}
	}

	//ライフサイクルメソッド
	@Override
	protected void onDestroy()
	{
		AppUtils.logDebugObject(this, "onDestroy >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		if (adManager != null) adManager.destroyBanner();

		super.onDestroy();

		//リワード広告の破棄
		if (adManager != null) adManager.destroyReward();
	}

	@Override
	protected void onPause()
	{
		AppUtils.logDebugObject(this, "onPause >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		boolean isFullVersion = AdFreeManager.getInstance(this).isAdFree();

		if (adManager != null && !isFullVersion) adManager.onPauseReward();
		super.onPause();

		if (adManager != null && !isFullVersion) adManager.onPauseBanner();
	}

	@Override
	protected void onResume()
	{
		AdFreeManager adMgr = AdFreeManager.getInstance(this);
		boolean isFullVersion = adMgr.isAdFree();
		// The ad-free end dialog appears whenever hasExpiredFlag is true at resume, before the ad
		// manager resumes.
		if (adMgr.hasExpiredFlag()) {
			MessageDialog.createCharacterFromResourceWithImage(this, 0, null, R.string.adfree_end, R.drawable.image_dialog_marchant);
		}

		if (adManager != null && !isFullVersion) adManager.onResume();
		super.onResume();

		if (adManager != null && !isFullVersion) adManager.onStart();
	}
}
