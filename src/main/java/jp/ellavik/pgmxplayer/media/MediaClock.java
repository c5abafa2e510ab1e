/*
 * Playback clock built on System.nanoTime, where startTime is the nanoTime that stands for
 * position zero. The position is the current time minus startTime, or pauseTime minus startTime
 * while paused. The clock starts paused at position 0. It implements MediaController's player
 * control so a controller can show and seek it, and a positive duration caps the reported
 * position.
 */
package jp.ellavik.pgmxplayer.media;

import android.widget.MediaController;

public class MediaClock implements MediaController.MediaPlayerControl {
    private static final String TAG = MediaClock.class.toString();
    long startTime = 0;
    long pauseTime = 0;
    boolean bPause = true;
    long duration = 0;

    synchronized public void setDuration(int duration_mil){
        // The long cast keeps the product from overflowing int: 90,000 ms becomes 90,000,000,000
        // ns.
        duration = duration_mil*(long)(1000*1000); // milli to nano
    }

    @Override
    synchronized public boolean isPlaying(){
        return !bPause;
    }

    @Override
    synchronized public void pause() {
        if(!bPause){
            pauseTime = System.nanoTime();
            bPause = true;
        }
    }

    @Override
    synchronized public int getDuration() {
        return (int)(duration / 1000 / 1000);
    }

    @Override
    synchronized public int getCurrentPosition() {
        // While paused the position stays at pauseTime.
        long curNanoTime = bPause? pauseTime: System.nanoTime();
        long dif = curNanoTime - startTime;
        if(duration>0) dif = Math.min(dif, duration);
        return (int)(dif/1000/1000);
    }
    synchronized public long getCurrentPositionNano() {
        long curNanoTime = bPause? pauseTime: System.nanoTime();
        long dif = curNanoTime - startTime;
        if(duration>0) dif = Math.min(dif, duration);
        return (dif);
    }
    @Override
    synchronized public void seekTo(int pos) {
        long ptime = ((long)pos)*1000*1000;
        // startTime is shifted so that the position reads pos; when paused, pauseTime moves too,
        // so a seek to 3000 ms while paused reads 3000 ms.
        startTime = System.nanoTime() - ptime;
        if(bPause) pauseTime = startTime + ptime;
    }
    synchronized public void seekTo_nano(long pos_nanotime) {
        startTime = System.nanoTime() - pos_nanotime;
        if(bPause) pauseTime = startTime + pos_nanotime;
    }

    @Override
    synchronized public void start() {
        if(bPause){
            // pauseTime minus startTime is the paused position, and startTime is rebased so
            // counting resumes from it; from the initial state this gives position 0.
            startTime = System.nanoTime() - (pauseTime - startTime);
            pauseTime = 0;
            bPause = false;
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

}
