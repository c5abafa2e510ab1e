// Stand-in for com.google.android.gms.cast.CastRemoteDisplayLocalService (Google Play services cast, not served by
// any registry). The remote screen is a virtual presentation display of this machine; the session starts a moment
// after startService, as a device connects.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import com.google.android.gms.common.api.Status;

import java.lang.reflect.Method;

public abstract class CastRemoteDisplayLocalService extends Service {
    private static final int WIDTH = 640, HEIGHT = 360, DENSITY = 160;
    private static final long CONNECT_MILLIS = 1000;

    private static CastRemoteDisplayLocalService sInstance;

    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);
    }

    public static class NotificationSettings {
        public static final class Builder {
            /**
             * The pending intent is ignored here; the library uses it for the notification the
             * service posts.
             */
            public Builder setNotificationPendingIntent(PendingIntent notificationPendingIntent) {
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings();
            }
        }
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static CastRemoteDisplayLocalService getInstance() {
        return sInstance;
    }

    /**
     * No Android service is started or bound here. The class is built by reflection, given the
     * application as its base context, and has onCreate called directly. The session starts after
     * a fixed one-second delay unless stopService or another start comes first, and
     * onRemoteDisplaySessionError is never called. The library runs a real service instead.
     */
    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
            String applicationId, CastDevice castDevice, NotificationSettings notificationSettings,
            final Callbacks callbacks) {
        stopService();
        final CastRemoteDisplayLocalService service;
        try {
            service = serviceClass.getDeclaredConstructor().newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(service, context.getApplicationContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.onCreate();
        sInstance = service;
        callbacks.onServiceCreated(service);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (sInstance != service) return;
            service.mImageReader = ImageReader.newInstance(WIDTH, HEIGHT, PixelFormat.RGBA_8888, 2);
            DisplayManager dm = (DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE);
            service.mVirtualDisplay = dm.createVirtualDisplay(castDevice.getFriendlyName(), WIDTH, HEIGHT, DENSITY,
                    service.mImageReader.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
            service.onCreatePresentation(service.mVirtualDisplay.getDisplay());
            callbacks.onRemoteDisplaySessionStarted(service);
        }, CONNECT_MILLIS);
    }

    public static void stopService() {
        CastRemoteDisplayLocalService service = sInstance;
        if (service == null) return;
        sInstance = null;
        if (service.mVirtualDisplay != null) {
            service.onDismissPresentation();
            service.mVirtualDisplay.release();
            service.mImageReader.close();
        }
        service.onDestroy();
    }
}
