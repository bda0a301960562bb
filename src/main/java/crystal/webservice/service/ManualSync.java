/*
 * Runs a list of sync tasks one at a time on an executor shared by all instances. start appends
 * the tasks and submits the first. Each later nextSync call submits the next queued task. When the
 * queue is empty, nextSync posts syncCompleted to the UI thread, and stopSync posts syncFailed.
 * The run moves forward only when nextSync is called again after each task.
 */
package crystal.webservice.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import crystal.webservice.SynchronizationThread;
import crystal.webservice.WebService;

import java.util.LinkedList;
import java.util.List;

public abstract class ManualSync extends ContextWrapper implements
		ISyncCallBack {
	public ManualSync(Context base) {
		super(base);
	}

	protected abstract void syncFailed();

	protected abstract void syncCompleted();

	protected LinkedList<SyncTask> syncQueue = new LinkedList<SyncTask>();

	public void start(List<SyncTask> syncTasks) {
		for (SyncTask syncTask : syncTasks) {
			syncQueue.add(syncTask);
		}

		nextSync();
	}

	public void stopSync() {
		WebService.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				syncFailed();
			}
		});
	}

	public void nextSync() {
		if (syncQueue.size() > 0) {
			SyncTask task = syncQueue.poll();
			Log.v(TAG, "SyncTask " + task.getClass().toString()
					+ " submiited to ThreadPool");
			syncExecutor.submit(task);
		} else {
			WebService.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					syncCompleted();
				}
			});
		}
	}
	protected static final String TAG = "ManualSync";
	/**
	 * Static, so every ManualSync submits to the same connection.
	 */
	protected static SynchronizationThread syncExecutor = SynchronizationThread
			.connect();

	public void addAllTask(List<SyncTask> newTasks) {
		syncQueue.addAll(newTasks);
	}
}
