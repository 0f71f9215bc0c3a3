/*
 * Runs a three-second touch mini-game in a dialog for one MapObject, changing its hp, water and
 * milk in place. show must be called after construction; it builds the views that the touch and
 * timer code later use. The first touch-down on the icon starts a background thread that updates
 * the time bar and dismisses the dialog after about 3000 ms. Each move event lowers hp and water
 * and may raise milk, and the progress bars mirror those values. On dismissal the DismissCallback
 * gets the changed object and whether the game was cancelled before it began.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

//タッチゲーム
public class LoveTouchDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
		DialogInterface.OnShowListener, View.OnTouchListener {

	private ProgressBar progressHP;
	private ProgressBar progressST;
	private ProgressBar progressLove;
	private ProgressBar progressTime;
	private Dialog dialog;
	private DismissCallback callback;
	private Activity activity;
	
	/**
	 * started makes sure there is only one timer per dialog; cancelled is only set when the dialog
	 * is cancelled before the first touch.
	 */
	private boolean started = false; 
	private boolean cancelled = false;
	
	LoveTouchDialog(MapObject target) {
		this.state = target;
	};
	
	private View layoutView;
	
	//時間値
	private long elapsed;
	/**
	 * This Handler uses the looper of the thread that builds this object, so timeTick runs there
	 * and not on the timer thread.
	 */
	private Handler handler = new Handler();
	private Runnable timeTick = new Runnable() {
		@Override
		public void run() {
			progressTime.setProgress((int)elapsed);
		}
	};
	
	//保存値
	private MapObject state;
	private int touchCount;
	
	//タイマータスクを開始
	private void startTimer() {
		// 時間更新用タスク
		Thread timerThread = new Thread() {
			@Override
			public void run() {
				try {
					long startTime = AppUtils.currentTimeMillis(); //開始値
					elapsed = 0;
					do {
						// The loop stops once elapsed passes 3000, which matches the time bar's
						// maximum. The finally block dismisses the dialog even if the thread is
						// interrupted.
						elapsed = AppUtils.currentTimeMillis() - startTime;
						handler.post(timeTick);
						sleep(50);
					} while (elapsed <= 3000);
				} catch (InterruptedException e) {
					//無視
				} finally {
					dialog.dismiss();
				}
			}
		};		
		timerThread.start();
	}	
	
	
	private int moveCount = 0; //移動カウンタ(Ｎ回移動でＨＰ減らす) ⇒0にリセット
	private double pathLength = 0; //移動カウンタ(Ｎｐｘ移動でＳＴ減らす)　⇒余りを保存
	private double totalLength = 0; //移動距離の合計(ログ用)　リセットなし
	private float lastX;
	private float lastY;
	
	
	//タッチ処理 X,Yは移動の際の座標変換
	private void handleTouchMove(float x, float y) {
		//ＨＰ　回数カウント
		moveCount++;
		touchCount++;
		//ＳＴ　長さカウント
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		double length =Math.sqrt(dx * dx + dy * dy);
		pathLength += length;
		totalLength += length;
		// Only whole multiples of parStress reduce stamina, and the remainder carries into the
		// next move. For example, with parStress 50 and pathLength 120, dispSt is 2 and pathLength
		// becomes 20. parStress must not be zero.
		double leftLength = pathLength % state.data.parStress;
		double dispLength = pathLength - leftLength;
		int dispSt = (int)(dispLength / state.data.parStress);
		
		// Stamina drops by 1 for every parHp moves, e.g. with a value of 5 the fifth move
		// gives dispHp 1. The count is reduced to its remainder at the end. parHp must not
		// be zero.
		int dispHp = (moveCount - (moveCount %state.data.parHp)) / state.data.parHp;
		
		// Love rises by 1 only when touchCount is an exact multiple of parLove, which must
		// not be zero.
		int dispLove = ((touchCount % state.data.parLove) == 0)? 1:0;
		// hp never drops below 1 here: with hp 3 and dispHp 5 it becomes 1. water and milk are
		// held to 0..100, the maximum of their bars.
		state.hp = AppUtils.clampInt(state.hp - dispHp, 1, state.data.maxHp);
		state.water = AppUtils.clampInt(state.water - dispSt, 0, 100);
		state.milk = AppUtils.clampInt(state.milk + dispLove, 0, 100);
		
		//各パラメーターの進捗を表示(進捗バー)
		progressHP.setProgress(state.hp);
		progressST.setProgress(state.water);
		progressLove.setProgress(state.milk);		
		
		AppUtils.logDebugObject(this, "doTouching: length = " + pathLength + " count =" + moveCount);
		AppUtils.logDebugObject(this, "doTouching: lengths= " + totalLength + " counts=" + touchCount);
		//後処理
		moveCount = moveCount % state.data.parHp;
		pathLength = leftLength;
		lastX = x;
		lastY = y;		
		
	}

	public void show(Activity activity, DismissCallback callback) {
		//----------------------------------------
		// ダイアログ表示
		//----------------------------------------
		//コールバックと親
		this.callback = callback;
		this.activity = activity;
		//ダイアログ生成
		this.dialog = new Dialog(activity, R.style.CustomTheme_Dialog);

		//表示するレイアウトを読み込む
		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutView = factory.inflate(R.layout.love_touch, null);

		//タイトルを表示しない
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.addContentView(layoutView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		//ダイアログの内容ードローアブル指定
		ImageView imageViewObject = (ImageView) layoutView.findViewById(R.id.imageViewObject);
		// The bitmap is a square whose side is the intrinsic width of obj000_0, and the icon for
		// typeId and the two genes is drawn into it.
		int sz = (activity.getResources().getDrawable(R.drawable.obj000_0)).getIntrinsicWidth();
		Bitmap bm2 = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
		Rect rectDest2 = new Rect(0, 0, sz, sz);
		Canvas canvas2 = new Canvas(bm2);
		IconSheet.getInstance(activity).drawIcon(canvas2, state.typeId, rectDest2,
				state.geneA, state.geneB);
		imageViewObject.setImageBitmap(bm2);

		imageViewObject.setFocusableInTouchMode(true);
		// Only touches on this image drive the game.
		imageViewObject.setOnTouchListener(this);

		//プログレスバーをセッティング(HP,ST,LOVEの割合)
		progressHP = (ProgressBar) layoutView.findViewById(R.id.progressBarHP);
		progressHP.setMax(state.data.maxHp);
		progressHP.setProgress(state.hp);
		progressST = (ProgressBar) layoutView.findViewById(R.id.progressBarST);
		progressST.setMax(100);
		progressST.setProgress(state.water);
		progressLove = (ProgressBar) layoutView.findViewById(R.id.progressBarLove);
		progressLove.setMax(100);
		progressLove.setProgress(state.milk);
		progressTime = (ProgressBar) layoutView.findViewById(R.id.progressBarTime);
		progressTime.setMax(3000);
		
		//開始を短く表示
		AppUtils.showToastCentered(activity, R.string.garden_love_touch_start,
				 Toast.LENGTH_SHORT);
		
		//終了時のイベントを処理
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);

		//画面幅
        double screenWidth = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams dialogWindowParams = dialog.getWindow().getAttributes();
        // For example, a 1080 px wide screen gives a dialog 1026 px wide.
        dialogWindowParams.width = (int)(screenWidth * 0.95);
        dialog.getWindow().setAttributes(dialogWindowParams);

        dialog.setOwnerActivity(activity);
        dialog.setOnShowListener(this);
        //表示！
		dialog.show();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		AppUtils.logDebugObject(this, "onCancel");
		// A cancel after the game has started still dismisses the dialog, but the callback then
		// reports cancelled false, so the changes count.
		if (!started){
			//まだしてない
			cancelled = true;
		}
	}

	/**
	 * This runs both after the timer's dismiss and after a cancel. The callback gets the same
	 * MapObject given to the constructor, with whatever changes the moves made.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		//コールバック
		if ( callback != null)
			callback.onResult(state, cancelled);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		//アニメーションスタート
		ImageView imageViewObject = (ImageView)layoutView.findViewById(R.id.imageViewObject);
		// The love animation is set as the image's background and started only once the dialog is
		// visible.
		imageViewObject.setBackgroundResource(R.drawable.animation_love);
		AnimationDrawable animStop = (AnimationDrawable)(imageViewObject.getBackground());		
		animStop.start(); 
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//押し下げで開始⇒タイマー開始
		int action = event.getAction() & MotionEvent.ACTION_MASK; //ポインタIDを削除
		float x = event.getX();
		float y = event.getY();
		AppUtils.logDebugObject(this, "x,y,code:" + x + "," + y + "," + action);
		switch (action) {
			// Returning true for ACTION_DOWN is what lets this view receive the later MOVE events.
			// A second touch-down only sets a new reference point and does not start another
			// timer.
			case MotionEvent.ACTION_DOWN:
				//押し下げ
				if ( !started) {
					started = true;
					startTimer();
				}
				//基準点
				lastX = x;
				lastY = y;
				return true;

			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				handleTouchMove(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				// Cancel is consumed without changes; other actions return false and are not
				// handled.
				return true;
			default:
				return false;
		}
		return true;
	}

	//ダイアログ終了時のコールバック
	interface DismissCallback {
		/**
		 * target is the object passed to the constructor, already changed, and cancelled is true
		 * only if no touch-down happened before the cancel.
		 */
		void onResult(MapObject target, boolean cancelled);
	}
}
