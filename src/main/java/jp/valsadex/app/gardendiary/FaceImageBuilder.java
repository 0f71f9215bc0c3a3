/*
 * Composes a character face bitmap from layered sprite strips, which are loaded once into a shared
 * instance. Each strip holds square frames side by side, each as wide as the strip is high. render
 * picks each part's frame by the member's id parameter, tints it with the member's color
 * parameter, and draws the layers in list order onto one square bitmap. randomVariant returns a
 * frame index within a part's frame count.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * 顔画像ビルダー
 */
public class FaceImageBuilder {

	/**
	 * 顔パーツ定義
	 */
	class FacePart {

		PartyMember.Param idKey;
		PartyMember.Param colorKey;
		Bitmap image;
		int frameCount;

		FacePart(Context context, PartyMember.Param idKey_, PartyMember.Param colorKey_, int resourceId) {

			image = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), resourceId);
			frameCount = countFrames(image);
			idKey = idKey_;
			colorKey = colorKey_;
		}

		private int countFrames(Bitmap bitmap) {

			// Frames are square, so width over height gives the count: a 256x64 strip yields 4,
			// and a zero-height image yields 0.
			return (bitmap.getHeight() == 0 ? 0 : (int)(bitmap.getWidth() / bitmap.getHeight()));
		}
	}

	static FaceImageBuilder instance;

	private ArrayList< FacePart > parts = new ArrayList< FacePart >();
	private int faceSize;

	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();

	static FaceImageBuilder getInstance(Context context) {

		if (instance == null) {
			instance = new FaceImageBuilder(context);
		}
		return instance;
	}

	private void initParts(Context context) {
		
		// The add order is also the draw order: skin first, then eyes, then hair on top.
		parts.add(new FacePart(context, PartyMember.Param.FACE_BASE_ID, PartyMember.Param.SKIN_COLOR, R.drawable.image_face_skin));
		parts.add(new FacePart(context, PartyMember.Param.FACE_EYE_ID,  PartyMember.Param.EYE_COLOR,  R.drawable.image_face_eyes));
		parts.add(new FacePart(context, PartyMember.Param.FACE_HAIR_ID, PartyMember.Param.HAIR_COLOR, R.drawable.image_face_hair));

		// The face size comes from the first part's strip height, so every strip must share that
		// height.
		faceSize = parts.get(0).image.getHeight();
		dstRect.set(0, 0, faceSize, faceSize);
	}

	FaceImageBuilder(Context context) {
		
		initParts(context);
	}

	/**
	 * 顔レンダリング
	 */
	public Bitmap render(PartyMember member) {

		Bitmap faceImage = Bitmap.createBitmap(faceSize, faceSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(faceImage);
		Paint paint = new Paint();

		for (FacePart part : parts) {
			// SRC_IN keeps the frame's alpha but replaces its color with the member's color value.
			paint.setColorFilter(new PorterDuffColorFilter(member.getParam(part.colorKey), PorterDuff.Mode.SRC_IN));

			// Example: id 2 with a 64-pixel face takes source columns 128 to 192.
			int modelFrameX = member.getParam(part.idKey) * faceSize;
			AppUtils.logDebugObject(this, String.format("px:%d color:0x%08X", modelFrameX, member.getParam(part.colorKey)));
			srcRect.set(modelFrameX, 0, modelFrameX + faceSize, faceSize);
			canvas.drawBitmap(part.image, srcRect, dstRect, paint);
		}
		return faceImage;
	}

	public FacePart findPart(PartyMember.Param idKey) {
		
		FacePart result = null;

		for (FacePart part : parts) {
			if (part.idKey == idKey) {
				result = part;
				break;
			}
		}
		return result;
	}

	public int randomVariant(PartyMember.Param idKey) {

		int variantCount = 1;
		// An unknown part falls back to a single variant.
		FacePart element = findPart(idKey);
		if (element != null) {
			variantCount = element.frameCount;
		}
		return AppUtils.sharedRandom.nextInt(variantCount);
	}
}
