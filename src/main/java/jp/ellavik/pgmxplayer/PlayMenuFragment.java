/*
 * Shows one page of a pgmx menu: a still background image, an overlay of menu objects drawn by a
 * MenuObjectDrawer, and a SurfaceView for motion-menu video, mirrored to a PresentationService
 * when one exists. Slow steps (loading params, decoding the background, initializing the drawer,
 * starting the media player) go to the host's work queues through WorksOfferListener, and their
 * results return to the UI thread through the shared Handler. Touch and D-pad input go to the
 * pgmxNavigator, and navigate_after acts on the object id it returns. The flags bDestroy, bAlt,
 * bSurfaceCreated and bInitMediaPlayerStart gate these steps, and params must be set before
 * onCreateView runs.
 */
package jp.ellavik.pgmxplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import jp.ellavik.pgmxplayer.QueueWorkerThread.IWork;
import jp.ellavik.pgmxplayer.cast.PresentationService;
import jp.ellavik.pgmxplayer.media.DecodeThread;
import jp.ellavik.pgmxplayer.media.MenuObjectDrawer;
import jp.ellavik.pgmxplayer.media.MyMediaPlayer2;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class PlayMenuFragment extends Fragment implements
		SurfaceHolder.Callback, IPgmxFragment {
    private static final String TAG = PlayMenuFragment.class.toString();
    private SurfaceHolder holder;

    /**
     * Built on the thread that constructs the fragment; every timer and worker callback posts
     * through it, so view and flag updates all run on that thread.
     */
    private Handler handler = new Handler();
	/**
	 * Filled by setParams or rebuilt from the saved Bundle in onCreate; most methods dereference
	 * it without a null check, so it must exist before onCreateView.
	 */
	private PlayMenuParams params = null;
	private MenuObjectDrawer menuObjectDrawer = new MenuObjectDrawer();

	/**
	 * Object id returned by the navigator for the last input; while it is non-null the touch
	 * listener ignores input, and initCtrls clears it.
	 */
	private String activatedId = null;
	/**
	 * True while the page runs on the still background and params.clock instead of video;
	 * startMediaPlayer_offer refuses to start while it is set, and getCurrentPosition reads the
	 * clock instead of the player.
	 */
	private boolean bAlt = true;

	/**
	 * The work items are kept so that CurrentPageChanged and onDestroyViewFunc can cancel them
	 * from their queues.
	 */
	private IWork initWork = null;
	private IWork initMediaPlayerWork = null;
	private IWork restartMediaPlayerWork = null;
	private IWork menuDrawerInitWork = null;

	/**
	 * Set in surfaceChanged and cleared in surfaceDestroyed; the player is only offered while it
	 * is true.
	 */
	private boolean bSurfaceCreated = false;
	/**
	 * Set as the last step of onDestroyViewFunc; afterwards every offer and cancel wrapper returns
	 * at once and posted runnables skip their work.
	 */
	private boolean bDestroy = false;

	/**
	 * Keeps Init_MediaPlayer from being offered twice; reset when the page stops being current or
	 * a non-tap activation restarts the page.
	 */
	private boolean bInitMediaPlayerStart = false;
	/**
	 * Set 500 ms after video decoding starts; until then setBackgroundImageVisibility keeps the
	 * background visible whatever it is asked.
	 */
	private boolean bMotionMenuStart = false;

	/**
	 * Rect of the menu object under the last pointer position; moves that stay inside it send no
	 * new mouse input to the navigator.
	 */
	private Rect prevMoveObjectRect = null;
	/**
	 * A gesture counts as a tap only if it ends with ACTION_UP before scaling starts and within
	 * five MOVE events: DOWN sets move_count to 0, MOVEs raise it to 5, and the sixth MOVE clears
	 * bTap.
	 */
	private boolean bTap = false;
	private int move_count = 0;

	/**
	 * Records whether a PresentationService existed at the previous onResume, so the next resume
	 * can restart playback when it has gone away.
	 */
	private boolean bCast = false;

	private Timer timer = null;

	/**
	 * Starts from the view's touch-mode state and is passed to every draw; the first input that
	 * draws a highlight clears it.
	 */
	private boolean bNormalMenuObjectOnly = false;

	/**
	 * Stays null unless the activity implements IPlayPgmxFuncs, in which case every
	 * WorksOfferListener lookup also returns null.
	 */
	private IPlayPgmxFuncs pgmxFuncs = null;

	/**
	 * May be called off the UI thread, hence the post. Looping pages seek back to the start;
	 * others stop the player, show the background, switch to bAlt and start params.clock so the
	 * position keeps advancing.
	 */
	MyMediaPlayer2.OnMediaPlayFinishedListener onMediaPlayFinishedListener = new MyMediaPlayer2.OnMediaPlayFinishedListener() {
		@Override
		public void onFinished() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}

					View _v = getView();
					WorksOfferListener worksOfferListener = getWorksOfferListener();

					if (params.menuPageInfo.isLoop) {
						if( worksOfferListener != null ) {
							worksOfferListener.MoveFirstPosition_MediaPlayer();
						}
					} else {
						if( worksOfferListener != null ) {
							worksOfferListener.Stop_MediaPlayer();
						}
						setBackgroundImageVisibility( _v, View.VISIBLE );
						bAlt = true;
						params.clock.start();
					}
				}
			});
		}
	};

	/**
	 * One timer per fragment, cancelled in onDestroy.
	 */
	Timer backgroundChangeTimer = new Timer();
	/**
	 * Half a second after decoding starts, marks the motion menu as started and hides the
	 * background image so the video surface beneath shows through.
	 */
	DecodeThread.OnDecodeStartedListener onDecodeVideoStartedListener = new DecodeThread.OnDecodeStartedListener() {
		@Override
		public void onDecodeStarted() {
			Log.d(TAG, "onDecodeVideoStartedListener.onDecodeStarted");
			backgroundChangeTimer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if( getActivity() == null ) {
										return;
									}

									View _v = getView();
									bMotionMenuStart = true;
									setBackgroundImageVisibility( _v, View.INVISIBLE );
								}
							});
						}
					}, 500
			);
		}
	};

	/**
	 * bmpBackNext is decoded on a worker thread in setAltImage and then swapped into bmpBack on
	 * the UI thread; bmpBack is what the background view shows, and both are recycled by their
	 * release methods.
	 */
	private Bitmap bmpBackNext = null;
	private Bitmap bmpBack = null;


	/**
	 * False when no listener is reachable; otherwise compares the host's current page index with
	 * this page's index.
	 */
	public boolean IsCurrentPage() {
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener == null ) {
			return false;
		}
		return worksOfferListener.getCurrentPage() == params.page;
	}

	private WorksOfferListener getWorksOfferListener( ) {
		if( pgmxFuncs != null ) {
			return pgmxFuncs.getWorksOfferListener();
		}
		return null;
	}

	/**
	 * These wrappers synchronize on the fragment; after bDestroy is set, offers are dropped and
	 * cancels report false.
	 */
	private synchronized void initworks_offer(IWork work) {
		if( bDestroy ) {
			return;
		}
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			worksOfferListener.initworks_offer( work );
		}
	}

	/**
	 * Returns the listener's result, or false when destroyed or unreachable; onDestroyViewFunc
	 * treats false as a sign that params cleanup must still be queued.
	 */
	private synchronized boolean initworks_cancel(IWork work) {
		if( bDestroy ) {
			return false;
		}
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			return worksOfferListener.initworks_cancel( work );
		}
		return false;
	}

	private synchronized void mp_works_offer(IWork work) {
		if( bDestroy ) {
			return;
		}
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			worksOfferListener.mp_works_offer( work );
		}
	}

	private synchronized boolean mp_works_cancel(IWork work) {
		if( bDestroy ) {
			return false;
		}
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			return worksOfferListener.mp_works_cancel( work );
		}
		return false;
	}

	private synchronized void menudrawer_works_offer(IWork work) {
		if( bDestroy ) {
			return;
		}
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			worksOfferListener.menudrawer_works_offer( work );
		}
	}

	private synchronized boolean menudrawer_works_cancel(IWork work) {
		if( bDestroy ) {
			return false;
		}
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			return worksOfferListener.menudrawer_works_cancel( work );
		}
		return false;
	}

	/**
	 * Swiping is turned off while the background is zoomed and while a cached jump background is
	 * on screen.
	 */
	private void setCanSwipe( boolean can ) {
		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			worksOfferListener.setCanSwipe( can );
		}
	}


	/**
	 * A count of 0 lets onCreateView reuse the cached background left by an in-menu jump;
	 * resume_info and page feed the params used by init and IsCurrentPage.
	 */
	public void setParams(
			byte[] resume_info,
			pgmxNavigator.EPGMXNavigationMenuObjectActionSummary actionSummary,
			int count,
			int page
	) {
		params = new PlayMenuParams();
		params.resume_info	= resume_info;
		params.actionSummary= actionSummary;
		params.count		= count;
		params.page			= page;
	}


	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "PlayMenuFragment.onAttach called");
		super.onAttach(activity);
		// check that the containing activity implements our callback
		if( activity instanceof IPlayPgmxFuncs ) {
			pgmxFuncs = (IPlayPgmxFuncs)activity;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "PlayMenuFragment.onSaveInstanceState called");
		super.onSaveInstanceState( outState );
		// Skipped after destruction, because params.onDestroy may already have been queued for the
		// worker.
		if( ! bDestroy ) {
			params.onSaveInstanceState( outState );
		}
		Log.d(TAG, "PlayMenuFragment.onSaveInstanceState end");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "PlayMenuFragment.onCreate called");
		super.onCreate(savedInstanceState);
		// With no saved state, the params given to setParams are kept as they are.
		if( savedInstanceState != null ) {
			params = new PlayMenuParams();
			params.onCreate( savedInstanceState );
		}
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View _v;
		Log.d(TAG, "PlayMenuFragment.onCreateView called");

		_v = inflater.inflate(R.layout.playmenu, container, false);


        PresentationService presentationService = PresentationService.getInstance();

        SurfaceView surfaceView = (SurfaceView) _v.findViewById(R.id.videoView);
        holder = surfaceView.getHolder();
        // The callback is what drives bSurfaceCreated and the player start in surfaceChanged.
        holder.addCallback(this);

        initCtrls( _v );

		ZoomableImageView menuObjectImage = (ZoomableImageView) _v.findViewById(R.id.menuObjectImage);
        // A transparent background lets the menu objects overlay the background image.
        menuObjectImage.setBackgroundColor(0);

		WorksOfferListener worksOfferListener = getWorksOfferListener();
        // When a cached BGParams exists, the new page shows the previous bitmap with the same zoom
        // and touch marker so the jump looks continuous; setAltImage later clears the cache and
        // restores swiping.
        if( worksOfferListener != null && params.count == 0 ) {
        	BGParams bgParams = worksOfferListener.getBGParamsCache();
			if( bgParams != null ) {
				if( bgParams.bg != null ) {
					ZoomableImageView backgroundImage = (ZoomableImageView) _v.findViewById(R.id.backgroundImage);
					backgroundImage.setImageBitmap(bgParams.bg);
					backgroundImage.setScaleParams(bgParams.scaleParams);
					if (presentationService != null && IsCurrentPage()) {
						ImageView bg = presentationService.getOverlappedView();
						bg.setImageBitmap(bgParams.bg);
						bg.setVisibility(View.VISIBLE);
					}
				}
				// hide is false, so the marker stays at 0.8 alpha instead of fading.
				DispTouchPoint(_v, bgParams.touch.x, bgParams.touch.y, false);
				setCanSwipe(false);
        	}
		}

        // The drawer paints into this page's overlay and, when present, the presentation's object
        // view.
        menuObjectDrawer.AttachImageView( menuObjectImage );
        if( presentationService != null ) {
        	menuObjectDrawer.AttachImageView(presentationService.getMenuObjectView());
		}

		if( worksOfferListener != null ) {
			worksOfferListener.AddMenuFragment( this );
		}

        // Read before startInit, so the first timer draws use it.
        bNormalMenuObjectOnly = _v.isInTouchMode();
        startInit( _v );

		Log.d(TAG, "PlayMenuFragment.onCreateView end");
        return _v;
    }

	/**
	 * Does nothing if a timer exists. After a 500 ms delay it posts a redraw every 500 ms, drawing
	 * only while the fragment is alive, params are initialized, an image view is attached and this
	 * page is current; the position is multiplied by 1000 before drawing.
	 */
	private void initTimer() {
		if( timer == null ) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if( !bDestroy && params != null && params.IsInit() && getActivity() != null && menuObjectDrawer.isAttachImageView() && IsCurrentPage() ) {
								menuObjectDrawer.update();
								menuObjectDrawer.draw( getCurrentPosition() * 1000L, bNormalMenuObjectOnly );
							}
						}
					});
				}
			}, 500, 500);
		}
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so the field is nulled and initTimer creates a new
	 * one.
	 */
	private void releaseTimer() {
		if( timer != null ) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Runs a chain: initWork on the init queue loads params, then a UI post sets bAlt, sizes the
	 * views, tries the player, queues setAltImage on the init queue and queues menuDrawerInitWork
	 * on the drawer queue, whose UI post finally starts the timer and sets the menu screen mode.
	 */
	private void startInit(final View _v) {
        final Context app_context = _v.getContext().getApplicationContext();
		// The background is shown first so the page is not blank while loading.
		setBackgroundImageVisibility( _v, View.VISIBLE );

        // Presentation 反映用
        PresentationService presentationService = PresentationService.getInstance();
		if( presentationService != null ) {
			presentationService.getOverlappedView().setVisibility(View.VISIBLE);
		}

		Log.d(TAG, "initworks_offer init");
		initWork = new IWork() {
			@Override
			public void work() {
				Log.d(TAG, "initworks_offer call initwork");

				String root_path;
				root_path = ResumeManager.getPath( app_context );

				params.init_background(app_context, root_path );
				handler.post(new Runnable() {
					@Override
					public void run() {
                        if( getActivity() == null ) {
                            return;
                        }

                        // If init_background did not complete, the chain stops here: no player,
                        // background decode, drawer or timer.
                        if( ! params.IsInit() ) {
                            return;
                        }

                        // Short durations keep the still background with the clock; the unit of
                        // duration is the navigator's.
                        bAlt = params.menuPageInfo.duration < 1000000;

                        adjustView(_v, params.SrcWidth, params.SrcHeight, params.navigator.GetMenuAspectRatio() );

						Log.d(TAG, "PlayMenuFragment.startInit startMediaPlayer_offer called");
						startMediaPlayer_offer();
                        updateDisplayStart( _v );

						menuDrawerInitWork = new IWork() {
							@Override
							public void work() {
								if( ! bDestroy ) {
									Point point = getDisplaySize( _v );
									// The drawer is sized to the longer side of the measured media
									// view.
									menuObjectDrawer.init(params.navigator.getPointer(), Math.max(point.x, point.y));
									menuObjectDrawer.init_background();
									handler.post(new Runnable() {
										@Override
										public void run() {
											if( ! bDestroy ) {
												initTimer();
												if( IsCurrentPage() ) {
													PresentationService.InitScreen(PresentationService.ScreenMode.MENU);
												}
											}
										}
									});
								}
							}

							@Override
							public boolean canStop() {
								return true;
							}
						};
						menudrawer_works_offer( menuDrawerInitWork );
                    }
				});
				Log.d(TAG, "initworks_offer end initwork");
			}

			@Override
			public boolean canStop() {
				return true;
			}
		};
		initworks_offer( initWork );
	}

    /**
     * Puts the background decode on the init queue so it stays off the UI thread.
     */
    private void updateDisplayStart(final View _v) {
        if( getActivity() == null ) {
            return;
        }

        Log.d(TAG, "initworks_offer updateDisplayStart");
		initworks_offer(new IWork() {
			@Override
			public void work() {
				Log.d(TAG, "initworks_offer call setAltImage" );
				setAltImage( _v );
				Log.d(TAG, "initworks_offer end setAltImage" );
			}

			@Override
			public boolean canStop() {
				return true;
			}
		});
    }

	/**
	 * Releases resources before unregistering from the listener and only then calls super.
	 */
	@Override
	public synchronized void onDestroyView() {
        Log.d(TAG, "PlayMenuFragment.onDestroyView called");

		onDestroyViewFunc();

		WorksOfferListener worksOfferListener = getWorksOfferListener();
		if( worksOfferListener != null ) {
			worksOfferListener.RemoveMenuFragment(this);
		}

		super.onDestroyView();

		Log.d(TAG, "PlayMenuFragment.onDestroyView end");
	}

	private void releaseBmpBack() {
		Log.d(TAG, "PlayMenuFragment.releaseBmpBack called");
		if( bmpBack != null) {
			bmpBack.recycle();
			bmpBack = null;
		}
	}

	private void releaseBmpBackNext() {
		if( bmpBackNext != null) {
			bmpBackNext.recycle();
			bmpBackNext = null;
		}
	}

	/**
	 * Relies on getView being non-null. Timers stop first so no redraw touches the views being
	 * cleared.
	 */
	private synchronized void onDestroyViewFunc() {
		releaseTimer();

		View _v = getView();

        // Both image views drop their bitmaps before the bitmaps are recycled below, so no view
        // draws a recycled bitmap.
        ImageView backgroundImage = (ImageView) _v.findViewById(R.id.backgroundImage);
        backgroundImage.setImageBitmap( null );
		backgroundImage.setImageDrawable(null);

		ImageView menuObjectImage = (ImageView) _v.findViewById(R.id.menuObjectImage);
		menuObjectImage.setImageBitmap( null );
		menuObjectImage.setImageDrawable(null);

        // Presentation 反映用
        PresentationService presentationService = PresentationService.getInstance();
        // The presentation overlay is cleared only when this page is current and owns a bitmap
        // that could be showing there.
        if( presentationService != null && IsCurrentPage() ) {
        	if( bmpBack != null ) {
				ImageView p = presentationService.getOverlappedView();
				p.setImageBitmap(null);
				p.setImageDrawable(null);
			}
        }

		releaseBmpBackNext();
		releaseBmpBack();

        // Pending player and drawer work is cancelled so it cannot run against the released drawer
        // and views.
        if( initMediaPlayerWork != null ) {
			mp_works_cancel( initMediaPlayerWork );
			initMediaPlayerWork = null;
        }

        if( restartMediaPlayerWork != null ) {
			mp_works_cancel(restartMediaPlayerWork);
			restartMediaPlayerWork = null;
        }

        if( menuDrawerInitWork != null ) {
			menudrawer_works_cancel( menuDrawerInitWork );
			menuDrawerInitWork = null;
        }

		menuObjectDrawer.DetachImageViewAll(true);
        menuObjectDrawer.release();

		// When initWork cannot be cancelled, params.onDestroy is queued on the same init queue,
		// after it; this item reports canStop false, unlike the others. When cancel succeeds, no
		// cleanup is queued.
		if( ! initworks_cancel( initWork ) ) {
			initworks_offer( new IWork() {
				@Override
				public void work() {
					Log.d(TAG, "initworks_offer call params.onDestroy");
					try {
						params.onDestroy();
					} catch (Exception e) {
						Log.d(TAG, "initworks_offer error params.onDestroy");
						e.printStackTrace();
					}
					Log.d(TAG, "initworks_offer end params.onDestroy");
				}

				@Override
				public boolean canStop() {
					return false;
				}
			});
			Log.d(TAG, "PlayMenuParams.onDestroy initworks_offer");
		} else {
			Log.d(TAG, "PlayMenuParams initworks_cancel cancel");
        }

		// Set last because the wrappers above stop working once it is true.
		bDestroy = true;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "PlayMenuFragment.onDestroy called");
		backgroundChangeTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Called when this page becomes or stops being the current page. Becoming current tries to
	 * start the player and mirrors bmpBack to the presentation; losing it cancels player work and
	 * resets bInitMediaPlayerStart so the player can be offered again later.
	 */
	public void CurrentPageChanged(boolean isCurrent) {
		View _v = getView();
		Log.d(TAG, "PlayMenuFragment.CurrentPageChanged called page = " + params.page);
		setBackgroundImageVisibility( _v, View.VISIBLE );
		if( isCurrent ) {
			Log.d(TAG, "PlayMenuFragment.CurrentPageChanged IsCurrentPage = true");
			Log.d(TAG, "PlayMenuFragment.CurrentPageChanged startMediaPlayer_offer called");
			startMediaPlayer_offer();

			PresentationService p = PresentationService.getInstance();
			if( p != null && bmpBack != null && ! bmpBack.isRecycled() ) {
				ImageView bg = p.getOverlappedView();
				bg.setImageBitmap(bmpBack);
				bg.setVisibility(View.VISIBLE);
			}
		} else {
			Log.d(TAG, "PlayMenuFragment.CurrentPageChanged IsCurrentPage = false");
			if (initMediaPlayerWork != null) {
				mp_works_cancel( initMediaPlayerWork );
				initMediaPlayerWork = null;
			}
			if ( restartMediaPlayerWork != null ) {
				mp_works_cancel( restartMediaPlayerWork );
				restartMediaPlayerWork = null;
			}
			bInitMediaPlayerStart = false;
		}
	}


	/**
	 * Offers the player only when this page is current, video mode is on, params are ready, the
	 * surface exists and the fragment is alive, and only once per start; the returned work is kept
	 * for cancellation. Returns the condition even when the player was already offered.
	 */
	private synchronized boolean startMediaPlayer_offer() {
		boolean ret = IsCurrentPage() && ! bAlt && params.IsInit() && bSurfaceCreated && ! bDestroy;
		Log.d(TAG, "call PlayMenuFragment.startMediaPlayer_offer - ret = " + ret + ", bInitMediaPlayerStart = " + bInitMediaPlayerStart + ", page = " + params.page);
		Log.d(TAG, "call PlayMenuFragment.startMediaPlayer_offer - params.IsInit() = " + params.IsInit() + ", bSurfaceCreated = " + bSurfaceCreated);
		if( ret && ! bInitMediaPlayerStart ) {
			WorksOfferListener worksOfferListener = getWorksOfferListener();
			if( worksOfferListener != null ) {
				Log.d(TAG, "call PlayMenuFragment.startMediaPlayer_offer - offered");
				SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.videoView);
				initMediaPlayerWork = worksOfferListener.Init_MediaPlayer(
						params,
						surfaceView.getHolder(),
						onMediaPlayFinishedListener,
						onDecodeVideoStartedListener
				);
				bInitMediaPlayerStart = true;
			}
		}
		return ret;
	}


	/**
	 * Clearing activatedId re-enables touch input; the overlay is wiped to transparent.
	 */
	private void initCtrls( View _v ) {
		activatedId = null;
		menuObjectDrawer.fill_transparent();

		// マスク
		setTouchViewListener( _v );
	}

	private void setTouchViewListener( View _v ) {
        final Context app_context = _v.getContext().getApplicationContext();
		View mask = _v.findViewById(R.id.touchView);

		mask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public synchronized boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "PlayMenuFragment.touchView.onTouch start");
				View _v = getView();
				int action = event.getAction();
				// A cached BGParams means an in-menu jump is still settling, so touches are
				// ignored until setAltImage clears it.
				boolean cache = false;
				WorksOfferListener worksOfferListener = getWorksOfferListener();
				if( worksOfferListener != null ) {
					BGParams cacheParams = worksOfferListener.getBGParamsCache();
					if( cacheParams != null ) {
						cache = true;
					}
				}

				// Even when input is ignored, the tap bookkeeping at the end of the method still
				// runs.
				if( activatedId != null || ! params.IsInit() || getActivity() == null || bDestroy || cache ) {
					Log.d(TAG, "activatedId != null");
				} else {
					if( action == MotionEvent.ACTION_DOWN ) {
						bTap = true;
						move_count = 0;
					}

					// The background view handles zoom and pan, and its scale params are copied to
					// the overlay so both stay aligned.
					ZoomableImageView bgImageView = (ZoomableImageView) _v.findViewById(R.id.backgroundImage);

					bgImageView.onTouchEvent( event );
					ZoomableImageView menuObjectImageView = (ZoomableImageView) _v.findViewById(R.id.menuObjectImage);
					menuObjectImageView.setScaleParams( bgImageView.getScaleParams() );
					menuObjectImageView.invalidate();
					setCanSwipe( ! bgImageView.isZoom() );
					// The background is hidden only when not zoomed and video is playing;
					// setBackgroundImageVisibility may still force it visible.
					setBackgroundImageVisibility( _v, ! bgImageView.isZoom() && ! bAlt ? View.INVISIBLE : View.VISIBLE );
					if ( bgImageView.isScaling() ) {
						bTap = false;
					}

					// A double tap is used for zooming and is not sent to the navigator.
					if( ! bgImageView.isLastDoubleTap() ) {
						PointF pos_scaled = bgImageView.getPosFromScaledPos(new PointF(event.getX(), event.getY()));
						float pos_x = pos_scaled.x;
						float pos_y = pos_scaled.y;

						if ( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE ) {
							DispTouchPoint(_v, (int) event.getX(), (int) event.getY(), true);

							// Tap
							boolean tap = action == MotionEvent.ACTION_UP && bTap ? true : false;
							// Maps the unscaled view position to source pixels, e.g. x 540 on a
							// 1080-wide view with SrcWidth 1920 gives 960.
							int x = (int) ((pos_x * params.SrcWidth) / menuObjectImageView.getMeasuredWidth());
							int y = (int) ((pos_y * params.SrcHeight) / menuObjectImageView.getMeasuredHeight());

							int current = 0;
							if( params.menuPageInfo != null ) {
								// The cast applies before the division, so a highlightStartTime of
								// 2500 gives 2 + 1 = 3.
								current = (int)params.menuPageInfo.highlightStartTime / 1000 + 1;
							} else {
								current = getCurrentPosition();
							}
							params.navigator.SetCurrentPlayingMovieTime(current);

							// Ten density-independent pixels shrunk by the zoom, e.g. density 3 at
							// scaleX 1.5 gives a margin of 20.
							int margin = (int) (10 * app_context.getResources().getDisplayMetrics().density / bgImageView.getScaleX());
							// Mouse input goes to the navigator on a tap or when the pointer
							// leaves the last object's rect.
							if (tap || prevMoveObjectRect == null || ! prevMoveObjectRect.contains(x, y)) {
								activatedId = params.navigator.SendOperationInputMouse(x, y, tap, margin);
								prevMoveObjectRect = menuObjectDrawer.getObjectRectFromPoint(x, y);
							}

							menuObjectDrawer.update();

							if( tap ) {
								menuObjectDrawer.setActivatedObjectID(activatedId);
								if( activatedId != null || menuObjectDrawer.isPointInRect(activatedId, x, y) ) {
									bNormalMenuObjectOnly = false;
									menuObjectDrawer.draw(current * 1000L, bNormalMenuObjectOnly);
								}
							} else {
								if( menuObjectDrawer.isPointInRect(menuObjectDrawer.getSelectedObjectId(), x, y) ) {
									bNormalMenuObjectOnly = false;
									menuObjectDrawer.draw(current * 1000L, bNormalMenuObjectOnly);
								}
							}

							// Called for every DOWN, MOVE and UP that reaches here; it does
							// nothing unless activatedId is set.
							navigate_after( tap );
						}
					}
				}

				if( action == MotionEvent.ACTION_UP ) {
					bTap = false;
				} else if( action == MotionEvent.ACTION_MOVE ) {
					if( move_count < 5 ) {
						move_count++;
					} else {
						bTap = false;
					}
				}

				Log.d(TAG, "PlayMenuFragment.touchView.onTouch end");

				return true;
			}
		});
	}

	/**
	 * Acts only when the navigator activated an object. A tap either leaves the menu or jumps to
	 * another menu page; a non-tap activation restarts this page in place.
	 */
	private void navigate_after( boolean isTap ) {
		final View _v = getView();
		final Context app_context = _v.getContext().getApplicationContext();
		final ZoomableImageView bgImageView = (ZoomableImageView) _v.findViewById(R.id.backgroundImage);
		final WorksOfferListener worksOfferListener = getWorksOfferListener();

		// ここに来るときは検出状態が存在している
		if( activatedId != null ) {
			Log.d(TAG, "activated = " + activatedId);

			if( isTap ) {
				// クリック
				if( params.navigator.getCurrentStatus() != pgmxNavigator.EPGMXNavigationStatus.PGMXNavigationStatus_ShowMenuPage ) {
					// メインプレイヤーに遷移
					if( pgmxFuncs != null ) {
						if( worksOfferListener != null ) {
							worksOfferListener.Stop_MediaPlayer();
						}

						PresentationService presentationService = PresentationService.getInstance();
						if( presentationService != null ) {
							presentationService.clearSurface();
						}

						initworks_offer(new IWork() {
							@Override
							public void work() {
								Log.d(TAG, "initworks_offer call onTouch");
								ResumeManager resume_manager = new ResumeManager( app_context );
								resume_manager.write( params.navigator );

								WorksOfferListener worksOfferListener = getWorksOfferListener();
								if( worksOfferListener != null ) {
									worksOfferListener.setNextActionFlag( true );
								}

								handler.post( new Runnable() {
									@Override
									public void run() {
										if (!bDestroy) {
											pgmxFuncs.nextAction(null);
										}
									}
								} );
								Log.d(TAG, "initworks_offer end onTouch");
							}

							@Override
							public boolean canStop() {
								return false;
							}
						});
					}
				} else {
					// メニュー画面内の遷移 新しいインスタンスに渡し
					setBackgroundImageVisibility( _v, View.VISIBLE );

					// Resume info is taken now, before the view is torn down in the post below.
					final byte[] resume_info = params.navigator.CreateResumeStateInfo();
					handler.post( new Runnable() {
						@Override
						public void run() {
							if( ! bDestroy ) {
								// クリアされる前にビットマップを保持
								BGParams bgParams = new BGParams();
								bgParams.bg = getBitmapFromImageView(bgImageView);
								bgParams.scaleParams = bgImageView.getScaleParams();

								ImageView touchPoint = (ImageView) _v.findViewById(R.id.touchPoint);
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) touchPoint.getLayoutParams();
								bgParams.touch = new Point(layoutParams.leftMargin, layoutParams.topMargin);
								// The bitmap now belongs to the cache, so bmpBack is nulled to
								// keep onDestroyViewFunc from recycling it.
								bmpBack = null;		// onDestroyViewFunc の中でリサイクルするので解放しない

								// Tears this page down before the listener rebuilds the pages from
								// resume_info with the cached background.
								onDestroyView();
								if( worksOfferListener != null ) {
									worksOfferListener.setBGParamsCache( bgParams );
									worksOfferListener.initMenuPages( resume_info );
								}
							}
						}
					} );
				}
			} else {
				// Stops and cancels all player work, resets the start flags, then reruns
				// initialization for this page.
				if( worksOfferListener != null ) {
					worksOfferListener.Stop_MediaPlayer();
				}
				if (initMediaPlayerWork != null) {
					mp_works_cancel( initMediaPlayerWork );
					initMediaPlayerWork = null;
				}
				if( restartMediaPlayerWork != null ) {
					mp_works_cancel(restartMediaPlayerWork);
					restartMediaPlayerWork = null;
				}
				bInitMediaPlayerStart = false;
				bMotionMenuStart = false;

				// タッチ遷移
				initCtrls( _v );
				startInit( _v );
			}
		}
	}

	/**
	 * Returns null unless the view holds a BitmapDrawable; the bitmap itself is not copied.
	 */
	private Bitmap getBitmapFromImageView( ImageView imageView ) {
		if( imageView == null || imageView.getDrawable() == null || ! (imageView.getDrawable() instanceof BitmapDrawable) ) {
			return null;
		}
		return ((BitmapDrawable)imageView.getDrawable()).getBitmap();
	}

	/**
	 * Reads the player while video is active and params.clock otherwise.
	 */
	private int getCurrentPosition() {
		if( ! bAlt ) {
			WorksOfferListener worksOfferListener = getWorksOfferListener();
			return worksOfferListener.getMediaPlayerCurrentPosition();
		}
		return params.clock.getCurrentPosition();
	}

	/**
	 * Centers the marker on (x, y) through its margins, e.g. a 48-pixel marker at (100, 200) gets
	 * margins (76, 176); with hide it fades from 0.8 to 0 over 200 ms, and fillAfter keeps the end
	 * state.
	 */
	private void DispTouchPoint(View _v, int x, int y, boolean hide) {
		ImageView touchPoint = (ImageView) _v.findViewById(R.id.touchPoint);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) touchPoint.getLayoutParams();
		layoutParams.leftMargin = x - touchPoint.getMeasuredWidth() / 2;
		layoutParams.topMargin = y - touchPoint.getMeasuredHeight() / 2;
		touchPoint.setLayoutParams(layoutParams);

		touchPoint.setAlpha(0.8f);
		AlphaAnimation anime = new AlphaAnimation(0.8f, hide ? 0.0f : 0.8f);
		anime.setDuration(200);
		anime.setFillAfter(true);
		touchPoint.setAnimation(anime);
	}

	/**
	 * Measured sizes are 0 before the first layout pass.
	 */
	private Point getDisplaySize(View _v) {
		View surfaceFrame = _v.findViewById(R.id.mediaView);
		int width = surfaceFrame.getMeasuredWidth();
		int height = surfaceFrame.getMeasuredHeight();

		return new Point(width, height);
	}

	/**
	 * Scales the source width by the aspect ratio, e.g. 1280×1080 at 1.5 gives a base of
	 * 1920×1080; non-positive sizes skip the media views, but the aspect ratio is always applied
	 * to the background.
	 */
	private void adjustView(View _v, int srcWidth, int srcHeight, float aspect_ratio) {
		int width = (int)(srcWidth * aspect_ratio);
		int height = srcHeight;

		if( width > 0 && height > 0 ) {
			MediaView mediaView = (MediaView) _v.findViewById(R.id.videoParentView);
			mediaView.setBaseSize(width, height);
			PresentationService presentationService = PresentationService.getInstance();
			if (presentationService != null) {
				mediaView = presentationService.getMediaView();
				mediaView.setBaseSize(width, height);
			}
		}

		ZoomableImageView backgroundImage = (ZoomableImageView) _v.findViewById(R.id.backgroundImage);
		backgroundImage.setAspectRatio(aspect_ratio);
	}

    @Override
    public void onPause() {
		Log.d(TAG, "PlayMenuFragment.onPause called");
		// The timer is stopped while paused and recreated in onResume.
		releaseTimer();
        super.onPause();
    }

    /**
     * When this page is current and initialized, sets the menu screen mode; with video playing it
     * hides the presentation overlay, or, if a presentation existed at the last resume but is
     * gone, restarts playback by leaving and re-entering the page. bCast is updated afterwards.
     */
    @Override
    public void onResume() {
		Log.d(TAG, "PlayMenuFragment.onResume called");
		super.onResume();

		PresentationService presentationService = PresentationService.getInstance();

		initTimer();
		if( IsCurrentPage() && params.IsInit() ) {
			PresentationService.InitScreen(PresentationService.ScreenMode.MENU);

			if (!bAlt) {
				if (presentationService != null) {
					presentationService.getOverlappedView().setVisibility(View.GONE);
				} else if( bCast ) {
					CurrentPageChanged(false);
					CurrentPageChanged(true);
				}
			}
		}

		bCast = presentationService != null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
		Log.d(TAG, "PlayMenuFragment.onStop called");
        super.onStop();
    }

	/**
	 * Resets zoom while keeping the aspect ratio, shares one fresh ScaleParams between both views,
	 * and recomputes swiping and background visibility.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "PlayMenuFragment.onConfigurationChanged called");
        super.onConfigurationChanged(newConfig);
		View _v = getView();
		ZoomableImageView backgroundImageView = (ZoomableImageView) _v.findViewById(R.id.backgroundImage);
		ZoomableImageView menuObjectImageView = (ZoomableImageView) _v.findViewById(R.id.menuObjectImage);
		ZoomableImageView.ScaleParams scaleParams = backgroundImageView.getScaleParams();
		ZoomableImageView.ScaleParams scaleParams_new = new ZoomableImageView.ScaleParams();
		scaleParams_new.aspectRatio = scaleParams.aspectRatio;
		backgroundImageView.setScaleParams( scaleParams_new );
		menuObjectImageView.setScaleParams( scaleParams_new );
		setCanSwipe( ! backgroundImageView.isZoom() );
		setBackgroundImageVisibility( _v, ! backgroundImageView.isZoom() && ! bAlt ? View.INVISIBLE : View.VISIBLE );
    }

	/**
	 * Marks the surface ready and starts the player if it has not been offered yet; an already
	 * offered player is only logged.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "PlayMenuFragment.surfaceChanged called");
		bSurfaceCreated = true;

		if( bInitMediaPlayerStart ) {
			Log.d(TAG, "PlayMenuFragment.surfaceChanged restartMediaPlayer_offer called");
		} else {
			Log.d(TAG, "PlayMenuFragment.surfaceChanged startMediaPlayer_offer called");
			startMediaPlayer_offer();
		}

		Log.d(TAG, "PlayMenuFragment.surfaceChanged end bSurfaceCreated = " + bSurfaceCreated);
	}

	/**
	 * Runs on the init queue. Prefers the Background image and falls back to Alt, decodes it to
	 * the longer display side, then on the UI thread clears the views, recycles the old bitmap and
	 * installs the new one; the presentation gets it only for the current page and is made visible
	 * only in bAlt mode.
	 */
	private void setAltImage( final View _v ) {
		Log.d(TAG, "PlayMenuFragment.setAltImage start" );
		try {
			byte[] data = params.navigator.GetCurrentMenuImageData(pgmxNavigator.EPGMXNavigationImageType.PGMXNavigationImageType_Background);
			if (data == null) {
				data = params.navigator.GetCurrentMenuImageData(pgmxNavigator.EPGMXNavigationImageType.PGMXNavigationImageType_Alt);
			}
			if (data != null) {
				Point point = getDisplaySize( _v );
				bmpBackNext = Common.getBitmap(data, Math.max(point.x, point.y));
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "PlayMenuFragment.setAltImage - post start" );
						if( !bDestroy ) {
							ZoomableImageView backgroundImage = (ZoomableImageView) _v.findViewById(R.id.backgroundImage);
							backgroundImage.setImageBitmap(null);
							backgroundImage.setImageDrawable(null);

							PresentationService p = PresentationService.getInstance();
							ImageView bg = null;
							if (p != null && IsCurrentPage()) {
								bg = p.getOverlappedView();
							}
							if (bg != null) {
								bg.setImageBitmap(null);
								bg.setImageDrawable(null);
							}

							releaseBmpBack();
							bmpBack = bmpBackNext;
							bmpBackNext = null;
							backgroundImage.setImageBitmap(bmpBack);
							if (bg != null && IsCurrentPage()) {
								bg.setImageBitmap(bmpBack);

								if (bAlt) {
									bg.setVisibility(View.VISIBLE);
								}
							}

							WorksOfferListener worksOfferListener = getWorksOfferListener();
							// After a jump, the first decoded background ends the cached state:
							// the cache is cleared, zoom reset, swiping enabled and the touch
							// marker hidden.
							if( IsCurrentPage() && worksOfferListener != null ) {
								// タッチ遷移直後の後処理
								if (worksOfferListener.getBGParamsCache() != null) {
									worksOfferListener.setBGParamsCache(null);
									backgroundImage.setScaleParams(new ZoomableImageView.ScaleParams());
									setCanSwipe(true);
									ImageView touchPoint = (ImageView) _v.findViewById(R.id.touchPoint);
									touchPoint.setAlpha(0.0f);
								}
							}
						}
						Log.d(TAG, "PlayMenuFragment.setAltImage - post end" );
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "PlayMenuFragment.setAltImage end" );
	}

	/**
	 * The requested visibility is overridden to VISIBLE while zoomed, before the motion menu
	 * starts, or while a presentation shows this current page; a null view does nothing.
	 */
	public void setBackgroundImageVisibility(View view, int visibility ) {
		Log.d(TAG, "PlayMenuFragment.setBackgroundImageVisibility flag=" + visibility );
		if( view != null ) {
			ZoomableImageView backgroundImageView = (ZoomableImageView) view.findViewById(R.id.backgroundImage);
			int flag = backgroundImageView.isZoom() || ! bMotionMenuStart ? View.VISIBLE : visibility;
			PresentationService p = PresentationService.getInstance();
			if (p != null && IsCurrentPage() ) {
				flag = View.VISIBLE;
			}
			ImageView backgroundImage = (ImageView) view.findViewById(R.id.backgroundImage);
			backgroundImage.setVisibility(flag);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "PlayMenuFragment.surfaceCreated called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Later starts wait for the next surfaceChanged.
		Log.d(TAG, "PlayMenuFragment.surfaceDestroyed called");
		bSurfaceCreated = false;
		synchronized (holder) {
		}
		Log.d(TAG, "PlayMenuFragment.surfaceDestroyed end");
	}

	/**
	 * Releases resources and sets bDestroy without unregistering from the listener or ending the
	 * view.
	 */
	@Override
	public void onRemoveFragment() {
		onDestroyViewFunc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Handles only ACTION_DOWN of the four D-pad directions, D-pad center and Enter; everything
	 * else returns false. Enter counts as a tap and always plays its sound; a direction plays its
	 * sound only if the selection changed, e.g. "a" to "b" plays, while an unchanged or null
	 * selection returns true silently.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "PlayMenuFragment.dispatchKeyEvent called " + event.getKeyCode());
		if( bDestroy ) return false;
		if( params == null ) return false;
		if( ! params.IsInit() ) return false;
		if( getActivity() == null ) return false;
		if( event.getAction() != KeyEvent.ACTION_DOWN ) return false;

		int keyCode = event.getKeyCode();
		pgmxNavigator.EPGMXControllerKey key = null;
		int soundEffect = SoundEffectConstants.CLICK;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	key = pgmxNavigator.EPGMXControllerKey.PGMXControllerKey_Left;
        	soundEffect = SoundEffectConstants.NAVIGATION_LEFT;
        	break;
        case KeyEvent.KEYCODE_DPAD_UP:
        	key = pgmxNavigator.EPGMXControllerKey.PGMXControllerKey_Up;
        	soundEffect = SoundEffectConstants.NAVIGATION_UP;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	key = pgmxNavigator.EPGMXControllerKey.PGMXControllerKey_Right;
        	soundEffect = SoundEffectConstants.NAVIGATION_RIGHT;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	key = pgmxNavigator.EPGMXControllerKey.PGMXControllerKey_Down;
        	soundEffect = SoundEffectConstants.NAVIGATION_DOWN;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            key = pgmxNavigator.EPGMXControllerKey.PGMXControllerKey_Enter;
            soundEffect = SoundEffectConstants.CLICK;
            break;
        }

        if( key != null ) {
        	boolean tap = key == pgmxNavigator.EPGMXControllerKey.PGMXControllerKey_Enter;
   			int current = 0;
			if( params.menuPageInfo != null ) {
				current = (int) params.menuPageInfo.highlightStartTime / 1000 + 1;
			} else {
            	current = getCurrentPosition();
			}
   			params.navigator.SetCurrentPlayingMovieTime( current );

   			activatedId = params.navigator.SendOperationInputKey(key);
   			String selected = menuObjectDrawer.getSelectedObjectId();
   			menuObjectDrawer.update();
   			String selectedAfter = menuObjectDrawer.getSelectedObjectId();

   			if( tap ) {
   				menuObjectDrawer.setActivatedObjectID(activatedId);

				if( activatedId != null ) {
					bNormalMenuObjectOnly = false;
					menuObjectDrawer.draw(current * 1000L, false);
				}
			} else {
				bNormalMenuObjectOnly = false;
				menuObjectDrawer.draw(current * 1000L, false);
			}

   			navigate_after( tap );

   			if( ! tap ) {
				if( selected == null || selectedAfter == null || selected.compareTo( selectedAfter ) == 0 ) {
					return true;
				}
			}

   			View _v = getView();
			_v.playSoundEffect(soundEffect);
			return true;
        }

		return false;
	}

	/**
	 * Carries the background bitmap, zoom and touch marker position from a page being left to the
	 * page that replaces it.
	 */
	public class BGParams {
		Bitmap bg = null;
		ZoomableImageView.ScaleParams scaleParams = null;
		Point touch = null;
	}

	/**
	 * Implemented by the host: owns the media player, the page list and three work queues (init,
	 * player, menu drawer) that this fragment offers work to and cancels work from.
	 */
	public interface WorksOfferListener {
		QueueWorkerThread.IWork Init_MediaPlayer(
				PlayMenuParams params,
				SurfaceHolder holder,
				MyMediaPlayer2.OnMediaPlayFinishedListener onMediaPlayFinishedListener,
				DecodeThread.OnDecodeStartedListener onDecodeStartedListener
		);
		QueueWorkerThread.IWork Stop_MediaPlayer();
		QueueWorkerThread.IWork MoveFirstPosition_MediaPlayer();
		QueueWorkerThread.IWork Restart_MediaPlayer();

		void AddMenuFragment( PlayMenuFragment fragment );
		void RemoveMenuFragment( PlayMenuFragment fragment );

		int getCurrentPage();
		void setCanSwipe( boolean can );
		void initworks_offer( QueueWorkerThread.IWork work );
		boolean initworks_cancel( QueueWorkerThread.IWork work );
		void mp_works_offer( QueueWorkerThread.IWork work );
		boolean mp_works_cancel( QueueWorkerThread.IWork work );
		void menudrawer_works_offer( QueueWorkerThread.IWork work );
		boolean menudrawer_works_cancel( QueueWorkerThread.IWork work );

		void initMenuPages( byte[] resume_info );

		void setNextActionFlag( boolean flag );

		void setBGParamsCache( BGParams bgParams );
		BGParams getBGParamsCache();

		boolean isMediaPlayerPlayStarted();
		boolean isMediaPlayerReleased();
		int getMediaPlayerCurrentPosition();
	}
}
