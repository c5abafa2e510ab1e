/*
 * Runs queued IWork items one at a time on a single background AsyncTask. works_offer appends an
 * item and wakes the worker, which waits on this object's monitor while the queue is empty.
 * thread_stop sets a flag and wakes the worker. After that, items whose canStop is true are
 * skipped, the rest still run, and the loop ends once the queue is empty. The task then nulls
 * itself, so isStop reports true.
 */
package jp.ellavik.pgmxplayer;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

import jp.ellavik.pgmxplayer.media.AsyncTask;

public class QueueWorkerThread {
    private static final String TAG = QueueWorkerThread.class.toString();

    /**
     * canStop true lets an item be skipped once the queue has been stopped.
     */
    public interface IWork {
        boolean canStop();

        void work();
    }

    private AsyncTask<Void, Void, Void> task = null;

    private LinkedList<IWork> works = new LinkedList<IWork>();

    /**
     * Set by thread_stop; makes the worker skip stoppable items and exit on an empty queue.
     */
    private boolean bTaskStop = false;

    public boolean isStop() {
        return task == null;
    }


    public synchronized void works_offer(IWork work) {
        works.offer(work);
        thread_notifyAll();
    }

    /**
     * Removes only the first equal item still waiting; true if one was removed, false for null or
     * no match. An item already taken by the worker is not affected.
     */
    public synchronized boolean works_cancel(IWork work) {
        boolean bRet = false;
        if (work != null) {
            Iterator<IWork> iter = works.iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(work)) {
                    iter.remove();
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Waits at most once; wait releases the monitor so works_offer and thread_stop can run. If the
     * queue is still empty after waking, for example after a stop, it returns null.
     */
    private synchronized IWork works_poll() {
        if (!bTaskStop && works.size() == 0) {
            thread_wait();
        }
        return works.poll();
    }

    private void init_work() {
        while (true) {
            IWork work = works_poll();
            if (work != null) {
                if (!bTaskStop || !work.canStop()) {
                    try {
                        Log.d(TAG, "QueueWorkerThread work called");
                        work.work();
                        Log.d(TAG, "QueueWorkerThread work end");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // After stop the loop ends once the queue is empty, so queued work that must not be
            // dropped still runs.
            if (bTaskStop && work == null) {
                break;
            }
        }
    }

    /**
     * Starts the worker only when no task exists; a second call while running does nothing.
     */
    public synchronized void thread_start() {

        if (task == null) {
            task = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(
                        Void... values) {
                    init_work();
                    task_finish();
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Nulling task here is what makes isStop report true after the loop ends.
     */
    private synchronized void task_finish() {
        task = null;
    }

    public synchronized void thread_stop() {
        bTaskStop = true;
        thread_notifyAll();
    }

    public synchronized void thread_wait() {
        try {
            wait();
        } catch (Exception e) {
        }
    }

    public synchronized void thread_wait(long millis) {
        try {
            wait(millis);
        } catch (Exception e) {
        }
    }

    public synchronized void thread_notifyAll() {
        try {
            notifyAll();
        } catch (Exception e) {
        }
    }

}
