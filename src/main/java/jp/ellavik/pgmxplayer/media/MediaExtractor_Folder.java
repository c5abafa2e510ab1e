/*
 * Serves a single H.264 video track from a folder of numbered .dat files, one file per frame, to
 * callers that drive it like a media extractor. selectTrack(0) rewinds to frame 0 and sets the
 * rate to 30 frames per second. readSampleData then copies the current frame's file into the
 * caller's buffer, advance moves to the next number, and getSampleTime and seekTo convert between
 * frame numbers and microseconds at that rate. The frame counter and the rate are the only state,
 * so selectTrack must run before timestamps or seeks mean anything. Two backward scans search
 * earlier frame files for an IDR slice or an SPS NAL unit.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.ellavik.pgmxplayerlib.mkvDecode;

public class MediaExtractor_Folder implements IMediaExtractor {
    private static final String TAG = MediaExtractor_Folder.class.toString();
    /**
     * Set by setDataSource; until then, string concatenation makes getFilePath build paths that
     * start with "null/".
     */
    private String folder = null;
    /**
     * Index of the frame file that readSampleData reads next; advance increments it, and seekTo
     * and selectTrack overwrite it.
     */
    private int frame = 0;
    /**
     * Frames per second used for time conversion. It is 0 until selectTrack(0) sets 30; at 0,
     * getSampleTime reports 0 and seekTo lands on frame 0.
     */
    private int sps = 0;

    /**
     * Frame 7 maps to folder/0007.dat; %04d only pads, so frame 12345 maps to folder/12345.dat.
     */
    private String getFilePath(int frame) {
        // naming rule {index:4d}.dat
        return folder + "/" + String.format("%04d", frame) + ".dat";
    }

    public synchronized void setDataSource(String path) {
        folder = path;
    }

    public synchronized void setDataSourcePointer(long pointer){

    }

    public synchronized void release() {
    }

    public void seekTo(long us, int seekMode) {
        // Multiplies before dividing to keep precision: 2,500,000 us at 30 fps gives
        // 2,500,000*30/1,000,000 = frame 75. The division truncates, so a fractional frame rounds
        // down.
        frame = (int)(us * sps / 1000 / 1000);
    }

    // Scans backwards for a frame whose first slice NAL unit is an IDR slice
    private int seekKeyFrame(int frame) {
        // Files that are missing, or no longer than four bytes, are skipped. If no IDR frame is
        // found down to frame 1, the loop ends and 0 is returned; an exception stops the scan at
        // the frame being read.
        byte[] buf = null;
        byte[] startCode = new byte[] { 0, 0, 1 };
        int cnt = 0, ptr = 0;
        // NAL unit type values compared against the low five bits of the byte after a start code:
        // 1 is a non-IDR slice, 5 an IDR slice.
        int non_idr = 1;
        int idr = 5;
        int i;
        for (i = frame; i > 0; --i) {
            try {
                buf = readBinaryFile(getFilePath(i));
                if( buf == null || buf.length <= (startCode.length + 1) ) {
                    continue;
                }

                boolean bFind = false;
                int slice = 0;

                // The bound leaves room for the three start-code bytes plus the NAL header byte,
                // so buf[ptr + 3] is always in range.
                for (cnt = 0; cnt < buf.length - startCode.length - 1; cnt++) {
                    bFind = true;
                    ptr = cnt;

                    for (int j = 0; j < startCode.length; j++) {
                        if (buf[ptr + j] != startCode[j]) {
                            bFind = false;
                            break;
                        }
                    }

                    if (bFind) {
                        // & 0x1f keeps nal_unit_type; for example, header byte 0x65 gives 5 (IDR)
                        // and 0x41 gives 1.
                        slice = buf[ptr + startCode.length] & 0x1f;

                        // Only the first slice NAL unit in the file decides; SPS, PPS or other
                        // units before it are passed over.
                        if (slice == non_idr || slice == idr) {
                            break;
                        }
                    }

                    // Cleared so that a file with no slice NAL unit leaves bFind false and is not
                    // reported as a key frame.
                    bFind = false;
                }

                if (bFind && slice == idr) {
                    return i;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        // Reached when no frame down to 1 matched (i is then 0) or an exception broke the loop at
        // frame i.
        return i;
    }

    // Scans backwards for a frame containing an SPS NAL unit (00 00 01 67)
    private int seekKeyFrame2(int frame) {
        byte[] buf = null;
        // 103 is 0x67, an SPS header byte with nal_ref_idc 3; an SPS written with another
        // nal_ref_idc, such as 0x27, is not matched.
        byte [] spsPattern = new byte [] { 0, 0, 1, 103 };

        int i;
        for (i = frame; i > 0; --i) {

            try {
                buf = readBinaryFile(getFilePath(i));

                if( buf == null || buf.length <= 4 ) {
                    continue;
                }

                boolean bFind = false;
                int cnt = 0, ptr = 0;

                // cnt stops at buf.length - 5, so buf[ptr + 3] stays in range. As in seekKeyFrame,
                // 0 comes back when no frame down to 1 matches.
                for (cnt = 0; cnt < buf.length - 4; cnt++) {
                    bFind = true;
                    ptr = cnt;

                    for (int j = 0; j < 4; j++) {
                        if (buf[ptr + j] != spsPattern[j]) {
                            bFind = false;
                            break;
                        }
                    }

                    if (bFind) {
                        break;
                    }
                }

                if (bFind) {
                    return i;
                }

            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return i;
    }

    @Override
    public boolean IsValid() {
        // Reports true even before setDataSource; missing files show up only as -1 from
        // readSampleData.
        return true;
    }

    @Override
    public mkvDecode.TMPEG_ElementaryStreamType getStreamType(int track) {
        return null;
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public MediaFormat getTrackFormat(int track) {
        MediaFormat mediaFormat = null;
        switch (track) {
            case 0: {
                // Fixed 640x360 AVC format for the one track; any other index gets null.
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
                break;
            }
        }
        return mediaFormat;
    }

    @Override
    public void selectTrack(int track) {
        switch (track) {
            case 0: {
                frame = 0;
                // Track 0 rewinds and sets the rate to 30 fps; any other index zeroes the rate, so
                // timestamps stay at 0.
                sps = 30;
                break;
            }
            default: {
                frame = 0;
                sps = 0;
                break;
            }
        }
    }

    @Override
    public int readSampleData(ByteBuffer buffer, int offset) {
        int ret = -1;
        String path = getFilePath(frame);

        byte[] arr;

        try {
            // A missing or unreadable file gives null and leaves ret at -1, which is how the end
            // of the numbered sequence is reported.
            arr = readBinaryFile(path);

            if (arr != null) {
                // Writes at the buffer's current position; offset is not used. Setting the limit
                // to the position and then the position to 0 exposes the copied bytes from index
                // 0. If the file exceeds the remaining space, put throws, the catch logs it and -1
                // is returned.
                buffer.put(arr);
                ((Buffer) buffer).limit(buffer.position());
                ((Buffer) buffer).position(0);
                ret = arr.length;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static byte[] readBinaryFile(String fileName) {
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
        byte[] arr = null;
        // Reads in 128 KiB chunks and accumulates them, so a file of any size comes back whole as
        // one array.
        byte[] data = new byte[128 * 1024];
        int size;

        try {

            in = new FileInputStream(fileName);

            buffer = new ByteArrayOutputStream();

            while ((size = in.read(data)) != -1) {

                buffer.write(data, 0, size);
            }

            arr = buffer.toByteArray();

        } catch (Exception e) {
            // unreadable file yields null
        } finally {
            // Both streams are closed whether or not reading succeeded, and close errors are
            // ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception e2) {

            }
        }

        return arr;
    }

    @Override
    public long getSampleTime() {
        long time = 0;
        long usPerSecond = 1000 * 1000;

        if (sps > 0) {
            // usPerSecond is a long, so the product is computed in long and cannot overflow int:
            // frame 75 at 30 fps gives 75*1,000,000/30 = 2,500,000 us.
            time = frame * usPerSecond / sps;
        }

        return time;
    }

    @Override
    public void advance() {
        // Has no end check; moving past the last file makes the next readSampleData return -1.
        ++frame;
    }

    public synchronized int getAudioFormat() {
        return 0;
    }

    @Override
    public synchronized float getVideoAspectRatio() {
        return 1.0f;
    }

    @Override
    public synchronized boolean IsDisableUserOperations() {
        return true;
    }
}
