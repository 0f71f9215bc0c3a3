/*
 * Runs the bar entrance screen, where the player picks a price tier and, optionally, a character
 * to call. updatePrice adds the tier price to the call fee to get totalPrice, which drives the
 * enabled state of the paid, free and ad buttons. Paid entry and ad entry both go through
 * enterBar, which records the sale, updates the bar and shows a loading dialog that has this
 * activity as its listener. The dialog's value callbacks then apply stress relief and open
 * BarSelectCharActivity; when that screen returns, this one finishes and hands back resultText as
 * a toast. The chosen price position is kept in preferences across pause and resume.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class BarEntranceActivity extends AdSupportActivity implements AdapterView.OnItemSelectedListener, MessageDialog.ResultListener, AdManager.RewardListener, ValueListener2
{
	/**
	 * Request code for BarSelectCharActivity, matched again in onActivityResult.
	 */
	private static final int RESULT_SELECT = 0;

	/**
	 * Preference key for the last payment spinner position; onPause writes it and onResume
	 * restores it.
	 */
	private static String KEY_OLD_PRICE_POS		= "bar.entrance.old_price_pos";

	/**
	 * Preference flag that is set when entry was paid for by a rewarded ad and cleared on every
	 * onCreate.
	 */
	private static String KEY_ENTER_BY_ADS		= "bar.entrance.enter_by_ads";

	private Spinner paymentSpinner, callSpinner;

	GameState gameData;
	BarManager talkMaster;

	/**
	 * Recomputed by updatePrice as the tier price plus any call fee; enterBar, applyStressDecrease
	 * and updateAdButton all read it.
	 */
	private long totalPrice = 0;

	/**
	 * Stays null until applyStressDecrease runs; only a non-null value makes onActivityResult
	 * return RESULT_OK with a toast.
	 */
	private String resultText = null;

	/**
	 * Set only by a granted ad reward so that the next enterBar records the sale without deducting
	 * gold; enterBar resets it after one use.
	 */
	private boolean skipSave = false;

	public static int getOldPricePos(Context context)
	{
		return AppUtils.getPrefInt(context, KEY_OLD_PRICE_POS, 0);
	}

	public static void setOldPricePos(Context context, int value)
	{
		AppUtils.putPrefInt(context, KEY_OLD_PRICE_POS, value);
	}

	public static boolean isEnterByAds(Context context)
	{
		return AppUtils.getPrefBoolean(context, KEY_ENTER_BY_ADS, false);
	}

	public static void setEnterByAds(Context context, boolean flag)
	{
		AppUtils.putPrefBoolean(context, KEY_ENTER_BY_ADS, flag);
	}

	/**
	 * バーの初期表示を行う
	 */
	private void initViews()
	{
	    gameData = GameState.getInstance(this);

		// マスター
		this.talkMaster = BarManager.getInstance(this);
		int talkId;
		// A recent visit uses the master's free-time lines and refills visitors only if none
		// remain; otherwise the bar is refreshed and the free-entry button is hidden.
		if (this.talkMaster.isBarRecentlyVisited())
		{
		    talkId = R.array.talk_master_entrance_free_time;

		    if (this.talkMaster.getVisitors().size() == 0)
		    {
		        this.talkMaster.refreshBar(this);
		    }
		}
		else
		{
            this.talkMaster.refreshBar(this);

	        findViewById(R.id.buttonEnterFree).setVisibility(View.GONE);

		    talkId = R.array.talk_master_entrance;
		}
		CharacterViews.setActivityCharImageTalk(this, R.drawable.image_dialog_master, talkId);

		// タイトル
		TitleBar.setTitleWithImage(this, String.format(getString(R.string.bar_title_format), this.talkMaster.getCongestionText(this)), R.drawable.button_icon_treat);
		TitleBar.hideMenu(this);

		// 手数料
		this.paymentSpinner = (Spinner)findViewById(R.id.spinnerPayment);

		// One entry per BarPrice in load order, so a spinner position indexes loadBarPrices
		// directly, which updatePrice relies on.
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<BarManager.BarPrice> barPriceTable = this.talkMaster.loadBarPrices(this);
		for( int i = 0; i < barPriceTable.size(); i++ )
		{
		    values.add(String.format(getString(R.string.bar_format_call_price), barPriceTable.get(i).name, AppUtils.formatNumber(barPriceTable.get(i).price)));
		}
		final ArrayAdapter<String> paymentAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_right, values);
		paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.paymentSpinner.setAdapter(paymentAdapter);
		this.paymentSpinner.setOnItemSelectedListener(this);

		// 呼び出し料
		this.callSpinner = (Spinner)findViewById(R.id.spinnerCall);

		ArrayList<PartyMember> characters = this.talkMaster.getActiveList();
		ArrayList<String> callValues = new ArrayList<String>();
		// Position 0 means no call, so the character at position p is getActiveList().get(p - 1);
		// updatePrice and enterBar both apply this offset.
		callValues.add(getString(R.string.bar_call_no_thank_you));
		for( PartyMember m : characters )
		{
		    callValues.add(String.format(getString(R.string.bar_format_call_price), m.name, AppUtils.formatNumber((long) m.getCallPrice())));
		}
		final ArrayAdapter<String> callAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_right, callValues);
		callAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.callSpinner.setAdapter(callAdapter);
		this.callSpinner.setOnItemSelectedListener(this);

		// With no active characters the call spinner is locked at position 0, so no call fee can
		// be added.
		if (characters.size() == 0)
		{
			this.callSpinner.setEnabled(false);
		}

		updatePrice();
    }

	private void showGoldSummary()
	{
	    // The next-bonus sentence is built only when the next threshold is positive; otherwise an
	    // empty string fills the second slot of the total-sales message.
	    GoldBarManager gve = GoldBarManager.getInstance(this);

	    long nextGold = gve.getNextGoldThreshold();
	    String nextAdd = "";
	    if (nextGold > 0)
	    {
	        String nextAddTemplate = AppUtils.randomStringArrayItem(this, R.array.talk_master_tell_next_add_type_format);

	        nextAdd = String.format(nextAddTemplate, AppUtils.formatNumber(nextGold), 
	                AppUtils.getStringArrayItem(this, R.array.talk_master_list_next_add_type, gve.getNextBonusType().ordinal()));
	    }

        String msg = AppUtils.randomStringArrayItem(this, R.array.talk_master_tell_sum_gold_format);

        msg = String.format(msg, AppUtils.formatNumber(gve.getTotalSales()), nextAdd);

        CharacterViews.setActivityMessage(this, msg);
	}

	private void enterBar()
	{
	    // Sales are counted on every entry, including ad entry, at the full totalPrice.
	    GoldBarManager.getInstance(this).addSales(this, this.totalPrice);

	    // 支払う計算
	    if (!this.skipSave)
	    {
	        gameData.consumeGold(this.totalPrice);
    		gameData.save(this);
    		TitleBar.refreshGoldText(this);
	    }
	    else
	    {
	        this.skipSave = false;
	    }

		this.talkMaster.markComeBarTime();

		// The call position is shifted by one, so position 0 passes -1 and position 2 passes
		// active index 1; a negative position means nothing is selected, and the call is skipped.
		int species = this.callSpinner.getSelectedItemPosition();
		if (species >= 0)
		{
			this.talkMaster.moveToBar(species - 1);
		}

		// Guarantees that exactly one INFO_MAN is among the visitors without adding duplicates.
		if (!this.talkMaster.hasNpcVisitor(PartyMember.NpcType.INFO_MAN))
		{
			this.talkMaster.addNpcVisitor(PartyMember.NpcType.INFO_MAN);
		}

		LoadingDialog waitDialog = new LoadingDialog();

        // Request code 0, with this activity as the listener; onValueSelected and onValueChanged
        // continue the flow from here.
        waitDialog.showWaitDialogRes(
                this,
                0,
                this,
                R.array.loading_save_title,
                R.array.loading_save_message,
                R.drawable.button_icon_treat);
	}

	private void enterByAd()
	{
	    // The confirm dialog uses request code 0, which onDialogResult maps to showing the reward
	    // on Yes; if no reward is ready, a notice is shown and the button is refreshed.
	    if (adManager != null && adManager.isRewardReady())
	    {
	        MessageDialog.createFromText(this, 0, this, getString(R.string.bar_dialog_enter_by_ad));
	    }
	    else
	    {
            MessageDialog.createCharacterFromText(
                    this, 0, null, getString(R.string.rule_manage_can_not_show_ad));

	        updateAdButton();
	    }
	}

	private void startFreeEntrance()
	{
	    // Free entry skips payment, sales, visit marking and stress relief, and goes straight to
	    // character selection.
	    openCharSelect();
	}

	private void openCharSelect()
	{
	    Intent intent = new Intent(this, BarSelectCharActivity.class);
	    startActivityForResult(intent, RESULT_SELECT);
	}

	private void applyStressDecrease()
	{
	    String newText = getString(R.string.bar_format_stress_decreased_header);

	    for (PartyMember member : gameData.characterStore.getAvailableCharacters())
	    {
	        // The ratio argument is totalPrice / 100 clamped to 0..100: 3000 gives 30, 15000 gives
	        // 100 and 50 gives 0.
	        int oldStress = (int)member.getStressPercent();

	        int stressDecrease = (int)member.getRatioParam(PartyMember.Param.MAX_STRESS,
	                AppUtils.clampInt((int)(totalPrice / 100L), 0, 100));

	        // The decrease is clamped to between 1 and MAX_STRESS, so every character loses at
	        // least one point even when the ratio is 0.
	        member.subtractParam(PartyMember.Param.STRESS,
	                AppUtils.clampInt(stressDecrease, 1, member.getParam(PartyMember.Param.MAX_STRESS)));

	        // Appends one before/after stress line per character to the header; the result is
	        // returned as the toast text when the screen finishes.
	        newText += String.format(getString(R.string.bar_format_stress_decreased),
	                member.name,
	                oldStress,
	                (int)member.getStressPercent());

	        GameState.getInstance(this).characterStore.saveCharacter(this, member);
	    }

	    resultText = newText;
	}

	private void updateAdButton()
	{
	    // The ad button is enabled only when a reward is ready and the total is at most 100000.
	    boolean enabled = adManager != null
	            && adManager.isRewardReady()
	            && this.totalPrice <= 100000L;

	    findViewById(R.id.buttonEnterByAds).setEnabled(enabled);
	}

	private void clearEnterByAds()
    {
        setEnterByAds(this, false);
    }

	public void updatePrice()
	{
		// The tier position indexes the freshly loaded price list; for example, a tier of 500 plus
		// a call fee of 1200 gives 1700.
		int pricePos = this.paymentSpinner.getSelectedItemPosition();
		ArrayList<BarManager.BarPrice> bpList = this.talkMaster.loadBarPrices(this);
		totalPrice = bpList.get(pricePos).price;

		boolean canFree = true;
		int species = this.callSpinner.getSelectedItemPosition();
		// Free entry is allowed only while no character is being called.
		if (species > 0)
		{
	        canFree = false;
	        ArrayList<PartyMember> members = this.talkMaster.getActiveList();
	        PartyMember member = members.get(species - 1);
	        this.totalPrice += member.getCallPrice();
		}

		findViewById(R.id.buttonEnterFree).setEnabled(canFree);

        ((TextView)findViewById(R.id.textViewPrice)).setText(
                String.format(getString(R.string.bar_format_price), AppUtils.formatNumber(this.totalPrice)));

        // Paid entry requires current gold of at least the total.
        boolean enabled = gameData.getGold() >= this.totalPrice;

        findViewById(R.id.buttonEnter).setEnabled(enabled);

        updateAdButton();
	}

    @Override
    public void onDialogResult(int requestCode, int which)
    {
        // Request code 0 is the ad-confirmation dialog opened by enterByAd.
        if (requestCode == 0 && which == R.id.buttonYes)
        {
            adManager.showReward();
        }
    }

	@Override
    public void onRewardFinished(AdManager.RewardState state)
    {
	    // Only a granted reward enters the bar; skipSave is set before enterBar so that the gold
	    // step is bypassed.
	    switch (state)
	    {
	    case GET:
	        this.skipSave = true;
	        setEnterByAds(this, true);
	        enterBar();
            break;
	    default:
	        break;
	    }

	    updateAdButton();
    }

	@Override
	public void onValueChanged(int value)
	{
	    // Value 0 from the loading dialog opens character selection.
	    if (value == 0)
	    {
	        openCharSelect();
	    }
	}

	@Override
	public void onValueSelected(int value)
	{
	    // Value 0 from the loading dialog applies stress relief and fills resultText.
	    if (value == 0)
	    {
	        applyStressDecrease();
	    }
	}

    @Override
    public void onRewardStatus(AdManager.RewardState state)
    {
        updateAdButton();
    }

	/**
     * 起動したActivityが終了したときにコールされる
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // If the game state is gone, for example after the process was recreated, the screen
        // closes instead of touching null data.
        if (!GameState.isInitialized())
        {
            finish();
            return;
        }

        switch (requestCode)
        {
        // バーから選択
        case RESULT_SELECT:
            // Any return from selection closes this screen; without resultText the RESULT_CANCELED
            // result set in onCreate remains.
            if (this.resultText != null)
            {
                Intent intent = new Intent();

                HomeActivity.putToastString(intent, this.resultText);

                setResult(RESULT_OK, intent);
            }

            finish();
            return;
        }
    }

	/**
	 * ボタン押下時にコールされる
	 */
    @Override
    public void onClick(View target)
    {
        if (!checkForeground())
        {
            return;
        }

        switch (target.getId())
        {
        case R.id.buttonEnter:  // 入店する
            enterBar();
            break;

        case R.id.buttonEnterByAds:
            enterByAd();
            break;

        case R.id.buttonEnterFree:  // 初回料金
            startFreeEntrance();
            break;

        case R.id.imageViewChar:    // マスター
            showGoldSummary();
            break;

        default:
            super.onClick(target);
            break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bar_entrance);

		// 戻るボタンで閉じたときはキャンセル扱いにする
		setResult(Activity.RESULT_CANCELED);

		if (!GameState.isInitialized())
        {
            finish();
            return;
        }

		initViews();

		// Cleared on each creation so that the flag only reflects an ad entry made during this
		// visit.
		clearEnterByAds();

		showAd(this);
	}

    @Override
    public void onItemSelected(AdapterView<?> target, View view, int position, long id)
    {
        switch (target.getId())
        {
        case R.id.spinnerCall:
        case R.id.spinnerPayment:
            updatePrice();
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> target)
    {

    }

	/**
	 * 画面がボタン操作やその他理由でスリープされるときにコールされる
	 */
	@Override
	protected void onPause()
	{
	    super.onPause();

	    // Saves the tier choice so it can be restored on resume.
	    setOldPricePos(this, this.paymentSpinner.getSelectedItemPosition());
	}

	/**
	 * アクティビティが実行状態に移行した直後に読み出されます。
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();

		TitleBar.refreshGoldText(this);

		// Restoring the position fires onItemSelected when it changes, which recomputes the price.
		this.paymentSpinner.setSelection(getOldPricePos(this));
	}
}
