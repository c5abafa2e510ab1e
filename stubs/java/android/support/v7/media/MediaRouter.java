// Stand-in for android.support.v7.media.MediaRouter (support library mediarouter-v7, not served by any registry).
// Besides the default route (the phone) it knows one stand-in cast device, found on the first discovery request;
// selecting or leaving a route only calls the route callbacks; ending a remote display session is the app's part.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final Context mAppContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CallbackRecord> mCallbacks = new ArrayList<>();
    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;

    private MediaRouter(Context appContext) {
        mAppContext = appContext;
        mDefaultRoute = new RouteInfo("Phone", "android.media.intent.category.LIVE_VIDEO", new Bundle(), true);
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    // One router per application, which is one per process on a device and one per test under Robolectric.
    public static MediaRouter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new MediaRouter(appContext);
        }
        return sInstance;
    }

    /**
     * A null selector or callback is accepted here, and any thread may call. The library throws
     * for either null argument and requires the main thread.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        removeCallback(callback);
        mCallbacks.add(new CallbackRecord(selector, callback));
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0 && mRoutes.size() == 1) {
            CastDevice device = new CastDevice("stand-in-cast-device", "Second Screen");
            Bundle extras = new Bundle();
            device.putInBundle(extras);
            final RouteInfo route = new RouteInfo(device.getFriendlyName(), CastMediaControlIntent.CATEGORY_CAST, extras, false);
            mRoutes.add(route);
            mHandler.post(() -> {
                for (CallbackRecord r : matching(route)) r.callback.onRouteAdded(this, route);
            });
        }
    }

    public void removeCallback(Callback callback) {
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            if (mCallbacks.get(i).callback == callback) mCallbacks.remove(i);
        }
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * A null route is stored here, unlike the library, which throws IllegalArgumentException.
     */
    public void selectRoute(final RouteInfo route) {
        final RouteInfo old = mSelectedRoute;
        if (route == old) return;
        mSelectedRoute = route;
        mHandler.post(() -> {
            for (CallbackRecord r : matching(old)) r.callback.onRouteUnselected(this, old);
            for (CallbackRecord r : matching(route)) r.callback.onRouteSelected(this, route);
        });
    }

    private List<CallbackRecord> matching(RouteInfo route) {
        List<CallbackRecord> list = new ArrayList<>();
        for (CallbackRecord r : mCallbacks) {
            if (route.matchesSelector(r.selector)) list.add(r);
        }
        return list;
    }

    private static final class CallbackRecord {
        final MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    public static class RouteInfo {
        private final String mName;
        private final String mCategoryPrefix;
        private final Bundle mExtras;
        private final boolean mDefault;

        RouteInfo(String name, String categoryPrefix, Bundle extras, boolean isDefault) {
            mName = name;
            mCategoryPrefix = categoryPrefix;
            mExtras = extras;
            mDefault = isDefault;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isDefault() {
            return mDefault;
        }

        /**
         * A null selector gives false here, unlike the library, which throws
         * IllegalArgumentException.
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            if (selector != null) {
                for (String category : selector.mControlCategories) {
                    if (category.startsWith(mCategoryPrefix)) return true;
                }
            }
            return false;
        }
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
