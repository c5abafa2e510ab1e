/*
 * Shows one bitmap fitted inside the view with its proportions kept and centered, with bars on the
 * spare side, and lets the user pinch to zoom between 1x and 10x, drag to pan and double-tap to
 * reset. Touch events go to a ScaleGestureDetector, and to a GestureDetector when no pinch is in
 * progress. Their listeners update one shared ScaleParams and call invalidate. onDraw applies
 * those params as a translate followed by a scale around the last pinch focus, then draws the
 * fitted bitmap. adjust_move_range clamps the pan after each change, and getPosFromScaledPos
 * inverts the same transform for a touched point.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    private  static final String TAG = ZoomableImageView.class.getName();

    // 中身のbitmapのサイズ
    private float bmp_width = 0;
    private float bmp_height = 0;
    private Bitmap bmp = null;

    private ScaleGestureDetector _scaleGestureDetector;
    private GestureDetector _gestureDetector;
    /**
     * Zoom state used by drawing, gestures and clamping; getScaleParams hands out this very
     * instance, so a caller's edits show on the next draw. _posX/_posY is the pan in view pixels
     * and _lastFocusX/Y the scale pivot, with Integer.MIN_VALUE meaning no pinch has happened yet;
     * aspectRatio stretches the bitmap width when drawing.
     */
    public static class ScaleParams{
        public float _posX = 0;
        public float _posY = 0;
        public float _lastFocusX = Integer.MIN_VALUE;
        public float _lastFocusY = Integer.MIN_VALUE;
        public float _scaleFactor = 1.0f;
        public float aspectRatio = 1.0f;
    };
    /**
     * True only for the touch event that ended in a double tap, because onTouchEvent clears it
     * before feeding the detectors.
     */
    private boolean bLastDoubleTap = false;
    private boolean bScaling = false;

    /**
     * Undoes the zoom for a view point: the canvas maps p to pos + s*p + focus*(1-s), so dividing
     * by s, adding focus - focus/s and subtracting pos/s inverts it. The result is then rescaled
     * along the barred axis so the fitted image spans the whole view. Example: view 1000x500,
     * bitmap 800x800, scale 1: the fitted width is 500 at x=250, so x=250 gives 0, 500 gives 500
     * and 750 gives 1000.
     */
    public PointF getPosFromScaledPos(PointF pt){
        PointF ret;

        ret = new PointF(pt.x,pt.y);

        float ds_cw = getMeasuredWidth();
        float ds_ch = getMeasuredHeight();
        float cw = bmp_width * params.aspectRatio;
        float ch = bmp_height;

        ret.x /= params._scaleFactor;
        ret.y /= params._scaleFactor;

        ret.x += params._lastFocusX - params._lastFocusX/params._scaleFactor;
        ret.y += params._lastFocusY - params._lastFocusY/params._scaleFactor;

        ret.x -= params._posX / params._scaleFactor;
        ret.y -= params._posY / params._scaleFactor;

        // Without a bitmap the point comes back with only the zoom undone.
        if ( cw > 0 && ch > 0 ) {
            // 上下に合わせる場合 ( 余白を左右に黒くする場合 )
            if (ds_cw / ds_ch > cw / ch) {
                float x, w;
                w = (ds_ch / ch) * cw;
                x = ((getMeasuredWidth() - w) / 2.0f);
                ret.x -= x;
                ret.x *= getMeasuredWidth() /w;
            }
            else {
                float y, h;
                h = (ds_cw / cw) * ch;
                y = ((getMeasuredHeight() - h) / 2.0f);
                ret.y -= y;
                ret.y *= getMeasuredHeight() / h;
            }
        }

        return ret;
    }

    public ScaleParams getScaleParams(){ return params; }
    public void setScaleParams(ScaleParams sp){ params = sp; }
    public void setAspectRatio(float value) { params.aspectRatio = value;}
    /**
     * Exact comparison holds because Math.max clamps the scale to exactly 1.0 and double tap sets
     * exactly 1.0.
     */
    public boolean isZoom(){
        return params._scaleFactor == 1.0f ? false : true;
    }
    public boolean isScaling(){
        return bScaling;
    }
    public boolean isLastDoubleTap() { return bLastDoubleTap; }

    /**
     * Field initializers run after the ImageView constructor and before init, so the listeners and
     * gestures always find a ScaleParams.
     */
    private ScaleParams params = new ScaleParams();

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context){
        // Both listeners are field initializers, so they already exist when init runs from either
        // constructor.
        _scaleGestureDetector = new ScaleGestureDetector(context, _simpleScaleListener);
        _gestureDetector = new GestureDetector( _simpleListener );
    }

    @Override
    public void setImageBitmap( Bitmap bmp ){
        // A null bitmap resets the sizes to zero, which makes onDraw draw nothing and skips the
        // fitting branches.
        if ( bmp != null ) {
            bmp_width = bmp.getWidth();
            bmp_height = bmp.getHeight();
        }
        else{
            bmp_width = 0;
            bmp_height = 0;
        }
        this.bmp = bmp;

        super.setImageBitmap(bmp);
    }

    @Override
    public void onDraw(Canvas canvas){
        Log.d( TAG, "ZoomableImageView.onDraw called" );

        // Drawing a recycled bitmap on a Canvas throws, so such a bitmap is skipped like a missing
        // one.
        if ( this.bmp == null || this.bmp.isRecycled() == true ) {
            // do nothing
        }
        else {
            canvas.save();

            // Until the first pinch sets a focus the view draws untransformed; translate comes
            // before scale, so the pan is in screen pixels and is not multiplied by the zoom.
            if ( params._lastFocusX != Integer.MIN_VALUE ) {
                canvas.translate(params._posX, params._posY);
                canvas.scale(params._scaleFactor, params._scaleFactor, params._lastFocusX, params._lastFocusY);
            }

            float dx=0.0f,dy=0.0f,dw=getMeasuredWidth(),dh=getMeasuredHeight();
            float ds_cw = getMeasuredWidth();
            float ds_ch = getMeasuredHeight();
            float cw = bmp_width * params.aspectRatio;
            float ch = bmp_height;
            if ( cw > 0 && ch > 0 ) {
                // 上下に合わせる場合 ( 余白を左右に黒くする場合 )
                if (ds_cw / ds_ch > cw / ch) {
                    dw = (ds_ch / ch) * cw;
                    dx = ((getWidth() - dw) / 2.0f);
                    dy = 0;
                }
                else {
                    dh = (getWidth() / cw) * ch;
                    dx = 0;
                    dy = ((getHeight() - dh) / 2.0f);
                }
            }

            // The whole bitmap is stretched into the fitted rectangle; filtering smooths the
            // resampling.
            Rect src = new Rect( 0, 0, (int)bmp_width, (int)bmp_height );
            RectF dest = new RectF( dx, dy, dx+dw, dy+dh );
            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            canvas.drawBitmap(this.bmp, src, dest, paint);

            // Pairs with save so the zoom transform does not stay on the canvas after this view
            // draws.
            canvas.restore();
        }
        Log.d( TAG, "ZoomableImageView.onDraw end" );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        Log.d( TAG, "ZoomableImageView.onTouchEvent called" );

        bLastDoubleTap = false;

        // The scale detector sees every event so it can pick up a second finger; scroll and tap
        // detection only run while no pinch is active, and returning true keeps the rest of each
        // gesture coming here.
        _scaleGestureDetector.onTouchEvent(ev);
        if ( !_scaleGestureDetector.isInProgress() ){
            _gestureDetector.onTouchEvent( ev );
        }

        return true;
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener(){
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The focus is taken only on the very first pinch; later pinches start from the focus
            // the last onScale stored.
            if ( params._lastFocusX == Integer.MIN_VALUE ) {
                params._lastFocusX = detector.getFocusX();
                params._lastFocusY = detector.getFocusY();
            }

            bScaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The frame's ratio multiplies the running scale, then it is clamped to 1..10, e.g. 8
            // * 1.5 = 12 becomes 10.
            params._scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            params._scaleFactor = Math.max(1.0f, Math.min(params._scaleFactor, 10.0f));

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // Shifting the pan by the focus movement makes the image follow fingers that slide
            // while pinching; the new focus then becomes the pivot for drawing and for the next
            // frame.
            float dx = focusX - params._lastFocusX;
            float dy = focusY - params._lastFocusY;
            params._posX += dx;
            params._posY += dy;

            adjust_move_range( focusX, focusY );

            params._lastFocusX = focusX;
            params._lastFocusY = focusY;

            ZoomableImageView.this.invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            bScaling = false;
        }
    };

    private GestureDetector.SimpleOnGestureListener _simpleListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY){
            boolean ret = false;
            // distanceX/Y are previous minus current position, so subtracting them moves the image
            // with the finger; the pointer check requires the same first pointer in the down event
            // and the current one.
            if ( me1 != null && me2 != null && me1.getPointerId(0) == me2.getPointerId(0) ) {
                // The clamp uses the stored pinch focus because that is the pivot onDraw scales
                // around.
                float focusX = params._lastFocusX;
                float focusY = params._lastFocusY;

                params._posX -= distanceX;
                params._posY -= distanceY;

                adjust_move_range( focusX, focusY );

                ZoomableImageView.this.invalidate();
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e){
            // Pan and zoom go back to identity; the focus is left as it is, since at scale 1 the
            // pivot has no effect.
            params._posX = 0.0f;
            params._posY = 0.0f;
            params._scaleFactor = 1.0f;
            ZoomableImageView.this.invalidate();
            bLastDoubleTap = true;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY){
            return true;
        }
    };

    /**
     * Clamps the pan on each axis so that a zoomed image larger than the view keeps its edges at
     * or beyond the view edges, while one that still fits is held centered. The fitted rectangle
     * is recomputed here from the bitmap size alone.
     */
    public void adjust_move_range(float focusX, float focusY){
        float ds_cw = getMeasuredWidth();
        float ds_ch = getMeasuredHeight();
        float cw = bmp_width;
        float ch = bmp_height;

        // 表示上の画像サイズとオフセット
        float dw = ds_cw;
        float dh = ds_ch;
        float dx = 0;
        float dy = 0;
        if ( cw > 0 && ch > 0 ) {
            // 上下に合わせる場合 ( 余白を左右に黒くする場合 )
            if (ds_cw / ds_ch > cw / ch) {
                dw = (ds_ch / ch) * cw;
                dx = (ds_cw - dw) / 2.0f;
                dy = 0;
            }
            else {
                dh = (ds_cw / cw) * ch;
                dx = 0;
                dy = (ds_ch - dh) / 2.0f;
            }
        }

        // 拡大時の左端・右端値
        float scaled_left = (getWidth() - focusX)*(1-params._scaleFactor) + params._scaleFactor*dx;
        float scaled_right = ((params._scaleFactor - 1)*focusX - (params._scaleFactor*dx));


        // 左右位置の調整
        if ( dw * params._scaleFactor <= getMeasuredWidth() ) {
            // This pan maps the view center to itself: (W/2-f)(1-s) + f(1-s) + s*W/2 = W/2.
            params._posX = (getMeasuredWidth()/2.0f-focusX)*(1-params._scaleFactor);
        }
        else{
            if (params._posX < scaled_left) {
                params._posX = scaled_left;
            }
            if (scaled_right < params._posX) {
                params._posX = scaled_right;
            }
        }

        // 上下方向の移動範囲の制限
        float scaled_top = (getMeasuredHeight() - (focusY))*(1-params._scaleFactor) + params._scaleFactor*dy;
        float scaled_bottom = ((params._scaleFactor-1)*(focusY) - (params._scaleFactor*dy));
        if ( dh * params._scaleFactor <= getMeasuredHeight() ) {
            params._posY = (getMeasuredHeight()/2.0f-focusY)*(1-params._scaleFactor);
        }
        else{
            if (params._posY < scaled_top) {
                params._posY = scaled_top;
            }
            if (scaled_bottom < params._posY) {
                params._posY = scaled_bottom;
            }
        }
    }
}
