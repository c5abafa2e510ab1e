/*
 * Plays one media source by running separate audio, video and subtitle decoders, each on its own
 * DecodeThread, and exposes them through Android's MediaController control interface.
 * setDataSourcePointer only records the source; init_decodeInstances or init_task then builds the
 * decoders, and init_task also stops old threads, prepares the decoders, sets the clock duration
 * and starts the threads. The video and subtitle threads share one MediaClock, while the audio
 * thread gets none. Audio decode-end callbacks move the clock to the audio position, and video
 * render callbacks re-seek video to the clock when it runs more than a second ahead. All seeks and
 * syncs are serialized on seeklock.
 */
package jp.ellavik.pgmxplayer.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.MediaController;

import java.util.ArrayList;

import jp.ellavik.pgmxplayerlib.ChapterInfo;
import jp.ellavik.pgmxplayerlib.mkvDecode;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class MyMediaPlayer2 implements MediaController.MediaPlayerControl {

	/**
	 * Class.toString() yields "class " followed by the fully qualified name, so that whole string
	 * is the log tag.
	 */
	private static final String TAG = MyMediaPlayer2.class.toString();
	
	// surfaceview holder
	private SurfaceHolder surfaceHolder = null;
	
	// subtitles imageview
	private ImageView subtitlesImage = null;
	/**
	 * Default text parameters, replaced by setSubtitlesDisplay and handed to each new
	 * SubtitlesDrawer that init_task creates.
	 */
	private SubtitlesDrawer.SubtitlesTextParams subtitlesTextParams = new SubtitlesDrawer.SubtitlesTextParams();
	
	// thread for each media
	private DecodeThread task_video = null;
	/**
	 * Tasks exist only when their decoder prepared successfully in init_task; every control method
	 * checks for null before forwarding, so a missing stream is simply skipped.
	 */
	private DecodeThread task_audio = null;
	private DecodeThread task_subtitles = null;
	
	// chapters
	private ArrayList<ChapterInfo> chapterlist = null;
	/**
	 * Read from the navigator in init_decodeInstances; stays 0 until then.
	 */
	private long startChapterID = 0;
	
	// decode instance
	private DecodeVideo decodeVideo = null;
	/**
	 * Decoders are built lazily and reused across init_task calls; only release() sets them back
	 * to null.
	 */
	private DecodeAudio decodeAudio = null;
	private DecodeSubtitles decodeSubtitles = null; 

	// mkv pointer
	private long mkvPointer = 0;
	
	// current pgmx data source
	private String path = null;
	/**
	 * A nonzero pgmxPointer selects the pgmx branch when building decoders; with 0 the path is
	 * given to the decoder directly. isReleased treats a null path together with a 0 pointer as
	 * released.
	 */
	private long pgmxPointer = 0;
	
	/**
	 * Each stream gets its own navigator copy so its decoder does not share navigation state with
	 * the others; release() frees all three.
	 */
	private pgmxNavigator pgmx_audio = null;
	private pgmxNavigator pgmx_video = null;
	private pgmxNavigator pgmx_subtitles = null;
	
	// application's context
	private Context app_context = null;
	
	// disable user's operation
	private boolean isDisableUserOperations = false;
	
	// paused flag
	private boolean bPause = false;

	// the lock while seek
	private Object seeklock = new Object();
	
	/**
	 * Thresholds in microseconds: with 0 for audio, any clock/audio gap of 1 µs or more triggers a
	 * resync, while video tolerates up to 1,000,000 µs.
	 */
	final long SEEK_DIFF_AUDIO = (1000000 * 0);
	final long SEEK_DIFF_VIDEO = (1000000 * 1);    // 1seconds
	
	/**
	 * Shared by the video and subtitle threads; the audio thread is built without it, and the
	 * audio callback moves it instead.
	 */
	private MediaClock clock = new MediaClock();
	
	/**
	 * Bound to the looper of the thread that constructs the player; every SubtitlesDrawer receives
	 * it.
	 */
	Handler handler = new Handler();
	
	// MediaPlayer Finished Event
    public interface OnMediaPlayFinishedListener {
        void onFinished();
    }
    private OnMediaPlayFinishedListener mediaPlayFinishedListener = null;
    public void setOnMediaPlayFinishedListener(OnMediaPlayFinishedListener listener) {
    	mediaPlayFinishedListener = listener;
    }
	
    // VideoDecode start Event
	private DecodeThread.OnDecodeStartedListener decodeVideoStartedListener = null;
	/**
	 * Read only inside init_task, so a listener set afterwards affects only the next task built.
	 */
	public void setOnDecodeVideoStartedListener(DecodeThread.OnDecodeStartedListener listener) {
		decodeVideoStartedListener = listener;
	}
	
	// OnDecodeFinishedListener - for Video,Audio,Subtitles
	private DecodeThread.OnDecodeFinishedListener decodeFinishedListener = new DecodeThread.OnDecodeFinishedListener() {
		@Override
		public void onFinished() {
			Log.d(TAG, "call OnDecodeFinishedListener.onFinished");
			if(mediaPlayFinishedListener != null) {
				mediaPlayFinishedListener.onFinished();
			}
		}
	};
	
	// OnRenderEndListener
	private DecodeVideo.OnRenderEndListener videoRenderEndListener = null;
	/**
	 * Read at every video render callback, so it can be swapped at any time; it receives the clock
	 * position, not the frame position.
	 */
	public void setOnVideoRenderEndListener(DecodeVideo.OnRenderEndListener listener) {
		videoRenderEndListener = listener;
	}
	///////////////////////////////////
	
	/**
	 * setter for datasource
	 * @param path - the path for mkv or pgmx
	 * @param pgmxPointer - the pointer for pgmxNavigator(when use pgmx datasource)
	 */
	public void setDataSourcePointer(String path, long pgmxPointer, Context context) {
		// Only stores the source; decoders that already exist are kept until release() clears
		// them.
		this.path = path;
		this.pgmxPointer = pgmxPointer;
		this.app_context = context.getApplicationContext();
	}
	
	public boolean IsSameSurface(SurfaceHolder holder) {
		return decodeVideo != null && decodeVideo.IsSameSurface(holder);
	}
	
	public void setDisplay(SurfaceHolder surfaceHolder) {
		// Stored for the next prepare in init_task; if a valid video decoder already exists, its
		// output is switched right away.
		this.surfaceHolder = surfaceHolder;
		
		if (decodeVideo != null && decodeVideo.IsValid()) {
			// change video output surface
			decodeVideo.changeSurface(surfaceHolder);
		}
	}
	
	public void setSubtitlesDisplay(ImageView imageView, SubtitlesDrawer.SubtitlesTextParams params) {
		subtitlesTextParams = params;
		
		// A new drawer is built only when the view differs by hashCode or either view is null; for
		// the same view only the params field changes, and the existing drawer keeps its old
		// params.
		if( subtitlesImage == null || imageView == null || imageView.hashCode() != subtitlesImage.hashCode() ) {
			subtitlesImage = imageView;
			
			if( decodeSubtitles != null && decodeSubtitles.IsValid() ) {
				// change subtitles output view
				SubtitlesDrawer drawer = new SubtitlesDrawer(subtitlesImage, handler);
				drawer.setTextParams(params);
				decodeSubtitles.setDrawer( drawer );
			}
		}
	}
	
	public void clearSubtitlesDisplay() {
		// Only detaches the drawer; subtitlesImage is kept, and the next init_task builds a fresh
		// drawer for it.
		if( decodeSubtitles != null ) {
			decodeSubtitles.setDrawer(null);
		}
	}
	
	public boolean getVideoExists() {
		// Before decoders exist these getters report false or 0 rather than failing.
		if( decodeVideo == null ) {
			return false;
		}
		return decodeVideo.IsVideoExists();
	}
	public int getVideoWidth() {
		if( decodeVideo == null ) {
			return 0;
		}
		return decodeVideo.getWidth();
	}
	public int getVideoHeight() {
		if( decodeVideo == null ) {
			return 0;
		}
		return decodeVideo.getHeight();
	}
	
	/** get the count of audio tracks */
	public int getAudioTrackCount() {
		if( decodeAudio == null ) {
			return 0;
		}
		return decodeAudio.getTrackCount();
	}

	/** get the count of subtitles tracks */
	public int getSubtitlesTrackCount() {
		if( decodeSubtitles == null ) {
			return 0;
		}
		return decodeSubtitles.getTrackCount();
	}

	/** get the count of chapters */
	public int getChapterCount() {
		// chapterlist is null until init_decodeInstances has run.
		return chapterlist.size();
	}
	/** get chapter info */
	public ChapterInfo getChapterInfo(int idx) {
		ChapterInfo chapterinfo = null;
		try {
			// An out-of-range index is caught and logged, and the method returns null.
			chapterinfo = chapterlist.get(idx);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return chapterinfo;
	}
	/** get the start chapter id for play */
	public long getStartChapterID() {
		return startChapterID;
	}
	
	/** get the instance of decodeAudio */
	synchronized private DecodeAudio getCurrentDecodeAudioInstance() {
		// Synchronized on the player, like release and displayFirstFrame, so decoder creation
		// cannot overlap those calls.
		Log.d(TAG, "MyMediaPlayer2.getCurrentDecodeAudioInstance called - pgmxPointer = " + pgmxPointer + ", mkvPointer = " + mkvPointer );
		
		// audio decoder
		DecodeAudio decode = new DecodeAudio();
		
		// The first decoder built receives mkvPointer 0; once one is valid its pointer is stored,
		// so later decoders for the same source reuse it.
		if( pgmxPointer != 0 ) {
			// for pgmx data source
			// A copy left by an earlier call whose decoder was invalid is released first.
			if (pgmx_audio != null) pgmx_audio.release();
			pgmx_audio = MediaCommon.copyNavigatorInstance(path, pgmxPointer);
			if (pgmx_audio != null) {
				decode.init(pgmx_audio.getPointer(), mkvPointer );
			}
		} else {
			// for mkv data source
			decode.init(path);
		}
		
		if (decode.IsValid()) {
			mkvPointer = decode.getMkvPointer();
			decode.setOnDecodeEndListener(new DecodeAudio.OnDecodeEndListener() {
				@Override
				public void onDecodeEnd(long pos_audio_micro, long nanoTimeNow) {
					// Callbacks that arrive before task_audio is assigned, before decoding starts
					// or after it finishes are ignored.
					if (task_audio == null || !task_audio.isDecodeStart() || task_audio.isDecodeFinished()) {
						return;
					}
					
					long pos_clock_nano = clock.getCurrentPositionNano();
					// The audio position is converted to nanoseconds and advanced by the time
					// since it was reported: 2,000,000 µs reported 3 ms ago gives 2,003,000,000
					// ns.
					long pos_audio_nano = (pos_audio_micro*1000) + (System.nanoTime() - nanoTimeNow);
					// The nanosecond gap is divided down to whole microseconds, so a 999 ns gap
					// becomes 0 and is ignored, while 1,000 ns or more resyncs.
					if( Math.abs(pos_audio_nano - pos_clock_nano)/1000 > SEEK_DIFF_AUDIO) {
						MyMediaPlayer2.this.sync_pos_nano(pos_audio_nano);
					}
				}
			});
		}
		// On an invalid decoder the navigator copy stays in pgmx_audio and is released on the next
		// call or in release().
		if (!decode.IsValid()) {
			return null;
		}
		return decode;
	}
	
	/** get the instance of decodeVideo */
	synchronized private DecodeVideo getCurrentDecodeVideoInstance() {
		Log.d(TAG, "MyMediaPlayer2.getCurrentDecodeVideoInstance called - pgmxPointer = " + pgmxPointer + ", mkvPointer = " + mkvPointer );
		
		// video decoder
		DecodeVideo decode = new DecodeVideo();
		
		if( pgmxPointer != 0 ) {
			// for pgmx data source
			// A copy left by an earlier call whose decoder was invalid is released first.
			if (pgmx_video != null) pgmx_video.release();
			pgmx_video = MediaCommon.copyNavigatorInstance(path, pgmxPointer);
			if (pgmx_video != null) {
				decode.init(pgmx_video.getPointer(), mkvPointer );
			}
		} else {
			// for mkv data source
			decode.init(path);
		}
		
		if (decode.IsValid()) {
			mkvPointer = decode.getMkvPointer();
			decode.setOnRenderEndListener(new DecodeVideo.OnRenderEndListener() {
				@Override
				public void onRenderEnd(long pos_video_micro) {
					// Ignores renders before the task is assigned or has started decoding.
					if (task_video == null || !task_video.isDecodeStart()) {
						return;
					}
					
					if (!task_video.isDecodeFinished()) {
						long pos_clock_micro = clock.getCurrentPositionNano()/1000; // Unit is micro_seconds
						// Resyncs only when the clock is non-negative and trails the frame by more
						// than a second: a frame at 5,000,000 µs with the clock at 3,500,000 is
						// below 4,000,000, so video and subtitles seek back to the clock.
						if( pos_clock_micro >= 0 && pos_clock_micro < (pos_video_micro - SEEK_DIFF_VIDEO)) {
							Log.d(TAG, "sync before clock->video : video_pos = " + pos_video_micro + ", clock_pos = " + pos_clock_micro);
							MyMediaPlayer2.this.sync_pos_clock();
						}
					}
					if( videoRenderEndListener != null ) {
						// Still called after decoding finishes, always with the clock position in
						// microseconds.
						videoRenderEndListener.onRenderEnd( clock.getCurrentPositionNano()/1000 );
					}
				}
			});
		}
		if (!decode.IsValid()) {
			return null;
		}
		return decode;
	}
	
	/** get the instance of decodeSubtitles */
	synchronized private DecodeSubtitles getCurrentDecodeSubtitlesInstance() {
		Log.d(TAG, "MyMediaPlayer2.getCurrentDecodeSubtitlesInstance called - pgmxPointer = " + pgmxPointer + ", mkvPointer = " + mkvPointer );
		
		// subtitles decoder
		DecodeSubtitles decode = new DecodeSubtitles();
				
		if( pgmxPointer != 0 ) {
			// for pgmx data source
			// A copy left by an earlier call whose decoder was invalid is released first.
			if (pgmx_subtitles != null) pgmx_subtitles.release();
			pgmx_subtitles = MediaCommon.copyNavigatorInstance(path, pgmxPointer);
			if (pgmx_subtitles != null) {
				decode.init(pgmx_subtitles.getPointer(), mkvPointer );
			}
		} else {
			// for mkv data source
			decode.init(path);
		}
		// The subtitle decoder gets no position callbacks; it follows the clock through its task.
		if (!decode.IsValid()) {
			return null;
		}
		return decode;
	}
	
	// initialize decode instances
	public void init_decodeInstances() {
		Log.d(TAG, "MyMediaPlayer2.init_decodeInstances called");
		//////////////////////////
		// audio/video
		if( decodeAudio == null ) {
			// Audio and video also read their media formats here, which init_task does not do for
			// decoders it creates itself.
			decodeAudio = getCurrentDecodeAudioInstance();
			if( decodeAudio != null ) {
				decodeAudio.readMediaFormat();
			}
		}
		if( decodeVideo == null ) {
			decodeVideo = getCurrentDecodeVideoInstance();
			if( decodeVideo != null ) {
				decodeVideo.readMediaFormat();
			}
		}
		if( decodeSubtitles == null ) {
			decodeSubtitles = getCurrentDecodeSubtitlesInstance();
		}
		
		// chapters info
		pgmxNavigator navigator = new pgmxNavigator();
		navigator.setPointer(pgmxPointer);
		// The chapter list is rebuilt from scratch on every call.
		chapterlist = new ArrayList<ChapterInfo>();
		int count = navigator.GetChapterCount();
		for (int i = 0; i < count; i++) {
			chapterlist.add(navigator.GetChapterInfo(i));
		}
		startChapterID = navigator.GetCurrentChapterID();
		////////////////////
		
		// disable user op
		isDisableUserOperations = navigator.IsDisableUserOperations();
		
		Log.d(TAG, "MyMediaPlayer2.init_decodeInstances end");
	}
	
	public void init_task() {
		Log.d(TAG, "MyMediaPlayer2.init_task called");
		// Old threads are stopped, waiting up to 5 s, and then released; decoders survive and are
		// prepared again below.
		stop();
		release_thread();
		/////////////////////
	
		clock.setDuration(0);
		
		// init audio
		if( decodeAudio == null ) {
			decodeAudio = getCurrentDecodeAudioInstance();
		}
		// The audio task gets a null clock; its timing reaches the shared clock only through the
		// decode-end callback.
		if( decodeAudio != null && decodeAudio.prepare(0) ) {
			task_audio = new DecodeThread(decodeAudio, null);
			task_audio.setOnDecodeFinishedListener(decodeFinishedListener);
		}
		
		// init video
		if( decodeVideo == null ) {
			decodeVideo = getCurrentDecodeVideoInstance();
		}
		if( decodeVideo != null && decodeVideo.prepare(surfaceHolder) ) {
			task_video = new DecodeThread(decodeVideo, clock);
			task_video.setOnDecodeFinishedListener(decodeFinishedListener);
			task_video.setOnDecodeStartedListener(decodeVideoStartedListener);
			// Selects video track 0 with a start point of 0.
			task_video.selectTrack(0, false, 0);
		}
		
		// init subtitles
		if( decodeSubtitles == null ) {
			decodeSubtitles = getCurrentDecodeSubtitlesInstance();
		}
		if( decodeSubtitles != null ) {
			// A drawer is created even when no subtitle view has been set.
			SubtitlesDrawer drawer = new SubtitlesDrawer(subtitlesImage, handler);
			drawer.setTextParams(subtitlesTextParams);
			decodeSubtitles.setDrawer( drawer );
			
			if( decodeSubtitles.prepare(0) ) {
				task_subtitles = new DecodeThread( decodeSubtitles, clock );
			}
		}
		
		// Unit is millseconds 
		// not including text based subtitles_type 
		long maxduration = 0;
		// Duration in milliseconds, counting only streams that have a task: video 60,000 and audio
		// 60,500 give 60,500; subtitles never contribute.
		if (task_video != null && task_audio != null && decodeVideo != null && decodeAudio != null) {
			// for video + audio
			maxduration = Math.max( decodeVideo.getDuration(), decodeAudio.getDuration());
		} else if( task_video != null && decodeVideo != null ) {
			// for only video
			maxduration = decodeVideo.getDuration();
		} else if( task_audio != null && decodeAudio != null ) {
			// for only audio
			maxduration = decodeAudio.getDuration();
		}
		clock.setDuration((int)maxduration);	
		
		// start decode thread
		if (task_audio != null) {
			// Threads start only after the clock duration is set, in the order audio, video,
			// subtitles.
			task_audio.thread_start();
		}
		if (task_video != null) {
			task_video.thread_start();
		}
		if (task_subtitles != null) {
			task_subtitles.thread_start();
		}
		
		Log.d(TAG, "MyMediaPlayer2.init_task end");
	}

	public void setIsDisableUserOperations(boolean flag) {
		isDisableUserOperations = flag;
	}
	
	// thread
	private void thread_notifyAll() {
		if (task_audio != null) { task_audio.thread_notifyAll(); }
		if (task_video != null) { task_video.thread_notifyAll(); }
		if (task_subtitles != null) { task_subtitles.thread_notifyAll(); }
	}

	// clock
	private void seekTo_clock_nano(long nano) {
		clock.seekTo_nano(nano);
	}
	private void restart_clock() {
		clock.start();
	}
	private boolean isPlaying_clock() {
		return clock.isPlaying();
	}
	
	private boolean isMediaEnd() {
		boolean bEnd = true;
		
		// Audio counts only when a track is selected; with no video task and no selected audio
		// track the result stays true.
		if (task_video != null && task_audio != null && task_audio.getCurrentTrackIndex() != DecodeThread.NO_SELECT_TRACK) {
			// both
			bEnd = (task_video.isDecodeFinished() && task_audio.isDecodeFinished());
		} else {
			// video or audio
			if (task_video != null) {
				bEnd = task_video.isDecodeFinished();
			} else if (task_audio != null && task_audio.getCurrentTrackIndex() != DecodeThread.NO_SELECT_TRACK) {
				bEnd = task_audio.isDecodeFinished();
			}
		}

		return bEnd;
	}
	
	// MediaController
	@Override
	public boolean canPause() {
		return true;
	}
	@Override
	public boolean canSeekBackward() {
		// Seeking is offered only after init_task has computed a nonzero duration.
		return clock.getDuration() > 0;
	}
	@Override
	public boolean canSeekForward() {
		return clock.getDuration() > 0;
	}
	@Override
	public int getAudioSessionId() {
		return 0;
	}
	@Override
	public int getBufferPercentage() {
		return 0;
	}
	@Override
	public boolean isPlaying() {
		return isPlaying_clock();
	}
	
	// check playing and video decode start
	public boolean isPlaying_and_videoDecodeStarted() {
		// True only while the clock runs and the video thread has begun decoding.
		return isPlaying_clock() && (task_video != null) && task_video.isDecodeStart();
	}
	
	public boolean isReleased() {
		// True after release(), and also before any data source has been set.
		return (path == null)&&(pgmxPointer == 0);
	}
	
	@Override
	public void pause() {
		Log.d(TAG, "MyMediaPlayer2.pause called");
		
		// Makes the next start() redraw the current frame before resuming.
		bPause = true;
		
		clock.pause();
		if (task_audio != null) { task_audio.pause(); }
		if (task_video != null) { task_video.pause(); }
		if (task_subtitles != null) { task_subtitles.pause(); }
	}
	
	@Override
	public int getDuration() {
		return clock.getDuration();
	}
	
	@Override
	public int getCurrentPosition() {
		return clock.getCurrentPosition();
	}
	
	@Override
	public void seekTo(int msec) {
		Log.d(TAG, "seekTo called start");		

		// Clamps to the range 0 to the duration, then converts to microseconds: 90,000 ms with a
		// 60,000 ms duration seeks to 60,000,000 µs.
		long seek_msec = (msec<0) ? 0:msec;
		seek_msec = (clock.getDuration() < seek_msec) ? clock.getDuration() : seek_msec;

		seek( seek_msec * 1000);
		
		Log.d(TAG, "seekTo called end");		
	}
	
	public boolean IsVideoSeeked() {
		return ( decodeVideo != null ) && decodeVideo.IsSeeked();
	}
	
	/**
	 * move to first position for play
	 */
	public void moveFirstPosition() {
		// After every stream seeks to 0, the current audio track is reselected with a start point
		// of 0.
		seek(0);
		if (task_audio != null) { 
			// reselect the current audio track from the start
			task_audio.selectTrack(task_audio.getCurrentTrackIndex(), false, 0); 
		}
	}
	
	// seek - with nano time param
	private void seek_nano(long nano) {
		// The clock moves first under seeklock so sync callbacks cannot interleave; tasks receive
		// microseconds, so 1,500,000,000 ns becomes 1,500,000 µs.
		synchronized(seeklock) {
			this.seekTo_clock_nano(nano);
			if (task_audio != null) { task_audio.seekTo(nano/1000); }
			if (task_video != null) { task_video.seekTo(nano/1000); }
			if (task_subtitles != null) { task_subtitles.seekTo(nano/1000); }
		}
	}
	// seek - with micro time param
	private void seek(long micro) {
		synchronized(seeklock) {
			// Same as seek_nano but takes microseconds and multiplies by 1000 for the clock.
			this.seekTo_clock_nano(micro*1000);
			if (task_audio != null) { task_audio.seekTo(micro); }
			if (task_video != null) { task_video.seekTo(micro); }
			if (task_subtitles != null) { task_subtitles.seekTo(micro); }
		}
	}

	public void sync_pos_nano(long nano) {
		synchronized(seeklock) {
			// The old clock value is read before the jump so the jump size can be measured.
			long nano_old = clock.getCurrentPositionNano();
			
			// The clock always follows the audio position; video and subtitles are re-seeked only
			// after the first video frame and on a jump over 1 s, so a move from 10.0 s to 11.5 s
			// (1,500,000 µs) re-seeks them.
			this.seekTo_clock_nano(nano);
			if (decodeVideo != null && decodeVideo.isFirstDecode ()) {
				long diff = Math.abs(nano_old - nano);
				if ((diff/1000) > SEEK_DIFF_VIDEO) {
					Log.d(TAG, "sync audio->clock->video");
					
					if (task_video != null) { task_video.seekTo(DecodeThread.SEEK_TO_CLOCK_POS); }
					if (task_subtitles != null) { task_subtitles.seekTo(DecodeThread.SEEK_TO_CLOCK_POS); }
				}
			}
		}
	}
	public void sync_pos_clock() {
		Log.d(TAG, "MyMediaPlayer2.sync_pos_clock called");
		synchronized(seeklock) {
			// Video and subtitles seek to wherever the clock is now; audio is left alone.
			if (task_video != null) { task_video.seekTo(DecodeThread.SEEK_TO_CLOCK_POS); }
			if (task_subtitles != null) { task_subtitles.seekTo(DecodeThread.SEEK_TO_CLOCK_POS); }
		}
	}
	
	@Override
	public void start() {
		Log.d(TAG, "MyMediaPlayer2.start called");
		
		// Uses a wait of 0, so the redraw is requested without blocking.
		if( bPause ) {
			// redisplay the current frame after pause
			displayFirstFrame(0);
		}
		
		// The clock restarts before the tasks so they resume against a running position.
		restart_clock();
		if (task_audio != null) { task_audio.restart(); }
		if (task_video != null) { task_video.restart(); }
		if (task_subtitles != null) { task_subtitles.restart(); }
		
		bPause = false;
		
		Log.d(TAG, "MyMediaPlayer2.start end");
	}
	
	public void stop() {
		Log.d(TAG, "MyMediaPlayer2.stop called");
		
		// The clock is paused first so the reported position freezes while the threads wind down.
		clock.pause();
		
		if (task_audio != null) {
			task_audio.thread_stop();
		}
		if (task_video != null) {
			task_video.thread_stop();
		}
		if (task_subtitles != null) {
			task_subtitles.thread_stop();
		}
		// Polls every 10 ms and re-sends thread_stop to any thread still running; after 5,000 ms
		// it returns with threads possibly still alive, and callers such as init_task carry on
		// regardless.
		final long TIMEOUT = 5000;
		long startTime = System.currentTimeMillis();

		while( 
			( (task_audio != null) && !task_audio.isThreadFinished() ) ||
			( (task_video != null) && !task_video.isThreadFinished() ) ||
			( (task_subtitles != null) && !task_subtitles.isThreadFinished() ) ) {

			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			long currentTime = System.currentTimeMillis();
			// timeout(fail code for deadlock)
			if( currentTime - startTime > TIMEOUT ) {
				Log.d(TAG, "stop - timeout" );
				return;
			}
			if( (task_audio != null) && !task_audio.isThreadFinished() ) {
				task_audio.thread_stop();
			}
			if( (task_video != null) && !task_video.isThreadFinished() ) {
				task_video.thread_stop();
			}
			if( (task_subtitles != null) && !task_subtitles.isThreadFinished() ) {
				task_subtitles.thread_stop();
			}
		}
	}
	
	public synchronized void release() {
		// Threads are released before the navigator copies; clearing path and pgmxPointer makes
		// isReleased return true.
		release_thread();

		if( pgmx_audio != null ) {
			pgmx_audio.release();
		}
		if( pgmx_video != null ) {
			pgmx_video.release();
		}
		if( pgmx_subtitles != null ) {
			pgmx_subtitles.release();
		}
		
		surfaceHolder = null;
		
		mkvPointer = 0;
		decodeAudio = null;
		decodeVideo = null;
		decodeSubtitles = null;
		path = null;
		pgmxPointer = 0;
	}
	
	private synchronized void release_thread() {
		// All three task fields end up null whether or not each task existed.
		if (task_audio != null) {
			task_audio.release();
		}
		if (task_video != null) {
			task_video.release();
		}
		if (task_subtitles != null) {
			task_subtitles.release();
		}
		task_audio = null;
		task_video = null;
		task_subtitles = null;
	}
		
	// change audio track
	public void changeAudioTrack(int trackIndex, boolean isMoveExec) {
		Log.d(TAG, "MyMediaPlayer2.changeAudioTrack called" );
		// Does nothing before init_task has created an audio task.
		if (task_audio == null) {
			return;
		}
		// if current track index is not selected
		// start decode point is current player position
		long startPointMicro = DecodeThread.SEEK_TO_CLOCK_POS;
		if (task_audio.getCurrentTrackIndex() == DecodeThread.NO_SELECT_TRACK) {
			// Dividing by 1000 gives microseconds. A start point is
			// sent only when no audio track is selected yet; otherwise -1 is passed.
			startPointMicro = clock.getCurrentPositionNano()/1000;
		}
		// select audio track
		task_audio.selectTrack(trackIndex, isMoveExec, startPointMicro);
	}
	// change subtitles track
	public void changeSubtitlesTrack(int trackIndex, boolean isMoveExec) {
		Log.d(TAG, "MyMediaPlayer2.changeSubtitlesTrack called" );
		if (task_subtitles == null) {
			// Does nothing before a subtitle task exists.
			return;
		}
		long startPointMicro = DecodeThread.SEEK_TO_CLOCK_POS;// not used for subtitles
		// select subtitles track
		task_subtitles.selectTrack(trackIndex, isMoveExec, startPointMicro);
	}
	
	// get index of current audio track
	public int getCurrentAudioTrackIndex() {
		// NO_SELECT_TRACK is returned when no task exists.
		return (task_audio != null) ? task_audio.getCurrentTrackIndex() : DecodeThread.NO_SELECT_TRACK;
	}
	// get langage of specific track index
	public String getAudioTrackLanguage(int trackIndex) {
		return (decodeAudio != null) ? decodeAudio.getTrackLanguage(trackIndex) : null;
	}
	
	// get index of current subtitles track
	public int getCurrentSubtitlesTrackIndex() {
		return (task_subtitles != null) ? task_subtitles.getCurrentTrackIndex() : DecodeThread.NO_SELECT_TRACK;
	}
	// get langage of specific track index
	public String getSubtitlesTrackLanguage(int trackIndex) {
		return (decodeSubtitles != null) ? decodeSubtitles.getTrackLanguage(trackIndex) : null;
	}
	// get type of specific track index
	public mkvDecode.TMPEG_ElementaryStreamType getSubtitlesTrackType(int trackIndex) {
		return (decodeSubtitles != null) ? decodeSubtitles.getTrackType(trackIndex) : null;
	}
	
	// get index of default audio track
	public int getDefaultAudioTrackIndex() {
		// Returns -1 when the decoder is missing or invalid.
		return ( decodeAudio != null ) && decodeAudio.IsValid() ? decodeAudio.getDefaultTrack() : -1;
	}
	// get index of default subtitles track
	public int getDefaultSubtitlesTrackIndex() {
		return ( decodeSubtitles != null ) && decodeSubtitles.IsValid() ? decodeSubtitles.getDefaultTrack() : -1;
	}
	
	// display first frame
	public synchronized void displayFirstFrame(long wait_ms) {
		Log.d(TAG, "MyMediaPlayer2.displayFirstFrame called" );
		// video
		if (task_video != null && decodeVideo != null) {
			// The flag is cleared before the decode is requested, so isFirstDecode below reports
			// the new frame rather than an older one.
			decodeVideo.clearFirstDecodeFlag();
			task_video.doFirstDecodeIgnorePause();
			
			// poll until the first frame is decoded or wait_ms elapses
			if( wait_ms > 0 ) {
				long nowTime = System.nanoTime();
				while( !decodeVideo.isFirstDecode() ) {
					// wait_ms is turned into nanoseconds, so 200 ms gives 200,000,000 ns, checked
					// in 10 ms sleeps.
					if( ( System.nanoTime() ) >= nowTime + wait_ms*1000*1000 ) {
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "displayFirstFrame wait end time = " + (System.nanoTime()-nowTime) );
			}
		}
		// subtitle
		if (task_subtitles != null ) {
			// Subtitles are redrawn without waiting.
			decodeSubtitles.clearFirstDecodeFlag();
			task_subtitles.doFirstDecodeIgnorePause();
		}
		Log.d(TAG, "MyMediaPlayer2.displayFirstFrame end" );
	}
	
	// move the prev chapter position
	public void movePrevChapter() {
		// Both chapter moves return to the first position; the chapter list is not consulted.
		moveFirstPosition();
	}
	
	// move the next chapter position
	public void moveNextChapter() {
		moveFirstPosition();
	}
	
	/**
	 * get the flag - disable user's operation 
	 */
	public boolean IsDisableUserOperations() {
		return isDisableUserOperations;
	}
}
