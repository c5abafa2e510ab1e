/*
 * Runs queued work items one at a time on a single background AsyncTask and hands each one the
 * object last passed to Attach. works_offer appends an item under this object's monitor and
 * notifies. The loop that thread_start launches takes items through works_poll and waits on the
 * same monitor while the queue is empty. thread_stop sets a flag and notifies, so the loop exits
 * and task_finish clears task.
 */
package jp.ellavik.pgmxplayer;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

import jp.ellavik.pgmxplayer.media.AsyncTask;

public class QueueWorkerThreadBase<T>
{
	public static interface IWorkBase<T>
	{
		public void work(T base);
	};

	private static final String TAG = QueueWorkerThreadBase.class.toString();
	private AsyncTask<Void ,Void,Void> task = null;
	private LinkedList<IWorkBase<T>> works = new LinkedList<IWorkBase<T>>();
	private boolean bTaskStop = false;
	private volatile T instance = null;

	public void Attach(T instance){
		this.instance=instance;
	}

	public void Detach(){
		this.instance=null;
	}

	public boolean isStop(){
		// True once no background task exists, that is after the worker loop has exited.
		return (task==null);
	}

	public synchronized void works_offer(IWorkBase<T> work)
	{
		works.offer(work);
		this.thread_notifyAll();
	}

	/**
	 * Removes the first still-queued item equal to work and returns true; null, or an item the
	 * worker has already taken, gives false.
	 */
	public synchronized boolean works_cancel(IWorkBase<T> work)
	{
		boolean bResult=false;
		if(work!=null){
			for( Iterator<IWorkBase<T>> it = works.iterator(); it.hasNext();)
			{
				if(it.next().equals(work)){
					it.remove();
					bResult =true;
					break;
				}
			}
		}
		return bResult;
	}

	/**
	 * Waits only once, not in a loop, so a wakeup with nothing queued returns null; init_work
	 * skips that and polls again.
	 */
	private synchronized IWorkBase<T> works_poll(){
		if( !bTaskStop && works.size() == 0)
		{
			this.thread_wait();
		}
		return  works.poll();
	}

	private void init_work( )
	{
		for( ;; )
		{
			IWorkBase<T> work = works_poll();
			// An item taken at the moment the stop flag was set is dropped without running, and
			// items still queued stay in the list.
			if( this.bTaskStop)
				break;
			if( work != null )
			{
				// An exception from one item is printed and the loop goes on to the next item.
				try{
					Log.d(TAG, "QueueWorkerThread work called");
					// The instance is volatile, so Attach or Detach on another thread is seen by
					// the next item; Detach during a run hands later items null.
					work.work(this.instance);
					Log.d(TAG, "QueueWorkerThread work end");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized void thread_start()
	{
		// While a task exists, further calls do nothing, so at most one worker loop runs for each
		// object.
		if( this.task == null )
		{
			this.task = new AsyncTask<Void,Void,Void>()
			{
				@Override
				protected Void doInBackground(Void... params) {
					init_work();

					task_finish();
					return null;
				}
			};

			this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private synchronized void task_finish()
	{
		this.task = null;
	}

	public synchronized void thread_stop()
	{
		this.bTaskStop = true;

		this.thread_notifyAll();
	}

	public synchronized void thread_wait()
	{
		try
		{
			this.wait();
		}
		catch (Exception e)
		{
		}
	}

	public synchronized void thread_wait(long timeout)
	{
		try
		{
			this.wait(timeout);
		}
		catch (Exception e)
		{
		}
	}

	public synchronized void thread_notifyAll()
	{
		try
		{
			this.notifyAll();
		}
		catch (Exception e)
		{

		}
	}
}
