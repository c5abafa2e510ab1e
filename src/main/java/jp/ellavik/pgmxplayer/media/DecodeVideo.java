/*
 * Decodes the video track of an MKV source with MediaCodec and draws frames to the Surface of a
 * SurfaceHolder. The steps run in order: init builds the extractor, readMediaFormat picks the
 * first video track, and prepare builds or rebuilds the codec on the current surface. After that,
 * decode is called again and again, feeding one sample and draining one output buffer per call.
 * When asked to, decode sleeps until the MediaClock reaches the frame's time before Render
 * releases the buffer to the screen. Most methods are synchronized on the instance and share
 * codec, surface, currentPos and the two end-of-stream flags.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DecodeVideo implements IDecoder{
    private static final String TAG = DecodeVideo.class.toString();
    /**
     * Null until init and again after release.
     */
    private MediaExtractor_MKV mExtractor = null;
    private MediaFormat mFormat = null;
    private MediaCodec codec = null;
    private SurfaceHolder surfaceHolder = null;
    private Surface surface = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * Set false when decode dequeues an output buffer and back to true once Render releases it, so
     * Render releases each dequeued index only once and otherwise does nothing.
     */
    private boolean bReleaseOutputBuffer = true;

    private boolean sawInputEOS = false;
    private boolean sawOutputEOS = false;

    /**
     * Milliseconds, because readMediaFormat divides KEY_DURATION by 1000.
     */
    private long duration = 0;
    /**
     * Microseconds, taken from the codec's presentationTimeUs or from the value passed to seekTo;
     * decode multiplies it by 1000 to compare it with the clock's nanoseconds.
     */
    private long currentPos = 0;
    private int currentTrack = 0;

    private int width = 0;
    private int height = 0;

    /**
     * Set by Render once a buffer is released while currentPos is not negative, and cleared only
     * by clearFirstDecodeFlag.
     */
    private boolean bFirstDecode = false;

    /**
     * Called from Render after each output buffer is released, with the position of that buffer.
     */
    public interface OnRenderEndListener{
        public void onRenderEnd(long pos);
    }
    private OnRenderEndListener renderEndListener = null;
    public void setOnRenderEndListener(OnRenderEndListener listener){
        renderEndListener = listener;
    }

    @Override
    synchronized public boolean IsValid() {
        return (mExtractor != null) && mExtractor.IsValid();
    }

    synchronized public boolean IsVideoExists() {
        return IsValid() && (codec != null);
    }
    synchronized public boolean IsPrepare(){
        return IsValid() && (codec != null);
    }
    synchronized public boolean IsSeeked(){
        return (mExtractor != null) && mExtractor.IsSeeked;
    }
    public long getMkvPointer() {
        return mExtractor.getMkvPointer();
    }

    private void initExtractor(){
        mExtractor = new MediaExtractor_MKV();
    }
    /**
     * Exceptions from the extractor are only logged, so success is judged by IsValid alone.
     */
    synchronized public boolean init(String inFilePath){
        try {
            initExtractor();
            mExtractor.setDataSource(inFilePath);
        }catch (Exception e){
            e.printStackTrace();
        }
        return IsValid();
    }
    synchronized public boolean init(long pgmxPointer, long mkvPointer){
        try {
            initExtractor();
            mExtractor.setDataSourcePointer(pgmxPointer, mkvPointer);
        }catch (Exception e){
            e.printStackTrace();
        }
        return IsValid();
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    @Override
    public long getCurrentPos() {
        return currentPos;
    }
    synchronized private void setCurrentPos(long pos){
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

    synchronized public int getWidth() {
        // Stored width scaled by the extractor's aspect ratio: for example, width 720 with a ratio
        // of 1.5 gives 1080, truncated toward zero.
        return (int)(width * mExtractor.getVideoAspectRatio());
    }

    synchronized public int getHeight() {
        return height;
    }

    @Override
    synchronized public void seekTo(long pos) {
        if(mExtractor!=null){
            Log.d(TAG, "seekTo : pos = " + pos);
            prepare(surfaceHolder);
            mExtractor.seekTo(pos, 1);
            currentPos = pos;
            sawInputEOS = false;
            sawOutputEOS = false;
        }
    }

    synchronized public boolean readMediaFormat(){
        Log.d(TAG, "DecodeVideo.readMediaFormat called");
        // Cleared first so that a source with no video track leaves the method returning false.
        mFormat = null;
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            // getString_safe returns null when the key is missing; such a track is skipped.
            String mime = MediaCommon.getString_safe(format, MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                mFormat = format;
                mExtractor.selectTrack(i);
                break;
            }
        }
        if(mFormat == null){
            return false;
        }
        Log.d(TAG, "DecodeVideo:readMediaFormat : format = " + mFormat);
        // Calc video duration
        duration = MediaCommon.getLong_safe(mFormat, MediaFormat.KEY_DURATION) / 1000;
        // Unlike duration, these reads are not guarded, so a format without width or height throws
        // to the caller.
        width = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        Log.d(TAG, "width = " + width + ", height = " + height);
        return true;
    }
    /**
     * Any existing codec is torn down first, and the format is read on first use. A codec is built
     * only when the holder is not mid-creation and its surface is valid. The result is false only
     * when no video track exists; true does not mean a codec was built, which IsPrepare checks.
     */
    synchronized public boolean prepare(SurfaceHolder surfHolder) {
        Log.d(TAG, "DecodeVideo.prepare called");
        if(codec!=null){
            try {
                codec.stop();
            }catch (Exception e){
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }

        if((mFormat==null)&&(!readMediaFormat()))return false;
        try {
            this.surfaceHolder = surfHolder;
            if(surfaceHolder != null) {
                Log.d(TAG, "DecodeVideo.prepare synchronized (surfaceHolder) start");
                // Holding the holder's lock keeps the surface check and codec configuration
                // together.
                synchronized (surfaceHolder) {
                    surface = null;
                    if (!surfaceHolder.isCreating()) {
                        surface = surfaceHolder.getSurface();
                    }
                    if ((surface != null) && surface.isValid()) {
                        String mime = mFormat.getString(MediaFormat.KEY_MIME);
                        codec = MediaCodec.createDecoderByType(mime);
                        Log.d(TAG, "DecodeVideo.prepare configure before mime =" + mime);
                        codec.configure(mFormat, surface, null, 0);
                        Log.d(TAG, "DecodeVideo.prepare configure after");
                        codec.start();
                        Log.d(TAG, "DecodeVideo.prepare start after");
                        // decode indexes these cached arrays by the indices the codec hands out.
                        inputBuffers = codec.getInputBuffers();
                        outputBuffers = codec.getOutputBuffers();
                    }
                }   // synchronized (surfaceHolder) end
                Log.d(TAG, "DecodeVideo.prepare synchronized (surfaceHolder) end");
            }
        }catch (Exception e){
            e.printStackTrace();
            this.surfaceHolder = null;
            mFormat = null;
            if(codec!=null){
                try {
                    codec.stop();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                codec.release();
                codec = null;
            }
        }
        // The flags are reset whether or not a codec was built.
        sawInputEOS = false;
        sawOutputEOS = false;

        Log.d(TAG, "DecodeVideo.prepare end");
        return true;
    }
    @Override
    synchronized public boolean selectTrack(int trackIndex) {
        return prepare(surfaceHolder);
    }

    synchronized public boolean IsSameSurface(SurfaceHolder surfHolder){
        // Holders and surfaces are compared by hashCode, and a missing surface on either side
        // counts as different.
        if( (surfHolder!=null)&&(surfaceHolder!=null)&&
                (surfaceHolder.hashCode()==surfHolder.hashCode())&&
                (surface!=null)&&(surfHolder.getSurface()!=null)&&
                (surface.hashCode()==surfHolder.getSurface().hashCode()) ) {
            return true;
        }
        return false;
    }

    synchronized public boolean changeSurface(SurfaceHolder surfHolder){
        if(!IsSameSurface(surfHolder)) {
            Log.d(TAG, "DecodeVideo.changeSurface IsSameSurface = false");
            surfaceHolder = surfHolder;
            surface = null;
            return prepare(surfaceHolder);
        }
        Log.d(TAG, "DecodeVideo.changeSurface IsSameSurface = true");
        return true;
    }
    @Override
    synchronized public boolean canDecodeNext(long meta_max){
        // A meta_max of zero or less means no limit: with currentPos 5,000,000 and meta_max
        // 4,000,000 the result is false.
        return (codec!=null)&&( (meta_max<=0)||(currentPos<=meta_max) );
    }
    @Override
    synchronized public int decode(boolean bSleep, MediaClock clock) {
        // Returns the output buffer index or a negative MediaCodec info code; the -1 for a missing
        // codec equals MediaCodec.INFO_TRY_AGAIN_LATER.
        if (codec == null)return -1;
        Surface s = null;
        if(surfaceHolder!=null){
            s = surfaceHolder.getSurface();
        }else s = surface;
        // If the holder now hands out a different Surface object, the codec is rebuilt for it.
        if(surface != s){
            Log.d(TAG, "decode-surface_change");
            prepare(surfaceHolder);
        }
        // prepare may have left codec null, so a local copy is checked before use.
        MediaCodec codec_tmp = codec;
        if (codec_tmp == null){
            Log.d(TAG, "DecodeVideo.decode : codec = null 2");
            return -1;
        }

        int InputBufferIndex =0;
        int chunkSize =0;
        // Decode Start
        if (!sawInputEOS && ((InputBufferIndex = codec_tmp.dequeueInputBuffer(5000))>=0)){
            ByteBuffer buffer = inputBuffers [ InputBufferIndex ];
            chunkSize = mExtractor.readSampleData(buffer, 0);
            // Resets position and limit; the codec reads by the offset and size given to
            // queueInputBuffer.
            buffer.clear();
            long presentationTimeUs = 0;
            if (chunkSize < 0) {
                // Only -1 marks end of stream; other negative results queue an empty buffer at
                // time 0 without the flag.
                if(chunkSize == -1) {
                    Log.d(TAG, "saw input EOS.");
                    sawInputEOS = true;
                }
                chunkSize = 0;
            } else {
                presentationTimeUs = mExtractor.getSampleTime();
            }
            codec.queueInputBuffer(InputBufferIndex, 0, chunkSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            // Advance Index
            if(!sawInputEOS)mExtractor.advance();
        }
        // Decode Output
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Waits up to 5000 µs for decoded output.
        int OutputBufferIndex = codec.dequeueOutputBuffer(info, 5000);
        if(info.presentationTimeUs>0)setCurrentPos(info.presentationTimeUs);
        if(OutputBufferIndex>=0){
            bReleaseOutputBuffer = false;
            setCurrentPos(info.presentationTimeUs);

            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
	            Log.d(TAG, "BUFFER_FLAG_CODEC_CONFIG");
                Log.d(TAG, "info.offset = " + info.offset);
                Log.d(TAG, "info.presentationTimeUs = " + info.presentationTimeUs);
                Log.d(TAG, "info.size = " + info.size);
                Log.d(TAG, "info.flags = " + info.flags);
            }
            // Pacing happens only when asked for and when a sample was fed in this same call.
            if(bSleep&&(chunkSize>0)&&(currentPos>=0)) {
                // 指定時間まで待つ
                long waitNano = (currentPos*1000) + (-clock.getCurrentPositionNano());
                // Late frames, and waits of one second or more, are not slept on; the frame is
                // rendered at once.
                if((0)<waitNano&&(waitNano<1000*1000*1000)) {
                    try {
                        Thread.sleep(waitNano/1000/1000, (int) (waitNano % (1000 * 1000)));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Render(true,OutputBufferIndex);
            } else {
                // Releasing with false drops the frame without drawing it.
                Render(false, OutputBufferIndex);
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "saw output EOS.");
                sawOutputEOS = true;
            }
        }
        else if (OutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // With the array-based buffer API, the cached output array must be refetched after
            // this code.
            outputBuffers = codec.getOutputBuffers();
            Log.d(TAG, "output buffers have changed.");
        }
        else if (OutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat oformat = codec.getOutputFormat();
            Log.d(TAG, "output format has changed to " + oformat);
        }
        return OutputBufferIndex;
    }
    /**
     * A true bRender draws the buffer to the configured surface, and false discards it.
     */
    synchronized public void Render(boolean bRender, int OutputBufferIndex){
        if(!bReleaseOutputBuffer && codec != null) {
            try {
                codec.releaseOutputBuffer(OutputBufferIndex, bRender);
                if (currentPos >= 0) {
                    bFirstDecode = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bReleaseOutputBuffer = true;
            // The listener is called even if the release threw.
            if(renderEndListener!=null){
                renderEndListener.onRenderEnd(currentPos);
            }
        }
    }
    @Override
    synchronized public void decode_loop_func(long pos) {

    }
    @Override
    synchronized public void decode_finish() {
        // Only the codec is released; the extractor and format stay, so prepare can rebuild.
        if(codec!=null) {
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec.release();
        }
        codec = null;
    }
    @Override
    synchronized public void release() {
        decode_finish();
        if(mExtractor!=null){
            mExtractor.release();
            mExtractor = null;
        }
        mFormat = null;
    }

    @Override
    public boolean isFirstDecode() {
        return bFirstDecode;
    }

    synchronized public void clearFirstDecodeFlag(){
        bFirstDecode = false;
    }

	@Override
	public boolean IsDisableUserOperations() {
        // With no extractor, user operations are reported as disabled.
        if(mExtractor!=null) return mExtractor.IsDisableUserOperations();
        return true;
	}
}
