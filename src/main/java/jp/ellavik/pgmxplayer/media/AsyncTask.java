package jp.ellavik.pgmxplayer.media;

/**
 * The task type the worker loops run on; android.os.AsyncTask does the work.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
