/*
 * Static helpers: one clones a pgmxNavigator by opening the path anew and resuming it from the
 * resume state of the navigator at the given native pointer, and the rest read MediaFormat keys
 * and return null or 0 instead of throwing.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.MediaFormat;

import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class MediaCommon {
    private static final String TAG = MediaCommon.class.toString();

    /**
     * Returns null for a null path, a failed Resume or an exception, releasing the new instance in
     * those cases; the wrapper around the existing pointer is not released here.
     */
    public static pgmxNavigator copyNavigatorInstance(String path, long pointer){
        pgmxNavigator instance = null;
        pgmxNavigator parent = null;

        if(path!=null) {
            try {
                instance = new pgmxNavigator();
                instance.setDataSource(path);

                parent = new pgmxNavigator();
                parent.setPointer(pointer);
                if (!instance.Resume(parent.CreateResumeStateInfo())) {
                    instance.release();
                    instance = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(instance!=null) instance.release();
                instance = null;
            }
        }
        return instance;
    }

    public static String getString_safe(MediaFormat format, String key){
        String rc = null;
        try{
            rc = format.getString(key);
        } catch (Exception e) {
        }
        return rc;
    }
    /**
     * A missing key and a stored 0 both return 0.
     */
    public static long getLong_safe(MediaFormat format, String key){
        long rc = 0;
        try{
            rc = format.getLong(key);
        } catch (Exception e) {
        }
        return rc;
    }
    /**
     * As with getLong_safe, 0 also stands for a missing or unreadable key.
     */
    public static int getInteger_safe(MediaFormat format, String key){
        int rc = 0;
        try{
            rc = format.getInteger(key);
        } catch (Exception e) {
        }
        return rc;
    }
}
