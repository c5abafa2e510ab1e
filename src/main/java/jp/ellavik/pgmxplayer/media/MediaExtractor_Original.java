/*
 * Wraps Android's MediaExtractor behind the same extractor interface, passing track selection,
 * reading, seeking and timing calls straight through. It records whether setDataSource succeeded
 * and keeps the format of the last selected track, so the channel count can be turned into an
 * AudioFormat channel mask. It also maps each track's MIME type onto the mkvDecode stream type
 * enum; aspect ratio and the user-operations flag are fixed values.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import jp.ellavik.pgmxplayerlib.mkvDecode;

public class MediaExtractor_Original implements IMediaExtractor {
    private static final String TAG = MediaExtractor_Original.class.toString();
    /**
     * Created with the object; after release, further calls into it are invalid.
     */
    private MediaExtractor mExtractor = new MediaExtractor();
    /**
     * Null until selectTrack runs; getAudioFormat reads the channel count from it.
     */
    private MediaFormat selectedFormat = null;
    /**
     * Becomes true only when setDataSource returns without throwing.
     */
    private boolean bValid = false;

    public synchronized boolean IsValid(){
        return bValid;
    }

    public synchronized void setDataSource(String path) {
        try {
            mExtractor.setDataSource(path);
            bValid = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setDataSourcePointer(long pPointer){

    }

    public synchronized void release() {
        mExtractor.release();
    }

    public synchronized void seekTo(long us, int seekMode) {
        mExtractor.seekTo(us, seekMode);
    }

    @Override
    public synchronized mkvDecode.TMPEG_ElementaryStreamType getStreamType(int index) {
        mkvDecode.TMPEG_ElementaryStreamType type = mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;
        // The mapping uses only the MIME prefix: any audio track reports the AAC type and any
        // video track the AVC type, whatever the actual codec; other or missing MIME types stay
        // Unknown.
        MediaFormat format = getTrackFormat(index);
        if (null != format) {
            String mime = MediaCommon.getString_safe(format, MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                type = mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_MPEGAAC;
            } else if (mime != null && mime.startsWith("video/")) {
                type = mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_MPEG4AVC;
            }
        }

        return type;
    }

    @Override
    public synchronized int getTrackCount() {
        return mExtractor.getTrackCount();
    }

    @Override
    public synchronized MediaFormat getTrackFormat(int index) {
        return mExtractor.getTrackFormat(index);
    }

    @Override
    public synchronized void selectTrack(int index) {
        mExtractor.selectTrack(index);
        // Cached so that getAudioFormat describes the selected track, not whichever track was last
        // queried.
        selectedFormat = mExtractor.getTrackFormat(index);
    }

    @Override
    public synchronized int readSampleData(ByteBuffer buffer, int offset) {
        // Returns the sample size, or -1 at end of stream, as MediaExtractor does.
        return mExtractor.readSampleData(buffer, offset);
    }

    @Override
    public synchronized long getSampleTime() {
        return mExtractor.getSampleTime();
    }

    @Override
    public synchronized void advance() {
        mExtractor.advance();
    }

    @Override
    public synchronized int getAudioFormat() {
        // Needs selectTrack first; the channel count then goes through the static mapping below.
        int channelCount = MediaCommon.getInteger_safe(selectedFormat, MediaFormat.KEY_CHANNEL_COUNT);
        return getAudioFormat(channelCount);
    }

    @Override
    public synchronized float getVideoAspectRatio() {
        // Fixed square ratio; no aspect information is read from the track format.
        return 1.0f;
    }

    @Override
    public synchronized boolean IsDisableUserOperations() {
        return true;
    }

    /**
     * Maps a channel count to an output mask: 1 is mono, 2 stereo, 3 adds front center, and 4 adds
     * back center. 5 replaces back center with back left and right, 6 adds LFE for 5.1, and 8 adds
     * front left and right of center for 7.1.
     */
    public static int getAudioFormat(int channelCount) {
        int audioFormat;
        switch(channelCount) {
            case 1: {
                audioFormat = AudioFormat.CHANNEL_OUT_MONO;
                break;
            }
            case 2: {
                audioFormat = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            }
            case 3: {
                audioFormat = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            }
            case 4: {
                audioFormat = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            }
            case 5: {
                audioFormat = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            }
            case 6: {
                audioFormat = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            }
            case 8: {
                audioFormat = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
                break;
            }
            // Any other count, including 0 and 7, yields AudioFormat.CHANNEL_IN_DEFAULT.
            default: {
                audioFormat = AudioFormat.CHANNEL_IN_DEFAULT;
                break;
            }
        }

        return audioFormat;
    }
}
