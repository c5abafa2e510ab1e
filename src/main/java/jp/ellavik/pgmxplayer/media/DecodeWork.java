/*
 * Carries one request for a decode worker, a Work kind together with a params object of the
 * matching nested class.
 */
package jp.ellavik.pgmxplayer.media;

public class DecodeWork {

    public static class DecodeParams{}
    public static class SeekParams{
        long pos = 0;
    }
    public static class SelectTrackParams{
        int track = 0;
        boolean isSeek = false;
        long seekPos = 0;
    }
    public enum Work{
        Decode,
        Seek,
        SelectTrack,
    }
    public Work work = null;
    public Object params = null;

    /**
     * Unchecked cast: it returns null when the kind differs or params is null, and the caller must
     * have stored the class that matches work.
     */
    private <T> T getParams(Work workParam){
        if((work==workParam)&&(params !=null)){
            return (T)params;
        }
        return null;
    }
    public DecodeParams getDecodeParams(){
        return getParams(Work.Decode);
    }
    public SeekParams getSeekParams(){
        return getParams(Work.Seek);
    }
    public SelectTrackParams getSelectTrackParams(){
        return getParams(Work.SelectTrack);
    }
}
