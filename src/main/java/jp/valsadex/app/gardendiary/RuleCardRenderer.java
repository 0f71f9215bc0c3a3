/*
 * Draws rule cards as bitmaps. init decodes the base card, digit strip and highlight frames at
 * their pixel size and precomputes every source and destination rectangle from those sizes. draw
 * then layers a card's base, main icon, two-digit percent and up to three corner icons onto a
 * canvas, and render wraps draw in a new card-sized bitmap. Icon resources are decoded again on
 * each draw, and an icon id of 0 is skipped.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class RuleCardRenderer {
  private Resources resources;
  private Context context;
  /**
   * Highlight frames, indexed by rarity in getHighlightBitmap; getSelectFrameBitmap reuses entry
   * 3.
   */
  private static final int[] highlightIds = new int[] {
    R.drawable.rule_card_base_highlight0,
    R.drawable.rule_card_base_highlight1,
    R.drawable.rule_card_base_highlight2,
    R.drawable.rule_card_base_highlight3,
    R.drawable.rule_card_base_highlight4,
    };
  private Bitmap baseBitmap;
  private Bitmap numberBitmap;
  private Bitmap[] highlightBitmaps = new Bitmap[highlightIds.length];
  private int cardWidth, cardHeight;
  private int digitWidth, digitHeight;
  private Rect fullRect = new Rect();
  private Rect baseDestRect = new Rect();
  private Rect paramSrcRect = new Rect();
  private Rect paramDestRect = new Rect();
  private Rect commandSrcRect = new Rect();
  private Rect commandDestRect = new Rect();
  private Rect targetSrcRect = new Rect();
  private Rect targetDestRect = new Rect();
  private Rect tensSrcRect = new Rect();
  private Rect tensDestRect = new Rect();
  private Rect onesDestRect = new Rect();
  private android.graphics.Paint paint = new Paint();
  /**
   * Shared by every decode; init turns off density scaling so bitmap sizes match the pixel
   * geometry computed from them.
   */
  BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

  RuleCardRenderer(Context context) {
    this.context = context.getApplicationContext();
    init();
  }
  /**
   * The percent is split into tens and ones, and each picks a cell from a strip of ten equal digit
   * cells; e.g. 46 copies cell 4 to the tens slot and cell 6 to the ones slot. tensSrcRect is
   * reused for the ones digit.
   */
  private void drawDigits(RuleCard card, Canvas canvas) {
    int ones = card.getPercent() % 10;
    int tens = (card.getPercent() - ones) / 10;

    tensSrcRect.set(tens*digitWidth, 0, (tens+1)*digitWidth, digitHeight);
    canvas.drawBitmap(numberBitmap, tensSrcRect, tensDestRect, paint);
    tensSrcRect.set(ones*digitWidth, 0, (ones+1)*digitWidth, digitHeight);
    canvas.drawBitmap(numberBitmap, tensSrcRect, onesDestRect, paint);
  }
  /**
   * Scales a value measured against card height to card width; an 80x120 card maps 60 to 40.
   */
  public int progressToWidth(int progress) {
    return (int)(cardWidth * ((float)progress/cardHeight));
  }
  public Bitmap getSelectFrameBitmap() {
    return highlightBitmaps[3];
  }
  public Bitmap render(RuleCard card) {
    Bitmap bitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    draw(card, canvas);
    return bitmap;
  }
  public void draw(RuleCard card, Canvas canvas) {
    // fullRect is reset here because the main icon step below overwrites it with the icon's own
    // size.
    fullRect.set(0,0,cardWidth, cardHeight);
    canvas.drawBitmap(baseBitmap, fullRect, baseDestRect, paint);


    int mainIconId = card.getIconResId();
    if (mainIconId!=0) {
      Bitmap mainIcon = BitmapFactory.decodeResource(context.getResources(), mainIconId, decodeOptions);
      fullRect.set(0,0,mainIcon.getWidth(), mainIcon.getHeight());
      canvas.drawBitmap(mainIcon, fullRect, baseDestRect, paint);
    }
    drawDigits(card, canvas);

    // 左上
    int paramIconId = card.getParamIconResId();
    if (paramIconId!=0) {
      // Corner icons use source rectangles sized from reference icons in init, so each is drawn at
      // that size.
      Bitmap paramIcon = BitmapFactory.decodeResource(context.getResources(), paramIconId, decodeOptions);
      canvas.drawBitmap(paramIcon, paramSrcRect, paramDestRect, paint);
    }

    // 右上
    int commandIconId = card.getSubIconResId();
    if (commandIconId!=0) {
      Bitmap commandIcon = BitmapFactory.decodeResource(context.getResources(), commandIconId, decodeOptions);
      canvas.drawBitmap(commandIcon, commandSrcRect, commandDestRect, paint);
    }

    // 左下
    int targetIconId = card.getTargetIconResId();
    if (targetIconId!=0) {
      Bitmap targetIconBitmap = BitmapFactory.decodeResource(context.getResources(), targetIconId, decodeOptions);
      canvas.drawBitmap(targetIconBitmap, targetSrcRect, targetDestRect, paint);
    }
  }
  public int getHighlightCount() {
    return highlightIds.length;
  }
  /**
   * rarelity must be below getHighlightCount.
   */
  public Bitmap getHighlightBitmap(int rarelity) {
    return highlightBitmaps[rarelity];
  }

  public void init() {
    // Must come before the decodes below, which share these options.
    decodeOptions.inScaled=false;
    resources = context.getResources();
    baseBitmap = BitmapFactory.decodeResource(resources, R.drawable.rule_card_base, decodeOptions);
    
    int rarity=0;
    for(int id : highlightIds) {
      highlightBitmaps[rarity] = BitmapFactory.decodeResource(resources, id, decodeOptions);
      rarity++;
    }

    cardWidth = baseBitmap.getWidth();
    cardHeight = baseBitmap.getHeight();

    fullRect.set(0,0,cardWidth, cardHeight);

    baseDestRect.set(0, 0, cardWidth, cardHeight);

    numberBitmap = BitmapFactory.decodeResource(resources, R.drawable.rule_card_number, decodeOptions);
    // The number image holds ten digits side by side, so each cell is a tenth of its width.
    digitWidth = numberBitmap.getWidth() / 10; // 0-9
    digitHeight = numberBitmap.getHeight();

    // 右上のアイコン
    Bitmap commandIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.rule_card_command_attack, decodeOptions);
    commandSrcRect.set(0,0,
        commandIconBitmap.getWidth(),
        commandIconBitmap.getHeight()
        );
    // Sits in the top-right corner, nudged 2 pixels right and up so part of it falls off the card.
    commandDestRect.set(cardWidth-commandIconBitmap.getWidth()+2, -2,
        cardWidth+2,
        commandIconBitmap.getHeight()-2);

    // 左上
    Bitmap paramBitmap = BitmapFactory.decodeResource(resources, R.drawable.rule_card_param_hp, decodeOptions);
    paramSrcRect.set(0,0,paramBitmap.getWidth(), paramBitmap.getHeight());
    paramDestRect.set(0,0,
        paramBitmap.getWidth(),
        paramBitmap.getHeight()
        );
    
    // 左下
    Bitmap targetIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.rule_card_target_danger, decodeOptions);
    targetSrcRect.set(0,0,targetIconBitmap.getWidth(), targetIconBitmap.getHeight());
    // Bottom-left corner, shifted 6 pixels left and down past the card edge.
    targetDestRect.set(-6, cardHeight-targetIconBitmap.getHeight()+6, targetIconBitmap.getWidth()-6, cardHeight+6);

    // 右下
    
    tensDestRect.set(
        (cardWidth - digitWidth * 2)+1, cardHeight - digitHeight,
        (cardWidth - digitWidth)+1, cardHeight);
    // The ones digit sits flush in the bottom-right corner; the tens slot just left of it is moved
    // 1 pixel right, overlapping it.
    onesDestRect.set(
        cardWidth - digitWidth, cardHeight - digitHeight,
        cardWidth, cardHeight);

  }
  public Bitmap createBlankBitmap() {
    return Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
  }

}
