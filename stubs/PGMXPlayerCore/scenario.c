/*
 * Stand-in for the native library PGMXPlayerCore: the .pgmx side. The real .pgmx layout is the
 * maker's own, so this reads the plain scenario that the README describes (menu pages, their
 * buttons and images, movies and the actions between them) and has pgmxNavigator's menu methods.
 */
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavformat/avformat.h>
#include "pgmx_core.h"

#define SCENARIO_HEADER "pgmx-standin 1"

/* pgmxNavigator.EPGMXControllerKey */
enum { KEY_ENTER = 1, KEY_TOP_MENU, KEY_TITLE_MENU, KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT };

/* pgmxNavigator.EPGMXNavigationMenuObjectActionSummary */
enum { PAGE_PARENT = 1, PAGE_FIRST, PAGE_PREV, PAGE_NEXT, PAGE_LAST };

/* pgmxNavigator.EPGMXNavigationImageType, from 1 */
enum { IMAGE_COUNT = 5 };
static const char *IMAGE_TYPES[IMAGE_COUNT] = { "normal", "selected", "activated", "alt", "background" };

enum { MAX_FIELDS = 16, MAX_LINE = 1024 };

/*
 * A picture unit as SubtitlesData.parse_picture_unit reads it: a 16-byte stream header (zero);
 * canvas width and height and the time base 90000/1 (4 bytes each, big-endian); PTS and duration
 * (8 bytes each, little-endian, 90 kHz); zeros up to the picture count (2 bytes, big-endian);
 * then each picture: x, y, width and height (2 bytes each), its size (4 bytes) and its bytes.
 */
enum { UNIT_COUNT_OFFSET = 76, UNIT_PICTURE_OFFSET = 78, PICTURE_HEADER_SIZE = 12 };

struct button {
	char *id, *action;
	int x, y, width, height;
};

struct menu {
	char *id, *parent;
	int width, height;
	char *images[IMAGE_COUNT];
	char *motion;
	int64_t duration, highlight;	/* microseconds */
	int loop;
	struct button *buttons;
	int button_count;
};

struct picture {
	int64_t start, end;	/* milliseconds */
	int x, y;
	char *file;
};

struct movie {
	char *id, *file, *end, *trackmenu;
	int locked;
	char *language;		/* of its picture subtitles, NULL for none */
	int canvas_width, canvas_height;
	struct picture *pictures;
	int picture_count;
};

struct scenario {
	struct menu *menus;
	int menu_count;
	struct movie *movies;
	int movie_count;
	char *start;
};

static void *add(void *array, int *count, size_t size)
{
	array = realloc(array, (*count + 1) * size);
	memset((char *)array + *count * size, 0, size);
	(*count)++;
	return array;
}

static int find_menu(struct scenario *s, const char *id)
{
	for (int i = 0; id && i < s->menu_count; i++)
		if (!strcmp(s->menus[i].id, id))
			return i;
	return -1;
}

static int find_movie(struct scenario *s, const char *id)
{
	for (int i = 0; i < s->movie_count; i++)
		if (!strcmp(s->movies[i].id, id))
			return i;
	return -1;
}

/*
 * Reads an action (play <movie id> [<chapter number>], menu <menu id> or exit) as the status it
 * leads to, the menu or movie and the chapter (from 0); returns 0 for a wrong one.
 */
static int parse_action(struct scenario *s, const char *text, int *status, int *index, int *chapter)
{
	char verb[16], id[MAX_LINE];
	int number = 1;
	int k = text ? sscanf(text, "%15s %1023s %d", verb, id, &number) : 0;

	*status = STATUS_INITIALIZED;
	*index = -1;
	*chapter = number - 1;
	if (k == 1 && !strcmp(verb, "exit"))
		return 1;
	if (k == 2 && !strcmp(verb, "menu") && (*index = find_menu(s, id)) >= 0)
		*status = STATUS_SHOW_MENU_PAGE;
	else if (k >= 2 && !strcmp(verb, "play") && number >= 1 && (*index = find_movie(s, id)) >= 0)
		*status = STATUS_PLAY_MOVIE;
	return *index >= 0;
}

static int same_parent(struct menu *a, struct menu *b)
{
	return a->parent == b->parent || (a->parent && b->parent && !strcmp(a->parent, b->parent));
}

static struct menu *page(struct navigator *n)
{
	return n && n->scenario && n->menu >= 0 ? &n->scenario->menus[n->menu] : NULL;
}

static struct movie *current_movie(struct navigator *n)
{
	return n && n->scenario && n->movie >= 0 ? &n->scenario->movies[n->movie] : NULL;
}

static int has_menus(struct navigator *n)
{
	return n && n->scenario && n->scenario->menu_count > 0;
}

/* Shows a menu page with a button selected, plays a movie from a chapter, or ends. */
static void go(struct navigator *n, int status, int index, int at)
{
	struct scenario *s = n->scenario;
	const char *file = status == STATUS_SHOW_MENU_PAGE ? s->menus[index].motion
		: status == STATUS_PLAY_MOVIE ? s->movies[index].file : NULL;

	n->status = status;
	n->menu = status == STATUS_SHOW_MENU_PAGE ? index : -1;
	n->movie = status == STATUS_PLAY_MOVIE ? index : -1;
	n->button = n->menu >= 0 ? at : 0;
	free(n->src.movie);
	n->src.movie = file ? strdup(file) : NULL;
	nav_load_chapters(n, n->movie >= 0 ? file : NULL);
	if (n->movie >= 0 && at < n->chapter_count)
		n->chapter = at;
}

static void run(struct navigator *n, const char *action)
{
	int status, index, chapter;
	parse_action(n->scenario, action, &status, &index, &chapter);
	go(n, status, index, chapter);
}

int scenario_start(struct navigator *n)
{
	run(n, n->scenario->start);
	return 1;
}

int scenario_set_state(struct navigator *n, int status, int menu, int button, int movie, int chapter)
{
	struct scenario *s = n->scenario;
	if (status == STATUS_SHOW_MENU_PAGE && menu >= 0 && menu < s->menu_count && button >= 0
			&& (button < s->menus[menu].button_count || button == 0))
		go(n, status, menu, button);
	else if (status == STATUS_PLAY_MOVIE && movie >= 0 && movie < s->movie_count && chapter >= 0)
		go(n, status, movie, chapter);
	else if (status == STATUS_INITIALIZED)
		go(n, status, -1, 0);
	else
		return 0;
	return 1;
}

void scenario_complete(struct navigator *n)
{
	struct movie *m = current_movie(n);
	if (m)
		run(n, m->end);
}

const char *scenario_movie_id(struct navigator *n)
{
	struct movie *m = current_movie(n);
	return m ? m->id : NULL;
}

int scenario_locked(struct navigator *n)
{
	struct movie *m = current_movie(n);
	return m && m->locked;
}

void scenario_free(struct scenario *s)
{
	if (!s)
		return;
	for (int i = 0; i < s->menu_count; i++) {
		struct menu *m = &s->menus[i];
		free(m->id);
		free(m->parent);
		for (int j = 0; j < IMAGE_COUNT; j++)
			free(m->images[j]);
		free(m->motion);
		for (int j = 0; j < m->button_count; j++) {
			free(m->buttons[j].id);
			free(m->buttons[j].action);
		}
		free(m->buttons);
	}
	for (int i = 0; i < s->movie_count; i++) {
		struct movie *m = &s->movies[i];
		free(m->id);
		free(m->file);
		free(m->end);
		free(m->trackmenu);
		free(m->language);
		for (int j = 0; j < m->picture_count; j++)
			free(m->pictures[j].file);
		free(m->pictures);
	}
	free(s->menus);
	free(s->movies);
	free(s->start);
	free(s);
}

static uint8_t *read_file(const char *path, int *size)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	uint8_t *data = NULL;
	*size = 0;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	rewind(f);
	data = malloc(len > 0 ? len : 1);
	*size = fread(data, 1, len, f);
	fclose(f);
	return data;
}

/* A file of the scenario's folder; clears ok when it can't be read. */
static char *file_of(const char *scenario, const char *name, int *ok)
{
	const char *slash = strrchr(scenario, '/');
	int dir = slash ? slash - scenario + 1 : 0;
	char *path = malloc(dir + strlen(name) + 1);
	memcpy(path, scenario, dir);
	strcpy(path + dir, name);
	if (access(path, R_OK))
		*ok = 0;
	return path;
}

static int number(const char *s, int *ok)
{
	char *end;
	long v = strtol(s, &end, 10);
	if (*end || v < 0 || v > INT_MAX)
		*ok = 0;
	return (int)v;
}

static int keyword(const char *s, const char **words, int count)
{
	for (int i = 0; i < count; i++)
		if (!strcmp(s, words[i]))
			return i;
	return -1;
}

static char *join(char **fields, int count)
{
	size_t len = 1;
	for (int i = 0; i < count; i++)
		len += strlen(fields[i]) + 1;
	char *s = calloc(1, len);
	for (int i = 0; i < count; i++) {
		if (i)
			strcat(s, " ");
		strcat(s, fields[i]);
	}
	return s;
}

/* Every id that an action, a parent or a trackmenu names exists. */
static int check(struct scenario *s)
{
	int status, index, chapter;
	int ok = parse_action(s, s->start ? s->start : "exit", &status, &index, &chapter);
	for (int i = 0; i < s->menu_count; i++) {
		struct menu *m = &s->menus[i];
		ok = ok && (!m->parent || find_menu(s, m->parent) >= 0);
		for (int j = 0; j < m->button_count; j++)
			ok = ok && parse_action(s, m->buttons[j].action, &status, &index, &chapter);
	}
	for (int i = 0; i < s->movie_count; i++) {
		struct movie *m = &s->movies[i];
		ok = ok && parse_action(s, m->end, &status, &index, &chapter)
			&& (!m->trackmenu || find_menu(s, m->trackmenu) >= 0);
	}
	return ok;
}

/* Reads the statements after the first line; returns 0 for a wrong one or a missing file. */
static int parse(struct navigator *n, FILE *f)
{
	struct scenario *s = n->scenario;
	const char *path = n->src.path;
	struct menu *menu = NULL;
	struct movie *movie = NULL;
	char line[MAX_LINE], copy[MAX_LINE], *fs[MAX_FIELDS];
	int ok = 1;

	while (ok && fgets(line, sizeof line, f)) {
		line[strcspn(line, "#\r\n")] = 0;
		for (int len = strlen(line); len > 0 && (line[len - 1] == ' ' || line[len - 1] == '\t'); len--)
			line[len - 1] = 0;
		strcpy(copy, line);
		int nf = 0;
		for (char *t = strtok(copy, " \t"); t && nf < MAX_FIELDS; t = strtok(NULL, " \t"))
			fs[nf++] = t;
		const char *key = nf ? fs[0] : "";
		int tag = keyword(key, TAG_KEYS, TAG_COUNT);
		int image = nf == 3 ? keyword(fs[1], IMAGE_TYPES, IMAGE_COUNT) : -1;

		if (nf == 0) {
		} else if (tag >= 0 && nf >= 2 && !n->tags[tag]) {
			char *text = line + strspn(line, " \t") + strlen(key);
			n->tags[tag] = strdup(text + strspn(text, " \t"));
		} else if (!strcmp(key, "cover") && nf == 2 && !n->cover) {
			char *file = file_of(path, fs[1], &ok);
			n->cover = read_file(file, &n->cover_size);
			free(file);
		} else if (!strcmp(key, "menu") && (nf == 4 || nf == 5)) {
			s->menus = add(s->menus, &s->menu_count, sizeof *s->menus);
			menu = &s->menus[s->menu_count - 1];
			movie = NULL;
			menu->id = strdup(fs[1]);
			menu->width = number(fs[2], &ok);
			menu->height = number(fs[3], &ok);
			menu->parent = nf == 5 ? strdup(fs[4]) : NULL;
		} else if (!strcmp(key, "image") && menu && image >= 0 && !menu->images[image]) {
			menu->images[image] = file_of(path, fs[2], &ok);
		} else if (!strcmp(key, "motion") && menu && nf == 5 && !menu->motion) {
			menu->motion = file_of(path, fs[1], &ok);
			menu->duration = number(fs[2], &ok) * INT64_C(1000);
			menu->highlight = number(fs[3], &ok) * INT64_C(1000);
			menu->loop = !strcmp(fs[4], "loop");
			ok = ok && (menu->loop || !strcmp(fs[4], "once"));
		} else if (!strcmp(key, "button") && menu && nf >= 7) {
			menu->buttons = add(menu->buttons, &menu->button_count, sizeof *menu->buttons);
			struct button *b = &menu->buttons[menu->button_count - 1];
			b->id = strdup(fs[1]);
			b->x = number(fs[2], &ok);
			b->y = number(fs[3], &ok);
			b->width = number(fs[4], &ok);
			b->height = number(fs[5], &ok);
			b->action = join(fs + 6, nf - 6);
		} else if (!strcmp(key, "movie") && nf >= 4) {
			s->movies = add(s->movies, &s->movie_count, sizeof *s->movies);
			movie = &s->movies[s->movie_count - 1];
			menu = NULL;
			movie->id = strdup(fs[1]);
			movie->file = file_of(path, fs[2], &ok);
			movie->locked = nf > 4 && !strcmp(fs[nf - 1], "locked");
			movie->end = join(fs + 3, nf - 3 - movie->locked);
		} else if (!strcmp(key, "trackmenu") && movie && nf == 2 && !movie->trackmenu) {
			movie->trackmenu = strdup(fs[1]);
		} else if (!strcmp(key, "subpicture") && movie && nf == 4 && !movie->language) {
			movie->language = strdup(fs[1]);
			movie->canvas_width = number(fs[2], &ok);
			movie->canvas_height = number(fs[3], &ok);
		} else if (!strcmp(key, "picture") && movie && movie->language && nf == 6) {
			movie->pictures = add(movie->pictures, &movie->picture_count, sizeof *movie->pictures);
			struct picture *p = &movie->pictures[movie->picture_count - 1];
			p->start = number(fs[1], &ok);
			p->end = number(fs[2], &ok);
			p->x = number(fs[3], &ok);
			p->y = number(fs[4], &ok);
			p->file = file_of(path, fs[5], &ok);
		} else if (!strcmp(key, "start") && nf >= 2 && !s->start) {
			s->start = join(fs + 1, nf - 1);
		} else {
			ok = 0;
		}
	}
	return ok && check(s);
}

/* Opens a .pgmx scenario on its start action; NULL for another file or a wrong scenario. */
struct navigator *scenario_open(const char *path)
{
	FILE *f = fopen(path, "r");
	char line[MAX_LINE];
	if (!f)
		return NULL;
	if (!fgets(line, sizeof line, f) || strcmp(strtok(line, "\r\n") ? line : "", SCENARIO_HEADER)) {
		fclose(f);
		return NULL;
	}
	struct navigator *n = calloc(1, sizeof *n);
	n->src.kind = SOURCE_SCENARIO;
	n->src.path = strdup(path);
	n->scenario = calloc(1, sizeof *n->scenario);
	int ok = parse(n, f);
	fclose(f);
	if (!ok) {
		nav_free(n);
		return NULL;
	}
	scenario_start(n);
	return n;
}

static void image_size(const char *path, int *width, int *height)
{
	AVFormatContext *fmt = NULL;
	*width = *height = 0;
	if (avformat_open_input(&fmt, path, NULL, NULL) < 0)
		return;
	if (avformat_find_stream_info(fmt, NULL) >= 0 && fmt->nb_streams > 0) {
		*width = fmt->streams[0]->codecpar->width;
		*height = fmt->streams[0]->codecpar->height;
	}
	avformat_close_input(&fmt);
}

/* The picture subtitles of the movie playing, as units with times after the file's origin. */
struct subpicture *scenario_subpicture(struct navigator *n, int64_t origin)
{
	struct movie *m = current_movie(n);
	if (!m || !m->language)
		return NULL;
	struct subpicture *sp = calloc(1, sizeof *sp);
	sp->language = strdup(m->language);
	sp->units = calloc(m->picture_count, sizeof *sp->units);
	sp->count = m->picture_count;
	for (int i = 0; i < m->picture_count; i++) {
		struct picture *p = &m->pictures[i];
		struct sub_unit *u = &sp->units[i];
		int size, width, height;
		uint8_t *image = read_file(p->file, &size);
		image_size(p->file, &width, &height);
		u->time = p->start * 1000;
		u->size = UNIT_PICTURE_OFFSET + PICTURE_HEADER_SIZE + size;
		u->data = calloc(1, u->size);
		pgmx_put(u->data + 16, m->canvas_width, 4, 1);
		pgmx_put(u->data + 20, m->canvas_height, 4, 1);
		pgmx_put(u->data + 24, 90000, 4, 1);
		pgmx_put(u->data + 28, 1, 4, 1);
		pgmx_put(u->data + 32, p->start * 90 + av_rescale(origin, 90000, AV_TIME_BASE), 8, 0);
		pgmx_put(u->data + 40, (p->end - p->start) * 90, 8, 0);
		pgmx_put(u->data + UNIT_COUNT_OFFSET, 1, 2, 1);
		uint8_t *e = u->data + UNIT_PICTURE_OFFSET;
		pgmx_put(e, p->x, 2, 1);
		pgmx_put(e + 2, p->y, 2, 1);
		pgmx_put(e + 4, width, 2, 1);
		pgmx_put(e + 6, height, 2, 1);
		pgmx_put(e + 8, size, 4, 1);
		if (size)
			memcpy(e + PICTURE_HEADER_SIZE, image, size);
		free(image);
	}
	return sp;
}

void subpicture_free(struct subpicture *sp)
{
	if (!sp)
		return;
	for (int i = 0; i < sp->count; i++)
		free(sp->units[i].data);
	free(sp->units);
	free(sp->language);
	free(sp);
}

/* The menu that an action summary leads to from the current page, -1 for none. */
static int page_target(struct navigator *n, int summary)
{
	struct menu *cur = page(n);
	int first = -1, prev = -1, next = -1, last = -1;
	if (!cur)
		return -1;
	if (summary == PAGE_PARENT)
		return find_menu(n->scenario, cur->parent);
	for (int i = 0; i < n->scenario->menu_count; i++) {
		if (i == n->menu || !same_parent(&n->scenario->menus[i], cur))
			continue;
		if (i < n->menu) {
			first = first < 0 ? i : first;
			prev = i;
		} else {
			next = next < 0 ? i : next;
			last = i;
		}
	}
	return summary == PAGE_FIRST ? first : summary == PAGE_PREV ? prev
		: summary == PAGE_NEXT ? next : summary == PAGE_LAST ? last : -1;
}

/* The button nearest to button i whose centre lies in the key's direction, those within 45 degrees
 * of it first, else i. */
static int nearest(struct menu *m, int i, int key)
{
	struct button *from = &m->buttons[i];
	int best = i, best_within = 0;
	int64_t best_distance = -1;
	for (int j = 0; j < m->button_count; j++) {
		struct button *b = &m->buttons[j];
		int dx = (2 * b->x + b->width) - (2 * from->x + from->width);
		int dy = (2 * b->y + b->height) - (2 * from->y + from->height);
		int way = key == KEY_UP ? -dy : key == KEY_DOWN ? dy : key == KEY_LEFT ? -dx : dx;
		int within = way >= abs(key == KEY_UP || key == KEY_DOWN ? dx : dy);
		int64_t distance = (int64_t)dx * dx + (int64_t)dy * dy;
		if (way > 0 && (best_distance < 0 || within > best_within || (within == best_within && distance < best_distance))) {
			best = j;
			best_within = within;
			best_distance = distance;
		}
	}
	return best;
}

/* Runs a button's action and gives its ID. */
static jstring press(JNIEnv *env, struct navigator *n, int i)
{
	struct button *b = &page(n)->buttons[i];
	n->button = i;
	run(n, b->action);
	return pgmx_string(env, b->id);
}

NAV_FN(jboolean, IsDisableUserOperations)
{
	return scenario_locked(HANDLE(struct navigator, h));
}

NAV_FN(jboolean, hasTrackMenu)
{
	struct movie *m = current_movie(HANDLE(struct navigator, h));
	return m && m->trackmenu;
}

NAV_FN(jboolean, hasTopMenu)
{
	return has_menus(HANDLE(struct navigator, h));
}

NAV_FN(jboolean, isMenuExistsMedia)
{
	return has_menus(HANDLE(struct navigator, h));
}

NAV_FN(jboolean, isMenuActionSummaryExists)
{
	struct navigator *n = HANDLE(struct navigator, h);
	struct scenario *s = n ? n->scenario : NULL;
	for (int i = 0; s && i < s->menu_count; i++)
		for (int j = i + 1; j < s->menu_count; j++)
			if (same_parent(&s->menus[i], &s->menus[j]))
				return JNI_TRUE;
	return JNI_FALSE;
}

NAV_FN(jobject, GetCurrentMenuPageInfo)
{
	struct menu *m = page(HANDLE(struct navigator, h));
	if (!m)
		return NULL;
	jclass cls = (*env)->FindClass(env, "jp/ellavik/pgmxplayerlib/MenuPageInfo");
	jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "ID", "Ljava/lang/String;"), pgmx_string(env, m->id));
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "highlightStartTime", "J"), m->highlight);
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "duration", "J"), m->duration);
	(*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, cls, "isLoop", "Z"), m->loop);
	return info;
}

NAV_FN(jobjectArray, GetCurrentMenuObjects)
{
	struct menu *m = page(HANDLE(struct navigator, h));
	if (!m)
		return NULL;
	jclass cls = (*env)->FindClass(env, "jp/ellavik/pgmxplayerlib/MenuObject");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jobjectArray a = (*env)->NewObjectArray(env, m->button_count, cls, NULL);
	for (int i = 0; i < m->button_count; i++) {
		struct button *b = &m->buttons[i];
		jobject o = (*env)->NewObject(env, cls, ctor);
		(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, "ID", "Ljava/lang/String;"), pgmx_string(env, b->id));
		(*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, cls, "UserSelectable", "Z"), JNI_TRUE);
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, "x", "I"), b->x);
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, "y", "I"), b->y);
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, "width", "I"), b->width);
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, "height", "I"), b->height);
		(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, "onPressActionId", "Ljava/lang/String;"),
			pgmx_string(env, b->action));
		(*env)->SetObjectArrayElement(env, a, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	return a;
}

NAV_FN(jstring, GetSelectedMenuObjectID)
{
	struct navigator *n = HANDLE(struct navigator, h);
	struct menu *m = page(n);
	return m && m->button_count ? pgmx_string(env, m->buttons[n->button].id) : NULL;
}

NAV_FN(jint, GetMenuWidth)
{
	struct menu *m = page(HANDLE(struct navigator, h));
	return m ? m->width : 0;
}

NAV_FN(jint, GetMenuHeight)
{
	struct menu *m = page(HANDLE(struct navigator, h));
	return m ? m->height : 0;
}

NAV_FN(jfloat, GetMenuAspectRatio)
{
	struct navigator *n = HANDLE(struct navigator, h);
	return n && n->scenario ? 1 : 0;
}

NAV_FN(jbyteArray, GetCurrentMenuImageData, jint imageType)
{
	struct menu *m = page(HANDLE(struct navigator, h));
	int size;
	if (!m || imageType < 1 || imageType > IMAGE_COUNT || !m->images[imageType - 1])
		return NULL;
	uint8_t *data = read_file(m->images[imageType - 1], &size);
	jbyteArray a = data ? pgmx_bytes(env, data, size) : NULL;
	free(data);
	return a;
}

NAV_FN(jstring, SendOperationInputKey, jint key)
{
	struct navigator *n = HANDLE(struct navigator, h);
	struct menu *m = page(n);
	struct movie *movie = current_movie(n);
	if (key == KEY_TOP_MENU && has_menus(n))
		go(n, STATUS_SHOW_MENU_PAGE, 0, 0);
	else if (key == KEY_TITLE_MENU && movie && movie->trackmenu)
		go(n, STATUS_SHOW_MENU_PAGE, find_menu(n->scenario, movie->trackmenu), 0);
	else if (key == KEY_ENTER && m && m->button_count)
		return press(env, n, n->button);
	else if (key >= KEY_UP && key <= KEY_RIGHT && m && m->button_count)
		n->button = nearest(m, n->button, key);
	return NULL;
}

/* The button under (x, y), its rectangle grown by margin, is selected, and on a tap pressed. */
NAV_FN(jstring, SendOperationInputMouse, jint x, jint y, jboolean tap, jint margin)
{
	struct navigator *n = HANDLE(struct navigator, h);
	struct menu *m = page(n);
	for (int i = 0; m && i < m->button_count; i++) {
		struct button *b = &m->buttons[i];
		if (x >= b->x - margin && x < b->x + b->width + margin && y >= b->y - margin && y < b->y + b->height + margin) {
			if (tap)
				return press(env, n, i);
			n->button = i;
			break;
		}
	}
	return NULL;
}

NAV_FN(void, SendOperationActionSummary, jint actionSummary)
{
	struct navigator *n = HANDLE(struct navigator, h);
	int target = page_target(n, actionSummary);
	if (target >= 0)
		go(n, STATUS_SHOW_MENU_PAGE, target, 0);
}

NAV_FN(jboolean, hasActionSummary, jint actionSummary)
{
	return page_target(HANDLE(struct navigator, h), actionSummary) >= 0;
}
