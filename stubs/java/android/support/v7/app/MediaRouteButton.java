// Stand-in for android.support.v7.app.MediaRouteButton (support library mediarouter-v7, not served by any registry).
// Shown only while a route other than the default one matches its selector; a click offers those routes, or while
// one is selected offers to disconnect, then runs its click listeners.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends View {
    private final MediaRouter mRouter;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MediaRouteSelector mSelector;
    private boolean mAttached;

    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }
    };

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRouter = MediaRouter.getInstance(context);
        mPaint.setColor(0xFF3F8FE0);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setClickable(true);
        setFocusable(true);
        refreshRoute();
    }

    /**
     * A null selector is accepted here and matches no route, which hides the button; the library
     * throws IllegalArgumentException instead.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (mAttached && mSelector != null) mRouter.removeCallback(mCallback);
        mSelector = selector;
        if (mAttached && mSelector != null) mRouter.addCallback(mSelector, mCallback, 0);
        refreshRoute();
    }

    private List<MediaRouter.RouteInfo> getMatchingRoutes() {
        List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (!route.isDefault() && route.matchesSelector(mSelector)) routes.add(route);
        }
        return routes;
    }

    private boolean isConnected() {
        MediaRouter.RouteInfo selected = mRouter.getSelectedRoute();
        return !selected.isDefault() && selected.matchesSelector(mSelector);
    }

    private void refreshRoute() {
        setVisibility(getMatchingRoutes().isEmpty() ? GONE : VISIBLE);
        invalidate();
    }

    /**
     * This shows a plain AlertDialog from any context, whereas the library opens a dialog fragment
     * and needs a FragmentActivity.
     */
    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (isConnected()) {
            builder.setTitle(mRouter.getSelectedRoute().getName())
                    .setPositiveButton("Disconnect", (dialog, which) -> mRouter.selectRoute(mRouter.getDefaultRoute()));
        } else {
            final List<MediaRouter.RouteInfo> routes = getMatchingRoutes();
            String[] names = new String[routes.size()];
            for (int i = 0; i < names.length; i++) names[i] = routes.get(i).getName();
            builder.setTitle("Cast to")
                    .setItems(names, (dialog, which) -> mRouter.selectRoute(routes.get(which)));
        }
        builder.setNegativeButton(android.R.string.cancel, null).show();
        return super.performClick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        if (mSelector != null) mRouter.addCallback(mSelector, mCallback, 0);
        refreshRoute();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        if (mSelector != null) mRouter.removeCallback(mCallback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /**
     * The icon is drawn by hand here, filled while connected, whereas the library draws a remote
     * indicator drawable.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), u = Math.min(w, h) / 12f;
        float left = (w - 10 * u) / 2, top = (h - 8 * u) / 2;
        mPaint.setStyle(isConnected() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawRect(left + 3 * u, top, left + 10 * u, top + 6 * u, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i <= 3; i++) {
            float r = i * 2.5f * u;
            canvas.drawArc(new RectF(left - r, top + 8 * u - r, left + r, top + 8 * u + r), 270, 90, false, mPaint);
        }
    }
}
