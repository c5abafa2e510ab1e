/*
 * A ViewPager whose swiping can be switched off through canSwipe or setCanSwipe. While it is
 * false, both touch overrides return false, so the pager neither intercepts drags from its
 * children nor scrolls in response to touch. While it is true, the normal ViewPager behavior
 * applies.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {
    private static final String TAG = ViewPagerEx.class.toString();

    public boolean canSwipe = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    /*
     * swipe 制御アリ
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (this.canSwipe) ? super.onInterceptTouchEvent(event) : false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (this.canSwipe) ? super.onTouchEvent(event) : false;
    }
}
