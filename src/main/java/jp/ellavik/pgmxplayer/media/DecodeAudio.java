/*
 * Decodes the audio of a media source with MediaCodec and hands the PCM to an AudioPlayThread for
 * playback. init opens a MediaExtractor_MKV from a path or a pair of native pointers. prepare or
 * selectTrack then lists the audio tracks, picks one, queues an Init to the play thread and starts
 * a codec. Each later decode call feeds at most one sample in, drains at most one buffer out, and
 * queues its bytes as a Write after waiting for playback to catch up. Write reports come back
 * through the OnDecodeEndListener, and decode_finish or release stop the thread and free the codec
 * and extractor.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DecodeAudio implements IDecoder
{
    private static final String TAG = DecodeAudio.class.toString();

    private MediaExtractor_MKV mExtractor;

    private MediaFormat mFormat;
    private MediaCodec codec;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private AudioPlayThread audioThread;

    /**
     * Input EOS stops feeding the codec, and output EOS is what IsOutputEOS reports; seekTo and
     * prepare clear both.
     */
    private boolean sawInputEOS;
    private boolean sawOutputEOS;

    private long duration;
    /**
     * Last positive presentation time seen on codec output, or the target after seekTo.
     */
    private long currentPos;

    /**
     * Index into audioTrackList, not an extractor track index.
     */
    private int currentTrack;
    private int defaultTrack;
    /**
     * 1000 / 10 * 1000 = 100,000 us.
     */
    final long SEEK_DIFF_AUDIO = 1000 / 10 * 1000;	//[μsec]

    /**
     * Extractor track indices of the audio tracks, in extractor order; readMediaFormat rebuilds
     * it.
     */
    private ArrayList<Integer> audioTrackList = new ArrayList<Integer>();
    private long lastSeekPos;

    public interface OnDecodeEndListener
    {
        void onDecodeEnd(long pos, long nanos);
    }

    private OnDecodeEndListener decodeEndListener = null;

    public void setOnDecodeEndListener(OnDecodeEndListener l)
    {
        decodeEndListener = l;
    }

    @Override
    public synchronized boolean IsValid()
    {
        return mExtractor != null && mExtractor.IsValid();
    }

    @Override
    public boolean canDecodeNext(long requestPos) {
        return true;
    }

    @Override
    public void decode_loop_func(long requestPos) {

    }

    @Override
    public boolean isFirstDecode() {
        return true;
    }

    public DecodeAudio() {

        mExtractor = null;
        codec = null;

        inputBuffers = null;
        outputBuffers = null;

        // The play thread object exists from construction, but its task starts only in prepare.
        audioThread = new AudioPlayThread();

        sawInputEOS = false;
        sawOutputEOS = false;
        duration = 0;
        currentPos = 0;

        currentTrack = 0;
        defaultTrack = 0;

        lastSeekPos = 0;
    }

    /**
     * Requires a successful init first, since mExtractor is null before it.
     */
    public long getMkvPointer() {
        return mExtractor.getMkvPointer();
    }

    private void initExtractor()
    {
        mExtractor = new MediaExtractor_MKV();
    }

    private synchronized void initAudioThread() {

        if(audioThread.IsInit() == false) {
            // Forwards each write report, already reduced by the track latency, to the decode
            // listener; the field is read at call time, so a later setOnDecodeEndListener still
            // takes effect.
            audioThread.setOnWriteEndListener(new AudioPlayThread.OnWriteEndListener() {
                @Override
                public void onWriteEnd(long pos, long nanos) {
                    if (decodeEndListener != null) {
                        decodeEndListener.onDecodeEnd(pos, nanos);
                    }
                }
            });

            audioThread.thread_start();
        }
    }

    /**
     * Exceptions from opening the source are logged; the result is whether the extractor reports
     * itself valid.
     */
    public synchronized boolean init(String path)
    {
        try
        {
            initExtractor();
            mExtractor.setDataSource(path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return IsValid();
    }

    public synchronized boolean init(long pgmxPointer, long mkvPointer) {
        try
        {
            initExtractor();
            mExtractor.setDataSourcePointer(pgmxPointer, mkvPointer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return IsValid();
    }

    /**
     * Synchronized like the other readers of the track list, since prepare rebuilds it on the
     * decode thread.
     */
    public synchronized int getTrackCount() {
        return audioTrackList.size();
    }

    @Override
    public int getCurrentTrack() {
        return currentTrack;
    }

    public synchronized int getDefaultTrack() {
        return defaultTrack;
    }

    @Override
    public long getCurrentPos() {
        return currentPos;
    }

    private void setCurrentPos(long pos) {
        currentPos = pos;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean IsOutputEOS() {
        return sawOutputEOS;
    }

    @Override
    public synchronized void seekTo(long pos)
    {
        if(mExtractor!= null) {
            Log.d(TAG, "seekTo : pos = " + pos);
            // Reselecting the current track restarts the codec and empties the play thread's
            // queue, so nothing decoded before the seek is played; the extractor is then moved to
            // pos.
            selectTrack(currentTrack);
            mExtractor.seekTo(pos, 1);
            currentPos = pos;
            sawInputEOS = false;
            sawOutputEOS = false;
            lastSeekPos = pos;
        }
    }

    /**
     * Rebuilds audioTrackList and selects the first audio track in the extractor. Example: with
     * video at 0, audio at 1 and 2, and extractor default 2, the list becomes [1, 2] and
     * defaultTrack 1. If no track matches the default, defaultTrack stays 0, or -1 when there are
     * no tracks at all. Returns false when there is no audio track.
     */
    public synchronized boolean readMediaFormat()
    {
        Log.d(TAG, "DecodeAudio.readMediaFormat called");

        MediaFormat format = null;
        String mimetype = null;

        audioTrackList = new ArrayList<Integer>();
        int audioDefaultTrack = mExtractor.GetDefaultAudioTrackIndex();
        int totalTrack = mExtractor.getTrackCount();
        defaultTrack = (totalTrack > 0) ? 0 : -1;
        for (int i = 0; i < totalTrack; ++i)
        {
            MediaFormat trackFormat = mExtractor.getTrackFormat(i);

            mimetype = MediaCommon.getString_safe(trackFormat, MediaFormat.KEY_MIME);
            Log.d(TAG, (mimetype != null) ? mimetype :  "null");
            if(mimetype == null)
                continue;
            if(mimetype.startsWith("audio/")) {
                Log.d(TAG, "readMediaFormat " + trackFormat);
                audioTrackList.add(i);
                if(format == null) {
                    format = trackFormat;
                    mExtractor.selectTrack(i);
                }

                if(i == audioDefaultTrack)
                    defaultTrack = audioTrackList.size()-1;
            }
        }

        if(format == null)
            return false;

        mFormat = format;
        duration = MediaCommon.getLong_safe(format, MediaFormat.KEY_DURATION);
        // KEY_DURATION is in microseconds, so this stores milliseconds, e.g. 5,000,000 becomes
        // 5,000.
        duration /= 1000;

        return true;
    }

    /**
     * track indexes audioTrackList; with the list [1, 2], track 1 prepares extractor track 2.
     * Out-of-range values return false before the thread or codec is touched.
     */
    public synchronized boolean prepare(int track) {

        Log.d(TAG, "DecodeAudio.prepare called");

        if(readMediaFormat() == false)
            return false;

        if(track < 0 || audioTrackList.size() <= track)
            return false;

        int trackId = audioTrackList.get(track);
        mFormat = mExtractor.getTrackFormat(trackId);
        Log.d(TAG, "prepare : format = " + mFormat);
        mExtractor.selectTrack(trackId);

        // The thread must be running so that the Init queued below is consumed.
        initAudioThread();

        boolean result = true;

        int sampleRate = MediaCommon.getInteger_safe(mFormat, MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = MediaCommon.getInteger_safe(mFormat, MediaFormat.KEY_CHANNEL_COUNT);
        int audioFormat = mExtractor.getAudioFormat();
        // The Init is queued before the codec starts, so the AudioTrack is ready ahead of the
        // first decoded Write.
        audioThread.init_offer(audioFormat, sampleRate, channelCount);

        String mime = MediaCommon.getString_safe(mFormat, MediaFormat.KEY_MIME);
        try {
            // On a codec failure the result is false, yet the queued Init and the new currentTrack
            // remain.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(mFormat, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        sawInputEOS = false;
        sawOutputEOS = false;

        currentTrack = track;

        return result;
    }

    // select a track (-1 selects the first one)
    @Override
    public synchronized boolean selectTrack(int newTrack)
    {
        // Pending Init, Write and rate items for the old track are discarded before the codec is
        // torn down.
        audioThread.works_clear();

        if(codec != null)
        {
            codec.stop();
            codec.release();
            codec = null;
        }
        return prepare((newTrack == -1) ? 0 : newTrack);
    }

    /**
     * Maps the audio-list index to an extractor track; out of range yields null.
     */
    public synchronized String getTrackLanguage(int track)
    {
        if(track >= 0 && track < audioTrackList.size()) {
            int trackId = audioTrackList.get(track);
            return mExtractor.getTrackLanguage(trackId);
        }
        return null;
    }

    @Override
    public synchronized int decode(boolean bMedia, MediaClock clock)
    {
        // 5 ms wait for each codec buffer, so one call can block about 10 ms before any playback
        // wait.
        final long kTimeOutUs = 5000;

        // -1 signals that no codec is prepared.
        if(codec == null)
            return -1;

        if(sawInputEOS == false) {
            int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);

            if (inputBufIndex >= 0) {
                ByteBuffer dstBuf = inputBuffers[inputBufIndex];
                int sampleSize = mExtractor.readSampleData(dstBuf, 0);
                long presentationTimeUs = 0;

                ((Buffer) dstBuf).clear();

                // -1 from readSampleData marks end of input, and the EOS flag then rides on an
                // empty buffer. Any other negative value queues an empty buffer without the flag,
                // and the extractor still advances.
                if (sampleSize < 0) {
                    if (sampleSize == -1) {
                        Log.d(TAG, "saw input EOS.");
                        sawInputEOS = true;
                    }
                    sampleSize = 0;
                }
                else {
                    presentationTimeUs = mExtractor.getSampleTime();
                }
                codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                if (!sawInputEOS) {
                    mExtractor.advance();
                }
            }
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int res = codec.dequeueOutputBuffer(info, kTimeOutUs);

        // info is created fresh each call, so the position moves only when the codec filled in a
        // positive time.
        if (info.presentationTimeUs > 0)
        {
            setCurrentPos(info.presentationTimeUs);
        }

        if(res >= 0)
        {
            int outputBufIndex = res;
            ByteBuffer buf = outputBuffers[outputBufIndex];

            ((Buffer) buf).position(info.offset);
            ((Buffer) buf).limit(info.offset + info.size);
            // The bytes are copied out so the codec buffer can be released at once while the play
            // thread still holds the data.
            byte[] data = new byte[info.size];
            buf.get(data);
            ((Buffer) buf).clear();

            // Data is played only when bMedia is set and the buffer holds bytes; otherwise it is
            // decoded and dropped.
            if(bMedia && info.size > 0 && info.presentationTimeUs >= 0)
            {
                // Waits while the written position trails this buffer by more than 200,000 us; a
                // buffer at 1,500,000 waits until 1,300,000 has been written or no Write is
                // pending.
                audioThread.wait_write_process(info.presentationTimeUs, 200 * 1000);
                audioThread.write_offer(data, info.presentationTimeUs);
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                Log.d(TAG, "BUFFER_FLAG_CODEC_CONFIG");
            }
            // false returns the buffer without rendering it to a surface.
            codec.releaseOutputBuffer(outputBufIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "saw output EOS.");
                sawOutputEOS = true;
            }
        }
        else if (res == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            Log.d(TAG, "INFO_TRY_AGAIN_LATER");
        }
        else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            // The cached array is refreshed, since later indices refer to the new set.
            outputBuffers = codec.getOutputBuffers();
            Log.d(TAG, "output buffers have changed.");
        }
        else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            MediaFormat oformat = codec.getOutputFormat();
            // mFormat still holds the previous format here, so the counts compare old against new:
            // 2 to 6 channels queues a fresh Init, while a same-count change only queues the new
            // sample rate.
            int oldChannelCount = MediaCommon.getInteger_safe(mFormat, MediaFormat.KEY_CHANNEL_COUNT);
            int newChannelCount = MediaCommon.getInteger_safe(oformat, MediaFormat.KEY_CHANNEL_COUNT);
            boolean isInitTrack = oldChannelCount == newChannelCount ? false : true;
            // Stored so that the next format change compares against this output format.
            mFormat = oformat;
            int sampleRate = MediaCommon.getInteger_safe(oformat, MediaFormat.KEY_SAMPLE_RATE);
            if(isInitTrack) {
                Log.d(TAG, "output format has changed - initAudioTrack");

                int audioFormat = MediaExtractor_Original.getAudioFormat(newChannelCount);
                audioThread.init_offer(audioFormat, sampleRate, newChannelCount);

            }
            else
			{
				audioThread.setPlaybackRate_offer(MediaCommon.getInteger_safe(oformat, MediaFormat.KEY_SAMPLE_RATE));
			}

            Log.d(TAG, "output format has changed to " + oformat);
        }

        return res;
    }

    private final long STOP_TIMEOUT = 5000;   // 5sec
    @Override
    public synchronized void decode_finish() {
        // Re-sends the stop every 100 ms and gives up after STOP_TIMEOUT; the codec is released
        // either way, even if the thread is still running.
        audioThread.thread_stop();
        long startTime = System.currentTimeMillis();
        while(audioThread.IsFinished() == false) {
            try { Thread.sleep(100); }
            catch(Exception e) {
                e.printStackTrace();
            }

            if(System.currentTimeMillis() - startTime > STOP_TIMEOUT) {
                Log.d(TAG, "stop - timeout");
                break;
            }

            audioThread.thread_stop();
        }

        if(codec != null)
        {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    @Override
    public synchronized void release() {
        // The extractor is released only after the thread and codec have been stopped.
        decode_finish();
        if(mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
    @Override
    public boolean IsDisableUserOperations() {
        // Without an extractor, user operations are reported as disabled.
        if(mExtractor != null) {
            return mExtractor.IsDisableUserOperations();
        }
        return true;
    }
}
