/*
 * Runs one background looper thread for synchronization work and hands Runnables to it. connect
 * creates and starts the single instance on its first call, then polls once per second until run
 * has created the handler. submit waits the same way and then posts to that looper. runOnUIThread
 * posts to the main looper instead, and isCurrentThread tells whether the calling code runs on
 * this thread.
 */
package crystal.webservice;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import crystal.log.LogEntry;
import crystal.log.Logger;

public class SynchronizationThread extends Thread {
	private static final String TAG = "SyncThread";
	private static SynchronizationThread thread;
	private static Handler UIHandler = new Handler(Looper.getMainLooper());

	private Handler handler;

	private SynchronizationThread() {
	};

	@Override
	public void run() {
		setName(TAG);
		Looper.prepare();
		handler = new Handler();
		// Looper.loop is entered again after an exception, so the thread keeps serving posted
		// work.
		while (true) {
			try {
				Looper.loop();
			} catch (Exception e) {
				Logger.write(TAG, "Looper crashed", LogEntry.LogLevel.ERROR);
				Log.e(TAG, "Looper crashed");
			}
		}
	}

	public static SynchronizationThread connect() {
		if (thread == null) {
			thread = new SynchronizationThread();
			thread.start();
			while (!thread.isAlive() || thread.handler == null)
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
		}
		return thread;
	}

	public void submit(Runnable runnable) {
		while (!thread.isAlive() || thread.handler == null)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		handler.post(runnable);
	}

	public static void runOnUIThread(Runnable runnable) {
		UIHandler.post(runnable);
	}

	public static boolean isCurrentThread() {
		return (Thread.currentThread() instanceof SynchronizationThread);
	}
}
