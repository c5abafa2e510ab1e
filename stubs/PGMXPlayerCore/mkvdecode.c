/*
 * Stand-in for the native library PGMXPlayerCore: the mkvDecode side, a demuxer handing on the
 * packets of one selected stream as the app's decoders take them (H.264 in Annex-B, raw AAC
 * frames, text subtitle units, and the picture subtitle units of a .pgmx scenario's movie).
 */
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/bsf.h>
#include "pgmx_core.h"

#define DEC_FN(type, name, ...) \
	JNIEXPORT type JNICALL Java_jp_ellavik_pgmxplayerlib_mkvDecode_##name(JNIEnv *env, jobject obj, jlong h, ##__VA_ARGS__)

/* mkvDecode.TMPEG_ElementaryStreamType */
enum { TYPE_UNKNOWN = 0, TYPE_MPEG4AVC = 1, TYPE_MPEGAAC = 2, TYPE_SUBPICTURE = 3, TYPE_TEXT_SUBTITLE = 4 };

/*
 * Text subtitle unit as SubtitlesData.parse_text_unit reads it: a 16-byte stream header and a
 * 2-byte format (both left zero), PTS and duration (8 bytes each, little-endian, 90 kHz), then
 * the UTF-8 text.
 */
enum { TEXT_UNIT_TEXT_OFFSET = 34 };

struct decoder {
	AVFormatContext *fmt;
	int *tracks;		/* stream index of each track, in file order */
	int count;
	int sel;		/* selected track, -1 for none */
	AVBSFContext *bsf;
	AVPacket *pkt;		/* current packet of the selected track */
	int has_pkt;
	int64_t origin;		/* microseconds */
	struct subpicture *sub;	/* a scenario movie's picture subtitles, the track after the file's */
	int unit;		/* current unit of sub */
	int locked;
};

static struct decoder *dec_open(const char *path)
{
	AVFormatContext *fmt = NULL;
	if (!path || avformat_open_input(&fmt, path, NULL, NULL) < 0)
		return NULL;
	if (avformat_find_stream_info(fmt, NULL) < 0) {
		avformat_close_input(&fmt);
		return NULL;
	}
	struct decoder *d = calloc(1, sizeof *d);
	d->fmt = fmt;
	d->sel = -1;
	d->pkt = av_packet_alloc();
	d->origin = fmt->start_time == AV_NOPTS_VALUE ? 0 : fmt->start_time;
	d->tracks = calloc(fmt->nb_streams, sizeof *d->tracks);
	for (unsigned i = 0; i < fmt->nb_streams; i++) {
		AVStream *st = fmt->streams[i];
		enum AVMediaType t = st->codecpar->codec_type;
		if ((t == AVMEDIA_TYPE_VIDEO && !(st->disposition & AV_DISPOSITION_ATTACHED_PIC))
				|| t == AVMEDIA_TYPE_AUDIO || t == AVMEDIA_TYPE_SUBTITLE)
			d->tracks[d->count++] = i;
		st->discard = AVDISCARD_ALL;
	}
	return d;
}

static void dec_free(struct decoder *d)
{
	if (!d)
		return;
	av_bsf_free(&d->bsf);
	av_packet_free(&d->pkt);
	avformat_close_input(&d->fmt);
	subpicture_free(d->sub);
	free(d->tracks);
	free(d);
}

static AVStream *track(struct decoder *d, int i)
{
	return d && i >= 0 && i < d->count ? d->fmt->streams[d->tracks[i]] : NULL;
}

static AVStream *selected(struct decoder *d)
{
	return d ? track(d, d->sel) : NULL;
}

static int is_sub(struct decoder *d, int i)
{
	return d && d->sub && i == d->count;
}

static int stream_type(AVStream *st)
{
	switch (st ? st->codecpar->codec_id : AV_CODEC_ID_NONE) {
	case AV_CODEC_ID_H264:
		return TYPE_MPEG4AVC;
	case AV_CODEC_ID_AAC:
		return TYPE_MPEGAAC;
	case AV_CODEC_ID_SUBRIP:
	case AV_CODEC_ID_TEXT:
	case AV_CODEC_ID_ASS:
	case AV_CODEC_ID_SSA:
		return TYPE_TEXT_SUBTITLE;
	default:
		return TYPE_UNKNOWN;
	}
}

/* Loads the next packet of the selected track; returns 0 at its end. */
static int next_packet(struct decoder *d)
{
	AVStream *st = selected(d);
	av_packet_unref(d->pkt);
	d->has_pkt = 0;
	if (is_sub(d, d->sel) && d->unit + 1 < d->sub->count) {
		d->unit++;
		return d->has_pkt = 1;
	}
	while (st) {
		if (d->bsf && av_bsf_receive_packet(d->bsf, d->pkt) == 0)
			return d->has_pkt = 1;
		if (av_read_frame(d->fmt, d->pkt) < 0)
			return 0;
		if (d->pkt->stream_index != st->index)
			av_packet_unref(d->pkt);
		else if (!d->bsf)
			return d->has_pkt = 1;
		else if (av_bsf_send_packet(d->bsf, d->pkt) < 0)
			av_packet_unref(d->pkt);
	}
	return 0;
}

static int64_t packet_pts(AVPacket *pkt)
{
	return pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
}

/* Subtitle text without markup: an ASS event's Text field, override and HTML-like tags dropped. */
static int plain_text(const uint8_t *s, int n, int ass, uint8_t *out)
{
	int i = 0, o = 0;
	for (int commas = 0; ass && i < n && commas < 8; i++)
		commas += s[i] == ',';
	while (i < n) {
		uint8_t close = s[i] == '{' ? '}' : s[i] == '<' && !ass ? '>' : 0;
		const uint8_t *end = close ? memchr(s + i, close, n - i) : NULL;
		if (end) {
			i = end - s + 1;
		} else if (ass && s[i] == '\\' && i + 1 < n && (s[i + 1] == 'N' || s[i + 1] == 'n' || s[i + 1] == 'h')) {
			out[o++] = s[i + 1] == 'h' ? ' ' : '\n';
			i += 2;
		} else {
			out[o++] = s[i++];
		}
	}
	return o;
}

static jbyteArray text_unit(JNIEnv *env, AVStream *st, AVPacket *pkt)
{
	AVRational tb90k = { 1, 90000 };
	enum AVCodecID id = st->codecpar->codec_id;
	uint8_t *unit = calloc(1, TEXT_UNIT_TEXT_OFFSET + pkt->size);
	int len = plain_text(pkt->data, pkt->size, id == AV_CODEC_ID_ASS || id == AV_CODEC_ID_SSA, unit + TEXT_UNIT_TEXT_OFFSET);
	pgmx_put(unit + 18, av_rescale_q(packet_pts(pkt), st->time_base, tb90k), 8, 0);
	pgmx_put(unit + 26, av_rescale_q(pkt->duration, st->time_base, tb90k), 8, 0);
	jbyteArray a = pgmx_bytes(env, unit, TEXT_UNIT_TEXT_OFFSET + len);
	free(unit);
	return a;
}

static jlong open_movie(jlong navigator)
{
	struct navigator *n = HANDLE(struct navigator, navigator);
	struct decoder *d = dec_open(n ? n->src.movie : NULL);
	if (d && n->scenario) {
		d->sub = scenario_subpicture(n, d->origin);
		d->locked = scenario_locked(n);
	}
	return (jlong)(intptr_t)d;
}

JNIEXPORT jlong JNICALL Java_jp_ellavik_pgmxplayerlib_mkvDecode_init(JNIEnv *env, jobject obj, jstring path)
{
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	struct decoder *d = dec_open(p);
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	return (jlong)(intptr_t)d;
}

DEC_FN(jlong, initPointer)
{
	return open_movie(h);
}

DEC_FN(jlong, initPointer2, jlong otherDecoder)
{
	return open_movie(h);
}

DEC_FN(void, release)
{
	dec_free(HANDLE(struct decoder, h));
}

DEC_FN(jint, GetStreamCount)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return d ? d->count + (d->sub != NULL) : 0;
}

DEC_FN(jstring, GetStreamLanguageFromIndex, jint index)
{
	struct decoder *d = HANDLE(struct decoder, h);
	AVStream *st = track(d, index);
	if (is_sub(d, index))
		return pgmx_string(env, d->sub->language);
	AVDictionaryEntry *e = st ? av_dict_get(st->metadata, "language", NULL, 0) : NULL;
	return st ? pgmx_string(env, e ? e->value : "und") : NULL;
}

DEC_FN(jint, GetStreamTypeFromIndex, jint index)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return is_sub(d, index) ? TYPE_SUBPICTURE : stream_type(track(d, index));
}

DEC_FN(jint, GetStreamType)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return is_sub(d, d ? d->sel : -1) ? TYPE_SUBPICTURE : stream_type(selected(d));
}

/* Selects one track and rewinds to its start. */
DEC_FN(jboolean, SetStream, jint index)
{
	struct decoder *d = HANDLE(struct decoder, h);
	AVStream *st = track(d, index);
	if (!st && !is_sub(d, index))
		return JNI_FALSE;
	if (selected(d))
		selected(d)->discard = AVDISCARD_ALL;
	d->sel = index;
	d->unit = -1;
	av_bsf_free(&d->bsf);
	av_packet_unref(d->pkt);
	d->has_pkt = 0;
	if (!st)
		return JNI_TRUE;
	st->discard = AVDISCARD_DEFAULT;
	if (st->codecpar->codec_id == AV_CODEC_ID_H264) {
		av_bsf_alloc(av_bsf_get_by_name("h264_mp4toannexb"), &d->bsf);
		avcodec_parameters_copy(d->bsf->par_in, st->codecpar);
		d->bsf->time_base_in = st->time_base;
		av_bsf_init(d->bsf);
	}
	av_seek_frame(d->fmt, -1, d->origin, AVSEEK_FLAG_BACKWARD);
	return JNI_TRUE;
}

DEC_FN(jboolean, NextPacket)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return d && next_packet(d);
}

DEC_FN(jbyteArray, GetPacketData)
{
	struct decoder *d = HANDLE(struct decoder, h);
	if (!d || !d->has_pkt)
		return NULL;
	if (is_sub(d, d->sel))
		return pgmx_bytes(env, d->sub->units[d->unit].data, d->sub->units[d->unit].size);
	if (stream_type(selected(d)) == TYPE_TEXT_SUBTITLE)
		return text_unit(env, selected(d), d->pkt);
	return pgmx_bytes(env, d->pkt->data, d->pkt->size);
}

DEC_FN(jint, GetPacketPID)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return d && d->has_pkt ? d->sel + 1 : 0;
}

DEC_FN(jlong, GetSampleTime)
{
	struct decoder *d = HANDLE(struct decoder, h);
	if (!d || !d->has_pkt)
		return 0;
	if (is_sub(d, d->sel))
		return d->sub->units[d->unit].time;
	return av_rescale_q(packet_pts(d->pkt), selected(d)->time_base, AV_TIME_BASE_Q) - d->origin;
}

/* Moves to the key frame at or before the time and loads its packet. */
DEC_FN(jboolean, seekTo, jlong us, jint seekMode)
{
	struct decoder *d = HANDLE(struct decoder, h);
	if (is_sub(d, d->sel)) {
		for (d->unit = 0; d->unit + 1 < d->sub->count && d->sub->units[d->unit + 1].time <= us; d->unit++)
			;
		return d->has_pkt = d->sub->count > 0;
	}
	if (!selected(d) || av_seek_frame(d->fmt, -1, (us < 0 ? 0 : us) + d->origin, AVSEEK_FLAG_BACKWARD) < 0)
		return JNI_FALSE;
	if (d->bsf)
		av_bsf_flush(d->bsf);
	next_packet(d);
	return JNI_TRUE;
}

DEC_FN(jlong, GetDuration)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return d && d->fmt->duration != AV_NOPTS_VALUE ? d->fmt->duration : 0;
}

DEC_FN(jlong, GetOriginTime)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return d ? d->origin : 0;
}

DEC_FN(jint, GetWidth)
{
	AVStream *st = selected(HANDLE(struct decoder, h));
	return st ? st->codecpar->width : 0;
}

DEC_FN(jint, GetHeight)
{
	AVStream *st = selected(HANDLE(struct decoder, h));
	return st ? st->codecpar->height : 0;
}

DEC_FN(jint, GetSampleRate)
{
	AVStream *st = selected(HANDLE(struct decoder, h));
	return st ? st->codecpar->sample_rate : 0;
}

DEC_FN(jint, GetChannelCount)
{
	AVStream *st = selected(HANDLE(struct decoder, h));
	return st ? st->codecpar->ch_layout.nb_channels : 0;
}

/* mkvDecode.TMPEGAAC_ChannelMode by channel count (1 to 8). */
DEC_FN(jint, GetChannelMode)
{
	static const int modes[] = { 1, 0, 1, 2, 3, 4, 5, 6, 6 };
	AVStream *st = selected(HANDLE(struct decoder, h));
	int n = st ? st->codecpar->ch_layout.nb_channels : 0;
	return modes[n < 0 || n > 8 ? 0 : n];
}

DEC_FN(jbyteArray, GetAudioSpecificConfigBytes)
{
	AVStream *st = selected(HANDLE(struct decoder, h));
	if (!st || st->codecpar->codec_id != AV_CODEC_ID_AAC || st->codecpar->extradata_size <= 0)
		return NULL;
	return pgmx_bytes(env, st->codecpar->extradata, st->codecpar->extradata_size);
}

static AVRational pixel_aspect(jlong h)
{
	struct decoder *d = HANDLE(struct decoder, h);
	AVRational r = selected(d) ? av_guess_sample_aspect_ratio(d->fmt, selected(d), NULL) : (AVRational){ 0, 1 };
	return r.num > 0 && r.den > 0 ? r : (AVRational){ 1, 1 };
}

DEC_FN(jint, GetVideoAspectRatioValueRate)
{
	return pixel_aspect(h).num;
}

DEC_FN(jint, GetVideoAspectRatioValueScale)
{
	return pixel_aspect(h).den;
}

DEC_FN(jboolean, IsDisableUserOperations)
{
	struct decoder *d = HANDLE(struct decoder, h);
	return d && d->locked;
}

/* The track index of the kind's default track, else of its first, -1 for none. */
static int default_track(jlong h, enum AVMediaType type)
{
	struct decoder *d = HANDLE(struct decoder, h);
	int first = -1;
	for (int i = 0; d && i < d->count; i++) {
		AVStream *st = track(d, i);
		if (st->codecpar->codec_type != type)
			continue;
		if (st->disposition & AV_DISPOSITION_DEFAULT)
			return i;
		if (first < 0)
			first = i;
	}
	return first;
}

DEC_FN(jint, GetDefaultVideoTrackIndex)
{
	return default_track(h, AVMEDIA_TYPE_VIDEO);
}

DEC_FN(jint, GetDefaultAudioTrackIndex)
{
	return default_track(h, AVMEDIA_TYPE_AUDIO);
}

DEC_FN(jint, GetDefaultSubtitleTrackIndex)
{
	struct decoder *d = HANDLE(struct decoder, h);
	int i = default_track(h, AVMEDIA_TYPE_SUBTITLE);
	return i < 0 && d && d->sub ? d->count : i;
}
