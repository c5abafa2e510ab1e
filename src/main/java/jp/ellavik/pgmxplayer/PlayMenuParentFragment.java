/*
 * Hosts the playback menu: a ViewPager of PlayMenuFragment pages built from a pgmxNavigator, plus
 * a MyMediaPlayer2 that plays media for those pages. Three QueueWorkerThread queues (init, media
 * player, menu drawing) are started in onCreate and stopped in onDestroy. Child pages hand work to
 * them through the offer/cancel methods, and most player operations are wrapped as work items on
 * the media player queue. bPause is shared state: a queued init or restart work reads it when it
 * runs, to decide whether to start or stay paused. onPause saves the navigator and current page
 * through ResumeManager, and onResume restores the page. A live PresentationService changes how
 * pausing and cast route loss are handled.
 */
package jp.ellavik.pgmxplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import jp.ellavik.pgmxplayer.cast.CastManager;
import jp.ellavik.pgmxplayer.cast.PresentationService;
import jp.ellavik.pgmxplayer.media.DecodeThread;
import jp.ellavik.pgmxplayer.media.MyMediaPlayer2;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

/*
 * メインメニュー表示を行うフラグメント
 */
@SuppressWarnings("deprecation")
public class PlayMenuParentFragment
		extends Fragment
		implements
			PlayMenuFragment.WorksOfferListener,
			IPgmxFragment {
	/**
	 * Class.toString() yields "class " followed by the full class name, so that whole string is
	 * the log tag.
	 */
	private static final String	TAG = PlayMenuParentFragment.class.toString();

	// ナビゲータ
	private pgmxNavigator navigator = null;

	// メディアプレイヤー用のナビゲータ
	private pgmxNavigator navigatorMediaPlayer = null;

	// メッセージハンドラ
	private Handler handler = new Handler();

	// WakeLockクラス
	private WakeLockManager wakeLock = new WakeLockManager();

	// 初期化スレッドクラス
	private QueueWorkerThread initThread = new QueueWorkerThread();

	// メディアプレイヤースレッドクラス
	private QueueWorkerThread mediaPlayerThread = new QueueWorkerThread();

	// PlayMenuFragment描画用スレッドクラス
	private QueueWorkerThread menuDrawerThread = new QueueWorkerThread();

	// メディアプレイヤークラス
	private MyMediaPlayer2 mp = new MyMediaPlayer2();

	// 一時停止フラグ
	private boolean bPause = false;
	// 現在のムービーPath
	private String	currentPath = null;
	// 次アクションフラグ
	private boolean	bNextAction = false;
	
	// QueueWorkerを利用しているオブジェクトのセット
	private HashSet<PlayMenuFragment> menuFragmentSet = new HashSet<PlayMenuFragment>();

	/**
	 * Set in onAttach only when the activity implements IPlayPgmxFuncs, otherwise it stays null,
	 * which is why every use below checks it first.
	 */
	private IPlayPgmxFuncs pgmxFuncs = null;

	/**
	 * Only the id is kept; each method looks the pager up again through getView().
	 */
	private int currentViewPagerId = R.id.pager;

	/**
	 * Set in onDestroy and by the first Back press; the cast route listener and the overlay poller
	 * check it so they do nothing after teardown.
	 */
	private boolean bDestroy = false;

	// タッチイベント受付抑制用のリスナ
	View.OnTouchListener IgnoreTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every touch, so a view given this listener never passes
			// touches on.
			return true;
		}
	};

	/*
	 * デフォルトコンストラクタ (変更禁止)
	 */
	public PlayMenuParentFragment() {
		super();
	}

	// タイムアウトミリ秒
	private final long STOP_TIMEOUT 		= 3000l;

	/*
	 * オーバーライドメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "PlayMenuParentFragment.onCreate called");
		super.onCreate(savedInstanceState);

		// init may finish the activity and leave navigator null; onCreateView checks for that. The
		// threads are started either way, so onDestroy always has threads to stop.
		init();
		
		// スレッドをスタートする
		initThread.thread_start();
		mediaPlayerThread.thread_start();
		menuDrawerThread.thread_start();

		// The route listener is registered only if a PresentationService exists when the fragment
		// is created. onAttach runs before onCreate, so pgmxFuncs is already set here.
		if (PresentationService.getInstance() != null) {
			if (pgmxFuncs!=null) {
				pgmxFuncs.setOnRouteUnselectedListener(new CastManager.OnRouteUnselectedListener() {
					@Override public void onRouteUnselected() {
						// 破棄済みの場合は何もしない
						if (bDestroy) return;
						if (!bPause) {
							// resumeの場合
							for (PlayMenuFragment menuFragment : menuFragmentSet) {
								if (menuFragment.IsCurrentPage()) {
									// Switching the current page off and then on makes it run its
									// page-change handling again, as if it had just been selected.
									menuFragment.CurrentPageChanged(false);
									menuFragment.CurrentPageChanged(true);
								}
							}
						} else {
							// pauseの場合
							QueueWorkerThread.IWork work = new QueueWorkerThread.IWork() {
								@Override
								public boolean canStop() {
									return false;
								};
								@Override
								public void work() {
									try {
										mp.pause();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};

							// While paused, the pause goes through the media player queue, so it
							// runs after any player work queued before it.
							mp_works_offer(work);
						}
					}
				});
			}
		}
		Log.d(TAG, "PlayMenuParentFragment.onCreate end");
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "PlayMenuParentFragment.onAttach called");
		super.onAttach(activity);
		// A non-implementing activity leaves pgmxFuncs null, which disables the cast listener,
		// user-leave check, crash check and the Back-key filer call.
		if (activity instanceof IPlayPgmxFuncs) pgmxFuncs = (IPlayPgmxFuncs)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.playmenu_parent, container, false);

		// ネイティブダンプメッセージの保存をOFF
		ResumeManager.setNativeCrashInfo(v.getContext().getApplicationContext(), false);

		ViewPager vp = (ViewPager) v.findViewById(currentViewPagerId);
		// The wake lock is tied to the pager view; onResume and onPause switch stayAwake on and
		// off.
		wakeLock.setView(vp);

		// navigator is null when init failed; the pager then gets no adapter while the activity
		// finishes.
		if (navigator!= null) {
			initViewPager(v);
		}

		return v;
	}

	private void finish() {
		getActivity().finish();
	}

	/*
	 * 初期化
	 */
	private void init() {
		// ナビゲータインスタンス作成
		// nullの場合は正常にインスタンスが作成できなかったことになる
		if (navigator == null) {
			// init runs from onCreate, after onAttach, so getActivity() is available here.
			Context context = getActivity().getApplicationContext();
			navigator = Common.createCurrentNavigatorInstance(context,
					ResumeManager.getPath(context));
			// Returning early keeps the status check below from dereferencing a null navigator.
			if (navigator == null) {
				Log.d(TAG, "navigator == null");
				finish();
				return;
			}
			// currentPath is recorded only when the navigator is created here; onResume compares
			// against it and save_status keys the saved state by it.
			currentPath = ResumeManager.getPath(getActivity().getApplicationContext());
		}

		// ナビゲーター初期化
		// メニューページを表示していない場合もエラーにする
		if (navigator.getCurrentStatus() != pgmxNavigator.EPGMXNavigationStatus.PGMXNavigationStatus_ShowMenuPage) {
			// Releasing and nulling the navigator makes onCreateView skip the pager and onDestroy
			// skip a second release.
			Log.d(TAG, "CurrentStatus != PGMXNavigationStatus_ShowMenuPage");
			navigator.release();
			navigator = null;
			finish();
		}
	}

	private void initViewPager(View v) {
		// ViewPagerにアダプタを設定

		Context context = v.getContext();
		ViewPager vp = (ViewPager) v.findViewById(currentViewPagerId);
		// initViewPager is also called from initMenuPages, so the old adapter is detached before a
		// new one is built from the navigator's current state.
		vp.setAdapter(null);
		PlayMenuFragmentStatePagerAdapter adapter = new PlayMenuFragmentStatePagerAdapter(
				getChildFragmentManager(), context, navigator);
		vp.setAdapter(adapter);
		// The adapter decides the first page shown; onResume may then move to a saved page.
		vp.setCurrentItem(adapter.getStartIndex());
		// This setter replaces any previous listener, so rebuilding the pager does not stack
		// listeners.
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d(TAG, "onPageScrollStateChanged");
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected");
				ChangeCurrentPage();
			}
		});
	}

	// カレントページが変更された
	private void ChangeCurrentPage() {
		Log.d(TAG, "ChangeCurrentPage called");
		for (PlayMenuFragment menuFragment : menuFragmentSet) {
			// Each page is told whether it is now current, so the page left gets false and the new
			// one true; HashSet order decides which call comes first.
			menuFragment.CurrentPageChanged(menuFragment.IsCurrentPage());
		}
		Log.d(TAG, "ChangeCurrentPage end");
	}

	// カレントページを返す
	@Override
	public int getCurrentPage() {
		// Needs the view to exist; callers use this only while the fragment's view is alive.
		ViewPager vp = (ViewPager) getView().findViewById(currentViewPagerId);
		Log.d(TAG, "getCurrentPage.current_page = " + vp.getCurrentItem());
		return vp.getCurrentItem();
	}

	// 初期化以外のワークアイテムオファー
	@Override
	public void mp_works_offer(QueueWorkerThread.IWork work) {
		Log.d(TAG, "PlayMenuParentFragment.mp_works_offer called");
		// The offer and cancel methods only route to the matching queue; the caller does not wait
		// for the work to run.
		mediaPlayerThread.works_offer(work);
	}

	// 初期化以外のワークアイテムキャンセル
	@Override
	public boolean mp_works_cancel(QueueWorkerThread.IWork work) {
		Log.d(TAG, "PlayMenuParentFragment.mp_works_cancel called");
		// Returns the queue's cancel result unchanged.
		return mediaPlayerThread.works_cancel(work);
	}

	// 初期化ワークアイテムオファー
	@Override
	public void initworks_offer(QueueWorkerThread.IWork work) {
		Log.d(TAG, "PlayMenuParentFragment.initworks_offer called");
		initThread.works_offer(work);
	}

	// 初期化ワークアイテムキャンセル
	@Override
	public boolean initworks_cancel(QueueWorkerThread.IWork work) {
		Log.d(TAG, "PlayMenuParentFragment.initworks_cancel called");
		return initThread.works_cancel(work);
	}

	// メニュー描画スレッドへの描画アイテムオファー
	@Override
	public void menudrawer_works_offer(QueueWorkerThread.IWork work) {
		Log.d(TAG, "PlayMenuParentFragment.menudrawer_works_offer called");
		menuDrawerThread.works_offer(work);
	}

	// メニュー描画スレッドへの描画アイテムキャンセル
	@Override
	public boolean menudrawer_works_cancel(QueueWorkerThread.IWork work) {
		Log.d(TAG, "PlayMenuParentFragment.menudrawer_works_cencel called");
		return menuDrawerThread.works_cancel(work);
	}

	/*
	 * メディアプレイヤー関連
	 */
	public void setMediaPlayerDisplay(SurfaceHolder surface) {
		// The log shows the underlying Surface's hash, or an empty string for a null holder.
		Log.d(TAG, "setMediaPlayerDisplay surface.hashCode = " + ((surface != null) ? surface.getSurface().hashCode() : ""));
		// setDisplay is called only when the holder changes, so offering the same holder again
		// leaves the display as it is.
		if (!mp.IsSameSurface(surface)) {
			mp.setDisplay(surface);
		}
	}

	@Override
	public boolean isMediaPlayerPlayStarted() {
		// Delegates to the player; init_MediaPlayer's overlay poller uses the same check.
		return mp.isPlaying_and_videoDecodeStarted();
	}
	
	@Override
	public boolean isMediaPlayerReleased() {
		return mp.isReleased();
	}

	/*
	 * フラグメントライフサイクルイベントハンドラ
	 */
	// 完全にアプリにフォーカスがある状態に移行する
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "PlayMenuParentFragment.onResume called");
		View v = getView();
		Context context = v.getContext();
		// ネイティブダンプメッセージの保存をOFF
		ResumeManager.setNativeCrashInfo(context.getApplicationContext(), false);

		// 中断したファイルと同じ場合はそのまま、違う場合は強制終了する
		String path = ResumeManager.getPath(getActivity()
				.getApplicationContext());
		// If the resume path now names a different file from the one opened in init, the activity
		// finishes; a null on either side skips the check. Example: opened "a", resume path "b",
		// compareTo is non-zero, so finish.
		if (path != null && currentPath != null && path.compareTo(currentPath) != 0) {
			finish();
		}
		
		wakeLock.stayAwake(true);

		ResumeManager resumeManager = new ResumeManager(context
				.getApplicationContext());

		// bPause is cleared before the restart work is queued, so that work starts playback when
		// it reads the flag.
		bPause = false;

		// メディアプレイヤーを先頭から再開する
		Restart_MediaPlayer();

		ViewPager vp = (ViewPager) v.findViewById(currentViewPagerId);
		// Restores the page index that save_status stored in onPause, only when the menu-resume
		// flag is set.
		if (resumeManager.isMenuResume()) {
			vp.setCurrentItem(resumeManager.getMenuCurrentPage());
		}
		Log.d(TAG, "onCreateView.current_page = " + vp.getCurrentItem());
	}

	// 他のアクティビティ、ホームが今のアクティビティより上になる
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "PlayMenuParentFragment.onPause called");
		// ページ情報保存
		save_status();
		wakeLock.stayAwake(false);
		// From here on, any queued init or restart work leaves the player paused instead of
		// starting it.
		bPause = true;
		
		// キャスト中はユーザー操作による離脱の場合のみ pause する
		if (PresentationService.getInstance() != null) {
			// While casting, a pause not caused by the user leaving returns here: no pause work is
			// queued and the presentation is not set to STANDBY, so playback goes on.
			if (pgmxFuncs==null || !pgmxFuncs.isUserLeave()) return;
		}
		
		QueueWorkerThread.IWork work = new QueueWorkerThread.IWork() {
			@Override
			public boolean canStop() {
				return false;
			};
			@Override
			public void work() {
				try {
					mp.pause();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		mp_works_offer(work);
		
		PresentationService.InitScreen(PresentationService.ScreenMode.STANDBY);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "PlayMenuParentFragment.onStop called");
		View v = getView();
		Context applicationContext = v.getContext().getApplicationContext();
		if (pgmxFuncs!=null) {
			// Stored native crash info is cleared only when the activity reports no crash;
			// otherwise it is left in place.
			if (!pgmxFuncs.isCrash()) {
				ResumeManager.clearNativeCrashInfo(applicationContext);
			}
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "PlayMenuParentFragment.onDestroyView called");
		super.onDestroyView();
		Log.d(TAG, "PlayMenuParentFragment.onDestroyView end");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "PlayMenuParentFragment.onDestroy called");
		// Set first so the delayed overlay poller and the route listener, both run on the main
		// thread, become no-ops.
		bDestroy = true;
		
		// 各タスクの終了待ち
		boolean bStopped = waitTaskFinish();
		Log.d(TAG, "PlayMenuParentFragment.onDestroy waitTaskFinish end");
		// A worker still busy after the timeout may yet use the player, the navigators and the
		// background images, so they are not released under it.
		if (!bStopped) {
			// On timeout the player, navigators and cached bitmap are not released.
			super.onDestroy();
			return;
		}

		release_MediaPlayer();
		if (navigator != null) {
			navigator.release();
			navigator = null;
		}
		if (navigatorMediaPlayer != null) {
			navigatorMediaPlayer.release();
			navigatorMediaPlayer = null;
		}

		// 背景画像情報削除
		releaseBGParams();

		super.onDestroy();
		Log.d(TAG, "PlayMenuParentFragment.onDestroy end");
	}

	private boolean waitTaskFinish() {
		// A stop is requested on all three threads first, then they are polled every 10 ms. Each
		// pass asks again only for the first one still running, in the order init, media player,
		// drawer. Example: if the media thread stays busy for 5 s, the loop breaks once more than
		// 3000 ms have passed, and the method returns false.
		initThread.thread_stop();
		mediaPlayerThread.thread_stop();
		menuDrawerThread.thread_stop();

		boolean bTimeout = false;
		long currentTime = System.currentTimeMillis();
		while (true) {
			try {
				// An interrupted sleep is only logged; the loop goes on and still honours the
				// timeout.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// スレッドが止まらない場合はタイムアウトする
			if (System.currentTimeMillis() - currentTime > STOP_TIMEOUT) {
				bTimeout = true;
				Log.d(TAG, "stop - timeout");
				break;
			}

			if (!initThread.isStop()) {
				Log.d(TAG, "waitTaskFinish wait initThread");
				initThread.thread_stop();
			} else if (!mediaPlayerThread.isStop()) {
				Log.d(TAG, "waitTaskFinish wait mediaPlayerThread");
				mediaPlayerThread.thread_stop();
			} else if (!menuDrawerThread.isStop()) {
				Log.d(TAG, "waitTaskFinish wait menuDrawerThread");
				menuDrawerThread.thread_stop();
			} else {
				break;
			}
		}
		return !bTimeout;
	}

	private void init_MediaPlayer(PlayMenuParams playMenuParams,
			MyMediaPlayer2.OnMediaPlayFinishedListener mediaPlayFinishedListener, DecodeThread.OnDecodeStartedListener decodeStartedListener) {
		Log.d(TAG, "MediaPlayer init_MediaPlayer");
		// The player is stopped before its navigator copy is released, because the player was
		// given that copy's native pointer.
		stop_MediaPlayer();

		if (navigatorMediaPlayer != null) {
			navigatorMediaPlayer.release();
			navigatorMediaPlayer = null;
		}

		Context context = getActivity().getApplicationContext();
		
		// The player gets its own copy of the navigator, separate from the paging navigator. If
		// the copy is null, the player is not set up and the overlay poller is not started.
		navigatorMediaPlayer = playMenuParams.copyNavigatorInstance(context);
		if (navigatorMediaPlayer != null) {
			// メディアプレイヤーセット
			mp.pause();
			// The copy must outlive the player's use of its pointer; it is released on the next
			// init or in onDestroy.
			mp.setDataSourcePointer(playMenuParams.path, navigatorMediaPlayer.getPointer(), context);
			mp.setOnMediaPlayFinishedListener(mediaPlayFinishedListener);
			mp.setOnDecodeVideoStartedListener(decodeStartedListener);
			mp.setIsDisableUserOperations(true);
			
			mp.init_task();

			// With at least one audio track, track 0 is selected and the position rewound; with
			// none, both are skipped.
			if (mp.getAudioTrackCount() > 0) {
				mp.changeAudioTrack(0, false);
				mp.moveFirstPosition();
			}
			
			// bPause is read on the media player thread when this work runs, so a pause that
			// arrived after queueing is honoured.
			if (bPause == false) {
				mp.start();
				Log.d(TAG, "MediaPlayer init_MediaPlayer start");
			} else {
				mp.pause();
			}

			if (PresentationService.getInstance() != null) {
				// Polls every 500 ms on the main handler until the player is playing with video
				// decoding started, then hides the presentation's overlay view. It stops only on
				// that or on bDestroy.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 破棄済みの場合は何もしない
						if (bDestroy) return;
						if (mp.isPlaying_and_videoDecodeStarted()) {
							PresentationService serv = PresentationService.getInstance();
							if (serv!=null) serv.getOverlappedView().setVisibility(View.GONE);
						} else {
							handler.postDelayed(this, 500);
						}
					}
				}, 500);
			}
		}
		Log.d(TAG, "MediaPlayer init_MediaPlayer end");
	}

	@Override
	public int getMediaPlayerCurrentPosition() {
		return mp.getCurrentPosition();
	}

	private void stop_MediaPlayer() {
		try {
			// Exceptions from stop are printed and swallowed, so callers carry on.
			mp.stop();
			Log.d(TAG, "stop_MediaPlayer MediaPlayer stop");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void release_MediaPlayer() {
		try {
			mp.stop();
			Log.d(TAG, "release_MediaPlayer MediaPlayer stop - release");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// release runs even when stop throws.
		mp.release();
	}

	// メディアプレイヤー初期化ワークをオファーする
	@Override
	public QueueWorkerThread.IWork Init_MediaPlayer(final PlayMenuParams playMenuParams, final SurfaceHolder holder,
			final MyMediaPlayer2.OnMediaPlayFinishedListener mediaPlayFinishedListener, final DecodeThread.OnDecodeStartedListener decodeVideoStartedListener) {
		// The init and move-first works report canStop true; the pause, stop and restart works
		// report false. The returned work lets the caller cancel it through mp_works_cancel.
		QueueWorkerThread.IWork work = new QueueWorkerThread.IWork() {
			@Override
			public boolean canStop() {
				return true;
			};
			@Override
			public void work() {
				Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Init_MediaPlayer called");
				
				// The old player is released before a new source is set; init_MediaPlayer then
				// calls stop again.
				release_MediaPlayer();

				SurfaceHolder surface = null;
				// When casting, the presentation's video surface takes priority, and the caller's
				// holder is used only if there is none.
				PresentationService serv = PresentationService.getInstance();
				if (serv!=null) {
					surface = serv.getVideoSurfaceHolder();
				}
				if (surface==null) {
					surface = holder;
				}
				
				setMediaPlayerDisplay(surface);

				init_MediaPlayer(playMenuParams, mediaPlayFinishedListener, decodeVideoStartedListener);
				Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Init_MediaPlayer end");
			}
		};
		mp_works_offer(work);
		return work;
	}

	@Override
	public QueueWorkerThread.IWork Stop_MediaPlayer() {
		QueueWorkerThread.IWork work = new QueueWorkerThread.IWork() {
			@Override
			public boolean canStop() {
				return false;
			};
			@Override
			public void work() {
				Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Stop_MediaPlayer called");
				stop_MediaPlayer();
				Log.d(TAG, "PlayMenuParentFragmentMediaPlayerWork .Stop_MediaPlayer end");
			}
		};
		mp_works_offer(work);
		return work;
	}

	@Override
	public QueueWorkerThread.IWork Restart_MediaPlayer() {
		QueueWorkerThread.IWork work = new QueueWorkerThread.IWork() {
			@Override
			public boolean canStop() {
				return false;
			};
			@Override
			public void work() {
				Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer called");

				try {
					// Restart steps: pause, rewind, show the first frame (argument 1000), then
					// start or pause again by bPause. Any exception skips the remaining steps and
					// is logged.
					mp.pause();
					Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer called 1");
					mp.moveFirstPosition();
					Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer called 2");
					mp.displayFirstFrame(1000);
					Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer called 3");

					if (bPause == false) {
						mp.start();
						Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer start");
					} else {
						Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer called 4");
						mp.pause();
						Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer called 5");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer " + e.getMessage());
				}
				Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork Restart_MediaPlayer end");
			}
		};
		mp_works_offer(work);
		return work;
	}

	@Override
	public QueueWorkerThread.IWork MoveFirstPosition_MediaPlayer() {
		QueueWorkerThread.IWork work = new QueueWorkerThread.IWork() {
			@Override
			public boolean canStop() {
				return true;
			};
			@Override
			public void work() {
				Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork MoveFirstPosition_MediaPlayer called");
				try {
					// Only rewinds; whether the player is playing or paused is left as it was.
					mp.moveFirstPosition();
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork MoveFirstPosition_MediaPlayer " + e.getMessage());				}
				Log.d(TAG, "PlayMenuParentFragment.MediaPlayerWork MoveFirstPosition_MediaPlayer end");
			}
		};
		mp_works_offer(work);
		return work;
	}

	@Override
	public void AddMenuFragment(PlayMenuFragment menu) {
		// A HashSet, so registering the same page twice keeps one entry; page changes, key
		// dispatch, cast route loss and removal all iterate it.
		menuFragmentSet.add(menu);
	}

	@Override
	public void RemoveMenuFragment(PlayMenuFragment menu) {
		menuFragmentSet.remove(menu);
	}

	@Override
	public void setNextActionFlag(boolean bFlag) {
		bNextAction = true;
	}

	// メニュー状態を保存する
	private void save_status() {
		// Nothing is saved when no path was recorded or once the next-action flag has been set.
		if (currentPath != null && !bNextAction) {
			View v = getView();
			Context context = v.getContext();
			ViewPager vp = (ViewPager) v.findViewById(currentViewPagerId);

			ResumeManager resumeManager = new ResumeManager(
					context.getApplicationContext(), currentPath);
			// Writes the navigator state, sets the menu-resume flag and stores the page index that
			// onResume reads back.
			resumeManager.write(navigator);
			resumeManager.setMenuResumeFlag(true);
			resumeManager.putMenuCurrentPage(vp.getCurrentItem());
		}
	}

	/*
	 * IPgmxFragmentインタフェース実装
	 * 
	 */
	// ナビゲータやスレッドクラスなどのネイティブリソースを保持したクラスをクリアする
	@Override
	public void onRemoveFragment() {
		// Only forwards to the pages that implement IPgmxFragment; this fragment's own navigator
		// and threads are left alone here.
		for (PlayMenuFragment menu : menuFragmentSet) {
			if (menu instanceof IPgmxFragment) {
				IPgmxFragment fragment = (IPgmxFragment) menu;
				fragment.onRemoveFragment();
			}
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bResult = false;
		Log.d(TAG, "PlayMenuParentFragment.dispatchKeyEvent called");
		if (getActivity() != null) {
			// The layout must use ViewPagerEx for this id, because the result is cast to it.
			ViewPagerEx vp = (ViewPagerEx) getView().findViewById(currentViewPagerId);
			if (vp != null) {
				int currentItem = vp.getCurrentItem();
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (event.getKeyCode()) {
					// L1 and R1 turn pages, clamped at the first and last page, and the key is
					// consumed even at an edge. Example: with 3 pages on index 2, R1 finds 2 < 2
					// false, stays, and returns true.
					case  KeyEvent.KEYCODE_BUTTON_L1:
						if (currentItem > 0) {
							vp.setCurrentItem(currentItem - 1);
						}
						bResult = true;
						break;
					case KeyEvent.KEYCODE_BUTTON_R1:
						// 最終ページでなければ次へ
						if (currentItem < vp.getAdapter().getCount() - 1) {
							vp.setCurrentItem(currentItem + 1);
						}
						bResult = true;
						break;
					}
				}
				// Unhandled keys go to the current page; if more than one page reports being
				// current, the last result wins.
				if (bResult == false) {
					for (PlayMenuFragment menu : menuFragmentSet) {
						if (menu.IsCurrentPage()) {
							if (menu instanceof IPgmxFragment) {
								bResult = menu.dispatchKeyEvent(event);
							}
						}
					}
				}
			}
		}
		return bResult;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// Back is always consumed. Only the first press asks the activity to show the filer, and
		// it sets bDestroy, which also silences the cast and overlay callbacks.
		if ( keyCode == KeyEvent.KEYCODE_BACK) {
			bResult = true;
			if (!bDestroy) {
				if (pgmxFuncs!=null) {
					pgmxFuncs.dispFiler();
				}
				bDestroy = true;
			}
		}
		return bResult;
	}

	@Override
	public void setCanSwipe(boolean bOn) {
		((ViewPagerEx)getView().findViewById(currentViewPagerId)).setCanSwipe(bOn);
	}
	
	
	/*
	 * レジュームデータからメニューページを再初期化する
	 */
	@Override
	public void initMenuPages(byte[] resumeData) {
		Log.d(TAG, "PlayMenuParentFragment.initMenuPages called");
		View v = getView();
		// Here the player is stopped directly on the calling thread, not through the queue.
		stop_MediaPlayer();
		boolean bOK = false;
		if (navigator != null) {
			bOK = navigator.Resume(resumeData);
		}
		// A failed resume finishes the activity, but the pager is still rebuilt below.
		if (!bOK) {
			finish();
		}
		initViewPager(v);
		Log.d(TAG, "PlayMenuParentFragment.initMenuPages end");
	}
	
	/*
	 * 画像キャッシュ
	 */
	PlayMenuFragment.BGParams bgParamsCache = null;
	@Override
	public PlayMenuFragment.BGParams getBGParamsCache() {
		// Holds the background parameters shared across pages; onDestroy recycles the bitmap only
		// after the worker threads have stopped.
		return bgParamsCache;
	}
	@Override
	public void setBGParamsCache(PlayMenuFragment.BGParams params) {
		// The previous cached bitmap is recycled before the new params are stored, so only the
		// latest cache keeps a live bitmap.
		releaseBGParams();
		bgParamsCache = params;
	}
	private void releaseBGParams() {
		if (bgParamsCache != null) {
			// Skips recycle when the bitmap is absent or already recycled, and always drops the
			// reference.
			if (bgParamsCache.bg != null && !bgParamsCache.bg.isRecycled()) bgParamsCache.bg.recycle();
			bgParamsCache = null;
		}
	}
}
