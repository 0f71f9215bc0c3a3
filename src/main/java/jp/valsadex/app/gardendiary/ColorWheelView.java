/*
 * Custom view that picks a hue when the user touches a color ring and shows the resulting HSV
 * color in a central square. Saturation and value come from two linked GradationView sliders,
 * which must be set with setSaturationView and setValueView before any touch or slider change
 * arrives. The wheel reacts to slider changes through onValueChanged and repaints both slider
 * gradients to match the current hue. The touch angle in hueDegree is kept in wheel orientation
 * and turned into an HSV hue by getHueByDegree; setColor does the reverse. Each change is reported
 * to the SelectionListener if one is set.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色に対する選択追尾円を表示するビューです
 *
 * ・表示部は円形色追尾と単色表示部からなります
 */
public class ColorWheelView extends View implements ValueListener {

    private static final String TAG_RAW = "ColorWheelView";

    // HSVの色状態
    /**
     * 彩度
     */
    private float saturation;

    /**
     * 明度
     */
    private float value;

    // バッファ

    /**
     * 中央矩形の塗りつぶし用ペイント
     */
    private Paint fillPaint = new Paint();

    /**
     * 円形ホイール用のペイント
     */
    private Paint ringPaint;

    /**
     * インジケータ用のペイント
     */
    private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * ホイールのビットマップキャッシュ
     */
    private Bitmap wheelBitmap = null;

    /**
     * ホイールの直径
     */
    private int diameter;

    /**
     * レンダリング用の座標起点
     */
    private int originX, originY;

    /**
     * インジケータと中心矩形　
     * Rectはint精度演算Rectfは小数精度演算
     */
    private Rect centerRect = new Rect();
    private RectF indicatorRect = new RectF();

    /**
     * 中心点
     */
    private int centerX, centerY;

    /**
     * インジケータの軌道半径 直径の40%
     */
    private float radius;

    /**
     * リング描画用半径
     */
    private float ringRadius;

    /**
     * コールバックのリスナ
     */
    private SelectionListener callback = null;

    /**
     * 色環用グラデーション
     */
    private Shader sweepShader;

    /**
     * HSV色環のカラー配列 ARGB32bitへ変換した色表現
     */
    private final int[] hueColors = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
            0xFFFFFF00, 0xFFFF0000 };

    /**
     * カラーホイールの角度を設定する
     */
    private float hueDegree = 0;

    /**
     * 最新の色指定バッファ
     *
     */
    private int currentColor;

    // 汎用バッファ

    /**
     * HSV直接指定参照バッファ
     */
    private float[] hsvBuffer = new float[3];

    // 連動相手　
    /**
     * 彩度連動ビュー
     */
    private GradationView saturationView;

    /**
     * 明度連動ビュー
     */
    private GradationView valueView;

    // Viewに必要な処理

    /*
     * (非 Javadoc)
     *
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ペイントの初期化
        initPaints();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet, int)
     */
    public ColorWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // ペイントの初期化
        initPaints();
    }

    /**
     * 現在の色相から彩度明度最大の色を得る
     *
     * @param hue 未使用
     * @return ARGB32形式の色
     */
    private int colorForHue(float hue) {
        // バッファを再利用して計算
        hsvBuffer[0] = getHueByDegree();
        // 彩度明度フルを返す
        hsvBuffer[1] = 1.0f;
        // The color comes from hueDegree through getHueByDegree, so hueDegree must be updated
        // before the call; the OR forces an opaque alpha.
        hsvBuffer[2] = 1.0f;

        // HSVを直接指定して返す
        return Color.HSVToColor(hsvBuffer) | 0xFF000000;
    }

    /**
     * ペイントの初期化を行う
     */
    private void initPaints() {
        // The sweep gradient is centred at 0,0, which is why layoutWheel translates its canvas to
        // the bitmap centre before drawing the ring.
        sweepShader = new SweepGradient(0, 0, hueColors, null);

        // 円のリング用ペイント
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Placeholder width; layoutWheel resets it to a fifth of the diameter once the size is
        // known.
        ringPaint.setStrokeWidth(100);

        // インジケータの作成
        indicatorPaint.setColor(0xFFFFFFFF);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(1);
    }

    /**
     * ホイールの座標関連情報を作成する
     *
     * @param w 画面幅
     * @param h 画面高さ
     */
    private void layoutWheel(int w, int h) {

        // センター
        centerX = w / 2;
        centerY = h / 2;

        // 幅と高さの最小値を直径とする
        diameter = w;
        if (w > h) {
            // The smaller side is used so the wheel fits a non-square view; for example 600x400
            // gives diameter 400 and origin (100, 0).
            diameter = h;
        }

        // 半径
        int radiusHalf = diameter / 2;

        // 座標起点
        originX = centerX - radiusHalf;
        originY = centerY - radiusHalf;

        // 半径を算出
        radius = diameter * 0.4f;

        // リングの太さは直径の1/5
        ringPaint.setStrokeWidth(diameter / 5);

        // リング半径を作成する
        ringRadius = diameter / 2 - ringPaint.getStrokeWidth() * 0.5f;

        // 中央矩形
        int sqdiameter = diameter / 5;
        // Example with diameter 500: stroke 100 and ringRadius 250 - 50 = 200, equal to radius 0.4
        // * 500, so the indicator runs along the middle of the ring; the centre square reaches 100
        // pixels each way.
        centerRect.set(centerX - sqdiameter, centerY - sqdiameter, centerX + sqdiameter, centerY
                + sqdiameter);

        // リングのBitmapを正方形の形で作成
        wheelBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

        // 上記ビットマップに対するCanvasを作成
        Canvas canvas = new Canvas(wheelBitmap);

        // 原点を中心に移動させる
        canvas.translate(diameter / 2, diameter / 2);

        // ペイントにシェーダーを設定する
        ringPaint.setShader(sweepShader);

        // The bitmap is rebuilt on every size change, so onDraw copies the ring instead of
        // redrawing the gradient each frame.
        RectF bounds = new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius);

        // 円の縁を描画する
        canvas.drawOval(bounds, ringPaint);
    }

    /**
     * 現在の角度を取得する
     *
     * @param x 画面内での座標
     * @param y 画面内での座標
     * @return 角度 整数に切り捨てた0..360°
     */
    private float angleOf(float x, float y) {
        // 中心からの角度を算出する
        float angle = (int) Math.toDegrees(Math.atan((double) (y - centerY) / (x - centerX)));

        // 左半分の補正
        if (x - centerX < 0) {
            // atan of the slope only spans -90 to 90 degrees, so points left of the centre get 180
            // added. Screen y grows downward, so angles run clockwise, matching the cos/sin
            // placement in onDraw. Example: a point 10 right of and 10 above the centre gives
            // atan(-1) = -45, then 315.
            angle += 180;
        }

        // 負値補正をする
        if (angle < 0) {
            // A touch exactly at the centre divides 0 by 0; the NaN that results becomes 0 degrees
            // through the int cast.
            angle += 360;
        }

        // 角度を返す
        return angle;
    }

    /**
     * 色の変更を通知しグラデーションを更新する
     */
    private void notifyColorChanged() {
        // 彩度を読み込む
        float saturation = saturationView.getPosition();

        // 明度を読み込む
        float valueBand = valueView.getPosition();

        // The positions read above go into hsvBuffer, but getHsvColor rebuilds it from the
        // saturation and value fields, so the reported color follows those fields, which
        // onValueChanged and setColor keep in step with the sliders. Without a listener only the
        // gradients are refreshed.
        if (callback != null) {
            // 色相値を設定
            hsvBuffer[0] = getHueByDegree();

            // 彩度を保存
            hsvBuffer[1] = saturation;

            // 明度を保存
            hsvBuffer[2] = valueBand;

            // 色の取得
            int hsvColorValue = getHsvColor();

            // 選択通知
            callback.onSelected(hsvColorValue);
        }

        // グラデーションを更新
        updateGradients();
    }

    /**
     * ビューのグラデーション表示を更新する
     */
    private void updateGradients() {
        // Each slider's gradient depends on the hue and on the other slider's position, so both
        // are redrawn after a hue change.
        updateSaturationGradient();
        updateValueGradient();
    }

    /**
     * 彩度の表示を更新する
     */
    private void updateSaturationGradient() {
        // 現在の明度で彩度0から1のグラデーションを作る
        float position = valueView.getPosition();
        // Example: with value at 0.5 the saturation bar runs from grey at half brightness to the
        // pure hue at half brightness.
        saturationView.setColors(colorFor(0, position), colorFor(1, position));

    }

    /**
     * 明度の表示を更新する
     */
    private void updateValueGradient() {
        // 現在の彩度で明度0から1のグラデーションを作る
        float position = saturationView.getPosition();
        valueView.setColors(colorFor(position, 0), colorFor(position, 1));

    }

    /**
     * ビューのインジケータ位置を同期させる
     */
    private void syncViewPositions() {
        // Only moves the slider indicators; setColor redraws their gradients right after.
        saturationView.setPosition(saturation);
        valueView.setPosition(value);
    }

    /**
     * 現在のHSVに対応する色を取得する
     *
     * @return 色
     */
    private int getHsvColor() {
        // 色相値を設定
        hsvBuffer[0] = getHueByDegree();

        // 彩度を保存
        hsvBuffer[1] = saturation;

        // 明度を保存
        hsvBuffer[2] = value;

        // HSVから色を算出する
        int color = Color.HSVToColor(hsvBuffer);

        // 色を取得する
        return color;
    }

    /**
     * HSV色相をホイールの角度から算出する
     *
     * @return 色相値
     */
    private float getHueByDegree() {
        // HSVとホイールの色相が逆方向のため補正する
        return 360 - hueDegree;
    }

    // 公開メソッド

    /**
     * 現在の色相で指定した彩度と明度の色を算出する
     *
     * @param s 彩度
     * @param v 明度
     * @return 色
     */
    public int colorFor(float s, float v) {
        // 色相値を設定
        hsvBuffer[0] = getHueByDegree();

        // 彩度を保存
        hsvBuffer[1] = s;

        // 明度を保存
        hsvBuffer[2] = v;

        // HSVから色を算出する
        int color = Color.HSVToColor(hsvBuffer);

        // 色を取得する
        return color;
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.valsadex.app.gardendiary.ValueListener#onValueChanged(int, float)
     */
    @Override
    public void onValueChanged(int id, float value) {

        // ビューIDで処理を分ける
        switch (id) {

            case R.id.gradationViewSaturation:
                // A saturation change alters the value bar's colors rather than its own, hence the
                // cross update.
                this.saturation = value;

                // 明度の表示を変更
                updateValueGradient();

                break;

            case R.id.gradationViewValue:
                this.value = value;

                // 彩度の表示を更新
                updateSaturationGradient();

                break;

            // どっちも無い場合本アクション無視
            default:
                // Unknown IDs return without a redraw or notification.
                return;
        }

        // 状態更新に基づく表示リフレッシュ
        invalidate();

        // 変更通知
        notifyColorChanged();
    }

    /**
     * 現在の彩度を取得する
     *
     * @return saturation
     */
    public float getSaturation() {
        return saturation;
    }

    /**
     * 現在の明度を取得する
     *
     * @return value
     */
    public float getValue() {
        return value;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bitmap描画
        if (wheelBitmap != null) {
            // The ring stays undrawn until onSizeChanged has created the bitmap.
            canvas.drawBitmap(wheelBitmap, originX, originY, ringPaint);
        }

        // 角度はラジアンにしないと
        double hueRadian = Math.toRadians(hueDegree);

        // インジケータの座標を算出する
        double newXPos = radius * Math.cos(hueRadian) + centerX;
        // hueDegree uses the same clockwise screen orientation as angleOf, so the indicator lands
        // under the finger, on the ring's middle line at radius.
        double newYPos = radius * Math.sin(hueRadian) + centerY;

        // デバッグ表示
        AppUtils.logDebugRaw(TAG_RAW, "px,py = " + (int) newXPos + "," + (int) newYPos);

        // インジケータ半径 直径の5%
        int sqdiameter = diameter / 20;

        // インジケータ座標計算
        indicatorRect.set((float) (newXPos - sqdiameter), (float) (newYPos - sqdiameter),
                (float) (newXPos + sqdiameter), (float) (newYPos + sqdiameter));

        // インジケータ描画
        canvas.drawOval(indicatorRect, indicatorPaint);

        // 中央の塗りつぶし矩形
        currentColor = getHsvColor();
        // currentColor is recomputed from hue, saturation and value on every draw.
        fillPaint.setColor(currentColor);

        // 変更を反映する
        canvas.drawRect(centerRect, fillPaint);

    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because Bitmap.createBitmap rejects a zero width or height.
        if ((w == 0) || (h == 0)) return;

        // ホイール情報を作成する
        layoutWheel(w, h);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // アクションを取得
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // 座標位置を算出
        float x = event.getX();
        float y = event.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // No break: a single tap sets the hue just like a drag.
                AppUtils.logDebugRaw(TAG_RAW, "ACTION_DOWN");

                // ACTION_MOVEと同じ処理を行う

            case MotionEvent.ACTION_MOVE:
                // 角度を求める
                hueDegree = angleOf(x, y);

                // 色を直接変更
                currentColor = colorForHue(hueDegree);

                // 追随通知
                notifyColorChanged();

                AppUtils.logDebugRaw(TAG_RAW, "ACTION_MOVE : " + hueDegree);

                // リフレッシュ
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                AppUtils.logDebugRaw(TAG_RAW, "ACTION_CANCEL");
                break;

            case MotionEvent.ACTION_UP:
                AppUtils.logDebugRaw(TAG_RAW, "ACTION_UP");
                break;

            default:
                // Other actions, such as extra pointers, get the default handling.
                return super.onTouchEvent(event);
        }

        // Returning true for down, move, up and cancel marks the gesture as handled, so the view
        // keeps getting the events that follow.
        return true;
    }

    /**
     * コールバックを設定させる
     *
     * @param callback the callback to set
     */
    public void setCallback(SelectionListener callback) {
        // Null turns notifications off; notifyColorChanged checks for it.
        this.callback = callback;
    }

    /**
     * 現在の色を設定する
     *
     * @param color
     */
    public void setColor(int color) {
        // カラーからHSV値を取り出す
        Color.colorToHSV(color, hsvBuffer);

        // 各値を格納
        // 角度を算出
        hueDegree = 360 - hsvBuffer[0];
        // Inverse of getHueByDegree: an input hue of 90 gives hueDegree 270. The method neither
        // redraws this view nor calls the listener.
        saturation = hsvBuffer[1];
        value = hsvBuffer[2];

        // 位置を連動させる
        syncViewPositions();

        // 表示更新
        updateGradients();

    }

    /**
     * @param staturation 彩度を設定する
     */
    public void setSaturation(float staturation) {
        // Only stores the field; no redraw, slider sync or notification follows, unlike setColor.
        this.saturation = staturation;
    }

    /**
     * 彩度変更ビューを設定する
     *
     * @param saturationView the saturationView to set
     */
    public void setSaturationView(GradationView saturationView) {
        // Must be set before any touch, since notifyColorChanged and the gradient updates read it
        // without a null check.
        this.saturationView = saturationView;
    }

    /**
     * @param value 明度を設定する
     */
    public void setValue(float value) {
        this.value = value;
    }

    /**
     * 明度ビューを設定する
     *
     * @param valueView the valueView to set
     */
    public void setValueView(GradationView valueView) {
        this.valueView = valueView;
    }
}
