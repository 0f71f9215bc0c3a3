/*
 * Draws a horizontally scrolling strip of 10 randomly drawn rule cards and lets one tap stop it on
 * a card. `start` fills the cards and starts a background thread that sleeps `frameDelay` ms and
 * posts `frameRunnable` to the view's handler, which advances the scroll in the `ROULETTE` state
 * and requests a redraw. A touch release calls `stopSpin`, which picks the card under the view
 * center, centers the strip on it and switches to `GETTING`, where `onDraw` drops the other cards
 * and scales the chosen one through `spinSpeeds`. Once the drop and the scale table are both done,
 * the state becomes `WAIT`, the callback receives the card, and a highlight animation loops.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 行動ルールのルーレットビュー
 *
 */
public class RuleRouletteView extends View {

	/**
	 * ルーレット処理状態
	 */
	enum RouletteState {
		/**
		 * ルーレット中
		 */
		ROULETTE,
		
		/**
		 * 取得中（スピン）
		 */
		GETTING,
		
		/**
		 * 結果表示
		 */
		WAIT,
		
		/**
		 * Not used as a drawing state; `onDraw` ignores it.
		 */
		MAX,
	}
	

	/**
	 * スピン中の選択項目の拡大率表
	 */
	private static final float spinSpeeds[] = {
		0.5f,
		0.8f,
		1.3f,
		2.0f,
		2.2f,
		2.3f,
		2.35f,
		2.375f,
		2.375f,
		2.375f,
		2.375f,
		2.35f,
		2.3f,
		2.3f,
		2.2f,
		2.0f,
		1.3f,
		0.8f,
		1.0f,
		1.5f,
		1.5f,
		1.25f,
	};
	
	/**
	 * Receives the chosen card once, when the spin animation ends.
	 */
	interface RouletteCallback {
		/**
		 * ルーレットを止めて結果が出た段階で呼び出される
		 * @param item
		 */
		void onResult(RuleCard item);
	}

	private Context context = null;
	/**
	 * Changed only on the UI thread: by `start`, `stopSpin` and `drawSpinning`.
	 */
	private RouletteState state = RouletteState.ROULETTE;
	/**
	 * 各ルールの背景イメージ
	 */
	private RuleCardRenderer renderer;
	/**
	 * `bitmaps[i]` is the rendered image of `items.get(i)`, and `itemRects[i]` is where that card
	 * sits on the strip.
	 */
	private Bitmap bitmaps[] = new Bitmap[10];
	/**
	 * 表示されるアイテムのリスト
	 */
	private ArrayList<RuleCard> items = new ArrayList<RuleCard>();
	/** 各面が描画表示される座標 */
	private Rect itemRects[] = new Rect[10];
	/**	表示範囲 */
	private Rect viewRect = new Rect();
	
	/**
	 * Left edge of the visible window on the strip, in view pixels; it wraps to 0 at `totalWidth`
	 * and can go negative after `stopSpin` centers the first card.
	 */
	private int scrollX  = 0;
	/** どの座標のアイテムのイメージから描画範囲を取り出すか */
	private Rect srcRect = new Rect();
	/** イメージをキャンバスのどの範囲に転送描画するか */
	private Rect dstRect = new Rect();
	private Paint paint = new Paint();
	
	private PorterDuffXfermode srcXfermode =
			new PorterDuffXfermode(PorterDuff.Mode.SRC);
	
	/** 選択しているアイテム */
	private RuleCard selectedItem = null;

	/** スクロールの間隔 [ms] */
	private int frameDelay = 20;
	private int viewWidth;
	private int viewHeight;
	private int itemWidth;
	private int itemHeight;
	private int scrollStep;
	private int totalWidth;
	private float scale;

	/**
	 * スピン中のイージングフレーム数
	 * 停止中のフレーム数
	 */
	private int frameCount = 0;
	
	/** スピンする際に落下する距離 */
	private float dropOffset;

	
	/**
	 * 停止中の表示範囲
	 */
	private Rect stopRect = new Rect();
	private Rect wrapRect = new Rect();
	/**
	 * Set when the view leaves its window; the frame thread checks it before each sleep and then
	 * exits.
	 */
	private boolean stopped = false;
	/**
	 * Created on the thread that builds the view, so posted frames run there and can touch state
	 * and call `invalidate`.
	 */
	private Handler handler = new Handler();

	/**
	 * Created at most once per view; a second `start` reuses the running thread.
	 */
	private Thread spinThread = null;
	private RouletteCallback callback;
	/**
	 * Index into `spinSpeeds` for the current scale of the chosen card; it reaching the last index
	 * marks the end of the spin.
	 */
	private int speedIndex = 0;

	/**
	 * False while the strip is rolling, so a touch release stops it; true afterwards, so later
	 * touches go to the default handler.
	 */
	private boolean touchEnabled = true;

	private Rect tmpRect = new Rect();
	
	
	public RuleRouletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImages(context);
	}
	public RuleRouletteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initImages(context);
	}


	/**
	 * 次のスクロール座標を求める。端に来ているなら先頭に戻る。
	 */
	private void advanceScroll() {
		// Synchronized so the scroll position and `viewRect` change together.
		synchronized (this) {
			scrollX += scrollStep;
			if (scrollX  >= totalWidth) {
				scrollX  = 0;
			}
			viewRect.set(scrollX , 0, scrollX  + viewWidth, viewHeight);
		}
	}


	/**
	 * アイテムを描画する
	 * @param canvas
	 */
	private void drawItems(Canvas canvas) {
		// Each card's destination is its strip position minus `scrollX`, with two wrap-around
		// cases handled so the strip appears endless.
		for (int i = 0; i < 10; ++i) {
			if (!isItemVisible(i)) continue;
			
			//画面端に次の画面をつなげる場合に dstRect.leftがマイナス値となる
			int left = itemRects[i].left - scrollX ;
			int width = itemWidth;

			// A card left of the window either wraps in after the strip's end or is clipped at the
			// left edge. Example with `totalWidth` 2000, `itemWidth` 100 and `scrollX` 1800: card
			// 0 at 0..100 does not intersect, so it is drawn at 2000-1800+0 = 200. A card
			// overlapping the left edge is cropped by `(scrollX-left)*scale` bitmap pixels and
			// drawn from 0.
			if (left < 0) {
				//矩形の重なりチェック
				if (!Rect.intersects(viewRect, itemRects[i])) {
					//重なっていない
					left = totalWidth - scrollX  + itemRects[i].left;
				} else if (scrollX  >= 0) {
					//重なっている
					//左端にあるアイテムの場合は
					//bitmapとdstRectで幅が異なる
					srcRect.set(
							(int)((scrollX  - itemRects[i].left) * scale),
							0,
							bitmaps[i].getWidth(),
							bitmaps[i].getHeight());
					
					left = 0;
					width = itemWidth - (scrollX  - itemRects[i].left);
				}
			} else if (scrollX  < 0) {
				if (itemRects[i].right >= totalWidth + scrollX ) {
					//画面右端にはみ出た部分を描画する場合
					width = Math.min(itemWidth, itemRects[i].right - (totalWidth + scrollX ));
					srcRect.set(
							(int)((itemWidth - width) * scale),
							0,
							bitmaps[i].getWidth(),
							bitmaps[i].getHeight());
					
					left = Math.max(0, itemRects[i].left - (totalWidth + scrollX ));
				}
			}

			//ルーレット停止後の選択項目は落下させない
			float drop = dropOffset;
			// After the stop, every card except the chosen one falls by `dropOffset`.
			if (state != RouletteState.ROULETTE
					&& selectedItem == items.get(i)) {
				drop = 0;
			}

			//落下して画面外に出た面は描画しない
			if (drop < viewHeight) {
				// Cards that have dropped a full view height are skipped. Since `dropOffset` stays
				// above `viewHeight` once `WAIT` begins, only the chosen card is drawn there.
				int height = itemRects[i].height();
				int top = itemRects[i].top;
				if (state != RouletteState.ROULETTE) {
					if (drop == 0) {
						//選択項目は拡大率に合わせて大きさを変える
						width = itemWidth;
						height = itemHeight;
						// The chosen card is scaled by the current table entry and kept centered
						// on its slot, e.g. entry 2.0 with a 100x200 slot draws 200x400 shifted 50
						// left and 100 up.
						width *= spinSpeeds[speedIndex];
						height *= spinSpeeds[speedIndex];
					
						//中央に表示するための位置計算
						left += itemWidth / 2 - width / 2;
						top += itemHeight / 2 - height / 2;
					}
				}
				// The strip's vertical position is offset by the drop; the destination may differ
				// in size from `srcRect`, so the bitmap is stretched to fit.
				dstRect.set(left, (int)(top + drop), left + width, (int)(top + height + drop));

				canvas.drawBitmap(bitmaps[i], srcRect, dstRect, paint);
				
				//選択中の項目の場合は
				//選択がわかるようにフレームを付ける
				Bitmap bmp = null;
				// The selection frame is drawn on the chosen card until the scale table reaches
				// its last entry. After that, in `WAIT`, highlight frames are drawn while
				// `frameCount` is below the renderer's highlight count.
				if (selectedItem == items.get(i)
						&& speedIndex != spinSpeeds.length - 1)
				{
					bmp = renderer.getSelectFrameBitmap();
					canvas.drawBitmap(bmp, srcRect, dstRect, paint);
				} else
				if (state == RouletteState.WAIT
						&& frameCount < renderer.getHighlightCount()) {
					bmp = renderer.getHighlightBitmap(frameCount % renderer.getHighlightCount());
					canvas.drawBitmap(bmp, srcRect, dstRect, paint);
				}				
			}

			//ソース範囲を元に戻す
			srcRect.set(0, 0, bitmaps[i].getWidth(), bitmaps[i].getHeight());
		}
	}


	/**
	 * Visible if the card meets the window directly, or if it meets the part of the window that
	 * wraps past the strip's end (mapped to the start) or before its start (mapped to the end).
	 */
	private boolean isItemVisible(int i) {
		Rect item = itemRects[i];
		
		//画面内
		if (Rect.intersects(viewRect, item)) {
			return true;
		}

		//画面外にはみ出ている場合
		// [      端 ] 先頭用
		//[       端 ]  末尾用（エリアに戻っている）
		int endOver = viewRect.left + viewWidth - totalWidth;
		// Example: window 1800..2280 on a 2000-wide strip gives `endOver` 280, so cards
		// intersecting 0..280 also count as visible.
		if (endOver >= 0) {
			tmpRect.set(0, 0, endOver, viewHeight);
			if (Rect.intersects(tmpRect, item)) {
				return true;
			}
		}

		//表示範囲左
		if (viewRect.left < 0) {
			// Example: `viewRect.left` -190 checks the strip's last 190 pixels, 1810..2000.
			tmpRect.set(totalWidth + viewRect.left, 0, totalWidth, viewHeight);
			if (Rect.intersects(tmpRect, item)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * ランダムにルールを取得する
	 */
	private void loadItems() {
		items.clear();
		
		// Each of the 10 slots draws a random rule and renders it; `srcRect` is left covering a
		// full card image.
		for (int i = 0; i < 10; ++i) {
			items.add(RuleManager.randomRule(context, false));
			//アイテムのリストから背景を生成する
			bitmaps[i] = renderer.render(items.get(i));
			srcRect.set(0, 0, bitmaps[i].getWidth(), bitmaps[i].getHeight());
		}
	}
	
	
	private void initImages(Context context) {
		try {
			context = context.getApplicationContext();

			//ルールカードのレンダラーを生成する
			renderer = new RuleCardRenderer(context);
		} catch (Exception e) {
		}
	}


	/**
	 * スロットが回っている最中の表現
	 * @param canvas
	 */
	private void drawSpinning(Canvas canvas) {
		// `dropOffset` grows by 1.5 times the frame number, so it accelerates: starting from -20,
		// after n frames it equals -20 + 0.75·n·(n+1).
		++frameCount;
		//じょじょに加速
		dropOffset += frameCount * 1.5f;
		
		drawItems(canvas);

		// The frame is drawn before the index advances; `spinSpeeds` holds 22 entries, so the
		// index reaches its last one after 21 frames.
		if (speedIndex < spinSpeeds.length - 1) {
			++speedIndex;
		}

		//落下しきって拡大表が最後まで進んだかを判定
		if (dropOffset > viewHeight
				&& speedIndex == spinSpeeds.length - 1)
		{
			//スピンエフェクト終了、リストを止めてアイテム表示を始める
			state = RouletteState.WAIT;
			// Both conditions must hold. With `viewHeight` 400 the drop passes 400 at frame 24
			// (0.75·24·25 - 20 = 430), after the table has already ended, so `WAIT` starts there
			// and frames slow to 50 ms.
			frameCount = 0;
			frameDelay = 50;
			//結果通知する
			if (callback != null) {
				// The callback fires once, on the same frame that switches to `WAIT`.
				callback.onResult(selectedItem);
			}
		}
	}
	
	
	/**
	 * スクロールを停止してスロット停止の効果を発揮する
	 */
	private void stopSpin() {
		// `frameCount` and `speedIndex` restart, so the drop and the scale table both begin at
		// their start.
		state = RouletteState.GETTING;
		frameCount = 0;
		speedIndex = 0;
		// Re-enabled so further taps pass through to the default touch handling instead of
		// stopping the spin again.
		touchEnabled = true;
		
		//止まった際のビュー範囲を作成
		stopRect.set(
				scrollX + viewWidth / 2 - itemWidth / 2, 0,
				scrollX + viewWidth / 2 + itemWidth, viewHeight); 
		
		// The stop window is built around the view center in strip coordinates and pulled back
		// into range when it lies past the strip's end.
		if (stopRect.left >= totalWidth) {
			stopRect.set(
					stopRect.left - totalWidth, 0,
					stopRect.right - totalWidth, viewHeight); 
		}
		
		boolean isWrap = false;
		// When the stop window runs past the strip's end, its overflow is mirrored to the start so
		// cards there can also be chosen.
		if (stopRect.right >= totalWidth) {
			wrapRect.set(0, 0, stopRect.right - totalWidth, viewHeight);
			isWrap = true;
		}
		
		//停止範囲に重なる最初のアイテムを選択する
		selectedItem = null;
		int index = 0;
		// The lowest-index card meeting the stop window or its wrapped part is chosen.
		for (int i = 0; i < 10; ++i) {
			if (!Rect.intersects(itemRects[i], stopRect)
					&& (!isWrap
							|| !Rect.intersects(itemRects[i], wrapRect)))
			{
				continue;
			}
			index = i;
			selectedItem = items.get(i);
			break;
		}
		
		// If no card meets the window, e.g. when the center lies in a gap between cards, a random
		// card is chosen instead.
		if (selectedItem == null) {
			String message = String.format("view_x:%d", scrollX );
			AppUtils.logDebugObject(this, message);
			AppUtils.showDebugToast(context, message);
			//見つからなかったのでランダムにする
			index = AppUtils.randomInt(items.size());
			selectedItem = items.get(index);
		}
		
		//スクロールを選択項目に合わせる
		scrollX  = itemRects[index].left + itemWidth / 2 - viewWidth / 2;
		//範囲を現在スクロール座標に合わせる
		viewRect.set(scrollX , 0, scrollX  + viewWidth, viewHeight);
		

		// By this point `scrollX` puts the chosen card's center at the view center. With cards 100
		// wide and a 480-wide view, card 3 at 600 gives 600+50-240 = 410, and card 0 gives -190,
		// which `drawItems` handles through the negative-scroll path.
		String message = String.format("index: %d  view_x:%d", index, scrollX  );
		AppUtils.logDebugObject(this, message);
		AppUtils.showDebugToast(context, message);
		//落下開始位置
		dropOffset = -20;
		// A drop starting at -20 lifts the falling cards slightly before they fall; frames slow to
		// 50 ms for the stop animation.
		frameDelay = 50;
	}
	
	
	/**
	 * 結果表示中の描画
	 * @param canvas
	 */
	private void drawWaiting(Canvas canvas) {
		drawItems(canvas);

		++frameCount;
		
		//規定フレーム数を超えたときに確率でハイライトをやり直す
		if (frameCount > 50 && AppUtils.isAbovePercentRoll(10)) {
			frameCount = 0;
		}
		//ハイライトの枚数に達したときも確率でやり直す
		if (frameCount == renderer.getHighlightCount()) {
			if (AppUtils.isAbovePercentRoll(10)) {
				frameCount = 0;
			}
		}
	}

	
	/**
	 * ルーレットを開始する
	 * @param context
	 */
	public void start(Context context) {
		AppUtils.logDebugObject(this, "start");
		this.context = context;

		// Cards and bitmaps are regenerated on every start, so each roll shows a new set of 10.
		loadItems();

		// Resetting these puts the view back into rolling mode, with touches able to stop it.
		state = RouletteState.ROULETTE;
		frameDelay = 20;

		stopped = false;
		selectedItem = null;
		dropOffset = 0;
		touchEnabled = false;
		
		// The thread only sleeps and posts; all state changes happen in `frameRunnable` on the
		// handler's thread.
		if (spinThread == null) {
			spinThread = new Thread() {
				@Override
				public void run() {
					try {
						while (!stopped) {
							sleep(frameDelay);
							handler.post(frameRunnable);
						}
					} catch (InterruptedException e) {
						//停止時に発生する場合があるので無視
					}
				}
			};
			spinThread.start();
		}
	}

	//ポーリング処理
	Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			// Only the rolling state moves the strip; the other states still redraw each tick so
			// their animations advance inside `onDraw`.
			switch (state) {
			case ROULETTE:
				advanceScroll();
				break;
			default:
				break;
			}

			//残りのスクロールモードは再描画
			invalidate();
		}
	};

	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AppUtils.logDebugObject(this, "onDetachedFromWindow");

		// The frame thread exits after its current sleep and post.
		stopped = true;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//コンテキストが未設定な無効ならなにもしない
		if (context == null) return;

		// Each draw call in `GETTING` or `WAIT` also advances that state's animation, so the step
		// rate follows `frameDelay`.
		switch (state) {
		case ROULETTE:
			drawItems(canvas);
			break;
		case GETTING:
			drawSpinning(canvas);
			break;
		case WAIT:
			drawWaiting(canvas);
			break;
		default:
			break;
		}
	}


	/**
	 * 表示範囲を保持する
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		AppUtils.logDebugObject(this, "onSizeChanged:" + w + "," + h);
		super.onSizeChanged(w, h, oldw, oldh);
		//コンテキストが未設定な無効ならなにもしない
		if (context == null) return;

		// Layout values are computed only after `start` has set the context.
		viewWidth = w;
		viewHeight = h;

		// Cards are half the view tall, and the renderer supplies the width for that height.
		itemHeight = h / 2;
		itemWidth = renderer.progressToWidth(itemHeight);
		// The strip moves a quarter card per frame, e.g. 25 px when cards are 100 wide.
		scrollStep = itemWidth / 4;
		// `scale` converts view pixels to bitmap pixels, used when cropping cards at the window
		// edges.
		scale = (float) bitmaps[0].getWidth() / itemWidth;
		
		//アイテムの描画範囲を変更
		totalWidth = itemWidth * 2 * 10;
		// Cards sit at every other card width on a strip 20 card widths long, e.g. with width 100
		// card i spans 200i..200i+100, vertically centered, and `totalWidth` is 2000.
		for (int i = 0; i < itemRects.length; ++i) {
			if (itemRects[i] == null) {
				itemRects[i] = new Rect();
			}

			//アイテムのセンタリングのために座標計算が必要
			itemRects[i].set(
					itemWidth * i * 2, h / 2 - itemHeight / 2,
					itemWidth * i * 2 + itemWidth, h / 2 + itemHeight / 2);
		}
		if (itemRects[0] == null) {
			for (int i = 0; i < itemRects.length; ++i) {
				itemRects[i] = new Rect();
			}
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context == null
				|| renderer == null) {
			return super.onTouchEvent(event);
		}
		
		// While the strip is rolling, every touch is consumed, and only the release stops it.
		if (!touchEnabled) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				stopSpin();
				break;
			}
			return true;
		}

		return super.onTouchEvent(event);
	}


	public void setCallback(RouletteCallback callback) {
		this.callback = callback;
	}
	
}
