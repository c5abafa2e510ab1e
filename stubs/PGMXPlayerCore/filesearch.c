/*
 * Stand-in for the native library PGMXPlayerCore: jp.ellavik.pgmxplayer.FileSearch.readlink,
 * the real path a symbolic link leads to, or NULL when the path is no link.
 */
#include <limits.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <jni.h>

JNIEXPORT jstring JNICALL Java_jp_ellavik_pgmxplayer_FileSearch_readlink(JNIEnv *env, jclass cls, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char real[PATH_MAX];
	struct stat st;
	jstring ret = NULL;

	if (lstat(p, &st) == 0 && S_ISLNK(st.st_mode) && realpath(p, real))
		ret = (*env)->NewStringUTF(env, real);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ret;
}
