/*
 * A RelativeLayout that logs each touch event offered to it for interception, then returns the
 * default RelativeLayout decision, so children receive touches exactly as in a plain
 * RelativeLayout.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchManageView extends RelativeLayout {
    private static final String TAG = TouchManageView.class.toString();

    public TouchManageView(Context context) {
        super(context);
    }

    public TouchManageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchManageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d(TAG, "TouchManageView.onInterceptTouchEvent");
        return super.onInterceptTouchEvent(ev);
    }
}
