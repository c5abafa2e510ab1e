/*
 * Keeps the state needed to show a navigator's menu page: the navigator, the menu size and page
 * info, and the resume bytes, pending action and repeat count that must survive an Android
 * instance save. init_background builds a navigator from a path only when none is held. It resumes
 * the navigator from resume_info, replays the pending action count times, stores the new resume
 * state and clears the pending action. It then reads the size and page info only if the navigator
 * is showing a menu page. onCreate and onSaveInstanceState carry page, resume_info, actionSummary
 * and count through a Bundle, with the bytes kept as Base64 text. onDestroy releases the navigator
 * and ends the initialized state that copyNavigatorInstance needs.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import jp.ellavik.pgmxplayer.media.MediaClock;
import jp.ellavik.pgmxplayer.media.MediaCommon;
import jp.ellavik.pgmxplayerlib.MenuPageInfo;
import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class PlayMenuParams {
    private static final String TAG = PlayMenuParams.class.toString();

    /**
     * Source of the playback position that getCurrentPosition returns.
     */
    public MediaClock clock = new MediaClock();
    /**
     * Menu width and height, copied from the navigator by init_background only when it is showing
     * a menu page.
     */
    public int SrcWidth;
    public int SrcHeight;
    public pgmxNavigator navigator = null;
    public String path = null;
    public MenuPageInfo menuPageInfo = null;

    /**
     * Only saved and restored under the key "page"; no shown code here reads it.
     */
    public int page = 0;
    /**
     * Navigator state passed to Resume before the actions are replayed, then replaced by the state
     * read after the replay; kept in the Bundle as a Base64 string.
     */
    public byte[] resume_info = null;


    /**
     * Set true only by a successful init_background, which also guarantees navigator is non-null;
     * cleared by onDestroy.
     */
    private boolean bInit = false;

    /**
     * Pending menu action and how many times to replay it on the next navigator that
     * init_background builds; both are reset once the replay is done.
     */
    public pgmxNavigator.EPGMXNavigationMenuObjectActionSummary actionSummary = null;
    public int count = 0;

    public PlayMenuParams() {
    }

    public boolean IsInit(){ return bInit; }

    public String getPath() {
        return path;
    }

    /**
     * Returns true only when a navigator exists and is on a menu page; false on a build failure, a
     * null navigator or any other status.
     */
    public boolean init_background(Context context, String path) {

        synchronized (this) {

            Log.d(TAG, "PlayMenuParams.init_background called");

            // A navigator that is already held is reused, and only its status is checked below.
            if (navigator == null) {

                pgmxNavigator n = null;
                try {
                    n = Common.createCurrentNavigatorInstance(context, path);
                    if (n != null) {

                        // Resuming comes before the replay so the replayed actions apply on top of
                        // the saved state. For example, with count 2 the action is sent twice, and
                        // CreateResumeStateInfo then captures the result.
                        n.Resume(resume_info);

                        for (int i = 0; i < count; i++) {
                            n.SendOperationActionSummary(actionSummary);
                        }

                        byte[] rinfo = n.CreateResumeStateInfo();

                        // The outer block already holds this lock, and Java monitors are
                        // reentrant, so this block does not wait. Clearing the action and count
                        // means a later save records nothing pending, so the same actions are not
                        // replayed on the next build.
                        synchronized (this) {
                            navigator = n;
                            this.path = path;
                            resume_info = rinfo;
                            actionSummary = null;
                            count = 0;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // The navigator built here is not kept, so it is released.
                    if (n != null) {
                        n.release();
                    }
                    return false;
                }
            }

            if (navigator != null) {
                if (navigator.getCurrentStatus() == pgmxNavigator.EPGMXNavigationStatus.PGMXNavigationStatus_ShowMenuPage) {
                    SrcWidth = navigator.GetMenuWidth();
                    SrcHeight = navigator.GetMenuHeight();
                    menuPageInfo = navigator.GetCurrentMenuPageInfo();
                    // Without page info from the navigator, a default with zero duration, no loop
                    // and highlight start 0 is used, so callers always get a non-null menuPageInfo
                    // after init.
                    if (menuPageInfo == null) {
                        menuPageInfo = new MenuPageInfo();
                        menuPageInfo.duration = 0;
                        menuPageInfo.isLoop = false;
                        menuPageInfo.highlightStartTime = 0;
                    }
                    bInit = true;
                } else {
                    Log.d(TAG, "navigator.getCurrentStatus() != EPGMXNavigationStatus.PGMXNavigationStatus_ShowMenuPage");
                    return false;
                }
            } else {
                Log.d(TAG, "navigator.getCurrentStatus() != EPGMXNavigationStatus.PGMXNavigationStatus_ShowMenuPage");
                return false;
            }

            Log.d(TAG, "PlayMenuParams.init_background end");

            return true;
        }
    }

    public synchronized void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page", 0);

            resume_info = GetByteArray(savedInstanceState, "resume_info");

            // The action is stored as its int value; a missing key gives 0, the same value
            // onSaveInstanceState writes when no action is pending. A missing count gives 0, so
            // nothing is replayed.
            actionSummary = pgmxNavigator.EPGMXNavigationMenuObjectActionSummary.valueOf(savedInstanceState.getInt("actionSummary", 0));
            count = savedInstanceState.getInt("count");

        }
    }

    public synchronized void onSaveInstanceState(Bundle outState) {

        Log.d(TAG, "PlayMenuParams.onSaveInstanceState called");

        if (outState != null) {

            PutByteArray(outState, "resume_info", resume_info);
            Log.d(TAG, "PlayMenuParams.onSaveInstanceState called 1");

            // A null action is saved as 0.
            outState.putInt("actionSummary", actionSummary != null ? actionSummary.getIntValue() : 0);
            Log.d(TAG, "PlayMenuParams.onSaveInstanceState called 2");

            outState.putInt("count", count);
            Log.d(TAG, "PlayMenuParams.onSaveInstanceState called 3");

            outState.putInt("page", page);
        }

        Log.d(TAG, "PlayMenuParams.onSaveInstanceState end");


        return;
    }

    /**
     * Decodes the Base64 string saved under key; a missing key or a saved null gives null,
     * matching PutByteArray writing null for a null array.
     */
    static public byte[] GetByteArray(Bundle savedInstanceState,String key)
    {
        String base64str = savedInstanceState.getString(key);
        byte[] resume_info = null;
        if(base64str != null) {
                resume_info = android.util.Base64.decode(base64str, android.util.Base64.DEFAULT);
        }
        return resume_info;
    }

    /**
     * Stores the array as Base64 text, or null for a null array; an exception is printed and the
     * key may be left unset.
     */
    static public void PutByteArray(Bundle outState,String key,byte[] outByteArray) {
        try {
            String base64str = outByteArray == null ? null : android.util.Base64.encodeToString(outByteArray, android.util.Base64.DEFAULT);
            outState.putString(key, base64str);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * After this, IsInit is false, so copyNavigatorInstance returns null until init_background
     * succeeds again.
     */
    public synchronized void onDestroy() {
        Log.d(TAG, "PlayMenuParams.onDestroy called");
        if (navigator != null) {
            navigator.release();
            navigator = null;
        }
        bInit = false;
        Log.d(TAG, "PlayMenuParams.onDestroy end");
    }

    public int getCurrentPosition(){
        return clock.getCurrentPosition();
    }

    /**
     * Returns null unless init succeeded and the navigator is still valid. Otherwise the copy is
     * built from the stored path and the held navigator's native pointer.
     */
    public synchronized pgmxNavigator copyNavigatorInstance(Context context) {

        pgmxNavigator n = null;
        if (IsInit() && navigator.isValid()) {
            n = MediaCommon.copyNavigatorInstance(path, navigator.getPointer());
        }
        return n;
    }

}
