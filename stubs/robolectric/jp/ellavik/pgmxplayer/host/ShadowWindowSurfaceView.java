package jp.ellavik.pgmxplayer.host;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the window system's part, which Robolectric lacks: each SurfaceView attached to a
 * window gets a real Surface (an ImageReader's, at the view's size) and its holder's callbacks
 * are called as a window does; the surface is destroyed on detach.
 */
@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView realView;
    private final WindowSurfaceHolder holder = new WindowSurfaceHolder();
    private ImageReader reader = null;
    private boolean listening = false;

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        if (!listening) {
            listening = true;
            realView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> update());
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    update();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    destroy();
                }
            });
        }
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Surfaces here are always RGBA_8888 at the view's laid-out size, and surfaceRedrawNeeded is
     * never called. A real SurfaceView uses the format and fixed size requested on its holder and
     * does call surfaceRedrawNeeded.
     */
    private void update() {
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (width <= 0 || height <= 0 || !realView.isAttachedToWindow()) return;
        if (holder.frame.width() == width && holder.frame.height() == height && reader != null) return;
        holder.frame.set(0, 0, width, height);
        if (reader == null) {
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
            }
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    private void destroy() {
        if (reader == null) return;
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(holder);
        }
        reader.close();
        reader = null;
        holder.frame.setEmpty();
    }

    private class WindowSurfaceHolder extends FakeSurfaceHolder {
        final Rect frame = new Rect();

        @Override
        public Surface getSurface() {
            return reader != null ? reader.getSurface() : null;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }
    }
}
