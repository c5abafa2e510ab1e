/*
 * Plays one movie of a navigation session and drives its on-screen controls. onCreate builds the
 * navigator and a MyMediaPlayer2 for the resumed path, then queues the native set-up on a
 * QueueWorkerThread. onResume reads the saved resume state and opens a latch; the waiting worker
 * then picks tracks, seeks, and posts the start back to the main thread. A MediaController
 * subclass with a custom layout, plus a row of audio, subtitle and chapter spinners, is shown and
 * hidden by timers and kept in step by D-pad focus rules. The flags bDestroy, bInitMovie,
 * bSurfaceCreated and bMCInit gate most posted work, and onPause stores the position and tracks
 * for the next resume.
 */
package jp.ellavik.pgmxplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.ellavik.pgmxplayer.QueueWorkerThread.IWork;
import jp.ellavik.pgmxplayer.cast.CastManager;
import jp.ellavik.pgmxplayer.cast.PresentationService;
import jp.ellavik.pgmxplayer.media.DecodeThread;
import jp.ellavik.pgmxplayer.media.DecodeVideo;
import jp.ellavik.pgmxplayer.media.MyMediaPlayer2;
import jp.ellavik.pgmxplayerlib.ChapterInfo;
import jp.ellavik.pgmxplayerlib.mkvDecode.TMPEG_ElementaryStreamType;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;
import jp.ellavik.pgmxplayerlib.pgmxNavigator.EPGMXControllerKey;
import jp.ellavik.pgmxplayerlib.pgmxNavigator.EPGMXNavigationStatus;

/**
 * Also the SurfaceHolder callback for its own video SurfaceView. The overrides that Fragment lacks
 * (dispatchKeyEvent, onKeyDown, onWindowFocusChanged, onRemoveFragment) come from IPgmxFragment,
 * and through them the holder passes in key and focus events.
 */
public class PlayMovieFragment extends Fragment implements SurfaceHolder.Callback, IPgmxFragment {
    private static final String TAG = PlayMovieFragment.class.toString();
    /**
     * Tied to the looper of the thread that constructs the fragment. The timer and worker threads
     * post every view change through it, so those changes run on that thread and not on their own.
     */
    private Handler			handler = new Handler();

    /**
     * Rebuilt in every onCreateView, and anchored to the touch view there; mp, by contrast, lives
     * as long as the retained fragment.
     */
    private MyMediaController mc = null;
    /**
     * Created in onCreate only when init() succeeds; a null player makes onCreateView return a
     * bare layout and onResume fall back to the file browser.
     */
    private MyMediaPlayer2 mp = null;  // Video player

    /**
     * Shared with the player through its native pointer; released and set to null only in
     * onDestroy.
     */
    private pgmxNavigator navigator = null;

    /**
     * Path read from ResumeManager by init(); it is the key for the per-file resume store and the
     * source of the cast thumbnail.
     */
    private String currentPath = null;
    private String currentPlayFileName = null;

    /**
     * True when the store holds a saved in-movie position; it makes onResume use that position and
     * play state instead of the chapter start.
     */
    private boolean resume_flag = false;
    /**
     * Segment ID of the movie last prepared; the worker compares it with the navigator's current
     * segment to decide whether the saved tracks and position still apply.
     */
    private String  resume_movieID = null;

    /**
     * Chapter ID from the store; setChapterSpinnerData preselects the chapter with the same ID, or
     * the first chapter when none matches.
     */
    private long resume_chapter_id = 0;
    /**
     * Position in milliseconds passed to mp.seekTo by initMovie; onResume sets it and save_status
     * updates it.
     */
    private int resume_pos = 0;
    /**
     * Start of the resumed chapter in milliseconds (the stored chapter time divided by 1000); 0
     * when the store is not in resume state.
     */
    private int resume_start_pos = 0;
    /**
     * Decides in movieStart between mp.start() and showing a still first frame; the pause toggle
     * keeps it equal to the inverse of its checked state.
     */
    private boolean resume_isplaying = false;
    /**
     * Track indexes where -1 means "none"; spinner position = index + 1 because position 0 is the
     * "none" entry.
     */
    private int resume_audio_index = 0;
    private int resume_subtitles_index = 0;
    /**
     * Video size written by the worker, onResume, the adjustView retry and save_status on
     * different threads; every write is made under resume_video_lock.
     */
    private int resume_video_width = 0;
    private int resume_video_height = 0;
    private final Object resume_video_lock = new Object();

    /**
     * Status-bar height, used as the top margin of the buttons row.
     */
    private int resume_system_bar_height = 0;
    /**
     * ID of the view that had focus in the buttons row when the row was last hidden; 0 means
     * nothing to restore.
     */
    private int beforeFocusButtonsId = 0;

    /**
     * bInitMovie becomes true at the end of initMovie on the worker thread. bDestroy is set when
     * leaving through back, replay, return or a menu jump, and in onDestroy, and it silences all
     * later callbacks.
     */
    private boolean bInitMovie = false;
    private boolean bDestroy = false;

    /**
     * Set at the end of updateMediaController and cleared in teardown; key handling and show()
     * wait for it.
     */
    private boolean bMCInit = false;

    /**
     * Set by surfaceChanged, not surfaceCreated, so movieStart and the seek handlers only act once
     * the surface has its final size.
     */
    private boolean bSurfaceCreated = false;

    /**
     * Set by the finish listener and cleared by repeat or by cancelCompleteMovie. While it is
     * true, save_status writes nothing.
     */
    private boolean bMovieCompleted = false;
    /**
     * Setting read once in onCreate; when true, mc_space is never toggled and the controller
     * overlays the video.
     */
    private boolean bMcOverlapped = false;
    /**
     * Tells which window side holds D-pad focus: true for the controller, false for the buttons
     * row.
     */
    private boolean bMcHasFocus = true;

    /**
     * Runs the init work and each setDisplay work off the main thread; onDestroy stops it before
     * the player is released.
     */
    private QueueWorkerThread initThread = new QueueWorkerThread();
    /**
     * Count of one. onResume releases it after filling the resume fields the worker reads.
     * onDestroy also releases it, so a worker still waiting can finish.
     */
    private final CountDownLatch resumeStateRead = new CountDownLatch(1);

    private WakeLockManager wakeLock = new WakeLockManager();
    private IPlayPgmxFuncs pgmxFuncs = null;

    private SurfaceHolder holder;
    /**
     * True until the first onResume and again after each onPause; the route-unselected listener
     * uses it to tell foreground from background.
     */
    private boolean bPause = true;
    private UITimerManager uiTimer = new UITimerManager();
    /**
     * Stays false until the first movieStart posted by the init work or by onResume; until then,
     * pause-toggle changes are not pushed to the cast indicator.
     */
    private boolean bPauseButtonClickStart = false;

    /**
     *
     * UITimerManager class
     *
     */
    private class UITimerManager {
        /**
         * The single periodic timer; null means that no refresh is scheduled.
         */
        private Timer m_UpdateUITimer = null;
        /**
         * Default first delay in milliseconds; callers pass 1000 or 2000 after pause or chapter
         * jumps.
         */
        public final int START_DELAY = 500;

        private UITimerManager() {
        }

        public synchronized void startUpdateUITimer() {
            startUpdateUITimer(START_DELAY);
        }

        /**
         * Does nothing while a timer exists, so callers cancel first to apply a new delay. Each 10
         * ms tick posts updateCurrentChapter to the main thread. The captured this_timer lets a
         * tick that was queued before a cancel or restart see that it is stale and drop out.
         */
        public synchronized void startUpdateUITimer(long delay_time) {
            if (m_UpdateUITimer == null) {
                final Timer this_timer;
                m_UpdateUITimer = this_timer = new Timer();
                m_UpdateUITimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                View _v = getView();
                                synchronized (UITimerManager.this) {
                                    if (_v != null) {
                                        // Ticks already posted when cancel runs find
                                        // m_UpdateUITimer null or replaced and skip the chapter
                                        // refresh.
                                        if (!bDestroy && bInitMovie && m_UpdateUITimer != null && this_timer.hashCode() == m_UpdateUITimer.hashCode()) {
                                            updateCurrentChapter(_v);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }, delay_time, 10);
            }
        }

        /**
         * Setting the field to null lets the next start create a fresh Timer, because a cancelled
         * Timer cannot schedule again.
         */
        public synchronized void cancelUpdateUITimer() {
            if (m_UpdateUITimer != null) {
                m_UpdateUITimer.cancel();
                m_UpdateUITimer = null;
            }
        }
    }

    /**
     *
     * MyMediaController class
     *
     */
    private class MyMediaController extends MediaController {

        /**
         * Only used to forward window focus changes back to the fragment.
         */
        private PlayMovieFragment m_Parent;
        /**
         * One-shot 4000 ms timer that hides the buttons row; null when none is pending.
         */
        private Timer		m_ButtonHideTimer = null;
        /**
         * When false, hide() does nothing. show() sets it from the auto-hide setting and the cast
         * state, the lock-pin toggle sets it, and teardown forces it true so forceHide works.
         */
        private boolean     canHide = true;

        public MyMediaController(Context context, PlayMovieFragment parent) {
            super(context);
            m_Parent = parent;
        }

        public void setCanHide(boolean val)
        {
            canHide = val;
        }

        /**
         * Cancels first, so at most one hide is pending. It is not started while a cast
         * presentation exists, so the row stays up then. After 4 s the row hides and, if the
         * controller is still on screen, focus returns to it.
         */
        public void startButtonHideTimer()
        {
            cancelButtonHideTimer();
            if (PresentationService.getInstance() == null) {
                m_ButtonHideTimer = new Timer();
                m_ButtonHideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!bDestroy) {

                                    displayButtons(false);

                                    if (mc.isShown()) {
                                        if (!bMcHasFocus) {
                                            setMcHasFocus(true);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }, 4000);
            }
        }

        public void cancelButtonHideTimer()
        {
            if(m_ButtonHideTimer != null){
                m_ButtonHideTimer.cancel();
                m_ButtonHideTimer = null;
            }
        }

        /**
         * hide() still obeys canHide, so the teardown code sets canHide to true before calling
         * this.
         */
        public void forceHide() {
            cancelButtonHideTimer();
            hide();
            displayButtons(false);
        }

        /**
         * Besides hiding, it collapses mc_space. If the buttons row is still visible, focus moves
         * onto the row, so D-pad input does not go to an invisible controller.
         */
        @Override
        public void hide()
        {
            Log.d(TAG, "PlayMovieFragment.MyMediaController.hide called");
            if (canHide) {
                Log.d(TAG, "PlayMovieFragment.MyMediaController.hide canHide = true");
                super.hide();
                Log.d(TAG, "PlayMovieFragment.MyMediaController.super.hide called");
                if(!bDestroy && bInitMovie) {
                    displayMCSpace(false);
                    if (IsDisplayButtons()) {
                        if (bMcHasFocus) {
                            setMcHasFocus(false);
                        }
                    }
                }
            }
            Log.d(TAG, "PlayMovieFragment.MyMediaController.hide end");
        }

        /**
         * Runs only after player, movie and controller are all initialised. The auto-hide setting
         * is in seconds: 5 gives super.show(5000) with canHide true unless casting, while 0 keeps
         * the controller up until it is hidden explicitly.
         */
        @Override
        public void show() {
            Log.d(TAG, "PlayMovieFragment.MyMediaController.show called bInitMovie = " + bInitMovie + ", bDestroy = " + bDestroy);
            if(mp != null && bInitMovie && !bDestroy && bMCInit) {
                View _v = getView();

                cancelButtonHideTimer();

                displayButtons(true);

                Context ctx = getActivity().getApplicationContext();
                int sec = SettingManager.getMcAutoHideSeconds(ctx) * 1000;
                setCanHide((sec > 0) && (PresentationService.getInstance() == null));

                Log.d(TAG, "timeout = " + sec);
                super.show(sec); // if sec == 0 then no hide

                // When the navigator forbids user operations, the whole controller, including
                // pause and repeat, is disabled together.
                boolean bEnabled = (!mp.IsDisableUserOperations());
                mc.setEnabled(bEnabled);
                mc.findViewById(R.id.mc_pause).setEnabled(bEnabled);
                mc.findViewById(R.id.mc_repeat).setEnabled(bEnabled);
                displayMCSpace(true);
                startButtonHideTimer();

                // Tapping the play indicator only flips the pause toggle, so taps and button
                // presses share the toggle's checked listener.
                ImageView playIndicatorImage = (ImageView) _v.findViewById(R.id.playIndicatorImage);
                playIndicatorImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!bDestroy && bInitMovie) {
                            ToggleButton buttonPause = (ToggleButton) mc.findViewById(R.id.mc_pause);
                            boolean checked = buttonPause.isChecked();
                            buttonPause.setChecked(!checked);
                        }
                    }
                });
            }
            Log.d(TAG, "PlayMovieFragment.MyMediaController.show end");
        }

        /**
         * Arrows go to menuFocusMove. Back marks teardown and returns to the file browser. Volume
         * keys redisplay the controller but stay unhandled, so they still change the volume.
         * Unhandled keys go to MediaController while it holds focus, otherwise to the activity,
         * where the buttons row lives. Before initialisation nothing is dispatched and false is
         * returned.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            Log.d(TAG, "PlayMovieFragment.MyMediaController.dispatchKeyEvent called");
            boolean handled = false;
            if (!bDestroy && bInitMovie && bMCInit) {
                int keyCode = 0;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    keyCode = event.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            handled = menuFocusMove(event.getKeyCode());
                            break;

                        case KeyEvent.KEYCODE_BACK:
                            if (!bDestroy) {
                                if (pgmxFuncs != null) {
                                    bDestroy = true;
                                    pgmxFuncs.dispFiler();
                                }
                            }
                            break;

                        case KeyEvent.KEYCODE_VOLUME_UP:
                            show();
                            break;

                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            show();
                            break;
                    }
                }

                if (!handled) {
                    if (bMcHasFocus) {
                        handled = super.dispatchKeyEvent(event);
                    } else {
                        handled = getActivity().dispatchKeyEvent(event);
                    }
                }
            }
            return handled;
        }

        /**
         * Honours explicit next-focus IDs first. A target inside the controller shows the
         * controller; a target found only in the buttons row shows the row, restarts its hide
         * timer and moves the focus flag. For example, pause has next-up selectAudio, so Up from
         * pause enters the row. An explicit ID consumes the key even when no view is found.
         */
        private boolean menuFocusMove(int keyCode) {
            Log.d(TAG, "PlayMovieFragment.MyMediaController.menuFocusMove called");
            boolean result = false;
            View _v = getView();
            final View viewButtons = _v.findViewById(R.id.buttonsView);
            View focusView = null;
            if (bMcHasFocus) {
                focusView = findFocus();
            }
            else {
                focusView = viewButtons.findFocus();
            }
            if (focusView != null) {
                int focusId = 0;
                int focusSoundIndex = SoundEffectConstants.NAVIGATION_UP;

                // Check difinition of ID by default
                switch (keyCode) {
                    case (KeyEvent.KEYCODE_DPAD_UP):
                        focusSoundIndex = SoundEffectConstants.NAVIGATION_UP;
                        focusId = focusView.getNextFocusUpId();
                        break;

                    case (KeyEvent.KEYCODE_DPAD_DOWN):
                        focusSoundIndex = SoundEffectConstants.NAVIGATION_DOWN;
                        focusId = focusView.getNextFocusDownId();
                        break;

                    case (KeyEvent.KEYCODE_DPAD_LEFT):
                        focusSoundIndex = SoundEffectConstants.NAVIGATION_LEFT;
                        focusId = focusView.getNextFocusLeftId();
                        break;

                    case (KeyEvent.KEYCODE_DPAD_RIGHT):
                        focusSoundIndex = SoundEffectConstants.NAVIGATION_RIGHT;
                        focusId = focusView.getNextFocusRightId();
                        break;
                }

                View focusViewer = null;
                // Unset next-focus IDs are View.NO_ID (-1), so only real IDs pass.
                if (focusId > 0) {
                    focusViewer = findViewById(focusId);
                    if (focusViewer == null) {
                        focusViewer = viewButtons.findViewById(focusId);
                        if (focusViewer != null) {
                            displayButtons(true);
                            // restart hide timer
                            startButtonHideTimer();
                            setMcHasFocus(false);
                        }
                    }
                    else {
                        mc.show();
                        setMcHasFocus(true);
                    }
                    if (focusViewer != null) {
                        focusViewer.requestFocus();
                        _v.playSoundEffect(focusSoundIndex);
                    }
                    result = true;
                } else {
                    // Focus serch of default movement method
                    if (bMcHasFocus) {
                        return result;
                    } else {
                        switch (keyCode) {
                            case (KeyEvent.KEYCODE_DPAD_UP):
                                focusSoundIndex = SoundEffectConstants.NAVIGATION_UP;
                                focusViewer = focusView.focusSearch(View.FOCUS_UP);
                                break;

                            case (KeyEvent.KEYCODE_DPAD_DOWN):
                                focusSoundIndex = SoundEffectConstants.NAVIGATION_DOWN;
                                focusViewer = focusView.focusSearch(View.FOCUS_DOWN);
                                break;

                            case (KeyEvent.KEYCODE_DPAD_LEFT):
                                focusSoundIndex = SoundEffectConstants.NAVIGATION_LEFT;
                                focusViewer = focusView.focusSearch(View.FOCUS_LEFT);
                                break;

                            case (KeyEvent.KEYCODE_DPAD_RIGHT):
                                focusSoundIndex = SoundEffectConstants.NAVIGATION_RIGHT;
                                focusViewer = focusView.focusSearch(View.FOCUS_RIGHT);
                                break;
                        }
                    }
                    if (focusViewer != null) {
                        focusViewer.requestFocus();
                        _v.playSoundEffect(focusSoundIndex);
                    }
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onWindowFocusChanged (boolean hasFocus)
        {
            super.onWindowFocusChanged(hasFocus);

            m_Parent.onFocusChanged(hasFocus);
        }
    }

    /**
     * Each side keeps its own focused view, so both are set. Focus on the controller puts it on
     * the lock pin and parks the row's focus on its dummy view. Focus on the row parks the
     * controller's focus on its dummy and puts row focus on selectAudio. Making a dummy focusable
     * only while it is needed keeps it out of normal traversal.
     */
    private void setMcHasFocus(boolean focus) {
        final View dummyMcFocus = mc.findViewById(R.id.dummyMcFocus);
        dummyMcFocus.setFocusable(!focus);
        View requestView = focus ? mc.findViewById(R.id.mc_lock_pin) : dummyMcFocus;
        requestView.requestFocus();

        View _v = getView();
        final View viewButtons = _v.findViewById(R.id.buttonsView);
        final View dummyFocus = viewButtons.findViewById(R.id.dummyFocus);
        dummyFocus.setFocusable(focus);
        requestView = !focus ? viewButtons.findViewById(R.id.selectAudio) : dummyFocus;
        requestView.requestFocus();
        bMcHasFocus = focus;
    }

    /**
     * Needs a view, a non-null mp and an initialised navigator. Hiding with a real row view
     * focused stores its ID in beforeFocusButtonsId; showing while already shown clears it.
     * Visible sets the layout-fullscreen flag, which keeps the status bar; hidden sets the
     * fullscreen flag, which hides the status bar too.
     */
    private void displayButtons(boolean bVisible) 
    {
        Log.d(TAG, "PlayMovieFragment.displayButtons called bVisible = " + bVisible);

        View _v = getView();
        if ((bDestroy) || (_v == null)) {
            return;
        }

        final View viewButtons = _v.findViewById(R.id.buttonsView);

        boolean wasDisplay = IsDisplayButtons();
        View focusView = null;
        // The else branch is reached only when hiding while a row child holds focus, so
        // findFocus() is non-null there.
        if (bVisible || (viewButtons.findFocus() == null)) {
            if (wasDisplay) {
                beforeFocusButtonsId = 0;
            }
        }
        else
        {
            focusView = viewButtons.findFocus();
            int focusId = focusView.getId();
            if (focusId != R.id.dummyFocus) {
                beforeFocusButtonsId = focusId;
            }
        }

        boolean bEnabled = (!mp.IsDisableUserOperations());
        viewButtons.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);

        View playIndicatorView = _v.findViewById(R.id.playIndicatorView);
        playIndicatorView.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);

        // Indicator image: disabled operations give non_operational, a checked (paused) toggle
        // gives play_indicator, and otherwise pause_indicator.
        if (playIndicatorView.getVisibility() == View.VISIBLE) {
            ToggleButton buttonPause = (ToggleButton) mc.findViewById(R.id.mc_pause);
            ImageView playIndicatorImage = (ImageView) _v.findViewById(R.id.playIndicatorImage);
            playIndicatorImage.setEnabled(bEnabled);

            if (!bEnabled) {
                playIndicatorImage.setImageResource(R.drawable.non_operational);
            } else if (buttonPause != null && buttonPause.isChecked()) {
                playIndicatorImage.setImageResource(R.drawable.play_indicator);
            } else {
                playIndicatorImage.setImageResource(R.drawable.pause_indicator);
            }
        }

        _v.setSystemUiVisibility((bVisible) ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_FULLSCREEN);
        mc.setSystemUiVisibility((bVisible) ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_FULLSCREEN);

        if (bVisible) {
            // Menu jump buttons are usable only when operations are allowed and the navigator
            // offers that menu; the menus also drop out of focus traversal.
            ViewEnabled(R.id.jumpTopMenu, bEnabled && navigator.hasTopMenu());
            ViewEnabled(R.id.jumpTrackMenu, bEnabled && navigator.hasTrackMenu());

            Spinner spAudio = (Spinner) _v.findViewById(R.id.selectAudio);
            SpinnerEnabled(spAudio, bEnabled);
            // Down from the audio spinner lands on the lock pin and down from subtitles lands on
            // repeat; 0 sets no down target, so those views only get the timer restart.
            setOnKeyListener_buttons(spAudio, R.id.mc_lock_pin);

            Spinner spSubtitles = (Spinner) _v.findViewById(R.id.selectSubtitles);
            SpinnerEnabled(spSubtitles, bEnabled);
            setOnKeyListener_buttons(spSubtitles, R.id.mc_repeat);
            Spinner spChapter = (Spinner) _v.findViewById(R.id.selectChapter);
            setOnKeyListener_buttons(spChapter, 0);
            View jumpTopMenu = _v.findViewById(R.id.jumpTopMenu);
            setOnKeyListener_buttons(jumpTopMenu, 0);
            View jumpTrackMenu = _v.findViewById(R.id.jumpTrackMenu);
            setOnKeyListener_buttons(jumpTrackMenu, 0);

            // The visible row goes with the layout-fullscreen flag, under which the layout extends
            // behind the status bar; a margin equal to the cached bar height keeps the row below
            // it.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewButtons.getLayoutParams();
            params.topMargin = resume_system_bar_height;
            viewButtons.setLayoutParams(params);

            // Row focus is restored to the remembered view; while the controller owns focus, the
            // row's dummy takes it instead, so no row control looks selected.
            if (!bMcHasFocus) {
                focusView = null;
                if (beforeFocusButtonsId != 0) {
                    focusView = viewButtons.findViewById(beforeFocusButtonsId);
                }
                if (focusView != null) {
                    focusView.requestFocus();
                }
            }
            else {
                viewButtons.findViewById(R.id.dummyFocus).requestFocus();
            }
        }
    }

    /**
     * Every key on these views keeps the row visible and restarts its 4 s timer. Returning false
     * lets the spinner or button still act on the key.
     */
    private void setOnKeyListener_buttons(View focusView, final int focusId) {
        if (focusId > 0) focusView.setNextFocusDownId(focusId);

        focusView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (!bDestroy && bInitMovie) {
                    moveMcFocus(v, keyCode, event);
                    displayButtons(true);
                    // restart hide timer
                    mc.startButtonHideTimer();
                }
                return false;
            }
        });
    }

    /**
     * On D-pad down, if the view's down target lives in the controller, the controller is shown
     * and focus crosses into it; other keys and targets are left to normal handling.
     */
    private boolean moveMcFocus(View focusView, int keyCode, KeyEvent event) {
        boolean result = false;
        if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ) {
            int focusId = focusView.getNextFocusDownId();
            if (focusId > 0) {
                View searchView = mc.findViewById(focusId);
                if (searchView != null) {
                    mc.show();
                    setMcHasFocus(true);
                    searchView.requestFocus();
                }
            }
        }
        return result;
    }

    /**
     * Requires an existing view; row visibility is the fragment's single record of whether the
     * buttons are displayed.
     */
    private boolean IsDisplayButtons() {
        View v = getView();
        boolean result = v.findViewById(R.id.buttonsView).getVisibility() == View.VISIBLE;
        return result;
    }

    /**
     * Also takes the view out of focus traversal, so the D-pad skips a disabled menu button.
     */
    private void ViewEnabled(int id, boolean bEnabled)
    {
        View view = getView().findViewById(id);
        view.setEnabled(bEnabled);
        view.setFocusable(bEnabled);
    }

    /**
     * The spinner's inner text1 view is toggled as well, so its displayed selection greys out with
     * it.
     */
    private void SpinnerEnabled(Spinner spinner, boolean bEnabled)
    {
        spinner.setEnabled(bEnabled);
        spinner.setFocusable(bEnabled);
        View text1 = spinner.findViewById(android.R.id.text1);
        if (text1 != null)
        {
            text1.setEnabled(bEnabled);
        }
    }

    /**
     * Reserves space under the video while the controller is up; with the overlap setting on,
     * mc_space keeps the GONE state set in onCreateView.
     */
    private void displayMCSpace(boolean bVisible) {
        View _v = getView();
        if ((_v != null) && (!bMcOverlapped)) {
            View mcSpace = _v.findViewById(R.id.mc_space);
            mcSpace.setVisibility((bVisible) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IPlayPgmxFuncs) {
            pgmxFuncs = (IPlayPgmxFuncs) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.d(TAG, "PlayMovieFragment.onSaveInstanceState called");
        super.onSaveInstanceState(bundle);
    }

    private void dispFiler() {
        if (pgmxFuncs != null) {
            pgmxFuncs.dispFiler();
        }
    }

    /**
     * setRetainInstance(true) keeps this instance, with its player, navigator and worker, across
     * activity recreation. onCreate then runs once while onCreateView runs again, and bInitMovie
     * picks the recreation branch there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "PlayMovieFragment.onCreate called");
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        cacheSystemBarHeight();
        Log.d(TAG, "resume_system_bar_height = " + resume_system_bar_height);

        Context ctx = getActivity().getApplicationContext();
        bMcOverlapped = SettingManager.isMcOverlapped(ctx);

        // When init() fails it has already switched to the file browser, and mp stays null, which
        // onCreateView and onResume check.
        if (init()) {
            mp = new MyMediaPlayer2();  // Video player
            String path = ResumeManager.getPath(ctx);
            mp.setDataSourcePointer(path, navigator.getPointer(), ctx);
            // The worker is started before the init work is offered to it.
            initThread.thread_start();
            startInit();
        }
        PresentationService service = PresentationService.getInstance();
        // When the cast route ends: in the foreground, video is moved back to the local surface
        // and the controller shown; in the background, the player is only paused.
        if (service != null && pgmxFuncs != null) {
            pgmxFuncs.setOnRouteUnselectedListener(new CastManager.OnRouteUnselectedListener() {
                public void onRouteUnselected() {
                    if (!bDestroy && bInitMovie) {
                        Log.d(TAG, "PlayMovieFragment.onRouteUnselected called bPause = " + bPause);

                        if (!bPause) {
                            setDisplayworks_offer();
                            mc.show();
                        } else if (mp != null) {
                            mp.pause();
                        }
                    }
                }
            });
        }
        Log.d(TAG, "PlayMovieFragment.onCreate end");
    }

    /**
     * The visible frame's top equals the status-bar height while the bar is shown; a 0 there (bar
     * hidden at creation) falls back to the value cached by an earlier run. For example, 72 is
     * stored, and a later start with the bar hidden reads 72 back.
     */
    private void cacheSystemBarHeight() {
        Context ctx = getActivity().getApplicationContext();
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        resume_system_bar_height = rect.top; // status bar height
        if (resume_system_bar_height != 0) {
            // save the cache
            ResumeManager.putSystemBarHeight(ctx, resume_system_bar_height);
        }
        else {
            // use the cache
            resume_system_bar_height = ResumeManager.getSystemBarHeight(ctx);
        }
    }

    /**
     * The player UI is built only when mp exists. On first creation the loading view shows (except
     * while casting), and the worker later calls movieStart. After recreation with bInitMovie
     * true, adjustView and initButtons are posted, and movieStart follows in a later message.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "PlayMovieFragment.onCreateView called");

        View _v = inflater.inflate(R.layout.playmovie, container, false);

        Context ctx = _v.getContext();

        if (mp != null) {
            _v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            final View v = _v.findViewById(R.id.touchView);
            ResumeManager.setNativeCrashInfo(ctx.getApplicationContext(), false);

            if (!bInitMovie) {
                Log.d(TAG, "PlayMovieFragment.onCreateView called bInitMovie == false");
                if (PresentationService.getInstance() == null) {
                    _v.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                }
            }
            else {
                Log.d(TAG, "PlayMovieFragment.onCreateView called bInitMovie == true");
                handler.post(new Runnable() {
                    @Override
                    public void run() { 	//Does it executed by main thread
                        if (!bDestroy && bInitMovie) {
                            // Auto-hide 0 means the controller is pinned, so it is shown right
                            // after the restart.
                            final boolean isLockedOn = (SettingManager.getMcAutoHideSeconds(getActivity().getApplicationContext()) == 0);

                            adjustView();
                            initButtons();

                            handler.post(new Runnable() {
                                @Override
                                public void run() { 	//Does it executed by main thread
                                    if (!bDestroy && bInitMovie) {
                                        movieStart();
                                    }

                                    if (isLockedOn || (PresentationService.getInstance() != null)) {
                                        mc.show();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // Video only starts once surfaceChanged has run on this holder and set
            // bSurfaceCreated.
            SurfaceView sv = (SurfaceView) _v.findViewById(R.id.videoView);
            holder = sv.getHolder();
            holder.addCallback(this);

            wakeLock.setView(sv);

            // The controller is created against the new view; updateMediaController relies on the
            // platform controls that MediaController builds in setAnchorView, so it is called
            // afterwards.
            mc = new MyMediaController(ctx, this);
            mc.setAnchorView(v);

            updateMediaController();

            mc.setMediaPlayer(mp);


            View mcSpace = _v.findViewById(R.id.mc_space);
            mcSpace.setVisibility(View.GONE);			//no display

            // Both completion buttons set bDestroy before handing control to the activity, so no
            // later callback acts on this fragment.
            Button btnReplayMovie = (Button) _v.findViewById(R.id.btnReplayMovie);
            btnReplayMovie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!bDestroy) {
                        if (pgmxFuncs != null) {
                            bDestroy = true;
                            pgmxFuncs.nextAction(null);
                        }
                    }
                }
            });
            Button btnReturnFiler = (Button) _v.findViewById(R.id.btnReturnFiler);
            btnReturnFiler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!bDestroy) {
                        if (pgmxFuncs != null) {
                            bDestroy = true;
                            pgmxFuncs.dispFiler();
                        }
                    }
                }
            });

            // Swallows touches so the touch view below cannot reopen the controller while the
            // completion screen is up.
            View completeMovieView = _v.findViewById(R.id.completeMovieView);
            completeMovieView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

                // While casting, shows the route name and a full-screen thumbnail of the current
                // file; a failed thumbnail is only logged and the info views are shown anyway.
                PresentationService castService = PresentationService.getInstance();
                MediaRouter.RouteInfo routeInfo = pgmxFuncs.getRouteInfo();
                if (castService != null && routeInfo != null) {
                    if (pgmxFuncs != null) {
                        String routeName = routeInfo.getName();
                        if (routeName != null) {
                            String castInfoText = getResources().getString(R.string.cast_information, routeName);
                            TextView castText = (TextView) _v.findViewById(R.id.castText);
                            castText.setText(castInfoText);

                            try {
                                Bitmap Thumbnail = null;
                                Thumbnail = ThumbnailUtils.createVideoThumbnail(currentPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                                if (Thumbnail != null) {
                                    ImageView castThumbnailImage = (ImageView) _v.findViewById(R.id.castThumbnailImage);
                                    castThumbnailImage.setImageBitmap(Thumbnail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            _v.findViewById(R.id.castThumbnailImage).setVisibility(View.VISIBLE);
                            _v.findViewById(R.id.castText).setVisibility(View.VISIBLE);
                        }
                    }
                }
        }
        return _v;
    }

    /**
     *
     * It will be replaced to a custom MediaController from MediaController which is basic platform.
     */
    private void updateMediaController() {
        // Moves the platform progress bar and time texts, found by Android's internal IDs, into
        // containers of the custom layout, then replaces the controller's content with that
        // layout. The platform seek handling therefore keeps working inside the custom controls.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mycontroller = inflater.inflate(R.layout.mymediacontoroller, null);

            // Wrap media controller
            addMediaControllerView(mycontroller, R.id.mc_mediacontroller_progress, "mediacontroller_progress");
            addMediaControllerView(mycontroller, R.id.mc_time, "time");
            addMediaControllerView(mycontroller, R.id.mc_time_current, "time_current");

            mc.removeAllViews();
            mc.addView(mycontroller);

        ToggleButton buttonPause = (ToggleButton) mc.findViewById(R.id.mc_pause);
        // Checked means paused. Each change pauses or starts the player, restarts the chapter
        // refresh after 1 s, and posts an indicator update. Before bInitMovie is true (the first
        // onResume) the listener does nothing.
        buttonPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!bDestroy && bInitMovie) {
                    if (mp != null) {
                        uiTimer.cancelUpdateUITimer();
                        uiTimer.startUpdateUITimer(1000);
                        if (isChecked) {
                            mp.pause();
                        } else {
                            mp.start();
                        }

                        final boolean checked = isChecked;
                        handler.post(new Runnable() {
                            @Override
                            public void run() { 	//Does it executed by main thread
                                View _v = getView();
                                if (!bDestroy && bInitMovie && bSurfaceCreated && _v != null) {
                                    boolean bEnabled = (!mp.IsDisableUserOperations());
                                    ImageView playIndicatorImage = (ImageView) _v.findViewById(R.id.playIndicatorImage);
                                    playIndicatorImage.setEnabled(bEnabled);

                                    if (!bEnabled) {
                                        playIndicatorImage.setImageResource(R.drawable.non_operational);
                                    } else if (checked) {
                                        playIndicatorImage.setImageResource(R.drawable.play_indicator);
                                    } else {
                                        playIndicatorImage.setImageResource(R.drawable.pause_indicator);
                                    }
                                    mc.show();
                                    // The cast indicator is updated only after the first start,
                                    // posted by onResume or by the init. The toggle set during the
                                    // first resume therefore does not update it again.
                                    if (bPauseButtonClickStart) {
                                        PresentationService.UpdatePlayIndicator(!checked, true);
                                    }
                                }
                            }
                        });
                        // Keeps the value that save_status and movieStart use in step with the
                        // toggle.
                        resume_isplaying = !isChecked;
                    }
                }
            }
        });
        buttonPause.setNextFocusUpId(R.id.selectAudio);

        // Restyles the platform seek bar; the thumb is transparent until a finger is down, then
        // fades out again on release.
        int id = Resources.getSystem().getIdentifier("mediacontroller_progress", "id", "android");
        final SeekBar barProgress = (SeekBar) mc.findViewById(id);
        barProgress.setProgressDrawable(getResources().getDrawable(R.drawable.mc_progress));
        // setSplitTrack exists from API 21 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            barProgress.setSplitTrack(false);
        }

        final Drawable d = getResources().getDrawable(R.drawable.mc_thumb);
        barProgress.setThumb(d);
        d.setAlpha(0);

        barProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!bDestroy) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            d.setAlpha(255);
                            break;

                        // After a drag, a position moved back before the end dismisses the
                        // completion screen.
                        case MotionEvent.ACTION_UP:
                            d.setAlpha(0);

                            handler.post(new Runnable() {
                                @Override
                                public void run() { 	//Does it executed by main thread
                                    if (!bDestroy && bInitMovie && bSurfaceCreated) {
                                        mc.show();
                                        cancelCompleteMovie();
                                    }
                                }
                            });
                            break;
                    }
                }
                return false;
            }
        });

        // Positions are in milliseconds while chapter times are in microseconds, hence the factor
        // of 1000. With chapters at 0, 60 and 120 s: at 65 000 ms the time is 64 500 000, giving
        // index 1, a jump back to the start of the current chapter. At 60 200 ms the time is 59
        // 700 000, giving index 0, the previous chapter. An index of -1 (before the first chapter)
        // jumps to the very start.
        Button buttonStepBackward = (Button) mc.findViewById(R.id.mc_prev);
        View buttonStepBackwardView = buttonStepBackward.findViewById(R.id.mc_prev);
        buttonStepBackwardView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View _v = getView();
                if(!bDestroy && bInitMovie && bSurfaceCreated && _v != null) {
                    mc.show();
                    Spinner spChapter = (Spinner) _v.findViewById(R.id.selectChapter);
                    long currentTime = (mp.getCurrentPosition() - 500) * 1000L;
                    int currentPosition = getChapterPosition(currentTime);
                    if (currentPosition >= 0) {
                        // setSelection relies on the even-if-unchanged listener set in initButtons
                        // to do the actual seek.
                        spChapter.setSelection(currentPosition);
                    } else {
                        mp.moveFirstPosition();
                    }
                    ((ToggleButton) v).setChecked(false);
                    cancelCompleteMovie();
                    if (mp != null && mp.isPlaying() && mp.getVideoExists()) {
                        uiTimer.cancelUpdateUITimer();
                        uiTimer.startUpdateUITimer(2000);
                    }
                }
            }
        });
        buttonStepBackward.setNextFocusUpId(R.id.selectAudio);

        // The time is moved 500 ms forward before the lookup, and the next index is selected only
        // if it exists. For example, at 30 000 ms: 30 500 000 gives index 0, so chapter 1 is
        // selected; on the last chapter nothing happens.
        Button buttonStepForward = (Button) mc.findViewById(R.id.mc_next);
        buttonStepForward.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    View _v = getView();
                    if (!bDestroy && bInitMovie && bSurfaceCreated && _v != null) {
                        mc.show();
                        Spinner spChapter = (Spinner) _v.findViewById(R.id.selectChapter);
                        long currentTime = (mp.getCurrentPosition() + 500) * 1000L;
                        int currentPosition = getChapterPosition(currentTime) + 1;
                        if (currentPosition < spChapter.getCount()) {
                            spChapter.setSelection(currentPosition);
                            if (mp != null && mp.isPlaying() && mp.getVideoExists()) {
                                uiTimer.cancelUpdateUITimer();
                                uiTimer.startUpdateUITimer(2000);
                            }
                        }
                        ((ToggleButton) v).setChecked(false);
                        cancelCompleteMovie();
                    }
                }
        });
        buttonStepForward.setNextFocusUpId(R.id.selectSubtitles);

        ToggleButton button_repeat = (ToggleButton) mc.findViewById(R.id.mc_repeat);
        Context ctx = getActivity().getApplicationContext();
        // The repeat flag is persisted; the finish listener reads it to decide between looping and
        // ending.
        button_repeat.setChecked(ResumeManager.getRepeatFlag(ctx));
        button_repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context ctx = getActivity().getApplicationContext();
                ResumeManager.putRepeatFlag(ctx, isChecked);
                mc.show();
            }
        });
        button_repeat.setNextFocusUpId(R.id.selectSubtitles);

        ToggleButton button_lockpin = (ToggleButton) mc.findViewById(R.id.mc_lock_pin);
        Context context = getActivity().getApplicationContext();
        // Checked means pinned, which matches an auto-hide setting of 0; toggling stores the flag
        // and changes canHide at once.
        button_lockpin.setChecked(SettingManager.getMcAutoHideSeconds(context) == 0);
        button_lockpin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context ctx = getActivity().getApplicationContext();
                SettingManager.setMcAutoHideFlag(ctx, !isChecked);
                mc.setCanHide(!isChecked);
                mc.show();
            }
        });
        button_lockpin.setNextFocusUpId(R.id.selectAudio);
        button_lockpin.requestFocus();

        // Key handling and show() wait for this flag.
        bMCInit = true;
    }

    /**
     * Only when a seek moved the position back before the duration is the completion screen
     * removed and the flag cleared.
     */
    private void cancelCompleteMovie() {
        if (bMovieCompleted && (mp.getCurrentPosition() < mp.getDuration())) {
            View completeMovieView = getView().findViewById(R.id.completeMovieView);
            completeMovieView.setVisibility(View.GONE);
            bMovieCompleted = false;
        }
    }

    /**
     * Takes a time in microseconds and returns the index of the last chapter scanned before the
     * first chapter starting later than it. The result is -1 when the time precedes the first
     * chapter, the last index when no chapter starts later, and -1 when there are no chapters (0 -
     * 1). Example: starts 0, 60 000 000, 120 000 000 and a time of 90 000 000 give 1.
     */
    private int getChapterPosition(long currentTime) {
        int chapterSize = mp.getChapterCount();
        int chapterPosition = chapterSize - 1;

        if(chapterSize > 0) {
            // Judged using time; -1 when before the first chapter
            for(int index = 0; index < chapterSize; ++index) {
                ChapterInfo info = mp.getChapterInfo(index);
                long time = info.time;
                if (currentTime < time) {
                    chapterPosition = index - 1;
                    break;
                }
            }
        }
        return chapterPosition;
    }

    /**
     * Runs on each 10 ms tick while the row is visible. It moves the chapter spinner without
     * firing its listener, so no seek results. Prev is enabled past time 0 and next before the
     * last chapter; when the index is -1, next stays enabled. Widgets are touched only when their
     * state really changes.
     */
    private void updateCurrentChapter(View _v) {
        if (!bDestroy && bInitMovie && IsDisplayButtons()) {
            int chapterSize = mp.getChapterCount();
            if(chapterSize > 0) {
                // Judged using time
                long currentTime = mp.getCurrentPosition() * 1000L;
                int chapterPosition = getChapterPosition(currentTime);
                if (chapterPosition >= 0) {
                    SpinnerEx spChapter = (SpinnerEx) _v.findViewById(R.id.selectChapter);
                    if (spChapter.getSelectedItemPosition() != chapterPosition) {
                        spChapter.setSelectionWithoutListener(chapterPosition);
                    }
                }

                Button stepBackwardButton = (Button) mc.findViewById(R.id.mc_prev);
                View button = stepBackwardButton.findViewById(R.id.mc_prev);
                boolean previousBtnEnabled = !mp.IsDisableUserOperations() && (currentTime > 0);
                if (button.isEnabled() != previousBtnEnabled) {
                    button.setEnabled(previousBtnEnabled);
                }
                Button stepForwardButton = (Button) mc.findViewById(R.id.mc_next);
                boolean nextBtnEnabled = (!mp.IsDisableUserOperations() && (chapterPosition < chapterSize - 1));
                if (stepForwardButton.isEnabled() != nextBtnEnabled) {
                    stepForwardButton.setEnabled(nextBtnEnabled);
                }
            }
        }
    }

    /**
     * Detaches the platform view from its original parent and adds it to the container with the
     * container's layout params.
     */
    private void addMediaControllerView(View mycontroller, int layoutResource, String id_resource) {
        LinearLayout ll_container = (LinearLayout) mycontroller.findViewById(layoutResource);
        ll_container.removeAllViews();
        int id = Resources.getSystem().getIdentifier(id_resource, "id", "android");
        View platform_view = mc.findViewById(id);
        ((ViewGroup) platform_view.getParent()).removeView(platform_view);
        ll_container.addView(platform_view, ll_container.getLayoutParams());
    }

    /**
     * A retained navigator is reused; a navigator that cannot be created, or that is not in
     * PlayMovie status, sends the user back to the file browser and returns false.
     */
    private boolean init() {
        if (navigator == null) {
            Context ctx = getActivity().getApplicationContext();
            navigator = Common.createCurrentNavigatorInstance(ctx, ResumeManager.getPath(ctx));

            if (navigator == null) {
                Log.d(TAG, "navigator == null");
                dispFiler();
                return false;
            }
        }

        if (navigator.getCurrentStatus() != EPGMXNavigationStatus.PGMXNavigationStatus_PlayMovie) {
        	Log.d(TAG, "navigator.getCurrentStatus() != EPGMXNavigationStatus.PGMXNavigationStatus_PlayMovie");
        	dispFiler();
        	return false;
        }

        currentPath = ResumeManager.getPath(getActivity().getApplicationContext());
        currentPlayFileName = new File(currentPath).getName();
        return true;
    }

    /**
     * On the worker: decode instances, first size reading and listeners are set up, then the
     * worker waits for onResume's state. It decides whether the saved tracks apply, runs
     * initMovie, and posts adjustView followed by a nested movieStart.
     */
    private void startInit() {
        Log.d(TAG, "initworks_offer init");

        IWork initWork = new IWork() {
            @Override
            public void work() {
                Log.d(TAG, "startInit initThread start");
                mp.pause();

                // init video player
                mp.init_decodeInstances();

                // get resolution
                synchronized (resume_video_lock) {
                    resume_video_width = mp.getVideoWidth();
                    resume_video_height = mp.getVideoHeight();
                    Log.d(TAG, "PlayMovieFragment.startInit resume_video_width, resume_video_height = " + resume_video_width + ", " + resume_video_height);
                }

                // detect the start video decoding
                mp.setOnDecodeVideoStartedListener(new DecodeThread.OnDecodeStartedListener() {
                    @Override
                    public void onDecodeStarted() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!bDestroy && bInitMovie) {
                                    uiTimer.cancelUpdateUITimer();
                                    uiTimer.startUpdateUITimer();
                                    updateOnlyAudioIndicator();
                                }
                            }
                        });
                    }
                });
                mp.setOnVideoRenderEndListener(new DecodeVideo.OnRenderEndListener() {
                    public void onRenderEnd(long time) {
                        if (!bDestroy && bInitMovie) {
                            updateOnlyAudioIndicator();
                        }
                    }
                });

                // The resume state that the movie starts from is read by onResume on the main
                // thread, so it is waited for.
                try {
                    // If interrupted, the worker goes on with whatever resume fields are set.
                    resumeStateRead.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A null ID on either side counts as a different movie, which makes initMovie use
                // default tracks and the chapter start.
                String movieId = navigator.GetCurrentMovieSegmentID();
                boolean isSameMovie = false;
                if (movieId != null && resume_movieID != null) {
                    int result = movieId.compareTo(resume_movieID);
                    if (result == 0) {
                        isSameMovie = true;
                    }
                }
                initMovie(isSameMovie);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!bDestroy) {

                            adjustView();

                            //Render delay Maintain handling
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!bDestroy && bInitMovie) {
                                        movieStart();
                                        // The init that waited for onResume gives the first start.
                                        bPauseButtonClickStart = true;
                                    }
                                }
                            });
                        }
                    }
                });

                Log.d(TAG, "startInit initThread end");
        }

        @Override
        public boolean canStop() {
            return true;
        }
        };
        initThread.works_offer(initWork);
    }

    /**
     * Visibility is compared first and the change is posted, so nothing is queued while the state
     * is already correct.
     */
    private void updateOnlyAudioIndicator() {
        boolean onlyAudio = (!mp.getVideoExists());
        final View _v = getView();
        final View onlyAndioIndicatorView = _v.findViewById(R.id.onlyAndioIndicatorView);
        final int new_visibility = (onlyAudio) ? View.VISIBLE : View.GONE;
        if (onlyAndioIndicatorView.getVisibility() != new_visibility) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!bDestroy && bInitMovie) {
                        onlyAndioIndicatorView.setVisibility(new_visibility);
                    }
                }
            });
        }
    }

    /**
     * When both dimensions are known, the local MediaView and any cast view get the base size; the
     * cast screen is reinitialised only when its mode or size differ. Otherwise it retries every
     * 500 ms, reading the player's size while width is still 0, until both are positive or
     * teardown. For example, 0×0 for the first second gives retries at 500 and 1000 ms.
     */
    private synchronized void adjustView() {
        Log.d( TAG, "PlayMovieFragment.adjustView called");
        View _v = getView();
        // Adjust the display area with a delay of the time for continuous resolution acquisition failure
        if((resume_video_width > 0) && (resume_video_height > 0)){
            Log.d( TAG, "PlayMovieFragment.adjustView setBaseSize");
            MediaView _mv = (MediaView) _v.findViewById(R.id.mediaView);
            _mv.setBaseSize(resume_video_width, resume_video_height);

            PresentationService castService = PresentationService.getInstance();
            if (castService != null) {
                final MediaView castMediaView = castService.getMediaView();
                if (castService.getScreenMode() != PresentationService.ScreenMode.MOVIE ||
                        castMediaView.getBaseWidth() != resume_video_width || castMediaView.getBaseHeight() != resume_video_height) {
                    castMediaView.setBaseSize(resume_video_width, resume_video_height);
                    PresentationService.InitScreen(PresentationService.ScreenMode.MOVIE);
                    Log.d(TAG, "PlayMovieFragment.adjustView PresentationService.InitScreen");
                }
                if (castMediaView.getVisibility() != View.VISIBLE) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!bDestroy && bInitMovie && PresentationService.getInstance() != null) {
                                castMediaView.setVisibility(View.VISIBLE);
                                castMediaView.setVisibility(View.GONE);
                                castMediaView.setVisibility(View.VISIBLE);
                                Log.d(TAG, "PlayMovieFragment.adjustView castMediaView.setVisibility(View.VISIBLE)");
                            }
                        }
                    });
                }
            }
        }else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(!bDestroy && bInitMovie){
                        if (mp != null) {
                            synchronized (resume_video_lock) {
                                if(resume_video_width == 0){
                                    resume_video_width = mp.getVideoWidth();
                                    resume_video_height = mp.getVideoHeight();
                                    Log.d( TAG, "PlayMovieFragment.adjustView resume_video_width, resume_video_height = " + resume_video_width + ", " + resume_video_height);
                                }
                            }
                        }
                        adjustView();		//Recursion
                    }
                }
            }, 500);	//Wait until the resolution acquisition
        }
        Log.d( TAG, "PlayMovieFragment.adjustView end");
    }

    /**
     * Fills the row from the player and navigator: file name, three spinners, chapter visibility
     * and the two menu jumps.
     */
    private void setButtonsInfo() {
        Log.d(TAG, "call setButtonsInfo start");
        final View _v = getView();

        // init playfilename
        TextView tv = (TextView) _v.findViewById(R.id.playfilename);
        tv.setText(currentPlayFileName);

        // init selectAudio
        Spinner spAudio = (Spinner) _v.findViewById(R.id.selectAudio);
        int audio_count = mp.getAudioTrackCount();
        String audio_item = getString(R.string.audio_item);
        setAudioSpinnerData(spAudio, audio_item, audio_count);
        spAudio.setVisibility(View.VISIBLE);

        // init selectSubtitles
        Spinner spSubtitles = (Spinner) _v.findViewById(R.id.selectSubtitles);
        setSubtitlesSpinnerData(spSubtitles);

        spSubtitles.setVisibility(View.VISIBLE);

        // init selectChapter
        Spinner spChapters = (Spinner) _v.findViewById(R.id.selectChapter);
        boolean bVisible = setChapterSpinnerData(spChapters);
        // The chapter spinner and its parent are hidden together when the movie has no chapters.
        spChapters.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        _v.findViewById(R.id.selectChapterParent).setVisibility(bVisible ? View.VISIBLE : View.GONE);

        // JumpTrackMenu
        Button jumpTrackMenu = (Button) _v.findViewById(R.id.jumpTrackMenu);
        // A jump sends the key, writes navigator state to the resume store, and, if the navigator
        // left PlayMovie status, ends this fragment and lets the activity show the next screen.
        if (navigator.hasTrackMenu()) {
            jumpTrackMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bDestroy && bInitMovie) {
                        navigator.SendOperationInputKey(EPGMXControllerKey.PGMXControllerKey_JumpTitleMenu);
                        Context context = _v.getContext();
                        ResumeManager resume_man = new ResumeManager(context.getApplicationContext());
                        resume_man.write(navigator);
                        if (navigator.getCurrentStatus() != EPGMXNavigationStatus.PGMXNavigationStatus_PlayMovie) {
                            bDestroy = true;
                            if (pgmxFuncs != null) {
                                pgmxFuncs.nextAction(null);
                            }
                        }
                    }
                }
            });
            jumpTrackMenu.setEnabled(true);
        } else {
            jumpTrackMenu.setEnabled(false);
        }

        // JumpTopMenu
        Button jumpTopMenu = (Button) _v.findViewById(R.id.jumpTopMenu);
        if (navigator.hasTopMenu()) {
            jumpTopMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bDestroy && bInitMovie) {
                        navigator.SendOperationInputKey(pgmxNavigator.EPGMXControllerKey.PGMXControllerKey_JumpTopMenu);
                        Context context = _v.getContext();
                        ResumeManager resume_man = new ResumeManager(context.getApplicationContext());
                        resume_man.write(navigator);
                        if (navigator.getCurrentStatus() != EPGMXNavigationStatus.PGMXNavigationStatus_PlayMovie) {
                            bDestroy = true;
                            if (pgmxFuncs != null) {
                                pgmxFuncs.nextAction(null);
                            }
                        }
                    }
                }
            });
            jumpTopMenu.setEnabled(true);
        } else {
            jumpTopMenu.setEnabled(false);
        }

        spChapters.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "spChapters.onFocusChange hasFocus = " + hasFocus);
            }
        });

        Log.d(TAG, "call setButtonsInfo end");
    }

    /**
     * name is shown in the closed spinner; the dropdown adds the language.
     */
    private static class AudioItem {
        public String name = null;
        public String lang = null;
        public AudioItem() {}
        public AudioItem(String argName, String argLang) {
            name = argName;
            lang = argLang;
        }
    }

    /**
     * Position 0 is the "none" entry and track i sits at i + 1. With prefix P and two tracks the
     * list is: none, P1, P2; choosing P2 (position 2) later calls changeAudioTrack(1).
     */
    private void setAudioSpinnerData(Spinner spinner, String defaultTrackName, int count) {
        final View _v = getView();
        Context ctx = _v.getContext();
        ArrayAdapter<AudioItem> adapter = new ArrayAdapter<AudioItem>(ctx, R.layout.audio_selectlist_row, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                AudioItem item = getItem(position);
                tv.setText(item.name);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                AudioItem item = getItem(position);
                String text = item.name;
                String lang = item.lang;
                if ((lang != null) && (lang.length() > 0)) {
                    text += " : " + lang;
                }
                tv.setText(text);
                return v;
            }
        };

        String none_text = getString(R.string.select_none, defaultTrackName);
        AudioItem noneItem = new AudioItem(none_text, null);
        adapter.add(noneItem);
        for (int i = 0; i < count; ++i) {
            AudioItem item = new AudioItem();
            item.name = defaultTrackName + (i + 1);
            String isoLang = mp.getAudioTrackLanguage(i);
            if ((isoLang != null) && (isoLang.length() > 0)) {
                try {
                    // The track code passes through Common.getISO639_2_T, and Locale then gives
                    // its name in the device language; on failure the entry shows its name only.
                    String lang_ISO639_2_T = Common.getISO639_2_T(isoLang);
                    item.lang = new Locale(lang_ISO639_2_T).getDisplayLanguage();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            adapter.add(item);
        }
        adapter.setDropDownViewResource(R.layout.audio_selectlist_dropdown_row);
        spinner.setAdapter(adapter);
    }

    /**
     * Type defaults to Unknown, which setIcon renders with no icon.
     */
    private static class SubtitlesItem {
        public String name = null;
        public String lang = null;
        public TMPEG_ElementaryStreamType type = TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;
        public SubtitlesItem() {}
        public SubtitlesItem(String argName, String argLang, TMPEG_ElementaryStreamType argType) {
            name = argName;
            lang = argLang;
            type = argType;
        }
    }

    private static class SubtitlesAdapter extends ArrayAdapter<SubtitlesItem>{
        public SubtitlesAdapter(Context context, int resource) {
            super(context, resource);
        }
        public SubtitlesAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView)v.findViewById(android.R.id.text1);
            SubtitlesItem item = getItem(position);
            // Set item name
            tv.setText(item.name);
            // Set or hide of icon
            setIcon(v, item.type);
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View v = super.getDropDownView(position, convertView, parent);
            TextView tv = (TextView)v.findViewById(android.R.id.text1);
            SubtitlesItem item = getItem(position);
            String text = item.name;
            String lang = item.lang;
            if ((lang != null) && (lang.length() > 0)) {
                text += " : " + lang;
            }
            tv.setText(text);

            // Set the default text subtitles icon before applying the type
            ImageView icon = (ImageView)v.findViewById( R.id.subtitles_type_icon );
            icon.setImageResource( R.drawable.sub_format_icon_text );
            setIcon(v, item.type);
            return v;
        }

        /**
         * Picture and text subtitle types get their own icon and left padding; any other type
         * hides both.
         */
        private void setIcon(View v, TMPEG_ElementaryStreamType type) {
            ImageView icon = (ImageView)v.findViewById( R.id.subtitles_type_icon );
            View leftPadding = v.findViewById( R.id.subtitles_left_padding );

            switch( type ){
                case MPEG_ElementaryStreamType_PGMX_SubPicture:
                    icon.setImageResource( R.drawable.sub_format_icon_picture );
                    icon.setVisibility(View.VISIBLE);
                    if (leftPadding != null) {
                        leftPadding.setVisibility(View.VISIBLE);
                    }
                    break;

                case MPEG_ElementaryStreamType_TextSubtitle:
                    icon.setImageResource( R.drawable.sub_format_icon_text );
                    icon.setVisibility(View.VISIBLE);
                    if (leftPadding != null) {
                        leftPadding.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    icon.setImageDrawable(null);
                    icon.setVisibility(View.GONE);
                    if (leftPadding != null) {
                        leftPadding.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Same layout as the audio list: "none" at 0 and track i at i + 1, each with its stream type
     * for the icon.
     */
    private void setSubtitlesSpinnerData(Spinner spinner) {
        Log.d(TAG, "setSubtitlesSpinnerData start");
        int count = mp.getSubtitlesTrackCount();
        String defaultTrackName = getString(R.string.subtitles_item);

        final View _v = getView();
        Context ctx = _v.getContext();

        SubtitlesAdapter adapter = new SubtitlesAdapter(ctx, R.layout.subtitles_selectlist_row, android.R.id.text1);

        String none_text = getString(R.string.select_none, defaultTrackName);
        SubtitlesItem noneItem = new SubtitlesItem(none_text, null, TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown);
        adapter.add(noneItem);
        for (int i = 0; i < count; ++i) {
            SubtitlesItem item = new SubtitlesItem();
            item.name = defaultTrackName + (i + 1);
            String isoLang = mp.getSubtitlesTrackLanguage(i);
            if ((isoLang != null) && (isoLang.length() > 0)) {
                try {
                    String lang_ISO639_2_T = Common.getISO639_2_T(isoLang);
                    item.lang = new Locale(lang_ISO639_2_T).getDisplayLanguage();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            item.type = mp.getSubtitlesTrackType(i);
            adapter.add(item);
        }
        adapter.setDropDownViewResource(R.layout.subtitles_selectlist_dropdown_row);
        spinner.setAdapter(adapter);
        Log.d(TAG, "setSubtitlesSpinnerData ends");
    }

    /**
     * Dropdown rows show the chapter start as MM:SS from microseconds, and minutes do not wrap at
     * 60. For example, 3 723 000 000 µs is 3723 s and shows as "62:03".
     */
    private static class ChapterAdapter extends ArrayAdapter<ChapterInfo>{
        public ChapterAdapter(Context context, int resource) {
            super(context, resource);
        }
        public ChapterAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);

            TextView tv = (TextView)v.findViewById(R.id.chapter_time_text);
            ChapterInfo item = getItem(position);
            long second = item.time / 1000 / 1000;
            String text = ":" + String.format("%02d", second % 60);
            second /= 60;
            text =String.format("%02d", second) + text;
            tv.setText(text);
            return v;
        }
    }

    /**
     * Preselects the chapter whose ID equals resume_chapter_id, otherwise the first; returns false
     * and sets no adapter when there are no chapters.
     */
    private boolean setChapterSpinnerData(Spinner spinner) {
        View	v = PlayMovieFragment.this.getView();
        ChapterAdapter adapter = new ChapterAdapter(v.getContext(), R.layout.chapter_selectlist_row, android.R.id.text1);

        boolean bVisible = (mp.getChapterCount() > 0);
        if (bVisible) {
            int selectIndex = 0;
            // Add and set chapater items
            for(int i = 0; i < mp.getChapterCount(); ++i) {
                ChapterInfo info = mp.getChapterInfo(i);
                // Sets the naming prefix on the ChapterInfo objects the player returns.
                info.defaultNamePrefix = getString(R.string.chapter_item);
                adapter.add(info);
                if (resume_chapter_id == info.ID) selectIndex = i;
            }
            adapter.setDropDownViewResource(R.layout.chapter_selectlist_dropdown_row);
            spinner.setAdapter(adapter);
            spinner.setSelection(selectIndex);
        }
        return bVisible;
    }

    /**
     * Saves state and releases the wake lock. While casting, the player pauses (and the cast
     * screen goes to standby) only when the user is leaving; locally it always pauses. The chapter
     * refresh stops.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "PlayMovieFragment.onPause called");

        super.onPause();

        bPause = true;

        save_status();

        wakeLock.stayAwake(false);

        if (mp != null) {

            PresentationService castService = PresentationService.getInstance();
            if (castService != null) {
                if (pgmxFuncs != null && pgmxFuncs.isUserLeave()) {
                    mp.pause();
                    PresentationService.InitScreen(PresentationService.ScreenMode.STANDBY);
                }
            } else {
                mp.pause();
                PresentationService.InitScreen(PresentationService.ScreenMode.STANDBY);
            }
        }

        uiTimer.cancelUpdateUITimer();
    }

    /**
     * Reads the resume store: with a saved in-movie position it restores that position and play
     * state, otherwise it starts playing from the chapter start. Setting the pause toggle fires
     * its listener, which does nothing on the first resume (bInitMovie still false) and pauses or
     * starts the player on later ones.
     */
    @Override
    public void onResume() {
        Log.d( TAG, "PlayMovieFragment.onResume called");

        super.onResume();

        bPause = false;

        View	v = getView();
        Context ctx = v.getContext();

        if(navigator != null && mp != null){

            ResumeManager.setNativeCrashInfo(ctx.getApplicationContext(), false);

            ResumeManager resume_man = new ResumeManager(ctx.getApplicationContext());
            resume_flag = resume_man.isMovieResume();
            resume_start_pos = (resume_man.isResume()) ? (int)(resume_man.getChapterTime() / 1000) : 0;
            Log.d( TAG, "onResume.resume_start_pos = " + resume_start_pos);
            if (resume_flag) {
                Log.d( TAG, "movie_resume_flag = true");
                resume_pos = resume_man.getMoviePos();
                resume_isplaying = resume_man.getIsPlaying();
            }
            else {
                Log.d( TAG, "movie_resume_flag = false");
                resume_pos = resume_start_pos;
                resume_isplaying = true;
            }
            Log.d( TAG, "onResume resume_isplaying = " + resume_isplaying);

            ToggleButton button_pause = (ToggleButton) mc.findViewById(R.id.mc_pause);
            button_pause.setChecked(!resume_isplaying);
            PresentationService.UpdatePlayIndicator(resume_isplaying, false);

            Log.d( TAG, "onResume.resume_pos = " + resume_pos);

            resume_chapter_id = (resume_man.isResume()) ? resume_man.getChapterId() : 0;
            resume_movieID = resume_man.getMovieId();
            resume_audio_index = resume_man.getAudioIndex();
            resume_subtitles_index = resume_man.getSubtitlesIndex();
            // Released only after every field the worker reads is set; on later resumes the latch
            // is already open and this does nothing.
            resumeStateRead.countDown();
            // Stored size is used only while the player has not yet reported one.
            synchronized (resume_video_lock) {
                if(resume_video_width == 0){
                    resume_video_width = resume_man.getVideoWidth();
                    resume_video_height = resume_man.getVideoHeight();
                    Log.d( TAG, "PlayMovieFragment.onResume resume_video_width, resume_video_height = " + resume_video_width + ", " + resume_video_height);
                }
            }

            // On the first resume this posted start finds bInitMovie false and does nothing; the
            // worker's own post starts playback. On later resumes it restarts playback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!bDestroy && bInitMovie) {
                        movieStart();
                        adjustView();
                        bPauseButtonClickStart = true;
                    }
                }
            });

            if (bMovieCompleted) {
                View completeMovieView = v.findViewById(R.id.completeMovieView);
                completeMovieView.setVisibility(View.VISIBLE);
            }
            wakeLock.stayAwake(true);

            {
                // System-UI flags follow the controller: status bar shown while it is visible,
                // fullscreen otherwise.
                boolean bSystemUI = mc.isShown();
                v.setSystemUiVisibility((bSystemUI) ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_FULLSCREEN);
                if (mc != null) {
                    mc.setSystemUiVisibility((bSystemUI) ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }

            uiTimer.startUpdateUITimer();

        } else {
            dispFiler();
        }
    }

    /**
     * Native crash info is cleared on a normal stop and kept when the activity reports a crash.
     */
    @Override
    public void onStop() {
		Log.d( TAG, "PlayMovieFragment.onStop called");

        final View _v = getView();
        Context ctx = _v.getContext();
        Context appCtx = ctx.getApplicationContext();

        if (pgmxFuncs != null && !pgmxFuncs.isCrash()) {
            ResumeManager.clearNativeCrashInfo(appCtx);
        }
        super.onStop();
    }

    /**
     * canHide is forced true so forceHide really hides, and the anchor is dropped because its view
     * is going away. Subtitles stop drawing into this view's image, and the cast indicator is
     * reset.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "PlayMovieFragment.onDestroyView called");
        if (mc != null) {
            mc.setCanHide(true);
            mc.forceHide();
            mc.setAnchorView(null);
            bMCInit = false;
        }

        if(mp != null) {
            // release the subtitles image object
            mp.setSubtitlesDisplay(null, null);
        }

        PresentationService.UpdatePlayIndicator(true, false);

        super.onDestroyView();
    }

    /**
     * Order matters: the flags silence callbacks, the latch frees a waiting worker, and the worker
     * must stop before mp and navigator are released, because its work calls both.
     */
    @Override
    public void onDestroy() {
		Log.d( TAG, "PlayMovieFragment.onDestroy called");

		bDestroy = true;
		bInitMovie = false;
		// A worker still waiting for onResume goes on, so that it can finish.
		resumeStateRead.countDown();

        try {
            waitTaskFinish();

            if (mc != null) {
                mc.setCanHide(true);
                mc.forceHide();
                mc.setAnchorView(null);
                bMCInit = false;
            }
 
            if (mp != null) {
                mp.stop();
            }

            PresentationService castService = PresentationService.getInstance();
            if (castService != null) {
                castService.clearSurface();
            }

        } catch (Exception e) 
        {
            e.printStackTrace();
        }

        if(navigator != null) {
            navigator.release();
            navigator = null;
        }

		if(mp != null) {
	        mp.release();
	        mp = null;
	    }

        super.onDestroy();
	}

	/**
	 * Reissues stop and polls every 100 ms until the worker reports it has stopped; this blocks
	 * the calling thread meanwhile.
	 */
	private void waitTaskFinish() {
		initThread.thread_stop();
		while(!initThread.isStop()){
			Log.d( TAG, "waitTaskFinish wait");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            initThread.thread_stop();
		}
	}

	/**
	 * Marks the surface ready even before init. After init it queues a setDisplay and hides the
	 * loading view; before init, movieStart queues the setDisplay itself later.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {
		Log.d(TAG, "PlayMovieFragment.surfaceChanged called");

        if (surface != null && surface.getSurface() != null) {
            Log.d(TAG, "PlayMovieFragment.surfaceChanged surface.hashCode() = " + surface.getSurface().hashCode());
        }
        bSurfaceCreated = true;

        View	v = getView();
        SurfaceView sv = (SurfaceView) v.findViewById(R.id.videoView);

		if( (mp != null) && (!bDestroy) && bInitMovie){
            Log.d(TAG, "PlayMovieFragment.surfaceChanged setDisplayworks_offer");
            setDisplayworks_offer();

            if(mp != null && bInitMovie && bSurfaceCreated) {
                View	loadingView = v.findViewById(R.id.loadingView);
                loadingView.setVisibility(View.GONE);  // no indicator display
            }
		}

        Log.d(TAG, "PlayMovieFragment.surfaceChanged end");
    }

    /**
     * While casting, video goes to the presentation's surface and subtitles to its overlay;
     * otherwise to the local SurfaceView, and the cast info is hidden. On the worker, after a
     * change of surface with a position past 0, the player re-syncs its clock when an audio track
     * is active, or else seeks back to the position.
     */
    private void setDisplayworks_offer() {

        View _v = getView();
        SurfaceView sv = (SurfaceView) _v.findViewById(R.id.videoView);
        ImageView subtitlesTargetImage = (ImageView) _v.findViewById(R.id.subtitlesImage);
        SurfaceHolder surfaceholder = null;

        PresentationService ps = PresentationService.getInstance();
        if (ps != null) {
            surfaceholder = ps.getVideoSurfaceHolder();
            subtitlesTargetImage = ps.getOverlappedView();
            subtitlesTargetImage.setVisibility(View.VISIBLE);
        }
        else {
            _v.findViewById(R.id.castThumbnailImage).setVisibility(View.GONE);
            _v.findViewById(R.id.castText).setVisibility(View.GONE);
        }

        if (surfaceholder == null) {
            surfaceholder = sv.getHolder();
        }
        final ImageView subtitlesImage = subtitlesTargetImage;
        final View v = _v;
        final SurfaceHolder surface= surfaceholder;
        final PresentationService castService = ps;

        IWork setDisplayWork = new IWork() {
            @Override
            public void work() {
                Log.d(TAG, "PlayMovieFragment.surfaceChanged initThread start");

                if (!bDestroy && mp != null && bInitMovie) {
                    try {
                        int pos = mp.getCurrentPosition();
                        Log.d(TAG, "PlayMovieFragment.surfaceChanged called 1");
                        boolean bSameSurface = mp.IsSameSurface(surface);
                        mp.setDisplay(surface);
                        mp.setSubtitlesDisplay(subtitlesImage, SettingManager.getSubtitlesTextParams(v.getContext().getApplicationContext()));
                        if (!bSameSurface && pos > 0) {
                            int currentAudioTrackIndex = mp.getCurrentAudioTrackIndex();
                            if (currentAudioTrackIndex >= 0) {
                                mp.sync_pos_clock();
                            } else {
                                mp.seekTo(pos);
                            }
                        }
                        if (castService != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!bDestroy && bInitMovie) {
                                        adjustView();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "PlayMovieFragment.surfaceChanged initThread end");
            }
            @Override
            public boolean canStop() {
                return true;
            }
        };
        initThread.works_offer(setDisplayWork);
    }

    /**
     * Needs init and a ready surface. It plays or shows a still first frame according to
     * resume_isplaying, shows the controller when pinned or casting, and queues the setDisplay.
     */
    private void movieStart() {

        View _v = getView();
        if (bDestroy || (_v == null)) {
            return;
        }

        Log.d(TAG, "PlayMovieFragment.movieStart called bInitMovie = " + bInitMovie + ", bSurfaceCreated = " + bSurfaceCreated);
        if (mp != null && bInitMovie && bSurfaceCreated) {
            final View loadingView = _v.findViewById(R.id.loadingView);
            loadingView.setVisibility(View.GONE);  // no indicator display

            if (resume_isplaying) {
                mp.start();
                Log.d(TAG, "PlayMovieFragment.movieStart mp.start");
            } else {
                mp.displayFirstFrame(0);
            }

            updateOnlyAudioIndicator();

            Context ctx = getActivity().getApplicationContext();
            int sec = SettingManager.getMcAutoHideSeconds(ctx) * 1000;
            if ((sec == 0) || (PresentationService.getInstance() != null)) {
                mc.show(); // always Show
            }

            setDisplayworks_offer();
        }
    }

    /**
     * Runs on the worker. It starts native resources, installs the finish listener, applies tracks
     * and position, records the movie ID, and posts the button set-up. bInitMovie is set last, so
     * callbacks gated on it wait until all of this is done. On an exception bInitMovie stays
     * false.
     */
    private void initMovie(final boolean isSameMovie) {
        try {

            // start the native resources.
            mp.init_task();

            mp.pause();

            mp.setOnMediaPlayFinishedListener(new MyMediaPlayer2.OnMediaPlayFinishedListener() {
                // The bMovieCompleted guard lets each completion be handled once. With repeat on
                // and operations allowed, playback returns to the start. Otherwise the navigator
                // is told and its state saved: back in Initialized status the completion screen
                // shows, in any other status the activity continues navigation.
                public synchronized void onFinished() {
                    Log.d(TAG, "call OnMediaPlayFinishedListener.onFinished : bMovieCompleted = " + bMovieCompleted);

					if(!bMovieCompleted) {
                        bMovieCompleted = true;

                        handler.post(new Runnable() {
                            public void run() {
                                if(getActivity() == null || bDestroy) {
                                    return;
                                }

                                if(!mp.IsDisableUserOperations() && ResumeManager.getRepeatFlag(getActivity().getApplicationContext())) {
                                    mp.moveFirstPosition();
                                    bMovieCompleted = false;
                                } else {
                                    navigator.SendOperationCompletePlayMovie();
                                    ResumeManager resume_man = new ResumeManager(getView().getContext().getApplicationContext(), currentPath);
                                    resume_man.write(navigator);
                                    Log.d(TAG, "SendOperationCompletePlayMovie navigator.getCurrentStatus() = " + navigator.getCurrentStatus());
                                    if (navigator.getCurrentStatus() == EPGMXNavigationStatus.PGMXNavigationStatus_Initialized) {
                                        View v = getView();
                                        View completeMovieView = v.findViewById(R.id.completeMovieView);
                                        completeMovieView.setVisibility(View.VISIBLE);
                                    } else if (pgmxFuncs != null) {
                                        pgmxFuncs.nextAction(null);
                                    }
                                }
                            }
                        });
                    }
                }
            });

            // For a different movie the saved tracks and position no longer apply, so the player's
            // default tracks and the chapter start are used.
            if (!isSameMovie) {
                resume_audio_index = mp.getDefaultAudioTrackIndex();
                resume_subtitles_index = mp.getDefaultSubtitlesTrackIndex();
                resume_pos = resume_start_pos;
                Log.d(TAG, "initMovie.resume_pos = " + resume_pos);
            }

            mp.changeAudioTrack(resume_audio_index, false);
            mp.changeSubtitlesTrack(resume_subtitles_index, false);

            mp.seekTo(resume_pos);

            mp.pause();

            // Save movieId
            resume_movieID = navigator.GetCurrentMovieSegmentID();
            try {
                ResumeManager resume_man = new ResumeManager(getActivity().getApplicationContext());
                resume_man.putMovieId(resume_movieID);
            } catch (Exception e) {
                e.printStackTrace();
            }

			handler.post(new Runnable() {
				@Override
				public void run() { 	//Does it executed by main thread
					if (getActivity() == null || bDestroy) {
						return;
					}

					initButtons();

					mp.seekTo(resume_pos);
				}
			});

			bInitMovie = true;
            Log.d(TAG, "PlayMovieFragment.initMovie bInitMovie = true");
        } catch (final Exception e)
        {
            e.printStackTrace();
            // A player that failed to start would leave the loading view up, so the error is
            // shown and the file browser comes back.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !bDestroy) {
                        Common.DispErrorMsg(getActivity(), e);
                        dispFiler();
                    }
                }
            });
        }
	}
    
    /**
     * The touch view opens the controller. Spinner listeners are removed before the data is filled
     * and the saved selections restored, and attached again in a later message, so the restored
     * selections are not delivered to them as track changes or seeks.
     */
    private void initButtons() {

        final View _v = getView();

        final View v = _v.findViewById(R.id.touchView);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "touchView - onClick");
                if (!bDestroy && bInitMovie) {
                    mc.show();
                }
            }
        });
        final SpinnerEx spAudio = (SpinnerEx) _v.findViewById(R.id.selectAudio);
        final SpinnerEx spSubtitles = (SpinnerEx) _v.findViewById(R.id.selectSubtitles);
        final SpinnerEx spChapter = (SpinnerEx) _v.findViewById(R.id.selectChapter);

        // Temporarily list Disable the Listener for the first load
        spAudio.setOnItemSelectedListener(null);
        spSubtitles.setOnItemSelectedListener(null);
        spChapter.setOnItemSelectedListener(null);
        spChapter.setOnItemSelectedEvenIfUnchangedListener(null);

        // init the value
        setButtonsInfo();

        // restore setting
        if (-1 <= resume_audio_index && resume_audio_index < mp.getAudioTrackCount()) {
            spAudio.setSelection(resume_audio_index + 1);
        } else {
            resume_audio_index = -1;
            mp.changeAudioTrack(-1, false);
        }
        if (-1 <= resume_subtitles_index && resume_subtitles_index < mp.getSubtitlesTrackCount()) {
            spSubtitles.setSelection(resume_subtitles_index + 1);
        } else {
            resume_subtitles_index = -1;
            mp.changeSubtitlesTrack(-1, false);
        }
        Log.d(TAG, "initMovie.post.resume_pos = " + resume_pos);

        handler.post(new Runnable() {
            @Override
            public void run() {     //Does it executed by main thread
                if (getActivity() == null || bDestroy) {
                    return;
                }

                // Set the listener associated with the spinner
                spAudio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (mp != null) {
                            // Undoes the +1 offset of the "none" entry; position 0 passes -1.
                            mp.changeAudioTrack(position - 1, true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                spSubtitles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (mp != null) {
                            mp.changeSubtitlesTrack(position - 1, true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // Touching the chapter spinner shows the controller. Seeking goes through the
                // even-if-unchanged listener, so picking the current chapter again still returns
                // to its start.
                setOnSpinnerListener(spChapter);
                spChapter.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        moveChapterPosition(position);
                        cancelCompleteMovie();
                        if (mc != null) { // Time out is set again after operating the chapter menu
                            mc.show();
                            if (mp != null && mp.isPlaying() && mp.getVideoExists()) {
                                uiTimer.cancelUpdateUITimer();
                                uiTimer.startUpdateUITimer(2000);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // OnFocusChange is detected on the control of the spinner so used spinerEx form providing the event
                spChapter.setOnSpinnerExListener(new SpinnerExListener() {
                    public void onSpinnerOpened() {
                        if (mc != null) { // Stop it because the controller becomes gone after the operations
                            mc.cancelButtonHideTimer();
                        }
                    }

                    public void onSpinnerClosed() {
                        if (mc != null) { // Time out is set again after operating
                            mc.startButtonHideTimer();
                        }
                    }
                });
                spAudio.setOnSpinnerExListener(new SpinnerExListener() {
                    public void onSpinnerOpened() {
                        if (mc != null) { // Stop it because the controller becomes gone after the operations
                            mc.cancelButtonHideTimer();
                        }
                    }

                    public void onSpinnerClosed() {
                        if (mc != null) { // Time out is set again after operating
                            mc.startButtonHideTimer();
                        }
                    }
                });
                spSubtitles.setOnSpinnerExListener(new SpinnerExListener() {
                    public void onSpinnerOpened() {
                        if (mc != null) { // Stop it because the controller becomes gone after the operations
                            mc.cancelButtonHideTimer();
                        }
                    }

                    public void onSpinnerClosed() {
                        if (mc != null) { // Time out is set again after operating
                            mc.startButtonHideTimer();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from the controller's window focus changes. When focus comes back while a spinner was
     * opened, performClosedEvent is called on that SpinnerEx, for which the listeners above
     * restart the hide timer.
     */
    public void onFocusChanged(boolean hasFocus) {
        View _v = getView();
        if (bDestroy || !bInitMovie || (_v == null)) {
            return;
        }

        Spinner spChapter = (Spinner) _v.findViewById(R.id.selectChapter);
        if ((spChapter instanceof SpinnerEx) && ((SpinnerEx) spChapter).hasBeenOpened()) {
            if (hasFocus) {
                ((SpinnerEx) spChapter).performClosedEvent();
            }
        }
        Spinner spAudio = (Spinner) _v.findViewById(R.id.selectAudio);
        if ((spAudio instanceof SpinnerEx) && ((SpinnerEx) spAudio).hasBeenOpened()) {
            if (hasFocus) {
                ((SpinnerEx) spAudio).performClosedEvent();
            }
        }
        Spinner spSubtitles = (Spinner) _v.findViewById(R.id.selectSubtitles);
        if ((spSubtitles instanceof SpinnerEx) && ((SpinnerEx) spSubtitles).hasBeenOpened()) {
            if (hasFocus) {
                ((SpinnerEx) spSubtitles).performClosedEvent();
            }
        }
    }
	/**
	 * The plain item listener only logs.
	 */
	private void setOnSpinnerListener(SpinnerEx spinner) {
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mc != null) {
					mc.show();
				}
				return false;
			}
		});
			
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Log.d(TAG, "spinner.onItemSelected onItemSelected called");
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					Log.d(TAG, "spinner.onItemSelected onNothingSelected called");
				}
			});
	}
	
    /**
     * Chapter times are in microseconds. A start of 0 uses moveFirstPosition; otherwise 60 000 000
     * µs becomes seekTo(60 001). getChapterPosition(60 001 000) then still resolves to that
     * chapter, because the time is not earlier than its start.
     */
    private void moveChapterPosition(int position) {
        if (bDestroy || (mp == null)) {
            return;
        }

        View _v = getView();

        Spinner spChapter = (Spinner) _v.findViewById(R.id.selectChapter);
        ChapterInfo chapter_info = (ChapterInfo) spChapter.getItemAtPosition(position);
        if(chapter_info != null) {

            if(chapter_info.time == 0) {
                mp.moveFirstPosition();
            } else {
                // chapter time is in microseconds; seek in milliseconds, one past the start
                mp.seekTo((int) (chapter_info.time / 1000) + 1);
            }

        }
    }

    /**
     * Intentionally empty; window focus arrives through the controller's onWindowFocusChanged
     * instead.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * Readiness is left to surfaceChanged; here the controller is only hidden.
     */
    @Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "PlayMovieFragment.surfaceCreated called");

        mc.forceHide();
	}

	/**
	 * While casting, the player renders to the presentation surface, so only the local case
	 * detaches the display.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "PlayMovieFragment.surfaceDestroyed called");

        if(mp != null && PresentationService.getInstance() == null) {
            mp.setDisplay(null);
        }
        bSurfaceCreated = false;

        Log.d(TAG, "PlayMovieFragment.surfaceDestroyed end");
	}

	/**
	 * Nothing is written before init, without a path, or after completion, so stored values stay
	 * as they were at the last save. Setting the movie-resume flag makes the next onResume use
	 * this position and play state.
	 */
	private void save_status() {

        View v = getView();
        if ((mp == null) || (!bInitMovie) || (currentPath == null) || bMovieCompleted) {
            Log.d(TAG, "PlayMovieFragment.save_status false");
            return;
        }

        // Save current status to movie resume files.
        resume_pos = mp.getCurrentPosition();
        resume_isplaying = mp.isPlaying();
        resume_audio_index = mp.getCurrentAudioTrackIndex();
        resume_subtitles_index = mp.getCurrentSubtitlesTrackIndex();
        synchronized (resume_video_lock) {
            resume_video_width = mp.getVideoWidth();
            resume_video_height = mp.getVideoHeight();
            Log.d(TAG, "PlayMovieFragment.save_status resume_video_width, resume_video_height = " + resume_video_width + ", " + resume_video_height);
        }
        Context context = v.getContext();
        ResumeManager resume_man = new ResumeManager(context.getApplicationContext(), currentPath);
        resume_man.setMovieResumeFlag(true);
        resume_man.putMoviePos(resume_pos);
        resume_man.putIsPlaying(resume_isplaying);
        resume_man.putAudioIndex(resume_audio_index);
        resume_man.putSubtitlesIndex(resume_subtitles_index);
        resume_man.putVideoWidth(resume_video_width);
        resume_man.putVideoHeight(resume_video_height);
        Log.d(TAG, "PlayMovieFragment.save_status true resume_pos = " + resume_pos);
	}

	/**
	 * Volume keys show the controller without consuming the key. Center, while the row is hidden,
	 * shows the controller and is consumed. While the row is visible nothing here is consumed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "PlayMovieFragment.dispatchKeyEvent called");

        boolean handled = false;

        View _v = getView();
        if (!bDestroy && bInitMovie && bMCInit && _v != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (mp != null && bInitMovie && !bDestroy && bMCInit) {
                            mc.show();
                        }
                        else {
                            handled = true;
                        }
                        break;
                }
            }
            if (!handled) {
                if (!IsDisplayButtons()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch(event.getKeyCode()) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                if (mp != null && bInitMovie && !bDestroy && bMCInit) {
                                    mc.show();  // Press Center Key to operate a PauseButton
                                }
                                handled = true;
                                break;
                        }
                    }
                }
                else {
                    handled = false;
                }
            }
        }
        return handled;
	}

	/**
	 * Back consumes the key; only the first press switches to the file browser, since bDestroy
	 * then blocks repeats.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(!bDestroy){

				if(pgmxFuncs != null){
					pgmxFuncs.dispFiler();
				}

				bDestroy = true;
			}
			handled = true;
			break;

		}
		return handled;
	}

	
	/**
	 * The controller is force-hidden, and a fresh menu layout is inflated into the touch view. The
	 * old, already-wired row views with their adapters and listeners then replace the new
	 * placeholders, and the earlier controller and row visibility is restored, with the hide timer
	 * restarted for the row.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "PlayMovieFragment.onConfigurationChanged called");

        View v = getView();
		boolean mc_display = mc.isShown();
		boolean button_display = IsDisplayButtons();
		// Forced conversion to a hidden -> correspond to an exception is the state of the display background
		mc.forceHide();
		
		super.onConfigurationChanged(newConfig);

        final RelativeLayout touchView = (RelativeLayout) v.findViewById(R.id.touchView);
        final View infoViews = v.findViewById(R.id.buttonsView);

        touchView.removeAllViews();
        View	menuView = getActivity().getLayoutInflater().inflate(R.layout.playmovie_menu, touchView);

        replaceView(infoViews, menuView, R.id.playfilename);
        replaceView(infoViews, menuView,R.id.selectAudio);
        replaceView(infoViews, menuView, R.id.selectSubtitles);
        replaceView(infoViews, menuView, R.id.selectChapter);
        replaceView(infoViews, menuView, R.id.jumpTopMenu);
        replaceView(infoViews, menuView, R.id.jumpTrackMenu);

        
        if(mc_display) {
			mc.show();
		}
		displayButtons(button_display);

        // Restart the hide timer when the buttons were displayed
        if (button_display)
        {
		    mc.startButtonHideTimer();
        }
    }

    /**
     * Takes the old view out of its parent, removes the same-ID placeholder from the new layout,
     * and puts the old view at the placeholder's index.
     */
    private void replaceView(View oldLayout, View newLayout, int resId) {
        View oldView = oldLayout.findViewById(resId);
        View newView = newLayout.findViewById(resId);
        if ((oldView != null) && (newView != null) && (oldView != newView)) {
            ViewParent oldParent = oldView.getParent();
            ViewParent newParent = newView.getParent();
            if ((oldParent instanceof ViewGroup) && (newParent instanceof ViewGroup)) {
                ViewGroup oldLayoutRoot = (ViewGroup) oldParent;
                ViewGroup newLayoutRoot = (ViewGroup) newParent;
                int oldIndex = oldLayoutRoot.indexOfChild(oldView);
                int newIndex = newLayoutRoot.indexOfChild(newView);
                if (oldIndex >= 0 && newIndex >= newIndex) {
                    oldLayoutRoot.removeViewAt(oldIndex);
                    newLayoutRoot.removeViewAt(newIndex);
                    newLayoutRoot.addView(oldView, newIndex);
                }
            }
        }
    }

    /**
     * Puts newLayout into oldView's slot; nothing happens when oldView has no ViewGroup parent.
     */
    private void replaceView(View oldView, View newLayout) {
        ViewParent targetParent = oldView.getParent();
        if (targetParent instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) targetParent;
            int index = parentView.indexOfChild(oldView);
            if (index >= 0) {
                parentView.removeViewAt(index);
                parentView.addView(newLayout, index);
            }
        }
    }

    /**
     * Nothing to do here; teardown runs in onDestroyView and onDestroy.
     */
    @Override
    public void onRemoveFragment() {
    }
}
