/*
 * Describes one queued command for AudioPlayThread: its kind in work and a matching parameter
 * object in params, which callers set together.
 */
package jp.ellavik.pgmxplayer.media;

public class AudioPlayWork {

    public static enum Work {
        Write,
        Init,
        SetPlaybackRate
    }

    public Work work = null;

    public Object params = null;

    /**
     * Returns params cast to the requested type only when work equals the expected kind and params
     * is set, else null; the cast is unchecked, so a params object of the wrong class fails at the
     * caller's assignment.
     */
    private <T> T getParams(Work _work) {
        return ((work == _work) && (params != null)) ? (T) params : null;
    }

    public InitParams getInitParams() { return getParams(Work.Init); }
    public WriteParams getWriteParams() { return getParams(Work.Write); }
    public SetPlaybackRateParams getSetPlaybackRateParams() { return getParams(Work.SetPlaybackRate); }

    static public class InitParams {
        public int audioFormat = 0;
        public int sampleRate = 0;
        public int channelCount = 0;
    }

    static public class WriteParams {
        public byte[] data = null;
        public long pos = 0;
    }

    static public class SetPlaybackRateParams {
        public int sampleRate = 0;
    }
}
