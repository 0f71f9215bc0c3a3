/*
 * Shows the consecutive-login reward board, a 4×4 grid of cells, then gives the item on today's
 * cell and animates that cell being picked. setupScreen turns the login count from the intent into
 * a cell index, draws the board with loadBitmaps, grants the item and starts a FrameAnimator whose
 * onFrame callbacks run zoom, fade and blink drawing steps. Every frame is composed in pageBitmap
 * from the fixed board in gridBitmap plus overlays, then set on the image view. The saving flag
 * and the notice from the item grant are shared with the close path: back or Close opens a save
 * dialog while saving is set, and onPause shows the notice once.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class LoginPresentActivity extends CheckableForegroundActivity implements ValueListener2, FrameAnimator.AnimationListener{
	//===================================================================.
	//	変数.
	private ImageView sectionView;
	/**
	 * pageCanvas draws the frame on screen, gridCanvas draws the fixed board and dimCanvas fills
	 * the overlay used by zoom and fade.
	 */
	private Canvas gridCanvas;
	private Canvas pageCanvas;
	private Bitmap backgroundBitmap;
	private Bitmap gridBitmap;
	private Bitmap sectionBitmap;
	private Bitmap selectedBitmap = null;
	private Bitmap selectBitmap;
	private int backgroundWidth;
	private int sectionWidth;
	private int cellSize;
	private Rect srcRect = new Rect();
	private Rect selectRect = new Rect();
	private Rect destRect = new Rect();
	private Rect selectedRect = new Rect();
	private Bitmap pageBitmap;
	private Bitmap dimBitmap;
	private Paint paint = new Paint();
	private Canvas dimCanvas;
	private FrameAnimator animationTask;
	/**
	 * Cell index for today, 0 to 15, from computeDayCount; cell 0 is the start cell.
	 */
	private int currentSection = 0;
	private int loginCount = 0;
	/**
	 * Names of today's item and of the next day's item, used in the character's speech.
	 */
	private String selectedItemName = "";
	private String currentItemName = "";
	private GardenItem selectedItem = null;

	/**
	 * Message returned by the item grant; shown as a toast in onPause, then cleared so it appears
	 * only once.
	 */
	private String pendingNotice = null;
	/**
	 * Set when an item was granted; while it is set, closing goes through the save dialog instead
	 * of finishing right away.
	 */
	private boolean saving = false;

	//===================================================================.
	//	内部メソッド.


	private float scaleDown(float current){
		// Shrinks an offset to two thirds each zoom step; an offset of -300 becomes -200.
		return current / 3.0f * 2.0f;
	}

	public static int getLoginCount(Intent intent){
		return intent.getIntExtra("count", 0);
	}

	/**
	 * Blink step: the highlight frame is drawn only on odd frame numbers, so the cell flashes,
	 * while the item icon is drawn every frame.
	 */
	private void drawSelectedFrame(int i, int max){
		pageCanvas.drawBitmap(gridBitmap, 0, 0, paint);
		
		//アイテムをセット.
		computeCellRect(currentSection, destRect);
		
		//陣取りマスク/.
		if(i % 2 > 0){
			pageCanvas.drawBitmap(selectBitmap, selectRect, destRect, paint);
		}
		pageCanvas.drawBitmap(selectedBitmap, selectedRect, destRect, paint);
		sectionView.setImageBitmap(pageBitmap);
	}

	/**
	 * Maps a cell index to its square on the 4-wide board; index 6 is column 2, row 1, so it spans
	 * x 2·cellSize to 3·cellSize and y cellSize to 2·cellSize.
	 */
	private void computeCellRect(int index, Rect destRect){
		int mod = index % 4;
		int frameY = (index - mod) / 4;
		int destX = cellSize * mod;
		int destY = cellSize * frameY;
		destRect.set(destX, destY, destX + cellSize, destY + cellSize);
	}
	public static void setLoginDays(final Intent intent, int count){
		intent.putExtra("count", count);
	}
	/**
	 * The order matters: the day index must be known before loadBitmaps, because loadBitmaps picks
	 * today's item and icon, and the item must be picked before it is granted and named in the
	 * speech.
	 */
	private void setupScreen() {
		loginCount = getLoginCount(getIntent());
		currentSection = computeDayCount(loginCount);

		loadBitmaps();
		
		//アイテム配布.
		if(selectedItem != null){
			// Grants today's item when the loop found one, and keeps the notice for onPause.
			pendingNotice = GameState.getInstance(this).addItem(getApplicationContext(), selectedItem, false);
			saving = true;
		}
		TitleBar.setTitleRes(this, R.string.bar_title_continuous_login, R.drawable.button_icon_treat);
		
		// Uses the start-day text when the cell is 0 and the present text otherwise; the format
		// gets the login day number, today's item name and the next day's item name.
		CharacterViews.setActivityCharText(this, R.drawable.image_dialog_master, String.format(AppUtils.randomStringArrayItem(this,
				(currentSection > 0 ? R.array.talk_master_login_present_format : R.array.talk_master_login_start_format)), 
				(loginCount + 1), selectedItemName, currentItemName));

		double height = getResources().getDisplayMetrics().heightPixels;
		// The window is made 90% of the screen height; a 1920-pixel screen gives 1728.
		height *= 0.9;
		WindowManager.LayoutParams  paramsB = getWindow().getAttributes();
		paramsB.height = (int) height;
		getWindow().setAttributes(paramsB);

		startLoader();
	}
    /**
     * Fade step: the yellow overlay's strength drops by a factor of 1.25 per frame.
     */
    private void drawFade(int i, int max){
    	pageCanvas.drawBitmap(gridBitmap, 0, 0, paint);
    	computeCellRect(currentSection, destRect);

		pageCanvas.drawBitmap(selectBitmap, selectRect, destRect, paint);
		pageCanvas.drawBitmap(selectedBitmap, selectedRect, destRect, paint);

		float alpha = 1.0f;
		if(max != 0){
			// Gives alpha = 1/1.25^i, so frame 0 is 1.0 and frame 1 is 0.8.
			for(int x = i;x > 0;x--){
				alpha = alpha / 1.25f;
			}
		}
		// Turns alpha into a 0 to 255 byte, at least 1; frame 0 gives 255, frame 1 gives 203 and
		// frame 3 gives 130.
		i = (int)(alpha * 256) -1;
		if(i<=0){
			i = 1;
		}
		dimCanvas.drawARGB(i, 0xff, 0xff, 0);
		paint.setAlpha(i);
		AppUtils.logDebugObject(this, "alpha:" + i);
		pageCanvas.drawBitmap(dimBitmap, 0, 0, paint);
		paint.setAlpha(0xff);

    	sectionView.setImageBitmap(pageBitmap);
    }
    private int computeDayCount(int loginCount){
        // Login counts cycle through cells 1 to 15 and count 0 stays on the start cell; counts 1
        // and 16 both give 1, and 15 gives 15.
        int frameIndex = (loginCount == 0 ? 0 : ((loginCount-1) % 15) + 1);
    	
        AppUtils.logDebugObject(this, String.format("count/day : %d / %d", frameIndex, loginCount));

        return frameIndex;
    }
	private void loadBitmaps(){
		// Next day's cell index, used only to name tomorrow's item.
		int currentCount = computeDayCount(loginCount + 1);
        //template bitmap.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;

		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_login);
		// Three copies of the background: pageBitmap for each frame, gridBitmap for the finished
		// board and dimBitmap for the overlay.
		pageBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
		gridBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
		dimBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
		sectionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_login_section);
		selectBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_present_section_select);
		Bitmap sectionStartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_present_section_start, opt);
		backgroundWidth = backgroundBitmap.getWidth();
		sectionWidth = sectionBitmap.getWidth();
		// The board is square and four cells wide, so each cell is a quarter of the background
		// width.
		cellSize = backgroundWidth / 4;
		srcRect.set(0, 0, backgroundWidth, backgroundWidth);
		selectRect.set(0, 0, sectionWidth,sectionWidth);
		Rect sectionStartRect = new Rect(0, 0, sectionStartBitmap.getWidth(), sectionStartBitmap.getHeight());
		sectionView = (ImageView)findViewById(R.id.imageViewSection);

		ShopItemCatalog shopStockLoader = new ShopItemCatalog(this);

		//データを準備.
		Rect itemRect = new Rect();
		gridCanvas = new Canvas(gridBitmap);
		pageCanvas = new Canvas(pageBitmap);
		dimCanvas = new Canvas(dimBitmap);
		// Draws all 16 cells: cell background, start image on cell 0, and the login item icon
		// where the catalog has one for that index.
		for(int i = 0;i < 16;i++){
			//背景をセット.
			computeCellRect(i, destRect);
			gridCanvas.drawBitmap(sectionBitmap, selectRect, destRect, paint);

			//開始マス.
			if(i == 0){
				gridCanvas.drawBitmap(sectionStartBitmap, sectionStartRect, destRect, paint);
			}

			//ショップデータ登録.
			ShopProduct sp = shopStockLoader.getLoginItemById(i);
			if(sp != null){
				GardenItem item = ItemList.createSlotItem(sp.itemId);
				Bitmap itemBitmap = ItemListAdapter2.createIconFor(this, item);
				if(item != null){
					AppUtils.logDebugObject(this, "item:" + item.getName());
					// Today's icon is kept apart to be animated and, except on cell 0, becomes the
					// selected image.
					if(currentSection == i && i != 0){
						selectedBitmap = itemBitmap;
					}
				}
				else{
					AppUtils.logDebugObject(this, "item: null");
				}

				itemRect.set(0, 0, itemBitmap.getWidth(), itemBitmap.getHeight());
				// Today's icon is left off the fixed board, so only the animated copy shows in
				// that cell.
				if(currentSection != i){
					gridCanvas.drawBitmap(itemBitmap, itemRect, destRect, paint);
				}
				if(currentSection == i){
					selectedItemName = item.info.getName();
					selectedItem = item;
				}
				// When today is cell 15, tomorrow maps back to 1, which names cell 1's item.
				if(currentCount == i){
					currentItemName = item.info.getName();
				}
			}
		}
		sectionView.setImageBitmap(gridBitmap);

		// With no item icon for today, as on the start cell, the start image is animated instead.
		if(selectedBitmap == null){
			selectedBitmap = sectionStartBitmap;
		}
		selectedRect.set(0, 0, selectedBitmap.getWidth(), selectedBitmap.getHeight());
	}

	//--------------------------------------------------.
	//  アニメーション.

	private void drawZoom(int i, int max){
		// Zoom step: the cell's rectangle starts one cell past every board edge and moves each
		// side two thirds closer per frame.
		computeCellRect(currentSection, destRect);

		// With cellSize 100 on a 400 board and the cell at 100–200, the left offset is -200 and
		// the right is 300; after one step they are -133 and 200.
		float scaleLeft = 0 - destRect.left - cellSize;
		float scaleRight = backgroundWidth - destRect.right + cellSize;

		float scaleTop = 0 - destRect.top - cellSize;
		float scaleBottom = backgroundWidth - destRect.bottom + cellSize;

		if(i > 0){
			for(int x = 0 ;x < i;x ++){
				scaleLeft = scaleDown(scaleLeft);
				scaleRight = scaleDown(scaleRight);
				scaleTop = scaleDown(scaleTop);
				scaleBottom = scaleDown(scaleBottom);
			}
		}
		destRect.set(destRect.left + (int)scaleLeft,
				destRect.top + (int)scaleTop,
				destRect.right + (int)scaleRight,
				destRect.bottom + (int)scaleBottom);
		pageCanvas.drawBitmap(gridBitmap, 0, 0, paint);

		// A dark blue fill drawn at alpha 160 dims the board behind the growing icon.
		dimCanvas.drawARGB(0xff, 0, 0, 0x40);
		paint.setAlpha(160);
		pageCanvas.drawBitmap(dimBitmap, 0, 0, paint);
		paint.setAlpha(0xff);
		pageCanvas.drawBitmap(selectedBitmap, selectedRect, destRect, paint);
		sectionView.setImageBitmap(pageBitmap);
	}

	private void startLoader(){
		String data;
		// Cell 0 and the other days use different frame scripts; FrameAnimator reads the script
		// and calls onFrame and onFinished.
		if(currentSection == 0){
			data = "1000,1,0,0,0,0,0,0,250,10";
		}
		else{
			data = "1000,1,40,10,50,8,0,2,250,10";
		}

		animationTask = new FrameAnimator(data, this);
		animationTask.start2();
	}
	private void requestClose(){
		// With a granted item, the wait dialog calls onValueSelected, which runs doSave, and then
		// onValueChanged, which finishes.
		if(saving){
			new LoadingDialog().showWaitDialogRes(LoginPresentActivity.this, 0, LoginPresentActivity.this, R.array.loading_save_title, R.array.loading_save_message, R.drawable.button_icon_note);
		}
		else{
			finish();
		}
	}
	private void doSave(){
		AppUtils.logDebugObject(this, "doSave  start ----------------------");
		// Clears the flag under the lock, because the dialog's work step and onPause can both call
		// this.
		synchronized(this){
			if(saving){
				saving = false;
			}
		}
		AppUtils.logDebugObject(this, "doSave  end  -----------------------");
	}

	//===================================================================.
	//	インタフェースの実装.
	@Override
	public void onFinished() {
		AppUtils.logDebugObject(this,"animationFinish ---------------------------");
		pageCanvas.drawBitmap(gridBitmap, 0, 0, paint);
		computeCellRect(currentSection, destRect);
		pageCanvas.drawBitmap(selectBitmap, selectRect, destRect, paint);
		pageCanvas.drawBitmap(selectedBitmap, selectedRect, destRect, paint);
		sectionView.setImageBitmap(pageBitmap);
	}
	@Override
	public void onFrame(int addButtonFlag, int i, int max) {

		AppUtils.logDebugObject(this,String.format("animationCallbackInterval : %d (%d/%d)", addButtonFlag, i, max));
		// The first argument selects the drawing step: 1 zoom, 2 fade, and 3 or 4 blink; other
		// values draw nothing.
		switch(addButtonFlag){
		case 1:
			drawZoom(i, max);
			break;
		case 2:
			drawFade(i, max);
			break;
		case 3:case 4:
			drawSelectedFrame(i, max);
			break;
		}
	}

	@Override
	public void onValueChanged(int actionId) {
		AppUtils.logDebugObject(this, "callbackWaitDialogCallback");
		finish();
	}

	@Override
	public void onValueSelected(int actionId) {
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  start ----------------------");
		doSave();
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking  end  -----------------------");
	}

	//===================================================================.
	//	メソッドのオーバーライド.
	@Override
	public void onBackPressed() {
		requestClose();
	}
	
	@Override
	public void onClick(View v) {
		if(!checkForeground()){
			return;
		}
		int navId = v.getId();
		switch(navId){
		case R.id.buttonClose:
			requestClose();	//閉じる.
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_present);
		setResult(RESULT_CANCELED);
		
		// Without initialized game state the screen closes before drawing or granting anything.
		if(!GameState.isInitialized()){
			finish();
			return;
		}

		this.setupScreen();
	}


	@Override
	protected void onPause() {
		super.onPause();

		// The grant notice is shown at most once, whether the screen closes or just goes to the
		// background.
		if(pendingNotice != null){
			AppUtils.showToastShort(LoginPresentActivity.this.getApplicationContext(), pendingNotice, Toast.LENGTH_LONG);
			pendingNotice = null;
		}
		doSave();
	}

}
