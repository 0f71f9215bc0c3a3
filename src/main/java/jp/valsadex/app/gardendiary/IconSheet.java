/*
 * Loads numbered drawable frames for every map object type into shared sheet bitmaps, and draws an
 * object's icon by stacking its frames. For each object index, loadIcons probes frame numbers
 * upward from 0 and records each found frame's effect in a TextStyle. drawFrameToPlane then copies
 * the frame into that index's grid cell on the plane for that frame number. drawIconTinted reads
 * the same cell from each plane in effect order and applies a color filter per effect. One
 * instance is shared; release empties it until getInstance reloads it.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.util.ArrayList;

public class IconSheet {
	private static IconSheet instance = null;
	/**
	 * Number of object indexes probed: the ordinal of the enum's MAX entry, which gives one index
	 * per entry declared before it.
	 */
	private static int maxCount = MapObjectData.ObjectType.MAX.ordinal();
	private static int defaultColumns = 16;
	private static int defaultRows = 16;
	private static Bitmap.Config bitmapConfig = AppUtils.bitmapConfig();

	/**
	 * One TextStyle per object index, null where frame 0 is missing; its effects list holds that
	 * icon's frames in frame-number order.
	 */
	private ArrayList<TextStyle> iconFrames;
	private Paint iconPaint = new Paint();
	private Paint shadowPaint = null;
	/**
	 * Plane n holds frame n of every icon in a columns by rows grid; planeCanvases holds the
	 * canvas for each plane at the same position.
	 */
	private ArrayList<Bitmap> planeBitmaps = null;

	private int columns = defaultColumns;
	private int rows = defaultRows;
	
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	
	private ArrayList<Canvas> planeCanvases = null;
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	/**
	 * Taken from the first frame ever decoded and never reset, even by release, so every later
	 * frame is scaled into this cell size.
	 */
	private int cellWidth = 0;
	private int cellHeight = 0;
	
	public static IconSheet getInstance(Context context) {
		if(instance == null){
			instance = new IconSheet(context);
		}
		if(instance.iconFrames == null){
			instance.loadDefaultIcons(context);
		}
		return instance;
	}
	
	IconSheet(Context context) {
		loadDefaultIcons(context);
	}

	public ArrayList<TextStyle> loadDefaultIcons(Context context) {	
		return loadIcons(context, "obj%03d_%d", "c", "c2", "s", defaultColumns, defaultRows);
	}
	
	/**
	 * The suffix is appended before formatting, so for index 5, frame 0 and the defaults it tries
	 * obj005_0 (NORMAL), then obj005_0c (COLOR), obj005_0c2 (COLOR2) and obj005_0s (SHADOW), and
	 * keeps the first that exists. Probing an index stops at the first frame number with none of
	 * these names, so frames must be numbered without gaps.
	 */
	public ArrayList<TextStyle> loadIcons(Context context, String basename, String colorSuffix, String color2Suffix, String shadowSuffix, int columns, int rows) {
		ArrayList<TextStyle> frames = new ArrayList<TextStyle>();
		this.columns = columns;
		this.rows = rows;
		Resources res = context.getApplicationContext().getResources();

		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPurgeable = true;
		decodeOptions.inSampleSize = 1;
		decodeOptions.inScaled = false; // リサイズさせないで元のまま読み込む
		String pkgName = IconSheet.class.getPackage().getName();

		// Integer.MIN_VALUE read as ARGB is 0x80000000, half-alpha black; MULTIPLY with it turns a
		// shadow frame black at half its own alpha. The paint is built once and kept across
		// reloads.
		if(shadowPaint == null){
			shadowPaint = new Paint();
			shadowPaint.setColorFilter(new PorterDuffColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.MULTIPLY));
		}
		
		if(basename == null || basename.length() == 0){
			basename = "obj%03d_%d";
		}
		for (int index = 0; index < maxCount; index++) { // キャンバス上のアイコン位置
			boolean loop; TextStyle ts = null;
			int fcnt = 0; loop = true;
			while(loop){
				TextStyle.TextEffect effect = TextStyle.TextEffect.NORMAL;
				int resId = res.getIdentifier(String.format(basename, index, fcnt), "drawable", pkgName);
				if(resId == 0){
					resId = res.getIdentifier(String.format(basename + colorSuffix, index, fcnt), "drawable", pkgName);
					effect = TextStyle.TextEffect.COLOR;
					if(resId == 0){
						resId = res.getIdentifier(String.format(basename + color2Suffix, index, fcnt), "drawable", pkgName);
						effect = TextStyle.TextEffect.COLOR2;
					}
					if(resId == 0){
						resId = res.getIdentifier(String.format(basename + shadowSuffix, index, fcnt), "drawable", pkgName);
						effect = TextStyle.TextEffect.SHADOW;
					}
				}
				// The effect is appended in the same step its frame is drawn to plane fcnt, so
				// effect i always matches plane i.
				if(resId != 0){
					if(ts == null)ts = new TextStyle();
					ts.effects.add(effect);
					switch(effect){
					case COLOR:
						ts.bold = true;
						break;
					case COLOR2:
						ts.italic = true;
						break;
					case SHADOW:
						break;
					default:
						break;
					}

					drawFrameToPlane(res, decodeOptions, resId, index, fcnt);
				}else{
					loop = false;
				}
				fcnt++;
			}
			frames.add(ts);
		}
		iconFrames = frames;
		return frames;
	}

	/**
	 * Clearing iconFrames makes the next getInstance call reload every icon and rebuild the
	 * planes.
	 */
	public void release() {
		if(planeBitmaps != null){
			for (Bitmap plane : planeBitmaps){
				plane.recycle();
			}
			planeBitmaps.clear();
			planeBitmaps = null;
		}
		if(planeCanvases != null){
			for (Canvas plane : planeCanvases){
				if(plane != null) plane.getDensity();
			}
			planeCanvases.clear();
			planeCanvases = null;
		}
		iconFrames = null;
	}
	
	/**
	 * 多面構成用
	 */
	public void drawFrameToPlane(Resources res, BitmapFactory.Options options, int resId, int index, int fcnt){
		// Plane fcnt is added the first time any icon reaches frame fcnt. Frames are probed in
		// order, so plane fcnt - 1 already exists and the new plane lands at index fcnt. Its size
		// is the grid times the triggering frame: a 32x32 frame on a 16x16 grid gives 512x512.
		Bitmap bmp = BitmapFactory.decodeResource(res, resId, options);
		
		if(planeBitmaps == null){
			planeBitmaps = new ArrayList<Bitmap>();
			planeCanvases = new ArrayList<Canvas>();
		}
		
		if(fcnt + 1 > planeBitmaps.size()){ // 全アイコンの１面ずつ作成するので、初回のみキャンバスを割り当てる
			int canWidth = columns * bmp.getWidth();
			int canHeight = rows * bmp.getHeight();
			Bitmap bitmap = Bitmap.createBitmap(canWidth, canHeight, bitmapConfig);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			planeBitmaps.add(bitmap);
			planeCanvases.add(new Canvas(bitmap));
			if(cellWidth == 0 && cellHeight == 0){
				cellWidth = bmp.getWidth();
				cellHeight = bmp.getHeight();
			}
		}
		
		Canvas curCanvas = planeCanvases.get(fcnt);
		
		int destX = getColumn(index) * cellWidth;
		int destY = getRow(index) * cellHeight;
		srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
		dstRect.set(destX, destY, destX + cellWidth, destY + cellHeight);
		curCanvas.drawBitmap(bmp, srcRect, dstRect, iconPaint);
	}

	/**
	 * キャンバス上のオブジェクトインデックスから列を算出する
	 */
	public int getColumn(int resId) {
		int x = resId % columns;
		return x;
	}
	
	/**
	 * キャンバス上のオブジェクトインデックスから行を算出する
	 */
	public int getRow(int resId) {
		// Subtracting the remainder first gives plain integer division for non-negative indexes:
		// index 37 with 16 columns is row (37 - 5) / 16 = 2, column 5.
		int y = resId - resId % this.columns;
		y /= this.columns;
		return y;
	}

	public void drawIcon(Canvas canvas, int index, Rect dstRect, int color, int color2) {
		drawIconTinted(canvas, index, dstRect, color, color2, false);
	}
	/**
	 * シート上のアイコンを描画する
	 * @param index : ゲーム全オブジェクトの通し番号
	 */
	public void drawIconTinted(Canvas canvas, int index, Rect dstRect, int color, int color2, boolean tinted) {
		// An object with a nonzero imageId borrows that index's icon. Frames are drawn from the
		// same cell of each plane in load order, so later frames land on top. SRC_IN keeps a COLOR
		// or COLOR2 frame's alpha but replaces its color with color or color2; with tinted true
		// those frames draw unfiltered.
		int max = iconFrames.size();
		if(!AppUtils.isInRange(index, 0, max))return;
		if(MapObjectTable.getObject(index).imageId != 0){
			index = MapObjectTable.getObject(index).imageId;
		}
		TextStyle ts = iconFrames.get(index);
		if(ts == null)return;
		
		int sheetRows = getRow(index);
		int destX = getColumn(index) * cellWidth;
		int destY = sheetRows * cellHeight;
		srcRect.set(destX, destY, destX + cellWidth, destY + cellHeight);
		int idx = 0;
		if(planeBitmaps == null){
			AppUtils.logDebugObject(this, "buildPaintIcon : listPlane is null !!!!!!!!!!!!!!!!!!");
			return;
		}
		for(TextStyle.TextEffect effect : ts.effects){
			Bitmap iconBitmap = planeBitmaps.get(idx);
			Paint paint = iconPaint;
			switch(effect){
			case COLOR:
				if(!tinted){
					paint = new Paint();
					paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				}
				break;
			case COLOR2:
				if(!tinted){
					paint = new Paint();
					paint.setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_IN));
				}
				break;
			case SHADOW: // 影
				paint = shadowPaint;
				break;
			default:
				break;
			}
			canvas.drawBitmap(iconBitmap, srcRect, dstRect, paint);
			idx++;
		}
	}
}
