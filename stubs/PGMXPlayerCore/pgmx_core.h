/*
 * Stand-in for the native library PGMXPlayerCore (the maker's own, not available), which
 * jp.ellavik.pgmxplayerlib.pgmxNavigator and mkvDecode load. Built on Debian's FFmpeg libraries.
 */
#ifndef PGMX_CORE_H
#define PGMX_CORE_H

#include <jni.h>
#include <stdint.h>

/* pgmxNavigator.EPGMXNavigationStatus */
enum { STATUS_NULL = -1, STATUS_INITIALIZED = 0, STATUS_PLAY_MOVIE = 1, STATUS_SHOW_MENU_PAGE = 2 };

/*
 * What a navigator was opened on; movie is the file that mkvDecode opens from it: the movie it
 * currently plays, or the motion video of the menu page it shows.
 */
enum { SOURCE_MATROSKA = 1, SOURCE_SCENARIO = 2 };

struct source {
	int kind;
	char *path;
	char *movie;
};

struct chapter {
	int64_t id;
	int64_t time;	/* microseconds */
	char *title;
};

enum { TAG_TITLE, TAG_SUBTITLE, TAG_ARTIST, TAG_COPYRIGHT, TAG_DESCRIPTION, TAG_COMMENT, TAG_COUNT };

/* The tags' names, as Matroska and the scenario name them. */
extern const char *TAG_KEYS[TAG_COUNT];

struct scenario;

struct navigator {
	struct source src;
	struct scenario *scenario;	/* the .pgmx scenario, NULL for Matroska */
	int menu, button, movie;	/* current page, its selected button, current movie; -1 for none */
	int status;
	char *tags[TAG_COUNT];
	uint8_t *cover;
	int cover_size;
	struct chapter *chapters;
	int chapter_count;
	int chapter;		/* index of the current chapter */
	int64_t duration;	/* microseconds, 0 when unknown */
};

/* A picture subtitle track as mkvDecode hands it on: one unit per picture. */
struct sub_unit {
	int64_t time;	/* microseconds */
	uint8_t *data;
	int size;
};

struct subpicture {
	char *language;
	struct sub_unit *units;
	int count;
};

#define HANDLE(type, h) ((type *)(intptr_t)(h))

#define NAV_FN(type, name, ...) \
	JNIEXPORT type JNICALL Java_jp_ellavik_pgmxplayerlib_pgmxNavigator_##name(JNIEnv *env, jobject obj, jlong h, ##__VA_ARGS__)

jstring pgmx_string(JNIEnv *env, const char *s);
jbyteArray pgmx_bytes(JNIEnv *env, const void *data, int size);
/* Writes v as size bytes, the highest first when big_endian. */
void pgmx_put(uint8_t *p, int64_t v, int size, int big_endian);
void nav_free(struct navigator *n);
void nav_load_chapters(struct navigator *n, const char *path);

/* scenario.c */
struct navigator *scenario_open(const char *path);
void scenario_free(struct scenario *s);
int scenario_start(struct navigator *n);
int scenario_set_state(struct navigator *n, int status, int menu, int button, int movie, int chapter);
void scenario_complete(struct navigator *n);
const char *scenario_movie_id(struct navigator *n);
int scenario_locked(struct navigator *n);
struct subpicture *scenario_subpicture(struct navigator *n, int64_t origin);
void subpicture_free(struct subpicture *sp);

#endif
