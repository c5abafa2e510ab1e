/*
 * Adapts the native mkvDecode demuxer to the extractor interface, using one decoder instance
 * created from a path or from a pair of existing native pointers. Selecting a track tells the
 * decoder which stream to follow, caches that stream's type and loads its first packet at once.
 * readSampleData then copies the current packet, stripping an ADTS header from AAC packets, and
 * advance pulls the next one. Two flags, bNext and bPrev, track the end of the stream; once
 * reading stops, only seekTo or selectTrack enable it again. getStreamType and getTrackFormat both
 * go through selectTrack, so querying a track changes the selected stream and its read position.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.ellavik.pgmxplayerlib.mkvDecode;
import jp.ellavik.pgmxplayerlib.mkvDecode.TMPEG_ElementaryStreamType;

public class MediaExtractor_MKV implements IMediaExtractor {
    private static final String TAG = MediaExtractor_MKV.class.toString();
    /**
     * Null until setDataSource or setDataSourcePointer runs; every method except IsValid
     * dereferences it.
     */
    private mkvDecode mkv = null;
    /**
     * False once NextPacket has returned false or readSampleData has seen the end; while false,
     * readSampleData returns -1 and advance does nothing.
     */
    private boolean bNext = true;
    /**
     * Set false by an empty read whose packet PID is 0. A later empty read with PID 0 then ends
     * the stream, unless an empty read with a nonzero PID came in between.
     */
    private boolean bPrev = true;

    private TMPEG_ElementaryStreamType streamType = TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;
    /**
     * Result of the last native seek, public for callers to inspect; seekTo resets the flags
     * whether or not the seek succeeded.
     */
    public boolean IsSeeked = false;

    @Override
    public synchronized boolean IsValid() {
        boolean retVal;
        // A missing decoder and a zero native pointer both count as invalid.
        if( mkv == null || mkv.getPointer() == 0L ) {
            retVal = false;
        }
        else {
            retVal = true;
        }
        return retVal;
    }

    public synchronized void setDataSource(String path) {
        try {
            // Errors are logged and swallowed, so callers must check IsValid afterwards.
            mkv = new mkvDecode();
            mkv.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }

    public synchronized void setDataSourcePointer(long pgmxPointer, long mkvPointer){
        try {
            mkv = new mkvDecode();
            mkv.setDataSourcePointer(pgmxPointer, mkvPointer);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }

    public long getMkvPointer(){
        return mkv.getPointer();
    }

    public synchronized void release() {
        mkv.release();
    }

    public synchronized void seekTo(long us, int seekMode) {
        IsSeeked = mkv.seekTo(us, seekMode);
        Log.d(TAG, "MediaExtractor.seekTo IsSeeked = " + IsSeeked);
        // Clearing both flags lets reading resume after the stream had ended, whatever the native
        // seek returned.
        bNext = true;
        bPrev = true;
    }

    @Override
    public synchronized TMPEG_ElementaryStreamType getStreamType(int index) {
        TMPEG_ElementaryStreamType type = TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;
        // Selecting has side effects: the decoder switches to this stream and loads its first
        // packet, so callers must select the wanted track again after querying.
        selectTrack(index);
        type = mkv.GetStreamType();
        return type;
    }

    public synchronized int getTrackCount() {
        return mkv.GetStreamCount();
    }

    public synchronized MediaFormat getTrackFormat(int index) {
        MediaFormat mMediaFormat = null;
        selectTrack(index);
        Log.d( TAG, "mkv.GetStreamType() = " + mkv.GetStreamType() );

        // selectTrack has set streamType to this track's type.
        switch (streamType) {
            case MPEG_ElementaryStreamType_MPEG4AVC: {
                int width = mkv.GetWidth();
                int height = mkv.GetHeight();

                mMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                break;
            }
            case MPEG_ElementaryStreamType_MPEGAAC: {
                // An AAC format is returned only when the decoder supplies an AudioSpecificConfig,
                // which goes into csd-0; otherwise the result is null.
                int sampleRate = mkv.GetSampleRate();
                int channelCount = mkv.GetChannelCount();

                MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);

                // the AAC format is only usable with its AudioSpecificConfig
                byte[] audio_specific_config = mkv.GetAudioSpecificConfigBytes();
                if (audio_specific_config != null) {
                    audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(audio_specific_config));
                    mMediaFormat = audioFormat;
                }

                break;
            }
            case MPEG_ElementaryStreamType_PGMX_SubPicture: {
                // Subtitle pictures get a bare format carrying only a custom MIME type and the
                // duration; any other stream type yields null.
                mMediaFormat = new MediaFormat();
                mMediaFormat.setString("mime", "subtitles/picture");

                break;
            }
        }
        
        if( mMediaFormat != null ) {
            mMediaFormat.setLong( "durationUs", mkv.GetDuration() );
        }
        
        return mMediaFormat;
    }

    public synchronized void selectTrack(int index) {
        mkv.SetStream(index);
        // Kept so readSampleData knows whether to strip ADTS headers from the selected stream.
        this.streamType = mkv.GetStreamType();
        // The flags are reset before advance so that its NextPacket call is not skipped. After
        // selectTrack the first packet is already current, and readSampleData returns it before
        // any advance.
        bNext = true;
        bPrev = true;

        // load the first packet of the selected stream
        advance();

    }

    /**
     * Unlike getTrackFormat, this and getTrackType look up a stream by index without calling
     * selectTrack, so the current stream and position stay as they are.
     */
    public synchronized String getTrackLanguage(int index) {
        return mkv.GetStreamLanguage(index);
    }

    public synchronized TMPEG_ElementaryStreamType getTrackType(int index) {
        TMPEG_ElementaryStreamType type = TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;
        type = mkv.GetStreamType(index);
        return type;
    }

    public synchronized int readSampleData(ByteBuffer buffer, int offset) {
        int ret = -1;
        // Once the stream has ended, ret stays -1 and the decoder is not touched.
        if( bNext ) {
            try {
                byte[] buf = null;
                buf = mkv.GetPacketData();
                if (buf != null) {
                    int adts_header_size = 0;
                    // ADTS frames begin with a 12-bit sync word of all ones, tested as 0xFF and
                    // then the high nibble 0xF; a packet starting FF F1 has 7 bytes dropped. The
                    // length check ensures both bytes exist.
                    if( streamType == TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_MPEGAAC && buf.length > 2 ) {
                        if( (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xF0) == 0xF0  ) {
                            // skip the ADTS header
                            adts_header_size = 7;
                        }

                    }
                    // Copies at the buffer's current position, and the limit and position calls
                    // expose only the copied bytes from index 0; offset is not used. A 100-byte
                    // ADTS packet yields 93.
                    buffer.put( buf, adts_header_size, buf.length - adts_header_size );
                    ret = buf.length - adts_header_size;
                    ((Buffer) buffer).limit(buffer.position());
                    ((Buffer) buffer).position(0);

                    if( ret == 0 ) {
                        Log.d( TAG, "readSampleData : ret == 0" );
                    }
                } else {
                    // An empty packet normally returns 0 so the caller can advance and try again.
                    // For example, an empty read with PID 0 returns 0 and sets bPrev false; the
                    // next empty read with PID 0 returns -1 and clears bNext.
                    if( !bPrev && mkv.GetPacketPID() == 0 ) {
                        ret = -1;
                        bNext = false;
                    }
                    else {
                        ret = 0;
                        bPrev = mkv.GetPacketPID() == 0 ? false : true;
                    }

                    Log.d( TAG, "readSampleData : buf==null mkv.GetPacketPID() = " + mkv.GetPacketPID() );
                }
            } catch( Exception e ) {
                // An exception leaves ret at -1 but does not clear bNext, so a later call tries
                // again.
                e.printStackTrace();
            }
        }

        if( ret < 0 ) {
            Log.d( TAG, "readSampleData : ret = " + ret );
        }
        return ret;
    }

    @Override
    public synchronized long getSampleTime() {
        return mkv.GetSampleTime();
    }

    public synchronized long getOriginTime(){
        return  mkv.GetOriginTime();
    }

    @Override
    public synchronized void advance() {
        if( bNext ) {
            // NextPacket's result becomes bNext, so its first false return stops all advancing
            // until seekTo or selectTrack.
            bNext = mkv.NextPacket();
        }
    }

    public synchronized int getAudioFormat() {
        return mkv.getAudioFormat();
    }

    @Override
    public synchronized float getVideoAspectRatio() {
        return mkv.getVideoAspectRatio();
    }

    @Override
    public synchronized boolean IsDisableUserOperations() {
        return mkv.IsDisableUserOperations();
    }

    public synchronized int GetDefaultVideoTrackIndex() {
        return mkv.GetDefaultVideoTrackIndex();
    }

    public synchronized int GetDefaultAudioTrackIndex() {
        return mkv.GetDefaultAudioTrackIndex();
    }

    public synchronized int GetDefaultSubtitleTrackIndex() {
        return mkv.GetDefaultSubtitleTrackIndex();
    }

    /**
     * Tells callers whether the end-of-stream state has been reached.
     */
    public synchronized boolean IsNextPacket(){
        return bNext;
    }

}
