/*
 * Source of demuxed samples and track formats shaped like Android's MediaExtractor: set a source,
 * select a track, then loop readSampleData, getSampleTime and advance; DecodeVideo treats a read
 * result of -1 as end of stream.
 */
package jp.ellavik.pgmxplayer.media;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import jp.ellavik.pgmxplayerlib.mkvDecode;

public interface IMediaExtractor{
	boolean IsValid();
	boolean IsDisableUserOperations();
	float getVideoAspectRatio();
	void setDataSource(String uri);
	int getTrackCount();
	MediaFormat getTrackFormat(int index);
	void selectTrack(int index);
	void seekTo(long pos, int seekMode);
	int readSampleData(ByteBuffer buffer, int offset);
	long getSampleTime();
	void advance();
	mkvDecode.TMPEG_ElementaryStreamType getStreamType(int index);
	void release();
	int getAudioFormat();
}
