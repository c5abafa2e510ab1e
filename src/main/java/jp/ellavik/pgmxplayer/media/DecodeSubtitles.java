/*
 * Reads subtitle samples one at a time from an MKV extractor and passes them to a SubtitlesDrawer,
 * which draws the caption picture for the playback time. After init opens a file or a byte-stream
 * pointer, prepare or selectTrack rebuilds the list of picture and text subtitle tracks and
 * selects one. The decode thread then alternates two calls: decode reads and forwards the next
 * sample and moves currentPos to its time, and decode_loop_func updates and draws the drawer at
 * the clock time. seekTo and selectTrack clear the EOS flags so that reading can resume. Nearly
 * all methods lock the instance, so the player thread and the decode thread can both call in.
 */
package jp.ellavik.pgmxplayer.media;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.ellavik.pgmxplayerlib.mkvDecode;

/**
 * MKV字幕データのデコード、キャプションビットマップの出力を行う。
 */
public class DecodeSubtitles implements IDecoder {
    private static final String TAG = DecodeSubtitles.class.toString();

    /**
     * MKV MediaExtractor
     */
    private MediaExtractor_MKV mExtractor = null;
    /**
     * Stream type of the most recently selected track; it is passed with each sample so the drawer
     * knows whether the bytes are picture or text subtitles.
     */
    private mkvDecode.TMPEG_ElementaryStreamType selectedStreamType = mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;

    /**
     * 字幕表示クラス
     */
    private SubtitlesDrawer subtitlesDrawer = null;

    /**
     * 入力EOSフラグ true=EOSまでデータを取得済
     */
    private boolean sawInputEOS = false;

    /**
     * 出力EOSフラグ true=EOSまでデータを出力済
     */
    private boolean sawOutputEOS = false;

    /**
     * 動画全体の長さ
     */
    private long duration = 0;

    /**
     * 現在の再生位置
     */
    private long currentPos = 0;

    /**
     * 選択中の字幕トラック
     */
    private int currentTrack = -1;
    /**
     * Position in subtitlesTrackList of the extractor's default subtitle track, set by
     * readMediaFormat; it is -1 only when the extractor reports no tracks at all.
     */
    private int defaultTrack = -1;

    /**
     * Maps a subtitle-only index, which is what callers pass to selectTrack, getTrackLanguage and
     * getTrackType, to the extractor's own track number; e.g. if tracks 0 and 1 are other streams
     * and track 2 is text, the list is [2] and index 0 means track 2.
     */
    private ArrayList<Integer> subtitlesTrackList = new ArrayList<Integer>();

    /**
     * 最初の１回目のデコード判定
     */
    private boolean bFirstDecode = false;

    /**
     * サンプル読み込みバッファの最大サイズ
     */
    final int BUF_SIZE_MAX;

    public DecodeSubtitles() {
        super();
        // 1 MiB per sample read; decode allocates a fresh buffer of this size on each call.
        BUF_SIZE_MAX = 1024 * 1024;
    }

    /**
     * MKV MediaExtractorが作成できたかチェック
     */
    @Override
    public synchronized boolean IsValid() {
        return this.mExtractor != null && this.mExtractor.IsValid();
    }

    /**
     * MKV MediaExtractorを作成
     */
    private void initExtractor() {
        this.mExtractor = new MediaExtractor_MKV();
    }

    /**
     * mkvExtractorの初期化(ファイル指定)
     *
     * @param fileName
     * @return mkvExtractorが作成できたか true=作成
     */
    public synchronized boolean init(String fileName) {
        try {
            initExtractor();
            (this.mExtractor).setDataSource(fileName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions from creating or opening the extractor are only printed, and success is
        // reported through IsValid instead.
        return this.IsValid();
    }

    /**
     * mkvExtractorの初期化(バイトストリーム指定)
     *
     * @param pgmxPointer バイトストリームのポインタ
     * @param mkvPointer  先に開いたmkvデコーダのポインタ(なければ0)
     * @return mkvExtractorが作成できたか true=作成
     */
    public synchronized boolean init(long pgmxPointer, long mkvPointer) {
        try {
            initExtractor();
            this.mExtractor.setDataSourcePointer(pgmxPointer, mkvPointer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return this.IsValid();
    }

    /**
     * subtitlesDrawerをセット
     *
     * @param subtitlesDrawer Drawerのインスタンス
     */
    public synchronized void setDrawer(SubtitlesDrawer subtitlesDrawer) {
        // The previous drawer is released before it is replaced, so this object owns the drawer it
        // holds, and release frees it.
        if (this.subtitlesDrawer != null) {
            this.subtitlesDrawer.release();
            this.subtitlesDrawer = null;
        }
        this.subtitlesDrawer = subtitlesDrawer;
        // The origin time is copied only when the extractor is already valid, so the drawer gets
        // it only if setDrawer is called after a successful init.
        if (this.subtitlesDrawer != null && this.mExtractor != null && this.mExtractor.IsValid())
            this.subtitlesDrawer.setOriginTime(this.mExtractor.getOriginTime()); // Extractorの基準時間を設定
    }

    //region Getter/Setter
    public synchronized int getTrackCount() {
        return this.subtitlesTrackList.size();
    }

    @Override
    public synchronized int getCurrentTrack() {
        return this.currentTrack;
    }

    public int getDefaultTrack() {
        return defaultTrack;
    }

    @Override
    public synchronized long getCurrentPos() {
        return this.currentPos;
    }

    private synchronized void setCurrentPos(long currentPos) {
        this.currentPos = currentPos;
    }

    @Override
    public synchronized long getDuration() {
        return this.duration;
    }

    @Override
    public synchronized boolean IsOutputEOS() {
        return this.sawOutputEOS;
    }

    /**
     * @param timeUs マイクロ秒
     */
    @Override
    public synchronized void seekTo(long timeUs) {
        // シーク処理
        if (this.mExtractor != null) {
            // Besides moving the extractor, this sets currentPos so that canDecodeNext accepts the
            // target time, clears both EOS flags so decode reads again, and resets the drawer.
            this.mExtractor.seekTo(timeUs, 1);
            this.currentPos = timeUs;
            this.sawInputEOS = false;
            this.sawOutputEOS = false;
            this.subtitlesDrawer.reset();
        }
    }

    /**
     * IMediaExtractorのメディア情報を初期化
     *
     * @return 成否判定
     */
    public synchronized boolean readMediaFormat() {
        Log.d(TAG, "DecodeSubtitles.readMediaFormat called");
        // The list is rebuilt on every call, so repeated prepare calls do not duplicate entries.
        subtitlesTrackList = new ArrayList<Integer>();
        int index = this.mExtractor.GetDefaultSubtitleTrackIndex();
        // Starts at 0 whenever the extractor has any track and is replaced when the default
        // subtitle index matches a subtitle track; e.g. subtitle tracks 3 and 5 with default 5
        // give the list [3,5] and defaultTrack 1.
        defaultTrack = this.mExtractor.getTrackCount() > 0 ? 0 : -1;
        int track_index = -1;
        for (int i = 0; i < this.mExtractor.getTrackCount(); ++i) {
            mkvDecode.TMPEG_ElementaryStreamType streamType = this.mExtractor.getStreamType(i);
            if (streamType == mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_PGMX_SubPicture ||
                    streamType == mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_TextSubtitle) {
                subtitlesTrackList.add(i);
                // Only the first subtitle track found is selected here; prepare then selects the
                // requested one.
                if (track_index == -1) {
                    this.mExtractor.selectTrack(i);
                    this.selectedStreamType = streamType;
                    track_index = i;
                }
                if (i == index) defaultTrack = subtitlesTrackList.size() - 1;
            }
        }
        // False when there is no picture or text subtitle track, and prepare then fails.
        return track_index != -1;
    }

    /**
     * 指定トラックの準備を行う
     *
     * @param index 指定トラックインデックス
     * @return 準備ができたか trueなら準備完了
     */
    public synchronized boolean prepare(int index) {
        Log.d(TAG, "DecodeSubtitles.prepare called");
        if (!readMediaFormat()) return false;
        // index is a position in subtitlesTrackList, not an extractor track number; an index out
        // of range returns false without touching the position or the EOS flags.
        if (index >= 0 && subtitlesTrackList.size() > index) {
            int trackId = subtitlesTrackList.get(index);
            mExtractor.selectTrack(trackId);
            this.selectedStreamType = this.mExtractor.getStreamType(trackId);
            this.currentPos = 0;
            this.sawInputEOS = false;
            this.sawOutputEOS = false;
            return true;
        }
        return false;
    }

    /**
     * 指定トラックに変更する
     *
     * @param index 変更するトラックインデックス
     * @return 成否判定
     */
    @Override
    public synchronized boolean selectTrack(int index) {
        boolean bChange = this.currentTrack != index;
        // Index -1 (subtitles off) still prepares the first subtitle track, but currentTrack
        // records -1, so decode_loop_func then only clears the picture.
        boolean result = prepare(index != -1 ? index : 0);
        this.currentTrack = index;
        // The picture is cleared on failure, on a real change of track, or when subtitles are
        // turned off, so no caption from the old track stays on screen.
        if (!result || bChange || index == -1)
            this.subtitlesDrawer.fill_transparent(); // 透明塗りつぶし
        return result;
    }

    public synchronized String getTrackLanguage(int index) {
        if (index >= 0 && index < this.subtitlesTrackList.size()) {
            int trackId = this.subtitlesTrackList.get(index);
            return this.mExtractor.getTrackLanguage(trackId);
        }
        return null;
    }

    public synchronized mkvDecode.TMPEG_ElementaryStreamType getTrackType(int index) {
        mkvDecode.TMPEG_ElementaryStreamType streamType = mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;
        if (index >= 0 && index < this.subtitlesTrackList.size()) {
            int trackId = this.subtitlesTrackList.get(index);
            streamType = this.mExtractor.getTrackType(trackId);
        }
        return streamType;
    }

    /**
     * 次回のデコードタイミングが判定
     *
     * @param nowPos 現在時刻
     * @return 次回のデコードタイミングの判定 true=デコード
     */
    @Override
    public synchronized boolean canDecodeNext(long nowPos) {
        // True once the clock has reached the time of the last sample read; e.g. a last sample at
        // 5,000,000 µs with the clock at 4,900,000 gives false, so the thread waits before it
        // reads the next sample.
        return (this.currentPos <= nowPos);
    }

    /**
     * 字幕のデコード処理
     *
     * @param trackChange 変更判定
     * @param clock       時計
     * @return デコード処理可否
     */
    @Override
    public synchronized int decode(boolean trackChange, MediaClock clock) {
        byte[] sampleData = null;
        long pos = 0;
        // 入力
        if (!sawInputEOS) {
            { // MKVのバッファー確保
                ByteBuffer inputBuffer = ByteBuffer.allocate(BUF_SIZE_MAX);
                // The buffer is cleared after the read, which sets its position back to 0, so the
                // get below copies the sample from the start of the buffer.
                int sampleSize = this.mExtractor.readSampleData(inputBuffer, 0);
                ((Buffer) inputBuffer).clear();

                if (sampleSize < 0) {
                    // Only -1 marks the end of input; any other negative size leaves sawInputEOS
                    // false, so the extractor is still advanced and the next call tries again.
                    if (sampleSize == -1) {
                        Log.d(TAG, "saw input EOS.");
                        sawInputEOS = true;
                    }
                }
                else {
                    // pos stays 0 when nothing was read, and the pos > 0 check below then leaves
                    // currentPos unchanged; a sample stamped exactly 0 also leaves currentPos as
                    // it was.
                    pos = this.mExtractor.getSampleTime(); // サンプルの時刻を取得
                    sampleData = new byte[sampleSize];
                    inputBuffer.get(sampleData);
                }
                if (!sawInputEOS) this.mExtractor.advance(); // 読み込み位置を次データ位置に移動
            }
        }

        // 出力
        if (pos > 0)
            setCurrentPos(pos);

        if (sampleData != null && currentPos >= 0) {
            this.subtitlesDrawer.entryData(sampleData, this.selectedStreamType);
        }
        // Output EOS is set on the same call as input EOS, because each sample goes to the drawer
        // as soon as it is read.
        if (sawInputEOS) {
            Log.d(TAG, "saw output EOS.");
            sawOutputEOS = true;
        }
        // Always 1; DecodeThread ignores the return value.
        return 1;
    }

    /**
     * デコード処理メインループ外の動作処理
     *
     * @param timeUs 再生位置(マイクロ秒)
     */
    @Override
    public synchronized void decode_loop_func(long timeUs) {
        // With subtitles off, the picture is cleared on every pass of the thread loop.
        if (currentTrack == -1)
            this.subtitlesDrawer.fill_transparent(); // 透明塗りつぶし
        else {
            this.subtitlesDrawer.update(timeUs);
            this.subtitlesDrawer.draw();
            // Marks that a caption has been drawn; DecodeThread reads this through isFirstDecode
            // to end a forced decode while paused.
            bFirstDecode = true;
        }
    }

    @Override
    public synchronized void decode_finish() {
        // 今は使ってない
    }

    @Override
    public synchronized void release() {
        decode_finish();

        if (this.mExtractor != null) {
            this.mExtractor.release();
            this.mExtractor = null;
        }

        if (this.subtitlesDrawer != null) {
            this.subtitlesDrawer.release();
            this.subtitlesDrawer = null;
        }
    }

    /**
     * 最初の１回目のデコード判定チェック
     *
     * @return true＝１回目
     */
    @Override
    public boolean isFirstDecode() {
        return bFirstDecode;
    }

    /**
     * 最初の１回目のデコード判定クリア
     */
    public synchronized void clearFirstDecodeFlag() {
        bFirstDecode = false;
    }

    /**
     * 指定された映像のユーザー操作禁止フラグの確認
     *
     * @return  true = ユーザー操作禁止
     */
    @Override
    public boolean IsDisableUserOperations() {
        // With no extractor, user operations are reported as disabled.
        return this.mExtractor != null ? this.mExtractor.IsDisableUserOperations() : true;
    }
}
