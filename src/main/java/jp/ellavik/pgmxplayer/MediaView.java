/*
 * Measures itself as the largest box that fits the size its parent offers while keeping the aspect
 * ratio of its base size. Its children are then laid out inside that exact box. Until both base
 * dimensions are positive, it measures as a plain RelativeLayout.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The layout the video and menu layers sit in: it takes the largest size that fits its parent
 * at the aspect ratio of its base size.
 */
public class MediaView extends RelativeLayout {
    private int baseWidth = 0;
    private int baseHeight = 0;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (baseWidth > 0 && baseHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Cross-multiplied in long so large sizes cannot overflow int. Example: an offer of
            // 1920x1200 with base 16x9 gives 1920*9=17280, which is not above 1200*16=19200, so
            // height becomes 1920*9/16=1080 and the box is 1920x1080.
            if ((long) width * baseHeight > (long) height * baseWidth) {
                width = (int) ((long) height * baseWidth / baseHeight);
            } else {
                height = (int) ((long) width * baseHeight / baseWidth);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
