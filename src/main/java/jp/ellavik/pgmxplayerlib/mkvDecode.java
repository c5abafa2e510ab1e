/*
 * Wraps a native decoder handle kept in pDecode. setDataSource or setDataSourcePointer creates it,
 * and release frees it. The public synchronized wrappers pass that handle to native methods for
 * stream selection, packet reading, seeking and format queries. Integer codes returned by the
 * native side are mapped to the two enums through their valueOf(int) lookups, and getAudioFormat
 * turns the channel mode into an Android AudioFormat channel mask.
 */
package jp.ellavik.pgmxplayerlib;

import android.media.AudioFormat;

/**
 * Media stream parser object.
 *
 * <p>This is a class to parse media stream through the native PGMXPlayerCore library.</p>
 *
 * <p>If you want to create media stream class, please match public interface of this.</p>
 */
public class mkvDecode {

	/**
	 * Used in audio stream.
	 *
	 */
	public enum TMPEGAAC_ChannelMode {
		/**
		 * Each constant carries the integer that the native GetChannelMode returns. valueOf(int)
		 * matches on that number rather than on the ordinal.
		 */
		MPEGAAC_ChannelMode_1ch_C(0),
		MPEGAAC_ChannelMode_2ch_L_R(1),
		MPEGAAC_ChannelMode_3ch_C_L_R(2),
		MPEGAAC_ChannelMode_4ch_C_L_R_Ms(3),
		MPEGAAC_ChannelMode_5ch_C_L_R_Ls_Rs(4),
		MPEGAAC_ChannelMode_6ch_C_L_R_Ls_Rs_s(5),
		MPEGAAC_ChannelMode_8ch_C_L_R_Lo_Ro_Ls_Rs_s(6),
		MPEGAAC_ChannelMode_2ch_C1_C2(7),
		MPEGAAC_ChannelMode_3ch_L_R_Ms(8),
		MPEGAAC_ChannelMode_4ch_L_R_Ls_Rs(9),
		;

		private int intValue;
		private TMPEGAAC_ChannelMode(int value) { intValue = value; }
		public int getIntValue() { return intValue; }
		/**
		 * Scans values() in order. A code with no constant, such as 10, returns null, so
		 * GetChannelMode can return null.
		 */
		public static TMPEGAAC_ChannelMode valueOf(int value) {
			for( TMPEGAAC_ChannelMode v : TMPEGAAC_ChannelMode.values() ) {
				if(v.getIntValue() == value) return v;
			}
			return null;
		}
	};

	/**
	 * Used in elementary stream.
	 *
	 */
	public enum TMPEG_ElementaryStreamType {
		/**
		 * These codes come from the native GetStreamTypeFromIndex and GetStreamType.
		 * SubtitlesData.parse only handles the SubPicture and TextSubtitle cases.
		 */
		MPEG_ElementaryStreamType_Unknown(0),
		MPEG_ElementaryStreamType_MPEG4AVC(1),
		MPEG_ElementaryStreamType_MPEGAAC(2),
		MPEG_ElementaryStreamType_PGMX_SubPicture(3),
		MPEG_ElementaryStreamType_TextSubtitle(4),
		;
		private TMPEG_ElementaryStreamType(int value) { intValue = value; }

		private int intValue;
		public int getIntValue() { return intValue; }
		/**
		 * An unknown code returns null, not MPEG_ElementaryStreamType_Unknown. Check results for
		 * null before switching on them, because a switch on null throws NullPointerException.
		 */
		public static TMPEG_ElementaryStreamType valueOf(int value) {
			for( TMPEG_ElementaryStreamType v : TMPEG_ElementaryStreamType.values() ) {
				if(v.getIntValue() == value) return v;
			}
			return null;
		}
	};

	static {
		// Runs once, when the class is initialized. If the library cannot be loaded,
		// UnsatisfiedLinkError is thrown and no instance can be used.
		System.loadLibrary("PGMXPlayerCore");
	}

	/**
	 * The native handle is 0 until a data source is set and becomes 0 again after release(). Every
	 * wrapper forwards it unchanged, so calls made before setDataSource pass 0 to native code.
	 */
	private long pDecode = 0;
	  
	/**
	 * These three initializers return the new handle that the public setters store in pDecode.
	 */
	private native long init(String filename);
	private native long initPointer(long pBinderIStream);
	private native long initPointer2(long pBinderIStream, long optionalDataStreamPointer);
	private native void release(long pointer);

	private native int GetStreamCount(long pointer);
	private native String GetStreamLanguageFromIndex(long pointer, int index);
	private native int GetStreamTypeFromIndex(long pointer, int index);
	/**
	 * Each wrapper locks this instance, so native calls that share pDecode cannot overlap with
	 * setDataSource or release, which replace the handle.
	 */
	public synchronized int GetStreamCount() {  return GetStreamCount(pDecode); }
	public synchronized boolean SetStream(int streamIndex) {  return SetStream(pDecode, streamIndex); }
	public synchronized String GetStreamLanguage(int streamIndex) {  return GetStreamLanguageFromIndex(pDecode, streamIndex); }
	public synchronized TMPEG_ElementaryStreamType GetStreamType(int streamIndex) {  return TMPEG_ElementaryStreamType.valueOf(GetStreamTypeFromIndex(pDecode, streamIndex)); }

	private native boolean SetStream(long pointer, int streamIndex);

	/**
	 * NextPacket advances to the next packet. GetPacketData and GetPacketPID read the current one,
	 * so call NextPacket first and check its result.
	 */
	private native boolean NextPacket(long pointer);
	private native byte[] GetPacketData(long pointer);
	private native int GetPacketPID(long pointer);
	public synchronized boolean NextPacket() { return NextPacket(pDecode); }
	public synchronized byte[] GetPacketData() { return GetPacketData(pDecode); }
	public synchronized int GetPacketPID() { return GetPacketPID(pDecode); }

	private native boolean seekTo(long pointer, long us, int seekMode);
	/**
	 * The target position and seekMode go to native code unconverted, and the native boolean is
	 * returned as is.
	 */
	public synchronized boolean seekTo(long us, int seekMode) {  return seekTo(pDecode, us, seekMode); }

	private native int GetWidth(long pointer);
	private native int GetHeight(long pointer);
	private native long GetSampleTime(long pointer);
	private native long GetDuration(long pointer);
	private native long GetOriginTime(long pointer);
	private native int GetStreamType(long pointer);
	public synchronized int GetWidth() { return GetWidth(pDecode); }
	public synchronized int GetHeight() { return GetHeight(pDecode);}
	public synchronized long GetSampleTime() { return GetSampleTime(pDecode); }
	public synchronized long GetDuration() { return GetDuration(pDecode); }
	public synchronized long GetOriginTime() { return GetOriginTime(pDecode); }
	public synchronized TMPEG_ElementaryStreamType GetStreamType() { return TMPEG_ElementaryStreamType.valueOf(GetStreamType(pDecode)); }

	private native int GetSampleRate(long pointer);
	private native int GetChannelCount(long pointer);
	private native int GetChannelMode(long pointer);
	private native byte[] GetAudioSpecificConfigBytes(long pointer);
	public synchronized int GetSampleRate() { return GetSampleRate(pDecode); }
	public synchronized int GetChannelCount() { return GetChannelCount(pDecode); }
	public synchronized TMPEGAAC_ChannelMode GetChannelMode() { return TMPEGAAC_ChannelMode.valueOf(GetChannelMode(pDecode)); }

	/**
	 * These values are read only by getVideoAspectRatio, which divides rate by scale.
	 */
	private native int GetVideoAspectRatioValueRate(long pointer);
	private native int GetVideoAspectRatioValueScale(long pointer);

	private native boolean IsDisableUserOperations(long pointer);
	public synchronized byte[] GetAudioSpecificConfigBytes() { return GetAudioSpecificConfigBytes(pDecode); }
	public synchronized boolean IsDisableUserOperations() { return IsDisableUserOperations(pDecode); }

	private native int GetDefaultVideoTrackIndex(long pointer);
	private native int GetDefaultAudioTrackIndex(long pointer);
	private native int GetDefaultSubtitleTrackIndex(long pointer);

	public synchronized int GetDefaultVideoTrackIndex() { return GetDefaultVideoTrackIndex(pDecode); }
	public synchronized int GetDefaultAudioTrackIndex() { return GetDefaultAudioTrackIndex(pDecode); }
	public synchronized int GetDefaultSubtitleTrackIndex() { return GetDefaultSubtitleTrackIndex(pDecode); }

	/**
	 * Frees the handle and then zeroes pDecode, so later wrappers pass 0 instead of a freed
	 * pointer.
	 */
	public synchronized void release() { release(pDecode); pDecode = 0; }

	/**
	 * Get native decoder pointer of this.
	 *
	 * @return long This decoder pointer.
	 */
	public long getPointer() { return pDecode; }

	/**
	 * Set data path to this.
	 *
	 * @param path Use local file path.
	 */
	public synchronized void setDataSource(String path) { release(pDecode); pDecode = init(path); }

	/**
	 * Set stream pointer to this.
	 *
	 * @param pointer Use stream pointer.
	 * @param optionalDataLongPointer Optional data stream pointer, or 0 if none.
	 */
	public synchronized void setDataSourcePointer(long pointer, long optionalDataLongPointer) {
		// Any previous handle is freed before the new one is created, so replacing a source does
		// not leave the old decoder allocated.
		release(pDecode);
		// A nonzero optional pointer selects initPointer2 with both pointers. A value of 0 means
		// there is no optional stream and falls back to initPointer.
		pDecode = optionalDataLongPointer != 0 ? initPointer2(pointer, optionalDataLongPointer) : initPointer(pointer);
	}

	/**
	 * Get MediaCodec configuration value.
	 *
	 * @return int value of Audio MediaCodec Channel Configuration.
	 */
	public int getAudioFormat() {
		// This mask is returned when the mode is null or matches no case below.
		int audioFormat = AudioFormat.CHANNEL_OUT_DEFAULT;

		// A mode number that matches no constant gives null, which keeps the default mask.
		TMPEGAAC_ChannelMode channelMode = GetChannelMode();
		// GetChannelMode is synchronized, so the native read is locked even though this method is
		// not.
		if (channelMode != null) switch(channelMode) {
			case MPEGAAC_ChannelMode_1ch_C:
				audioFormat = AudioFormat.CHANNEL_OUT_FRONT_CENTER;
				break;
			case MPEGAAC_ChannelMode_2ch_L_R:
				audioFormat = AudioFormat.CHANNEL_OUT_STEREO;
				break;
			case MPEGAAC_ChannelMode_2ch_C1_C2:
				// Modes without a combination of named constants here return a literal mask value
				// as written.
				audioFormat = 1040;
				break;
			case MPEGAAC_ChannelMode_3ch_C_L_R:
				// ORs the center bit with the stereo pair to give a three-channel mask.
				audioFormat = AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_STEREO;
				break;
			case MPEGAAC_ChannelMode_3ch_L_R_Ms:
				audioFormat = 1036;
				break;
			case MPEGAAC_ChannelMode_4ch_C_L_R_Ms:
				audioFormat = 1052;
				break;
			case MPEGAAC_ChannelMode_4ch_L_R_Ls_Rs:
				// Combines the front pair and the back pair into a four-channel mask.
				audioFormat = AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
				break;
			case MPEGAAC_ChannelMode_5ch_C_L_R_Ls_Rs:
				audioFormat = 220;
				break;
			case MPEGAAC_ChannelMode_6ch_C_L_R_Ls_Rs_s:
				audioFormat = AudioFormat.CHANNEL_OUT_5POINT1;
				break;
			case MPEGAAC_ChannelMode_8ch_C_L_R_Lo_Ro_Ls_Rs_s:
				audioFormat = 1020;
				break;
			default:
				break;
		}

		return audioFormat;
	}

	/**
	 * Get Video Aspect ratio of this.
	 *
	 * @return float video aspect ratio (rate / scale).
	 */
	public synchronized float getVideoAspectRatio() {
		// Both native values are read under this instance's lock. The division is done in float,
		// so a scale of 0 gives Infinity, or NaN if rate is also 0, rather than throwing. For
		// example, rate 16 and scale 9 give about 1.778.
		return (float)GetVideoAspectRatioValueRate(pDecode) / (float)GetVideoAspectRatioValueScale(pDecode);
	}
}
