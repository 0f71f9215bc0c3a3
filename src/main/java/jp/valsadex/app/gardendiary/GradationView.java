/*
 * Vertical gradient picker: a bar filled with a top-to-bottom gradient between two colors is drawn
 * into a cached bitmap, and a white horizontal line marks the chosen row. The bitmap and its
 * layout offsets are rebuilt on every size change or color change. Touch down and drag move the
 * selection, and the position is reported to a listener as a fraction of the view height. A
 * position set before layout is held as pending and applied once the first size is known.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

//-----------------------------------------------------------------------------
/**
 * グラデーション選択のViewです。
 * 縦方向の1軸を、選択方式で値を選ぶ形式となります。
 */
public class GradationView extends View {
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint indicatorPaint = new Paint();

    private Bitmap bitmap = null;
    private Shader shader;

    private int startColor = Color.YELLOW;
    private int endColor = Color.GREEN;

    /**
     * Selected row in pixels; -1 until the first size change places it at half the height.
     */
    private int positionPx = -1; // 選択された位置
    private int centerX;
    private int bitmapWidth;
    private int bitmapOffsetX;

    /**
     * Receives the view id and the fraction whenever touch moves the position or the size changes.
     */
    private ValueListener callback = null;
    //-------------------------------------------------------------------------
    public GradationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    //-------------------------------------------------------------------------
    public GradationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    //-------------------------------------------------------------------------
    private void initView() {
        initGradient(startColor, endColor);
    }

    //-------------------------------------------------------------------------
    private void notifyCallback() {
        if (callback != null) {
            callback.onValueChanged(getId(), getPosition());
        }
    }
    //-------------------------------------------------------------------------
    private void initGradient(int startColor, int endColor) {
        // Not yet set on the paint. buildBitmap creates a new gradient spanning the real height
        // and sets that one, so this fixed 100-pixel span is never what gets drawn.
        shader = new LinearGradient(
                0, 0, 0, 100,
                startColor, endColor, Shader.TileMode.CLAMP);

        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeWidth(100);
    }
    //-------------------------------------------------------------------------
    private void buildBitmap(int w, int h) {
        // Skips building before layout, since a bitmap of zero size cannot be created.
        if ((w == 0) || (h == 0)) return;

        centerX = w / 2;
        // The bar is 60% of the width, capped at the height, and centered. For w=200 and h=100 the
        // width is 120, capped to 100, so the bar starts at x=50.
        bitmapWidth = (int)((float)w * 0.6f);
        if (bitmapWidth > h) bitmapWidth = h;

        bitmapOffsetX = centerX - bitmapWidth / 2;

        if (positionPx == -1) {
            positionPx = h / 2;
        }

        // Frees the old bitmap's pixels before replacing it, since this runs on every resize and
        // color change.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(bitmapWidth, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        shader = new LinearGradient(
                0, 0, 0, h,
                startColor, endColor, Shader.TileMode.CLAMP);
        strokePaint.setShader(shader);
        canvas.drawRect(0, 0, bitmapWidth, h, strokePaint);

        indicatorPaint.setColor(Color.WHITE);

    }

    //-------------------------------------------------------------------------
    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        // Before layout only the colors are stored, and the next onSizeChanged builds the bitmap
        // with them.
        if ((getWidth() != 0) && (getHeight() != 0)) {
            buildBitmap(this.getWidth(), this.getHeight());
            invalidate();
        }
    }

    //-------------------------------------------------------------------------
    public float getPosition() {
        // Row divided by height; for h=400 and row 100 this gives 0.25.
        return positionPx / (float)getHeight();
    }

    //-------------------------------------------------------------------------
    float pendingPosition = -1;

    //-------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int drawPos = positionPx;
        // setPosition(1.0) can make the row equal the height, one past the last pixel, so the line
        // is drawn one row up to stay visible.
        if (positionPx == this.getHeight()) --drawPos;

        if (bitmap != null) {
            // Nothing is drawn until a size change has built the bitmap.
            canvas.drawBitmap(bitmap, bitmapOffsetX, 0, strokePaint);
            canvas.drawLine(0, drawPos, getWidth(), drawPos, indicatorPaint);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        buildBitmap(w, h);

        AppUtils.logDebugRaw("ColorWheelView", "onSizeChanged");
        // Applied after buildBitmap so the pending fraction overrides the default half-height row;
        // 0.5 on a 300-pixel view gives row 150.
        if (pendingPosition != -1) {
            AppUtils.logDebugRaw("ColorWheelView", "onSizeChanged - position after updated" + pendingPosition);
            positionPx = (int)(pendingPosition * h);
            pendingPosition = -1;
        }

        invalidate();
        // Reports the position after every size change, including the first layout.
        notifyCallback();
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int code = ev.getAction();
        // Masking drops the pointer index bits so multi-touch events compare equal to the plain
        // action codes.
        code &= MotionEvent.ACTION_MASK;

        float x = ev.getX();
        float y = ev.getY();
        AppUtils.logDebugRaw("ColorWheelView", "x,y,code:" + x + "," + y + "," + code);

        switch (code) {
        case MotionEvent.ACTION_DOWN:
            AppUtils.logDebugRaw("ColorWheelView", "ACTION_DOWN");
            // fall through: a touch down also moves the position
        case MotionEvent.ACTION_MOVE:
            AppUtils.logDebugRaw("ColorWheelView", "ACTION_MOVE");
            positionPx = (int)y;
            // Clamped to 0..height-1, so dragging above or below the view pins the line to the top
            // or bottom row.
            if (positionPx < 0) positionPx = 0;
            if (positionPx >= this.getHeight()) positionPx = this.getHeight() - 1;
            notifyCallback();
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            AppUtils.logDebugRaw("ColorWheelView", "ACTION_UP");
            break;
        case MotionEvent.ACTION_CANCEL:
            AppUtils.logDebugRaw("ColorWheelView", "ACTION_CANCEL");
            break;
        default:
            return super.onTouchEvent(ev);
        }

        // Consuming ACTION_DOWN keeps the following move events coming to this view.
        return true;
    }

    //-------------------------------------------------------------------------
    public void setCallback(ValueListener callback) {
        this.callback = callback;
    }

    //-------------------------------------------------------------------------
    public void setPosition(float position) {
        // Before layout (height 0) the value is stored as pending and applied on the next size
        // change. No callback fires here.
        int pixelPosition = (int)(getHeight() * position);
        if (getHeight() == 0) {
            pendingPosition = position;
            AppUtils.logDebugRaw("ColorWheelView", "setPosition is no prepare.");
        } else {
            // For a 300-pixel height and position 0.25, the row is 75.
            positionPx = pixelPosition;
        }

        invalidate();
    }
}
