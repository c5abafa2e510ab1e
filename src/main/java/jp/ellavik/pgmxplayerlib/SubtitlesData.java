package jp.ellavik.pgmxplayerlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

/**
 * 字幕デコードデータを保持するためのクラス。
 * <p/>
 * <p>オブジェクト1個で画像と文字列を同時に保持可能とし、どちらを保持しているかは streamType で判別する。</p>
 */
public class SubtitlesData {

    private static final String TAG = SubtitlesData.class.toString();

    /**
     * Byte sizes of the unit layouts. Every unit begins with the 16-byte stream header, so picture
     * and text unit headers both start at offset 16.
     */
    static final int PICTURE_DATA_HEADER_SIZE = 30;
    static final int PICTURE_DATA_ELEMENT_HEADER_SIZE = 12;
    static final int TEXT_UNIT_HEADER_SIZE = 18;
    static final int STREAM_HEADER_SIZE = 16;
    static final int PICTURE_UNIT_HEADER_SIZE = 32;

    /**
     * 字幕画像リストを保持する。
     * <p/>
     * <p>SubtitlesPicturesは canvas_x 他、幾つかの画像計算のための情報も持っている。</p>
     */
    public static class SubtitlesPictures {
        /**
         * 固定キャンバス領域の横幅 (pixel) を取得する。
         */
        public long canvas_x;

        /**
         * 固定キャンバス領域の縦幅 (pixel) を取得する。
         */
        public long canvas_y;

        /**
         * 字幕画像のタイムベース (1秒間を当比率で表すもの) の分子を取得する。
         */
        public long rate;

        /**
         * 字幕画像のタイムベース (1秒間を当比率で表すもの) の分母を取得する。
         */
        public long scale;

        /**
         * 字幕の画像リストを取得します。
         */
        public ArrayList<PictureData> picturelist = new ArrayList<PictureData>();
    }

    /**
     * 字幕単行の画像を保持する
     */
    public static class PictureData {

        /**
         * 描画先 X 位置
         */
        public int x;

        /**
         * 描画先 Y 位置
         */
        public int y;

        /**
         * 画像の横幅
         */
        public int width;

        /**
         * 画像の縦幅
         */
        public int height;

        /**
         * 画像データのサイズ (byte)
         */
        public long datasize;

        /**
         * 画像
         */
        public Bitmap picture;
    }

    /**
     * Get stream type of this.
     *
     * <p>Enum type format is compatible with mkvDecode.</p>
     *
     * @return TMPEG_ElementaryStreamType
     */
    public mkvDecode.TMPEG_ElementaryStreamType streamType = mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_Unknown;

    /**
     * Get stream format of this.
     *
     * @return int
     */
    public int format;

    /**
     * Get Presentation timestamp of this.
     *
     * @return long
     */
    public long iPTS;

    /**
     * Get Display duration of this.
     *
     * @return long
     */
    public long iDuration;
    /**
     * Get Text of this.
     *
     * <p>If stream type is MPEG_ElementaryStreamType_TextSubtitle, this returns decoded text.
     * otherwise this returns null.</p>
     *
     * @return String
     */
    public String text = null;

    /**
     * Get Picture data of this.
     *
     * <p>If stream type is MPEG_ElementaryStreamType_PGMX_SubPicture, this returns decoded data.
     * otherwise this returns null.</p>
     *
     * @return SubtitlesPictures
     */
    public SubtitlesPictures pictures = null;

    /**
     * Get new instance of SubtitlesData.
     *
     * <p>do not copy picture data.</p>
     *
     * @return SubtitlesData
     */
    public SubtitlesData getEraseInstance() {
        // Copies only format and streamType; times become zero, text becomes an empty string and
        // pictures is null, so the result carries no content of its own.
        SubtitlesData newData = new SubtitlesData();
        newData.format = this.format;
        newData.iPTS = 0;
        newData.iDuration = 0;
        newData.text = "";
        newData.pictures = null;
        newData.streamType = this.streamType;
        return newData;
    }

    /**
     * 字幕のデコードデータを格納します。
     *
     * @param subtitlesInputData 字幕ストリームを含むデータ。
     * @param streamType         字幕ストリームのタイプ。
     */
    public synchronized boolean parse(byte[] subtitlesInputData, mkvDecode.TMPEG_ElementaryStreamType streamType) {

        boolean ret = false;

        // Stream types other than sub-picture and text are not parsed and make this return false.
        switch (streamType) {
            case MPEG_ElementaryStreamType_PGMX_SubPicture:
                ret = parse_picture_unit(subtitlesInputData);
                break;
            case MPEG_ElementaryStreamType_TextSubtitle:
                ret = parse_text_unit(subtitlesInputData);
                break;
            default:
                break;
        }
        // streamType changes only on success, so a failed parse leaves the previous type in place.
        if (ret) {
            this.streamType = streamType;
        }
        return ret;
    }

    private boolean parse_picture_unit(byte[] picture_data_input) {

        SubtitlesPictures spd = new SubtitlesPictures();
        boolean ret = false;

        try {
            // Offsets 16 to 31 hold four 4-byte big-endian values: canvas width, canvas height,
            // time-base rate and time-base scale.
            if (picture_data_input.length > STREAM_HEADER_SIZE + PICTURE_UNIT_HEADER_SIZE) {
                //picture unit headerの読み取り (big endian)
                spd.canvas_x = getLong_BigEndian(picture_data_input, 16, 4);
                spd.canvas_y = getLong_BigEndian(picture_data_input, 20, 4);
                spd.rate = getLong_BigEndian(picture_data_input, 24, 4);
                spd.scale = getLong_BigEndian(picture_data_input, 28, 4);

                //go picture data header

                //timestamps are little endian
                iPTS = getLong_LittleEndian(picture_data_input, 32, 8);
                // The two timestamps are little-endian, unlike the surrounding header fields, and
                // are stored on this object before any picture element is read.
                iDuration = getLong_LittleEndian(picture_data_input, 40, 8);

                //get picture data num
                long picture_data_num = getLong_BigEndian(picture_data_input, 76, 2);

                //picture_data_element へ
                int start_index = 78;
                PictureData pd;
                spd.picturelist = new ArrayList<PictureData>();
                // The element count comes from a 2-byte big-endian field at offset 76, and the
                // first element starts at offset 78.
                for (int i = 0; i < picture_data_num; i++) {
                    pd = parse_picture_datas(picture_data_input, start_index);
                    // Each element takes a 12-byte header plus its own datasize; an element at 78
                    // with datasize 500 puts the next one at 590.
                    start_index += pd.datasize + PICTURE_DATA_ELEMENT_HEADER_SIZE;
                    spd.picturelist.add(pd);
                }
                // pictures is replaced only after every element has been read; if an exception is
                // thrown, the old pictures stay, while iPTS and iDuration may already hold the new
                // values.
                pictures = spd;

                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private PictureData parse_picture_datas(byte[] picture_data_input, int start_index) {

        // Element layout: x, y, width and height as 2-byte big-endian values, then a 4-byte
        // big-endian data size, then that many bytes of encoded image.
        PictureData pd = new PictureData();

        //x position
        pd.x = getLong_BigEndian(picture_data_input, start_index, 2);
        start_index += 2;

        //y position
        pd.y = getLong_BigEndian(picture_data_input, start_index, 2);
        start_index += 2;

        //width
        pd.width = getLong_BigEndian(picture_data_input, start_index, 2);
        start_index += 2;

        //height
        pd.height = getLong_BigEndian(picture_data_input, start_index, 2);
        start_index += 2;

        //data size
        pd.datasize = getLong_BigEndian(picture_data_input, start_index, 4);
        start_index += 4;

        //picture data
        pd.picture = BitmapFactory.decodeByteArray(picture_data_input, start_index,
                (int) pd.datasize);

        // picture is null when BitmapFactory cannot decode the bytes; position and size are still
        // filled in.
        return pd;
    }

    private boolean parse_text_unit(byte[] text_data_input) {
        boolean ret = false;

        //parse text process
        try {
            // The text header at offset 16 holds a 2-byte format and two 8-byte little-endian
            // times, and the UTF-8 text runs from offset 34 to the end of the buffer.
            if (text_data_input.length > STREAM_HEADER_SIZE + TEXT_UNIT_HEADER_SIZE) {
                //read text unit header (format, PTS, duration)
                format = (int)getLong_LittleEndian(text_data_input, 16, 2);
                iPTS = getLong_LittleEndian(text_data_input, 18, 8);
                iDuration = getLong_LittleEndian(text_data_input, 26, 8);

                //read stream data
                text = new String(text_data_input, (STREAM_HEADER_SIZE + TEXT_UNIT_HEADER_SIZE),
                        text_data_input.length - (STREAM_HEADER_SIZE + TEXT_UNIT_HEADER_SIZE),
                        "UTF-8");
                // format, iPTS and iDuration are set before decoding the text, so they keep their
                // new values even if the string step throws.
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private static int getLong_BigEndian(byte[] data_big_endian, int startIndex, int size) {

        long ret = 0;

        long e = 1;
        for (int i = 0; i < size; i++) {
            // Bytes are read from the last one backwards, so the first byte is the most
            // significant: 0x01 0x02 gives 258.
            ret += e * unsignedByte2Int(data_big_endian[startIndex + size - 1 - i]);
            e *= 256;
        }

        return (int)ret;
    }

    private static long getLong_LittleEndian(byte[] data_little_endian, int startIndex, int size) {

        long ret = 0;

        long e = 1;
        for (int i = 0; i < size; i++) {
            // The first byte is the least significant: 0x01 0x02 gives 513.
            ret += e * unsignedByte2Int(data_little_endian[startIndex + i]);
            e *= 256;
        }

        return ret;
    }

    private static int unsignedByte2Int(byte ib) {
        // Masking stops sign extension, so the byte 0xFF gives 255 rather than -1.
        return ib & 0xFF;
    }

}
