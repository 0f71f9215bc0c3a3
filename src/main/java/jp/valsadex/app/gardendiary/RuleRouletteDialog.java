/*
 * Shows a rule lottery that cannot be cancelled while spinning. showRoulette must be called first,
 * since it inflates contentView, which every other method uses. It hides the buttons, shows the
 * ticket count, sizes the window to 95% of screen width and starts RuleRouletteView. When the view
 * returns a card through onResult, the card is saved, one lottery ticket is removed, the count is
 * refreshed and the listener is told. The dialog then becomes cancelable and its Continue and Back
 * buttons reappear. Continue spins again and Back dismisses.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;

/**
 * ルーレット表示ダイアログ
 *
 */
public class RuleRouletteDialog extends Dialog implements View.OnClickListener, RuleRouletteView.RouletteCallback {

	/** コールバック */
	private OnFinishListener callback;

	/** コンテント表示獲得用 */
	View contentView;
	
	/** ルーレット */
	RuleRouletteView rouletteView;

	/** Context */
	Context appContext;

	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 * @param themeResId スタイルの指定
	 */
	public RuleRouletteDialog(Context context, int themeResId) {
		super(context, themeResId);
		// Ticket counts, strings and saving use the application context; the activity passed to
		// showRoulette is only the owner.
		appContext = context.getApplicationContext();
	}

	/**
	 * 数量の表示
	 *
	 */
	private void updateTicketCount() {
		String format = AppUtils.formatIntResource(appContext, R.string.rule_roulette_ticket_format, GameState.getInstance(appContext).getItemWarehouse().countOfType(ItemId.TICKET_OF_RULE_LOTTERY));
		TextView text = (TextView) contentView.findViewById(R.id.textViewTicketNum);
		text.setText(format);
	}

	/**
	 * 表示切替
	 *
	 * @param visibility 表示状態
	 */
	private void setButtonsVisibility(int visibility) {
		contentView.findViewById(R.id.buttonContinue).setVisibility(visibility);
		// Continue is shown with the others but is enabled only while at least one lottery ticket
		// remains. That check is the only guard against spinning with no ticket.
		contentView.findViewById(R.id.buttonContinue).setEnabled(GameState.getInstance(appContext).itemWarehouse.countOfType(ItemId.TICKET_OF_RULE_LOTTERY) > 0);

		contentView.findViewById(R.id.buttonBack).setVisibility(visibility);
	}

	/**
	 * 結果反映
	 *
	 * @param card ルールカード
	 */
	private void applyResult(RuleCard card) {
		// The card is saved before the ticket is removed, and the listener runs only after both
		// steps.
		RuleDatabase.saveRule(appContext, card);

		// 新しいカードの名前に切替
		TextView text = (TextView) contentView.findViewById(R.id.textViewDescription);
		text.setText(card.getName(appContext));

		// 「外れ」の場合含めてアイテムは消費してもらう
		GameState.getInstance(appContext).itemWarehouse.removeItemsOfType(ItemId.TICKET_OF_RULE_LOTTERY, 1);

		// チケット表示更新
		updateTicketCount();

		// コールバック
		if (callback != null) {
			callback.onFinished();
		}
	}

	/**
	 * ダイアログを表示
	 *
	 * @param activity Activity
	 * @param callback コールバック
	 */
	public void showRoulette(Activity activity, OnFinishListener callback) {
		this.callback = callback;

		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the dialog attaches it with addContentView just below.
		contentView = inflater.inflate(R.layout.rule_roulette, null);

		// ルーレットの設定
		this.rouletteView = (RuleRouletteView) contentView.findViewById(R.id.viewRoulette);
		this.rouletteView.setCallback(this);

		// コンテントを貼り付け
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// キャンセル不可
		this.setCancelable(false);

		// ボタン判定
		contentView.findViewById(R.id.buttonContinue).setOnClickListener(this);
		contentView.findViewById(R.id.buttonBack).setOnClickListener(this);

		// ボタンを消しておく
		setButtonsVisibility(View.INVISIBLE);

		// チケット数の表示
		updateTicketCount();

		// ウィンドウの幅取得
		DisplayMetrics metrics = this.appContext.getResources().getDisplayMetrics();

		// ダイアログの幅をあらかじめ 95% に設定
		WindowManager.LayoutParams win_params = getWindow().getAttributes();
		double width = metrics.widthPixels;
		// Example: a 1080-pixel-wide screen gives a dialog 1026 pixels wide.
		win_params.width = (int)(width * 0.95);
		getWindow().setAttributes(win_params);

		// owner activity のセット
		this.setOwnerActivity(activity);

		// 表示
		this.show();

		// Starts the spin only after show(), so the animation runs in a visible window.
		rouletteView.start(this.appContext);
	}

	@Override
	public void onResult(RuleCard card) {
		// The dialog is cancelable only between a result and the next spin; Continue sets it back
		// to false.
		this.setCancelable(true);

		this.applyResult(card);

		// ボタン表示
		setButtonsVisibility(View.VISIBLE);
	}

	/**
	 * OnClickListenerを実装（もう一回・戻るボタン押した時の処理）
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Continue does not check tickets itself; it relies on setButtonsVisibility having
			// disabled it when none remain.
			case R.id.buttonContinue:
				// もう一回
				setCancelable(false);
				setButtonsVisibility(View.INVISIBLE);

				// 開始メッセージ表示
				TextView text = (TextView) contentView.findViewById(R.id.textViewDescription);
				text.setText(appContext.getText(R.string.rule_roulette_start_message));

				rouletteView.start(this.appContext);
				break;
			case R.id.buttonBack:
				// 戻る
				this.dismiss();
				break;
		}
	}
	
	/**
	 * ダイアログ終了時のコールバック
	 * 
	 */
	interface OnFinishListener {
		/**
		 * ダイアログ終了時のコールバック
		 */
		void onFinished();
	}
}
