/*
 * Ties Cast device discovery to a media route button and to a connecting dialog shown while a
 * remote-display session starts. A MediaRouter callback registered through MediaRouterManager
 * counts discovered routes to show or hide the button, shows the dialog when a route is selected,
 * and on unselection hides it and tells an optional listener. The dialog fragment polls every half
 * second and closes once a PresentationService instance exists, or stops the service and reports a
 * timeout after ten seconds. The remote-display callbacks also close it when a session starts or
 * fails, and onCreate must run first to store the activity and set up the router.
 */
package jp.ellavik.pgmxplayer.cast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

import java.util.Timer;
import java.util.TimerTask;

import jp.ellavik.pgmxplayer.Common;
import jp.ellavik.pgmxplayer.PlayPgmxActivity;
import jp.ellavik.pgmxplayer.R;

/**
 * Cast制御に関するマネージャクラスです。
 */
public class CastManager {
    private static final String TAG = CastManager.class.toString();

    private MediaRouterManager mrManager = new MediaRouterManager();
    private MediaRouteButton mMediaRouteButton;

    /**
     * Routes added minus routes removed, starting at zero; only the steps from zero to one and
     * from one to zero change the button's visibility.
     */
    private int mRouteCount = 0;

    /**
     * Set by onCreate; used to check the pause state and to reach the fragment manager.
     */
    private PlayPgmxActivity mActivity = null;
    private Handler handler = new Handler();

    public static interface OnRouteUnselectedListener{
        public void onRouteUnselected();
    }

    private OnRouteUnselectedListener onRouteUnselectedListener = null;

    public void setOnRouteUnselectedListener( OnRouteUnselectedListener listener ){ this.onRouteUnselectedListener = listener; }

    /**
     * Set up the media router callback.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        /**
         * キャストデバイスが追加された場合に呼び出されます。
         */
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d( TAG, "CastManager.onRouteAdded called" );
            mRouteCount++;

            // Only the first discovered device shows the button; if no button is set yet,
            // setMediaRouteButtonSelector checks canCast itself later.
            if (mRouteCount == 1 && mMediaRouteButton != null) {
                // Show the button when a device is discovered.
                mMediaRouteButton.setVisibility(View.VISIBLE);
            }

            Log.d( TAG, "CastManager.onRouteAdded end mRouteCount = " + mRouteCount );
        }

        /**
         * キャストデバイスが取り除かれた場合に呼び出されます。
         */
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d( TAG, "CastManager.onRouteRemoved called" );
            mRouteCount--;

            if (mRouteCount == 0 && mMediaRouteButton != null) {
                // Hide the button if there are no devices discovered.
                mMediaRouteButton.setVisibility(View.GONE);
            }

            Log.d( TAG, "CastManager.onRouteRemoved end mRouteCount = " + mRouteCount );
        }

        /**
         * キャストデバイスが選択された場合に呼び出されます。
         */
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "CastManager.onRouteSelected called");
            // The dialog stays until a session callback, the fragment's own poll or an unselection
            // closes it.
            showProgressDialog();
        }

        /**
         * キャストデバイスが選択解除された場合に呼び出されます。
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "CastManager.onRouteUnselected called");
            // The dialog is closed before the listener, which may be null, is told.
            dismissProgressDialog();
            if ( onRouteUnselectedListener != null )
                onRouteUnselectedListener.onRouteUnselected();
        }
    };

    /**
     * {@link MediaRouteButton}にセレクターをセットします。
     * このメソッドを呼び出されるまではMediaRouteButtonを表示しません。
     * @param mMediaRouteButton
     */
    public void setMediaRouteButtonSelector( MediaRouteButton mMediaRouteButton ){
        Log.d(TAG, "CastManager.setMediaRouteButtonSelector called");

        // Null is stored as well, which leaves the route callbacks with no button to show or hide.
        this.mMediaRouteButton = mMediaRouteButton;
        if ( mMediaRouteButton != null ) {
            mMediaRouteButton.setRouteSelector(mrManager.getMediaRouteSelector());

            // Shows the button at once if devices were already found; otherwise onRouteAdded shows
            // it when the first one appears.
            if (canCast()) {
                this.mMediaRouteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The dialog now shown, or null; showProgressDialog replaces it and dismissProgressDialog
     * clears it.
     */
    private ProgressDialogFragment dialog = null;

    /**
     * A public static class, as the fragment manager requires; it shows a non-cancelable
     * "connecting" dialog while the cast session starts.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        /**
         * A Handler made with no arguments binds to the looper of the thread that creates the
         * fragment, so the Timer thread's posts run on that thread.
         */
        private Handler handler = new Handler();
        private Context context = null;
        private Timer timer = new Timer();
        /**
         * Milliseconds allowed, counted from start, which onCreate sets.
         */
        private long timeout = 10*1000;
        private long start = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Not cancelable by the user, so only the poll, the timeout or the manager's dismiss
            // close it; the activity context is kept for the timeout message.
            setCancelable(false);
            context = getActivity();

            start = System.currentTimeMillis();
            // First check after 500 ms, then every 500 ms on the timer thread until onDismiss
            // cancels it; without a service the timeout branch first fires on the first check
            // after more than 10000 ms have passed.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "ProgressDialogFragment timer.run called");
                    if ( PresentationService.getInstance() != null ){
                        Log.d(TAG, "ProgressDialogFragment timer.run PresentationService.getInstance() != null");
                        // This dismisses on the main thread but does not cancel the timer
                        // directly; onDismiss does that. A service that is there is no timeout.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissAllowingStateLoss();
                            }
                        });
                    }
                    else if ( System.currentTimeMillis() - start > timeout ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PresentationService.stopService();
                                dismissAllowingStateLoss();
                                Common.DispMsg(context, R.string.cast_timeout);
                            }
                        });
                    }
                }
            }, 500, 500);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The default is returned, so the view comes from the dialog built in onCreateDialog.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /* (非 Javadoc)
         * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // An indeterminate spinner with the connecting text, using the fragment's theme.
            ProgressDialog d = new ProgressDialog(getActivity(), getTheme());
            d.setMessage(getString(R.string.cast_connecting));
            d.setIndeterminate(true);
            d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return d;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every way of closing the dialog passes here, so the polling always stops with it.
            timer.cancel();

            super.onDismiss(dialog);
        }
    }

    /**
     * Fragment manager tag for the connecting dialog.
     */
    private final String PROGRESS_DIALOG_TAG = "PROGRESS_DIALOG_TAG";

    private boolean showProgressDialog(){
        // Any earlier dialog is closed first, so at most one is tracked.
        dismissProgressDialog();

        try {
            // mActivity must be set by onCreate before any route is selected, or this throws and the
            // catch clears the dialog.
            if ( mActivity.isPause() == false ) {
                dialog = new ProgressDialogFragment();

                // DialogFragment.show() will take care of adding the fragment
                // in a transaction.
                dialog.show(mActivity.getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            dismissProgressDialog();
        }

        // True only when a dialog was created and shown without an exception.
        return dialog != null ? true : false;
    }

    private void dismissProgressDialog(){
        if ( dialog != null ) {
            try {
                // dismissAllowingStateLoss also works after the activity saved its state, where a
                // plain dismiss would throw; the reference is cleared even if it fails.
                dialog.dismissAllowingStateLoss();
            }
            catch(Exception e){
                e.printStackTrace();
            }

            dialog = null;
        }
    }

    public boolean canCast(){
        boolean ret = false;

        try {
            // More than one route is required, so a router with a single route reports no cast;
            // any exception also yields false.
            ret = mrManager.getMediaRouter().getRoutes().size() > 1 ? true : false;
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    public MediaRouterManager getMediaRouterManager(){
        return mrManager;
    }

    /**
     * Must run before any route is selected: it stores the activity and passes the activity class,
     * PresentationService, the app id from resources and the route callback to
     * MediaRouterManager.init.
     */
    public void onCreate( PlayPgmxActivity activity ){
        Log.d(TAG, "CastManager.onCreate called");

        this.mActivity = activity;

        // Configure Cast device discovery
        final String APP_ID = activity.getString(R.string.app_id);
        mrManager.init(activity, PlayPgmxActivity.class, PresentationService.class, APP_ID, mMediaRouterCallback);

        // Set up callbacks for cast device.
        mrManager.setCastCallbacks(new CastRemoteDisplayLocalService.Callbacks() {
            @Override
            public void onServiceCreated(CastRemoteDisplayLocalService service) {
            }

            @Override
            public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service) {
                // Both a started session and an error close the dialog; onServiceCreated leaves it
                // open.
                dismissProgressDialog();
            }

            @Override
            public void onRemoteDisplaySessionError(Status errorReason) {
                dismissProgressDialog();
            }
        });
    }

}
