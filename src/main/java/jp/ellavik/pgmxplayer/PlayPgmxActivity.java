package jp.ellavik.pgmxplayer;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;

import jp.ellavik.pgmxplayer.cast.CastManager;
import jp.ellavik.pgmxplayer.cast.MediaRouterManager;
import jp.ellavik.pgmxplayer.cast.PresentationService;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class PlayPgmxActivity extends FragmentActivity implements IPlayPgmxFuncs {
    private static final String TAG = PlayPgmxActivity.class.toString();

    private static final String FRAGMENT_TAG = "my_fragment";


    /**
     * File being played; null means none, which leads to the file browser. It is stored through
     * ResumeManager.putPath after each nextActionExecute.
     */
    private String currentPath = null;
    /**
     * Path last handled by nextActionExecute or restored in onCreate; onNewIntent compares against
     * it to avoid reloading the same file.
     */
    private String cachePath = null;

    /**
     * Set by nativeCrashed; it makes onPause release the navigator and is reported by isCrash.
     */
    private boolean bCrash = false;
    /**
     * Set by onUserLeaveHint and cleared again by onResume.
     */
    private boolean bUserLeave = false;
    /**
     * Starts true and is false only between onResume and onPause.
     */
    private boolean bPause = true;

    private CastManager castManager = new CastManager();

    /**
     * Navigator owned by this activity; release() frees it and sets it to null.
     */
    private pgmxNavigator navigator = null;

    private Handler handler = new Handler();

    /**
     * The installed handler and the one it wrapped; onDestroy restores the wrapped one only while
     * the installed one is still the default.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
    private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler = null;


    /**
     * Called first in onCreate and onNewIntent; if setup throws, an error is shown and the
     * activity finishes.
     */
    private void registHandler() {

        Log.d(TAG, "call PlayPgmxActivity.registHandler");

        try {
            setUncaughtExceptionHandler();
            pgmxNavigator.registHandler();
        } catch (Exception e) {
            Common.DispErrorMsg(PlayPgmxActivity.this, e);
            finish();
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Registration runs before super.onCreate, so the crash handler is in place for the rest
        // of creation.
        registHandler();

        Log.d(TAG, "PlayPgmxActivity.onCreate called");

        if (savedInstanceState != null) {
            Log.d(TAG, "PlayPgmxActivity.onCreate savedInstanceState != null");
        }

        // The Google Play Services check runs only on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaRouterManager.checkGooglePlayServices(this);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pgmx_parent);

        cachePath = null;
        // Fresh start: the path comes from the launching intent and a fragment is chosen.
        // Recreation: the navigator is reopened from the stored path without calling
        // showNextFragment, and cachePath is set so a repeat intent for the same file is ignored.
        if (savedInstanceState == null) {
            init_intent(getIntent());
            nextActionExecute(null);
        } else {
            currentPath = ResumeManager.getPath(getApplicationContext());
            if (navigator == null) {
                init();
            }
            cachePath = currentPath;
        }

        castManager.onCreate(this);
    }

    private void setUncaughtExceptionHandler() {
        // Installed once for this activity; onDestroy puts back the handler it wraps.
        if (uncaughtExceptionHandler != null) return;
        // Captured before replacing it so it can be chained to and restored later.
        final Thread.UncaughtExceptionHandler oldUncaughtExcepHndler = Thread.getDefaultUncaughtExceptionHandler();
        previousUncaughtExceptionHandler = oldUncaughtExcepHndler;

        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            // Guards against re-entry: a second exception returns early, but because the return is
            // inside try, finally still passes it to the old handler.
            private volatile boolean mCrashing = false;

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    if (mCrashing) return;
                    mCrashing = true;

                    Log.d(TAG, "PlayPgmxActivity.UncaughtExceptionHandler called");
                    if (ex != null) {
                        Log.d(TAG, "ex : " + ex);
                        ex.printStackTrace();
                    } else {
                        Log.d(TAG, "ex == null");
                    }

                    nativeCrashed();
                } finally {
                    // Chained in finally so the previous handler runs even if nativeCrashed
                    // throws.
                    oldUncaughtExcepHndler.uncaughtException(thread, ex);
                    // The previous default handler is put back, so the next activity's
                    // registHandler call wraps the original handler and not this one.
                    Thread.setDefaultUncaughtExceptionHandler(oldUncaughtExcepHndler);
                }
            }
        };

        uncaughtExceptionHandler = handler;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Records the crash in ResumeManager, marks bCrash, finishes this activity and starts a new
     * instance. FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application
     * context and not an activity. Any exception is logged so the crash handler can continue.
     */
    private synchronized void nativeCrashed() {

        Log.d(TAG, "PlayPgmxActivity.nativeCrashed called");

        try {

            ResumeManager.setNativeCrashInfo(getApplicationContext(), true);
            bCrash = true;
            finish();
            Intent intent = new Intent(getApplicationContext(), PlayPgmxActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);


            Log.d(TAG, "PlayPgmxActivity.nativeCrashed startActivity");
        } catch (Exception e) {
            Log.d(TAG, "PlayPgmxActivity.nativeCrashed Exception");
            e.printStackTrace();
        }
        Log.d(TAG, "PlayPgmxActivity.nativeCrashed end");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Safe to repeat, because setUncaughtExceptionHandler returns at once when a handler is
        // already installed.
        registHandler();

        Log.d(TAG, "PlayPgmxActivity.onNewIntent called");

        super.onNewIntent(intent);
        init_intent(intent);
        // Reloads only when the new path differs from cachePath or either is null. If both hold
        // the same string, the current navigator and fragment stay as they are.
        if(cachePath == null || currentPath == null || cachePath.compareTo(currentPath) != 0)
            nextActionExecute(null);
    }


    /**
     * A null path keeps currentPath as set by the caller and always releases and reopens the
     * navigator. A path equal to currentPath only resumes the existing navigator; any other path
     * replaces it.
     */
    private void nextActionExecute(String path) {

        Log.d(TAG, "PlayPgmxActivity.nextActionExecute called path = " + path);

        boolean bRelease = true;
        if (path != null) {
            if (currentPath != null) {
                bRelease = (currentPath.compareTo(path) != 0);
            }
            currentPath = path;
        }

        // A pending crash message is shown once and then cleared. The path is dropped, both in
        // memory and in storage, so the file browser appears instead of reopening the file.
        String disp_message = ResumeManager.getDispCrashMessage(getApplicationContext());
        if (disp_message != null) {
            Log.d(TAG, "disp_message = " + disp_message);
            Common.DispMsg(this, disp_message);
            ResumeManager.putDispCrashMessage(getApplicationContext(), null, false);

            currentPath = null;
            ResumeManager.putPath(getApplicationContext(),null);
        }

        if (bRelease) {
            release();
            init();
        } else {
            resumeCurrentNavigator();
        }

        // showNextFragment may clear currentPath when the file cannot be opened, so the path
        // stored next can be null.
        showNextFragment();

        ResumeManager.putPath(getApplicationContext(), currentPath);
        cachePath = currentPath;
    }

    private void init_intent(Intent intent) {
        String path = null;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            try {
                String url = String.valueOf(intent.getData());
                url = Uri.decode(url);
                if (url != null) {
                    String cmpString = "file://";
                    if (cmpString.compareTo(url.substring(0, cmpString.length())) == 0) {
                        path = url.substring(cmpString.length());
                        Log.d(TAG, path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            path = ResumeManager.getPath(getApplicationContext());
        }
        currentPath = path;
    }

    /**
     * Callers release any held navigator first, since this replaces the field without releasing
     * it. A missing or invalid file shows a message and clears currentPath; the result is always
     * true.
     */
    private boolean init() {
        if (currentPath != null) {
            Log.d(TAG, "PlayPgmxActivity.init currentPath != null");

            File file = new File(currentPath);
            if (file.exists()) {
                navigator = new pgmxNavigator();
                navigator.setDataSource(currentPath);

                if (navigator.isValid()) {
                    resumeCurrentNavigator();
                } else {
                    Log.d(TAG, "PlayPgmxActivity.init navigator.isValid() == false");
                    navigator = null;
                    String msg = getString(R.string.file_open_failed, currentPath);
                    Common.DispMsg(this, msg);
                    currentPath = null;
                }
            } else {
                String msg = getString(R.string.file_open_failed, currentPath);
                Log.d(TAG, msg);
                Common.DispMsg(this, msg);
                currentPath = null;
            }
        } else {
            Log.d(TAG, "PlayPgmxActivity.init currentPath == null");

        }
        return true;
    }

    /**
     * Applies the resume record saved for currentPath; a failed Resume clears that record, so the
     * next open starts from the beginning.
     */
    private void resumeCurrentNavigator() {

        ResumeManager resumeManager = new ResumeManager(getApplicationContext(), currentPath);
        if (navigator != null) {
            if (navigator.isValid() && resumeManager.isResume()) {
                boolean bResumed = navigator.Resume(resumeManager.getResumeInfo());
                if (!bResumed) {
                    resumeManager.clear();
                }
            }
        }
    }

    /**
     * Without a navigator the status is Null, which the switch below sends to the file browser.
     */
    private pgmxNavigator.EPGMXNavigationStatus getCurrentStatus() {
        if (navigator != null)
            return navigator.getCurrentStatus();
        else
            return pgmxNavigator.EPGMXNavigationStatus.PGMXNavigationStatus_Null;
    }

    /**
     * Chooses the fragment from the current status; any status not listed, including Null, leads
     * to the file browser.
     */
    private void showNextFragment() {

        Fragment fragment = null;

        pgmxNavigator.EPGMXNavigationStatus status = getCurrentStatus();
        Log.d(TAG, "status = " + status);

        switch (status) {
            case PGMXNavigationStatus_ShowMenuPage:
                fragment = new PlayMenuParentFragment();
                break;

            case PGMXNavigationStatus_PlayMovie:
                fragment = new PlayMovieFragment();
                break;
            case PGMXNavigationStatus_Initialized:
                // Passing null only removes the current fragment before the navigator is reopened.
                showFragment(null);
                release();
                init();
                // When init could not open the file, navigator is null here and the file browser
                // is shown. The recursive call shows the fragment itself, so nothing more is added.
                if(navigator != null && navigator.getCurrentStatus() != pgmxNavigator.EPGMXNavigationStatus.PGMXNavigationStatus_Initialized) {
                    // If the reopened navigator is still Initialized, this branch is skipped and
                    // the file browser is shown, so the recursion stops after one reopen.
                    ResumeManager resumeManager = new ResumeManager(getApplicationContext(), currentPath);
                    resumeManager.write(navigator);
                    showNextFragment();
                    return;
                }
                break;
        }

        if (fragment != null) {
            showFragment(fragment);
        } else {
            fragment = new FilerFragment();
            showFragment(fragment);
        }
    }

    /**
     * Keeps at most one fragment under FRAGMENT_TAG. The old one gets onRemoveFragment before
     * removal, and a null argument only removes. commit schedules the transaction rather than
     * running it at once.
     */
    private void showFragment(Fragment fragment) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment currentFragment = fm.findFragmentByTag(FRAGMENT_TAG);

        if (currentFragment != null) {
            if (currentFragment instanceof IPgmxFragment) {
                IPgmxFragment iPgmxFragment = (IPgmxFragment) currentFragment;
                iPgmxFragment.onRemoveFragment();
            }

            ft.remove(currentFragment);
            Log.d(TAG, "FragmentTransaction.remove");

        } else {
            Log.d(TAG, "FragmentTransaction.remove error currentFragment = null");
        }

        if (fragment != null) {
            ft.add(R.id.parentView, fragment, FRAGMENT_TAG);
            Log.d(TAG, "FragmentTransaction.add");
        }

        ft.commit();
    }

    @Override
    protected synchronized void onPause() {
        Log.d(TAG, "PlayPgmxActivity.onPause called");
        bPause = true;

        super.onPause();

        // After a native crash, the navigator is released at once instead of waiting for
        // onDestroy, which the lifecycle still runs once.
        if (bCrash) {
            release();
        }

        Log.d(TAG, "PlayPgmxActivity.onPause end");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "PlayPgmxActivity.onResume called");
        super.onResume();
        bPause = false;
        bUserLeave = false;
        // The media router follows the activity's resume, start and stop so route discovery
        // matches visibility.
        castManager.getMediaRouterManager().onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "PlayPgmxActivity.onStart called");
        super.onStart();
        castManager.getMediaRouterManager().onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "PlayPgmxActivity.onStop called");
        // Pending on-screen messages are cancelled when the activity stops.
        Common.CancelMsg();
        castManager.getMediaRouterManager().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "PlayPgmxActivity.onDestroy called");

        // Errors while releasing or stopping the presentation service are printed, so the handler
        // restore and super.onDestroy still run.
        try {
            release();

            castManager.getMediaRouterManager().onDestroy();
            PresentationService.stopService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the wrapped handler only if this activity's handler is still the default; a
        // handler installed later by others is left in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
        }

        super.onDestroy();
        Log.d(TAG, "PlayPgmxActivity.onDestroy end");
    }

    @Override
    public void onUserLeaveHint() {
        Log.d(TAG, "PlayPgmxActivity.onUserLeaveHint called");
        bUserLeave = true;
    }

    /**
     * Safe to call repeatedly; a null navigator is skipped.
     */
    private void release() {
        if (navigator != null) {
            navigator.release();
            navigator = null;
        }
    }

    /**
     * Entry point for fragments to open a path; the stored crash info is cleared before switching.
     */
    @Override
    public void nextAction(String path) {
        Log.d(TAG, "PlayPgmxActivity.nextAction called");
        ResumeManager.clearNativeCrashInfo(getApplicationContext());
        nextActionExecute(path);
        Log.d(TAG, "PlayPgmxActivity.nextAction end");
    }

    /**
     * With currentPath null, nextActionExecute releases the navigator, init opens nothing, and the
     * status is Null, so the file browser is shown.
     */
    @Override
    public void dispFiler() {
        Log.d(TAG, "PlayPgmxActivity.dispFiler called");

        currentPath = null;
        ResumeManager.clearNativeCrashInfo(getApplicationContext());
        nextActionExecute(null);

        Log.d(TAG, "PlayPgmxActivity.dispFiler end");
    }

    /**
     * Returns the current fragment only if it implements WorksOfferListener; otherwise null.
     */
    @Override
    public PlayMenuFragment.WorksOfferListener getWorksOfferListener() {
        Fragment parentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if (parentFragment != null && parentFragment instanceof PlayMenuFragment.WorksOfferListener) {
            return (PlayMenuFragment.WorksOfferListener) parentFragment;
        }
        return null;
    }

    @Override
    public pgmxNavigator getCurrentNavigator() {
        return navigator;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void setMediaRouteButtonSelector(MediaRouteButton button) {
        castManager.setMediaRouteButtonSelector(button);
    }

    @Override
    public MediaRouter.RouteInfo getRouteInfo() {
        return castManager.getMediaRouterManager().getRouteInfo();
    }

    @Override
    public void setOnRouteUnselectedListener(CastManager.OnRouteUnselectedListener onRouteUnselectedListener) {
        castManager.setOnRouteUnselectedListener(onRouteUnselectedListener);
    }


    @Override
    public boolean isCrash() {
        return bCrash;
    }

    @Override
    public boolean isUserLeave() {
        return bUserLeave;
    }

    @Override
    public MediaRouterManager.CastStatus getCastStatus() {
        return castManager.getMediaRouterManager().getCastStatus();
    }

    public boolean isPause() {
        return bPause;
    }

    /**
     * The current fragment sees the key first; the activity's default handling runs only if the
     * fragment does not consume it or is not an IPgmxFragment.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "PlayPgmxActivity.onKeyDown keyCode==" + event.getKeyCode());
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        boolean bRet = false;
        if (currentFragment instanceof IPgmxFragment) {
            Log.d(TAG, "PlayPgmxActivity.onKeyDown currentFragment : " + currentFragment.getClass().getName());
            IPgmxFragment ipf = (IPgmxFragment) currentFragment;
            bRet = ipf.onKeyDown(keyCode, event);
        }
        return (bRet) ? bRet : super.onKeyDown(keyCode, event);
    }

    /**
     * Same order as onKeyDown: the fragment first, then the default dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "PlayPgmxActivity.dispatchKeyEvent keyCode==" + event.getKeyCode());
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        boolean bRet = false;
        if (currentFragment instanceof IPgmxFragment) {
            IPgmxFragment ipf = (IPgmxFragment) currentFragment;
            bRet = ipf.dispatchKeyEvent(event);
        }
        return (bRet) ? bRet : super.dispatchKeyEvent(event);
    }

    /**
     * Forwarded to the current fragment after the activity has handled the focus change.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "PlayPgmxActivity.onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if (currentFragment instanceof IPgmxFragment) {
            Log.d(TAG, "PlayPgmxActivity.onWindowFocusChanged currentFragment : " + currentFragment.getClass().getName());
            IPgmxFragment ipf = (IPgmxFragment) currentFragment;
            ipf.onWindowFocusChanged(hasFocus);
        }
    }


}
