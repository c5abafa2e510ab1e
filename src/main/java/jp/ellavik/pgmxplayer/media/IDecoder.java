/*
 * Common contract for decoders: a caller calls decode repeatedly against a MediaClock, repositions
 * with seekTo or selectTrack, and ends with decode_finish or release.
 */
package jp.ellavik.pgmxplayer.media;

public interface IDecoder {
    int decode(boolean render, MediaClock clock);
    void decode_loop_func(long pos);
    void decode_finish();
    boolean selectTrack(int track);
    boolean canDecodeNext(long meta_max);
    boolean isFirstDecode();
    long getCurrentPos();
    long getDuration();
    void seekTo(long pos);
    boolean IsOutputEOS();
    void release();
    int getCurrentTrack();

	boolean IsValid();
	boolean IsDisableUserOperations();
}
