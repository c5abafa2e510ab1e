/*
 * Runs one IDecoder on a background task as a loop that takes queued work items (decode, seek,
 * select track) and, after each item, lets the decoder draw for the current clock time. The public
 * seekTo, selectTrack, decode_start, pause, restart and doFirstDecodeIgnorePause methods only set
 * flags and queue work, so callers do not wait on decoding; the loop does the work on its own
 * thread. The queue holds at most one item of each kind. A Decode item queues itself again after
 * each pass until the decoder reports output EOS, which keeps decoding going without a separate
 * timer. thread_start must run before any queued work is handled, and thread_stop ends the loop at
 * its next check without waiting for it.
 */
package jp.ellavik.pgmxplayer.media;

import android.util.Log;

import java.util.LinkedList;

/**
 * デコードスレッドを制御する
 */
public class DecodeThread {
    /**
     * Track value meaning no track; a Decode item then only logs and does not queue itself again.
     */
    public static final int NO_SELECT_TRACK = -1;
    /**
     * Seek position meaning the clock's current time, used instead of a fixed µs value.
     */
    public static final int SEEK_TO_CLOCK_POS = -1;

    private static final String TAG = DecodeThread.class.toString();
    private IDecoder decoder = null;
    /**
     * Non-null while the work loop runs; work_finish sets it back to null when the loop exits,
     * which lets thread_start create a new one.
     */
    private AsyncTask<Void, Void, Void> task = null;
    private MediaClock clock = null;

    // スレッド状態
    private boolean bDecodeStart = false; // デコード開始フラグ
    private boolean bPause = false; // 休止フラグ
    /**
     * Checked at the top of each loop pass, so a stop that arrives during a sleep takes effect
     * when the sleep ends.
     */
    private boolean bStop = false; // 終了フラグ
    /**
     * The track the loop has actually applied, updated only when a SelectTrack item runs;
     * next_select_track_index holds the track requested.
     */
    private int current_track_index = NO_SELECT_TRACK; // 現在選択中のトラック

    private int next_select_track_index = NO_SELECT_TRACK; // 選択予定のトラック
    /**
     * True only while the loop is blocked inside thread_wait.
     */
    private boolean bPauseThread = false;
    /**
     * Set by doFirstDecodeIgnorePause so the loop keeps decoding while paused; cleared once
     * decoder.isFirstDecode reports that a caption has been drawn.
     */
    private boolean doFirstDecode = false;

    /**
     * Pending work, taken from the head by the loop; callers add items from other threads, so
     * every access goes through the synchronized works_ helpers.
     */
    private LinkedList<DecodeWork> works = new LinkedList<>();

    //region decoder_event_listener
    /**
     * デコード完了通知
     */
    public interface OnDecodeFinishedListener{
        void onFinished();
    }
    private OnDecodeFinishedListener decodeFinishedListener = null;

    /**
     * デコード準備が整った通知
     */
    public interface OnDecodeStartedListener{
        void onDecodeStarted();
    }
    private OnDecodeStartedListener decodeStartedListener = null;
    //endregion

    //region works_xxx
    /**
     * ワーク内容を追加
     * @param work  追加するワーク
     * @return  追加できたか
     */
    private synchronized boolean works_offer(DecodeWork work){
        // 同名のワークがある場合は入れ替える
        for(int i = 0; i < works.size(); i++){
            // Items are matched by kind, so a new item replaces an older pending one of the same
            // kind and moves to the tail; e.g. the queue [Decode, Seek(1s)] plus Seek(5s) becomes
            // [Decode, Seek(5s)].
            if(works.get(i).work == work.work){
                works.remove(i);
                break;
            }
        }
        return works.offer(work);
    }

    /**
     * ワーク内容を取得・削除
     * @return  ワーク１件
     */
    private synchronized DecodeWork works_peek(){
        return works.peek();
    }
    private synchronized DecodeWork works_poll(){
        return works.poll();
    }

    /**
     * ワーク内容件数を取得
     * @return  ワーク内容件数
     */
    private synchronized int works_size(){
        return works.size();
    }
    //endregion

    //region setOnxxxListener
    public void setOnDecodeFinishedListener(OnDecodeFinishedListener listener){ decodeFinishedListener = listener; }
    public void setOnDecodeStartedListener(OnDecodeStartedListener listener){ decodeStartedListener = listener; }
    //endregion

    public DecodeThread(IDecoder decoder, MediaClock clock){
        super();
        this.decoder = decoder;
        this.clock = clock;
    }

    private long getCurrentPos(){
        // The clock gives nanoseconds, which are divided to microseconds to match the decoder;
        // e.g. 2,500,000,000 ns gives 2,500,000 µs. Without a clock, the decoder's last sample
        // time is used.
        return this.clock != null ? this.clock.getCurrentPositionNano() / 1000 : this.decoder.getCurrentPos();
    }

    /**
     * 休止状態であるか判定
     * @return  true = 休止中
     */
    public boolean isPause(){
        // A loop that was never started or has finished counts as paused.
        return this.task == null || this.bPauseThread;
    }

    /**
     * 休止状態であるか判定(スレッド停止)
     * @return  true = 休止中
     */
    public synchronized boolean isPauseThread(){
        return this.bPauseThread;
    }

    /**
     * デコードスレッドの動作
     */
    private void work(){
        Log.d(TAG, this.decoder.getClass().getName() + " : work start");
        while (true) {
            // 終了
            if(bStop) break;
            // 休止中
            if(bPause && !doFirstDecode){
                // A pause is ignored while a forced first decode is pending; otherwise the loop
                // blocks until restart, doFirstDecodeIgnorePause or thread_stop calls notifyAll,
                // and then checks every flag again.
                Log.d(TAG, this.decoder.getClass().getName() + " : pause sleep");
                thread_wait(); // スレッドストップ
                Log.d(TAG, this.decoder.getClass().getName() + " : pause wake");
                continue;
            }

            // ワーク内容を取得
            DecodeWork work = works_poll();
            // With an empty queue, the decoder still redraws for the clock every 100 ms once
            // decoding has started, so captions keep updating after Decode items stop at EOS.
            if(work == null) {
                if (bDecodeStart)
                    this.decoder.decode_loop_func(getCurrentPos());

                try {
                    Thread.sleep(100); // 時間稼ぎ
                }
                catch (Exception ex){ ex.printStackTrace(); }
                continue;
            }
            // An exception from one work item is printed, and the loop continues with the next
            // item.
            try {
                // ワークを実行
                switch (work.work) {
                    case Decode:
                        decode(work.getDecodeParams());
                        break;
                    case Seek:
                        seek(work.getSeekParams());
                        break;
                    case SelectTrack:
                        selectTrack(work.getSelectTrackParams());
                        break;
                }
                // デコード処理
                this.decoder.decode_loop_func(getCurrentPos());
            }
            catch(Exception ex){ ex.printStackTrace(); }
            // 初回デコード済みなら休止中の強制デコードを解除する
            if(this.decoder.isFirstDecode()){
                // This is checked after every item, so the forced decode ends after the first pass
                // in which the decoder has drawn.
                this.doFirstDecode = false;
            }
        }

        // 終了処理
        try
        {
            this.decoder.decode_finish();
        }
        catch(Exception ex) { ex.printStackTrace(); }

        // 動作状態をリセット・通知
        Log.d(TAG, this.decoder.getClass().getName() + " : work finished");
        work_finish();
    }

    /**
     * スレッドの完了通知
     */
    private synchronized void work_finish() {
        // Clearing the task marks the loop as finished for isThreadFinished and lets thread_start
        // begin a new loop.
        this.task = null;
    }

    /**
     * ワーク内容[decode]の実行
     * @param decodeParams
     */
    private void decode(DecodeWork.DecodeParams decodeParams){
        try {
            // The clock is read once here for the decode decision; the started check reads it
            // again after the decode.
            long timing = this.getCurrentPos();
            // トラックが指定されているとき
            if(current_track_index != NO_SELECT_TRACK){
                // デコード完了していないとき
                if(this.decoder.IsOutputEOS() == false){
                    // デコードを行う
                    if (!bDecodeStart || this.doFirstDecode || this.decoder.canDecodeNext(timing)) {
                        // Decoding happens at once after a seek or track change (bDecodeStart
                        // false) or for a forced first decode; otherwise it waits until the clock
                        // reaches the last sample time.
                        this.decoder.decode(true, this.clock);

                        // 最初のデコードを完了したらコールバックを呼び出す
                        if (this.decoder.canDecodeNext(getCurrentPos()) && !bDecodeStart)
                            if (this.decodeStartedListener != null)
                                this.decodeStartedListener.onDecodeStarted();

                        // The started listener fires only on the first decode after a reset, and
                        // only if the clock has already reached that sample; bDecodeStart becomes
                        // true either way, so the listener is not called later for this run.
                        bDecodeStart = true;
                    }
                    else {
                        try {
                            // A short wait keeps the loop from spinning while the next sample lies
                            // ahead of the clock.
                            Thread.sleep(10); // 時間稼ぎ
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    }
                    // デコードタスクを投入
                    decode_offer();
                }
                else {
                    // デコード完了を通知する
                    Log.d(TAG, this.decoder.getClass().getName() + " : decoder.IsOutputEOS() == true");
                    // At output EOS no new Decode item is queued, so decoding stops until seekTo,
                    // selectTrack, restart or decode_start queues one; each Decode item taken at
                    // EOS calls the listener again.
                    if (this.decodeFinishedListener != null)
                        this.decodeFinishedListener.onFinished();
                }
            }
            else Log.d(TAG, this.decoder.getClass().getName() + " : current_track_index == " + NO_SELECT_TRACK);
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * ワーク内容[seek]の実行
     * @param seekParams
     */
    private void seek(DecodeWork.SeekParams seekParams){
        Log.d(TAG, this.decoder.getClass().getName() + " : call seek");

        // e.g. -1 seeks to the clock time; any other value is used as µs as given.
        long pos = seekParams.pos == SEEK_TO_CLOCK_POS ? getCurrentPos() : seekParams.pos;
        // Cleared here too, since a decode that was running when seekTo was called sets it again.
        this.bDecodeStart = false;
        this.decoder.seekTo(pos);
    }

    /**
     * ワーク内容[selectTrack]の実行
     * @param selectParams
     */
    private void selectTrack(DecodeWork.SelectTrackParams selectParams){
        Log.d(TAG, this.decoder.getClass().getName() + " : call selectTrack pos = " + selectParams.seekPos);

        long pos = selectParams.seekPos != SEEK_TO_CLOCK_POS ? selectParams.seekPos : getCurrentPos();
        this.bDecodeStart = false;
        // The decoder switches track on every request, even for the same track, but a seek follows
        // only when the track actually changes and is not NO_SELECT_TRACK.
        this.decoder.selectTrack(selectParams.track);

        // トラック変更時のみ、Seekを行う
        if(this.current_track_index != selectParams.track){
            this.current_track_index = selectParams.track;
            if(selectParams.isSeek && this.current_track_index != NO_SELECT_TRACK)
                this.decoder.seekTo(pos);
        }
    }

    /**
     * デコードスレッドを起動(完了済状態を確認)
     */
    public synchronized void thread_start() {
        try {
            Log.d(TAG, this.decoder.getClass().getName() + " : call thread_start");
            if (this.task == null) {
                // A stop asked of an earlier task does not end the new one.
                this.bStop = false;
                this.task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) { DecodeThread.this.work(); return null; }
                };
                this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.d(TAG, this.decoder.getClass().getName() + " : call thread_start start");
            }
            else Log.d(TAG, this.decoder.getClass().getName() + " : call thread_start task != null");
        }
        catch (Exception ex){
            ex.printStackTrace();
            // If starting the task throws, task stays null so that a later call can try again.
            this.task = null;
        }
    }

    /**
     * スレッド動作の停止
     */
    public synchronized void thread_stop(){
        Log.d(TAG, this.decoder.getClass().getName() + " : call thread_stop");
        // The loop sees the flag at its next check, and notifyAll wakes it if it is blocked in
        // thread_wait.
        this.bStop = true;
        thread_notifyAll();
        // 待たない
    }

    /**
     * スレッド休止処理
     */
    public synchronized void thread_wait(){
        Log.d(TAG, this.decoder.getClass().getName() + " : call thread_wait");
        try {
            // The pause is checked again under the lock, so a restart, first decode or stop that
            // came after the caller's check is not missed.
            if (bPause && !doFirstDecode && !bStop) {
                this.bPauseThread = true;
                // wait releases this object's lock, so other synchronized calls can proceed while
                // the loop is paused.
                wait();
            }
        }
        catch (Exception ignored){}
        // Cleared both after waking and after skipping the wait, so isPauseThread is true only
        // during the wait.
        this.bPauseThread = false;
    }

    /**
     * スレッドの休止解除処理
     */
    public synchronized void thread_notifyAll(){
        Log.d(TAG, this.decoder.getClass().getName() + " : call thread_notifyAll");
        try {
            notifyAll();
        }
        catch (Exception ignored){}
    }

    /**
     * 処理状態の取得(スレッドとして動作しているかの判定)
     * @return  スレッド状態
     */
    public synchronized AsyncTask.Status get_thread_status(){
        // With no task, FINISHED is reported.
        return this.task != null ? this.task.getStatus() : AsyncTask.Status.FINISHED;
    }

    /**
     * スレッドのFINISHED判定
     * @return  スレッド状態
     */
    public synchronized boolean isThreadFinished(){
        return this.task == null || this.task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * スレッドタスクを投入
     */
    private synchronized void decode_offer(){
        DecodeWork work = new DecodeWork();
        DecodeWork.DecodeParams param = new DecodeWork.DecodeParams();

        work.work = DecodeWork.Work.Decode;
        work.params = param;
        works_offer(work);
    }

    /**
     * スレッドタスク[decode]の投入
     */
    public void decode_start(){ decode_offer(); }

    /**
     * スレッドタスク[seek]の投入
     */
    public synchronized void seekTo(long timeUs){
        // Cleared at once, so isDecodeStart reads false before the loop handles the seek.
        this.bDecodeStart = false;
        Log.d(TAG, this.decoder.getClass().getName() + " : call seekTo pos = " + timeUs);

        DecodeWork work = new DecodeWork();
        DecodeWork.SeekParams params = new DecodeWork.SeekParams();

        params.pos = timeUs;
        work.work = DecodeWork.Work.Seek;
        work.params = params;
        works_offer(work);
        // Any pending Decode item is moved behind the new Seek, so decoding resumes from the new
        // position.
        decode_start();
    }

    /**
     * スレッドタスク[selectTrack]の投入
     */
    public synchronized void selectTrack(int index, boolean isSeek, long seekPos){
        this.bDecodeStart = false;
        Log.d(TAG, this.decoder.getClass().getName() + " : call selectTrack");

        DecodeWork work = new DecodeWork();
        DecodeWork.SelectTrackParams params = new DecodeWork.SelectTrackParams();

        params.track = index;
        params.isSeek = isSeek;
        params.seekPos = seekPos;
        // Recorded at once, so getCurrentTrackIndex reports the requested track before the loop
        // applies it.
        this.next_select_track_index = index;
        work.work = DecodeWork.Work.SelectTrack;
        work.params = params;
        works_offer(work);
        decode_start();
    }

    /**
     * 一時休止
     */
    public void pause(){
        Log.d(TAG, this.decoder.getClass().getName() + " : call pause");
        // Only sets a flag; the loop finishes its current item and then blocks at its next pass.
        this.bPause = true;
    }

    /**
     * 休止解除
     */
    public void restart(){
        Log.d(TAG, this.decoder.getClass().getName() + " : call restart");
        this.bPause = false;
        // A Decode item is queued before the loop is woken, so decoding resumes as soon as it
        // runs.
        this.decode_start();
        thread_notifyAll();
    }

    /**
     * 休止中でも初回デコードを行う
     */
    public void doFirstDecodeIgnorePause(){
        // Lets the loop decode while paused until the decoder reports that a caption has been
        // drawn.
        this.doFirstDecode = true;
        this.decode_start();
        thread_notifyAll();
    }

    /**
     * 初回デコード完了検証
     * @return  初回デコード完了状態
     */
    public boolean isDecodeStart(){
        return bDecodeStart;
    }

    /**
     * デコード終了判定
     * @return  デコード完了
     */
    public boolean isDecodeFinished(){
        return this.decoder.IsOutputEOS();
    }

    /**
     * 次トラック選択情報の取得
     * @return  次トラック選択情報
     */
    public int getCurrentTrackIndex(){
        return next_select_track_index;
    }

    public void release(){
        // Only the decoder is released here; the task is not stopped.
        this.decoder.release();
    }
}
