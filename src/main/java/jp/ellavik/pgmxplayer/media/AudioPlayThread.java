/*
 * Plays 16-bit PCM audio on a background task that consumes a queue of AudioPlayWork items.
 * Producers call init_offer, write_offer and setPlaybackRate_offer, which append to the queue
 * under this object's lock. The task's loop polls the queue: it builds an AudioTrack on Init,
 * writes bytes on Write and changes the rate on SetPlaybackRate, so an Init must be processed
 * before the other kinds can use the track. After each write the position is stored, and a
 * listener gets that position less the track's buffer latency. thread_stop ends the loop, which
 * releases the track and clears the task so IsFinished turns true.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class AudioPlayThread {

	private static final String TAG = AudioPlayThread.class.toString();

	/**
	 * Null until thread_start, and null again once the loop has exited; IsFinished and
	 * isThreadFinished test it.
	 */
	private AsyncTask<Void, Void, Void> task = null;

	private AudioTrack mAudioTrack = null;

	/**
	 * Set true by thread_start and by each AudioTrack built, and false by init_offer until the
	 * queued Init has been processed.
	 */
	private boolean bInit = false;

	/**
	 * Pending work in FIFO order; every access goes through a synchronized method, so producer
	 * threads and the loop never touch it at once.
	 */
	private LinkedList<AudioPlayWork> works = new LinkedList<AudioPlayWork>();

	/**
	 * Checked once per loop pass; once set, the loop ends after the item in hand, and anything
	 * still queued is left unprocessed.
	 */
	private boolean bStop = false;

	/**
	 * Position, in the units of WriteParams.pos, of the last block written; zero after the track
	 * is released.
	 */
	private long currentPos = 0;

	public long getCurrentPos() {	return currentPos; }

	private synchronized void setCurrentPos(long pos) { currentPos = pos; }

	/**
	 * Settings of the last processed Init; its sampleRate and channelCount gate listener calls and
	 * feed the latency figure.
	 */
	private AudioPlayWork.InitParams initParams = new AudioPlayWork.InitParams();

	/**
	 * Matches ENCODING_PCM_16BIT, two bytes per sample per channel.
	 */
	private final int DATA_BYTES = 2;	// data bytes per sample

	/**
	 * Latency of the AudioTrack buffer in microseconds, subtracted from positions reported to the
	 * listener.
	 */
	private long delay = 0;

	public interface OnWriteEndListener {
		void onWriteEnd(long pos, long nanos);
	}

	private OnWriteEndListener writeEndListener = null;

	public void setOnWriteEndListener(OnWriteEndListener l) {
		writeEndListener = l;
	}

	public boolean IsFinished() {	return task == null; }

	public boolean IsInit() {	return bInit; }

	/**
	 * Creates and starts the task only when none exists, so repeated calls while it runs do
	 * nothing.
	 */
	public synchronized void thread_start()
	{
		if (task == null) {

			task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					work();
					return null;
				}
			};

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			bInit = true;
		}
	}

	/**
	 * Only raises the flag; the loop sees it after finishing its current item, so callers must
	 * poll IsFinished to know the loop has ended.
	 */
	public synchronized void thread_stop() {
		Log.d(TAG, "call thread_stop");
		bStop = true;
	}

	public synchronized AsyncTask.Status get_thread_status()
	{
		return task != null ? task.getStatus() : AsyncTask.Status.FINISHED;
	}

	public synchronized boolean isThreadFinished()
	{
		return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
	}

	/**
	 * Last step of the loop; clearing task is what makes IsFinished true and lets thread_start
	 * create a new task.
	 */
	private synchronized void work_finish() {
		Log.d(TAG, "call work_finish");
		task = null;
	}

	private void work() {

		try {
			AudioPlayWork work;
			while(bStop == false) {

				work = works_poll();
				// An empty queue is polled again every 10 ms instead of blocking.
				if (work == null) {
					try {
						Thread.sleep(10);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {

					try {
						switch (work.work) {
							case Init:
								init(work.getInitParams());
								break;
							case Write:
								write(work.getWriteParams());
								break;
							case SetPlaybackRate:
								setPlaybackRate(work.getSetPlaybackRateParams());
								break;
							default:
								break;
						}
					}
					catch (Exception e) {
						// A failing item is logged and skipped, so the loop keeps serving later
						// items.
						e.printStackTrace();
					}
				}
			}

			// Reached only after bStop is set, so the track is released on the task's own thread.
			releaseAudioTrack();

		} catch (Exception e) {
			e.printStackTrace();
		}

		work_finish();
	}

	private void init(AudioPlayWork.InitParams params) {
		Log.d(TAG, "AudioPlaythread.init called");
		// Any earlier track is released first, which also resets currentPos to zero.
		releaseAudioTrack();
		// Stored before the track is built, because initAudioTrack reads these params to compute
		// the latency.
		initParams = params;
		try {
			initAudioTrack(params.audioFormat, params.sampleRate);
		}
		catch (Exception e) {
			Log.d(TAG, "AudioPlayThread.init initAudioTrack failed");
			// If the given channel configuration is rejected, one derived from the channel count
			// alone is tried once; a second failure leaves no track.
			int audioFormat = MediaExtractor_Original.getAudioFormat(params.channelCount);
			try {
				initAudioTrack(audioFormat, params.sampleRate);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	private void write(AudioPlayWork.WriteParams params) {

		byte[] data = params.data;
		// In stream mode this blocks until the bytes are accepted, so the timestamp below marks
		// when the data entered the buffer, not when it is heard.
		mAudioTrack.write(data, 0, data.length);

		long writeNanoTime = System.nanoTime();

		// With the latency subtracted, a block at pos 1,000,000 with a delay of 100,000 us is
		// reported as 900,000.
		if (initParams.sampleRate > 0 && initParams.channelCount > 0) {
			setCurrentPos(params.pos);
			OnWriteEndListener listener = writeEndListener;
			if(listener != null)
				listener.onWriteEnd(params.pos - delay,  writeNanoTime);
		}
	}

	private void setPlaybackRate(AudioPlayWork.SetPlaybackRateParams params) {

		Log.d(TAG, "AudioPlaythread.setPlaybackRate called");

		mAudioTrack.setPlaybackRate(params.sampleRate);
		// Keeps initParams in step with the rate now in use; delay is not recomputed here.
		initParams.sampleRate = params.sampleRate;
	}

	// audioFormat is passed to AudioTrack as the channel configuration; samples are 16-bit PCM
	private void initAudioTrack(int audioFormat, int sampleRate) {

		Log.d(TAG, "sampleRate = " + sampleRate);
		int bufSizeAudio = AudioTrack.getMinBufferSize(sampleRate, audioFormat, AudioFormat.ENCODING_PCM_16BIT);
		Log.d(TAG, "bufSizeAudio = " + bufSizeAudio);
		// Latency is computed from the previous initParams, which init sets before calling here.
		// Example: 17640 bytes of 2-byte samples, 2 channels, 44100 Hz gives
		// 17640*1000000/2/2/44100 = 100000 us.
		delay = 0;
		if(initParams.sampleRate > 0 && initParams.channelCount > 0)
			delay = bufSizeAudio * 1000000L / DATA_BYTES / initParams.channelCount / initParams.sampleRate;
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, audioFormat, AudioFormat.ENCODING_PCM_16BIT, bufSizeAudio, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
		bInit = true;
	}

	private void releaseAudioTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		// Also reached on each Init, so a caller in wait_write_process sees position zero until
		// new blocks are written.
		setCurrentPos(0);
	}

	/**
	 * Clears bInit at once, so IsInit reports false until the loop has built the new track.
	 */
	public synchronized void init_offer(int audioFormat, int sampleRate, int channelCount) {

		AudioPlayWork.InitParams params = new AudioPlayWork.InitParams();
		params.audioFormat = audioFormat;
		params.sampleRate = sampleRate;
		params.channelCount = channelCount;

		AudioPlayWork awork = new AudioPlayWork();
		awork.work = AudioPlayWork.Work.Init;
		awork.params = params;

		works_offer(awork);

		bInit = false;
	}

	public synchronized void write_offer(byte[] data, long pos) {

		AudioPlayWork.WriteParams params = new AudioPlayWork.WriteParams();
		params.data = data;
		params.pos = pos;

		AudioPlayWork awork = new AudioPlayWork();
		awork.work = AudioPlayWork.Work.Write;
		awork.params = params;

		works_offer(awork);
	}

	public synchronized void setPlaybackRate_offer(int sampleRate) {

		AudioPlayWork.SetPlaybackRateParams params = new AudioPlayWork.SetPlaybackRateParams();
		params.sampleRate = sampleRate;

		AudioPlayWork awork = new AudioPlayWork();
		awork.work = AudioPlayWork.Work.SetPlaybackRate;
		awork.params = params;

		works_offer(awork);
	}

	public synchronized void works_offer(AudioPlayWork work) {
		works.offer(work);
	}

	private synchronized AudioPlayWork works_poll() {
		return works.poll();
	}

	public synchronized int works_size() {
		return works.size();
	}

	public synchronized void works_clear() {
		works.clear();
	}

	/**
	 * Drops only pending Write items and keeps Init and rate changes, so track settings are still
	 * applied.
	 */
	public synchronized void write_works_clear() {
		for(Iterator iterator = works.iterator(); iterator.hasNext();) {
			AudioPlayWork work = (AudioPlayWork) iterator.next();
			if (work.work == AudioPlayWork.Work.Write) {
				iterator.remove();
			}
		}
	}

	public synchronized boolean works_isOffered(AudioPlayWork.Work work) {

		boolean offered = false;
		for(int i=0; i<works.size(); ++i) {
			if(works.get(i).work == work) {
				offered = true;
				break;
			}
		}

		return offered;
	}

	/**
	 * Blocks the caller until the loop has written up to pos minus delay_us, no Write is pending,
	 * or the task has ended, checking every 10 ms. With pos 3,000,000 and delay_us 200,000 it
	 * returns once currentPos reaches 2,800,000, which keeps the producer from running far ahead
	 * of playback.
	 */
	public void wait_write_process(long pos, long delay_us) {

		for(;;) {
			if (IsFinished() || works_isOffered(AudioPlayWork.Work.Write) == false || getCurrentPos() >= pos - delay_us)
				break;
			try { Thread.sleep(10); } catch(InterruptedException e) { e.printStackTrace(); }
		}
	}
}
