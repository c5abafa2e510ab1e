/*
 * Stand-in for the native library PGMXPlayerCore: the pgmxNavigator side. A Matroska file is
 * one movie whose tags, cover art and chapters come from the file itself; a .pgmx scenario is
 * read by scenario.c, which also has the menu methods.
 */
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include "pgmx_core.h"

static const char RESUME_MAGIC[8] = "PGMXRSM1";

const char *TAG_KEYS[TAG_COUNT] = { "title", "subtitle", "artist", "copyright", "description", "comment" };

struct resume_state {
	char magic[8];
	int32_t kind;
	int32_t status;
	int32_t chapter;
	int32_t menu, button, movie;
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	av_log_set_level(AV_LOG_ERROR);
	return JNI_VERSION_1_6;
}

jstring pgmx_string(JNIEnv *env, const char *s)
{
	if (!s)
		return NULL;
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	return (*env)->NewObject(env, cls, ctor, pgmx_bytes(env, s, strlen(s)), (*env)->NewStringUTF(env, "UTF-8"));
}

jbyteArray pgmx_bytes(JNIEnv *env, const void *data, int size)
{
	jbyteArray a = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, a, 0, size, data);
	return a;
}

void pgmx_put(uint8_t *p, int64_t v, int size, int big_endian)
{
	for (int i = 0; i < size; i++)
		p[big_endian ? size - 1 - i : i] = (uint8_t)(v >> (8 * i));
}

static char *dict_dup(AVDictionary *dict, const char *key)
{
	AVDictionaryEntry *e = av_dict_get(dict, key, NULL, 0);
	return e ? strdup(e->value) : NULL;
}

static void read_chapters(struct navigator *n, AVFormatContext *fmt)
{
	n->chapters = calloc(fmt->nb_chapters, sizeof *n->chapters);
	n->chapter_count = fmt->nb_chapters;
	for (unsigned i = 0; i < fmt->nb_chapters; i++) {
		AVChapter *c = fmt->chapters[i];
		n->chapters[i].id = c->id;
		n->chapters[i].time = av_rescale_q(c->start, c->time_base, AV_TIME_BASE_Q);
		n->chapters[i].title = dict_dup(c->metadata, "title");
	}
}

static void free_chapters(struct navigator *n)
{
	for (int i = 0; i < n->chapter_count; i++)
		free(n->chapters[i].title);
	free(n->chapters);
	n->chapters = NULL;
	n->chapter_count = 0;
	n->chapter = 0;
}

/* Makes the chapters of the file at path current, none for NULL. */
void nav_load_chapters(struct navigator *n, const char *path)
{
	AVFormatContext *fmt = NULL;
	free_chapters(n);
	if (path && avformat_open_input(&fmt, path, NULL, NULL) >= 0) {
		read_chapters(n, fmt);
		avformat_close_input(&fmt);
	}
}

static void read_matroska(struct navigator *n, AVFormatContext *fmt)
{
	for (int i = 0; i < TAG_COUNT; i++)
		n->tags[i] = dict_dup(fmt->metadata, TAG_KEYS[i]);
	n->duration = fmt->duration == AV_NOPTS_VALUE ? 0 : fmt->duration;

	for (unsigned i = 0; i < fmt->nb_streams && !n->cover; i++) {
		AVStream *st = fmt->streams[i];
		AVDictionaryEntry *mime = av_dict_get(st->metadata, "mimetype", NULL, 0);
		const uint8_t *data = NULL;
		int size = 0;
		if (st->disposition & AV_DISPOSITION_ATTACHED_PIC) {
			data = st->attached_pic.data;
			size = st->attached_pic.size;
		} else if (st->codecpar->codec_type == AVMEDIA_TYPE_ATTACHMENT && mime && !strncmp(mime->value, "image/", 6)) {
			data = st->codecpar->extradata;
			size = st->codecpar->extradata_size;
		}
		if (size > 0) {
			n->cover = malloc(size);
			memcpy(n->cover, data, size);
			n->cover_size = size;
		}
	}
	read_chapters(n, fmt);
}

static struct navigator *nav_open(const char *path)
{
	AVFormatContext *fmt = NULL;
	struct navigator *n = path ? scenario_open(path) : NULL;

	if (n || !path || avformat_open_input(&fmt, path, NULL, NULL) < 0)
		return n;
	if (strstr(fmt->iformat->name, "matroska")) {
		n = calloc(1, sizeof *n);
		n->src.kind = SOURCE_MATROSKA;
		n->src.path = strdup(path);
		n->src.movie = strdup(path);
		n->status = STATUS_PLAY_MOVIE;
		read_matroska(n, fmt);
	}
	avformat_close_input(&fmt);
	return n;
}

void nav_free(struct navigator *n)
{
	if (!n)
		return;
	free(n->src.path);
	free(n->src.movie);
	for (int i = 0; i < TAG_COUNT; i++)
		free(n->tags[i]);
	free(n->cover);
	free_chapters(n);
	scenario_free(n->scenario);
	free(n);
}

JNIEXPORT jlong JNICALL Java_jp_ellavik_pgmxplayerlib_pgmxNavigator_init(JNIEnv *env, jobject obj, jstring path, jboolean isUseUserUniqueInfo)
{
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	struct navigator *n = nav_open(p);
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	return (jlong)(intptr_t)n;
}

NAV_FN(void, release)
{
	nav_free(HANDLE(struct navigator, h));
}

JNIEXPORT jlong JNICALL Java_jp_ellavik_pgmxplayerlib_pgmxNavigator_GetClonePointer(JNIEnv *env, jclass cls, jlong h)
{
	struct navigator *n = HANDLE(struct navigator, h);
	struct navigator *c = n ? nav_open(n->src.path) : NULL;
	if (c && c->scenario) {
		scenario_set_state(c, n->status, n->menu, n->button, n->movie, n->chapter);
	} else if (c) {
		c->status = n->status;
		c->chapter = n->chapter;
	}
	return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_jp_ellavik_pgmxplayerlib_pgmxNavigator_registHandler(JNIEnv *env, jclass cls)
{
}

NAV_FN(jint, GetCurrentStatus)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n ? n->status : STATUS_NULL;
}

static jstring tag(JNIEnv *env, jlong h, int i)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n ? pgmx_string(env, n->tags[i]) : NULL;
}

NAV_FN(jstring, GetTagTitle) { return tag(env, h, TAG_TITLE); }
NAV_FN(jstring, GetTagSubTitle) { return tag(env, h, TAG_SUBTITLE); }
NAV_FN(jstring, GetTagArtist) { return tag(env, h, TAG_ARTIST); }
NAV_FN(jstring, GetTagCopyright) { return tag(env, h, TAG_COPYRIGHT); }
NAV_FN(jstring, GetTagDescription) { return tag(env, h, TAG_DESCRIPTION); }
NAV_FN(jstring, GetTagComment) { return tag(env, h, TAG_COMMENT); }

NAV_FN(jbyteArray, GetCoverArtImageData)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n && n->cover ? pgmx_bytes(env, n->cover, n->cover_size) : NULL;
}

NAV_FN(jboolean, hasDuration)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n && n->duration > 0;
}

NAV_FN(jstring, GetCurrentMovieSegmentID)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n ? pgmx_string(env, n->scenario ? scenario_movie_id(n) : n->src.movie) : NULL;
}

static struct chapter *current_chapter(jlong h)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n && n->chapter < n->chapter_count ? &n->chapters[n->chapter] : NULL;
}

NAV_FN(jlong, GetCurrentChapterTime)
{
	struct chapter *c = current_chapter(h);
	return c ? c->time : 0;
}

NAV_FN(jlong, GetCurrentChapterID)
{
	struct chapter *c = current_chapter(h);
	return c ? c->id : 0;
}

NAV_FN(jint, GetChapterCount)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n ? n->chapter_count : 0;
}

NAV_FN(jobject, GetChapterInfo, jint index)
{
	struct navigator *n = HANDLE(struct navigator, h);
	if (!n || index < 0 || index >= n->chapter_count)
		return NULL;
	struct chapter *c = &n->chapters[index];
	jclass cls = (*env)->FindClass(env, "jp/ellavik/pgmxplayerlib/ChapterInfo");
	jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "ID", "J"), c->id);
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "time", "J"), c->time);
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "index", "J"), index + 1);
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "title", "Ljava/lang/String;"),
		pgmx_string(env, c->title));
	return info;
}

NAV_FN(void, SetCurrentPlayingMovieTime, jint sec)
{
	struct navigator *n = HANDLE(struct navigator, h);
	if (!n)
		return;
	n->chapter = 0;
	for (int i = 1; i < n->chapter_count; i++)
		if (n->chapters[i].time <= (int64_t)sec * AV_TIME_BASE)
			n->chapter = i;
}

NAV_FN(void, SendOperationCompletePlayMovie)
{
	struct navigator *n = HANDLE(struct navigator, h);
	if (n && n->scenario) {
		scenario_complete(n);
	} else if (n && n->status == STATUS_PLAY_MOVIE) {
		n->status = STATUS_INITIALIZED;
		n->chapter = 0;
	}
}

NAV_FN(jbyteArray, CreateResumeStateInfo)
{
	struct navigator *n = HANDLE(struct navigator, h);
	if (!n)
		return NULL;
	struct resume_state s = { .kind = n->src.kind, .status = n->status, .chapter = n->chapter,
		.menu = n->menu, .button = n->button, .movie = n->movie };
	int len = strlen(n->src.path);
	jbyteArray a = (*env)->NewByteArray(env, sizeof s + len);
	memcpy(s.magic, RESUME_MAGIC, sizeof s.magic);
	(*env)->SetByteArrayRegion(env, a, 0, sizeof s, (jbyte *)&s);
	(*env)->SetByteArrayRegion(env, a, sizeof s, len, (jbyte *)n->src.path);
	return a;
}

/* The state of an ended movie or scenario resumes as a fresh start, as init gives it. */
NAV_FN(jboolean, Resume, jbyteArray info)
{
	struct navigator *n = HANDLE(struct navigator, h);
	struct resume_state s;
	if (!n || !info)
		return JNI_FALSE;
	int len = (*env)->GetArrayLength(env, info);
	int path_len = strlen(n->src.path);
	if (len != (int)sizeof s + path_len)
		return JNI_FALSE;
	char *path = malloc(path_len);
	(*env)->GetByteArrayRegion(env, info, 0, sizeof s, (jbyte *)&s);
	(*env)->GetByteArrayRegion(env, info, sizeof s, path_len, (jbyte *)path);
	int ok = !memcmp(s.magic, RESUME_MAGIC, sizeof s.magic) && s.kind == n->src.kind
		&& !memcmp(path, n->src.path, path_len);
	free(path);
	if (ok && n->scenario)
		return s.status == STATUS_INITIALIZED ? scenario_start(n)
			: scenario_set_state(n, s.status, s.menu, s.button, s.movie, s.chapter);
	ok = ok && (s.status == STATUS_PLAY_MOVIE || s.status == STATUS_INITIALIZED)
		&& s.chapter >= 0 && (s.chapter < n->chapter_count || s.chapter == 0);
	if (ok) {
		n->status = STATUS_PLAY_MOVIE;
		n->chapter = s.status == STATUS_PLAY_MOVIE ? s.chapter : 0;
	}
	return ok;
}
