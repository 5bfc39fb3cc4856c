package com.brivovan.sdk.impl.core;

import android.os.Handler;

import com.brivovan.sdk.utils.Logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controls the processing of all actions waiting to be run.
 */
public class Dispatcher {
	static final Logger log = new Logger(Dispatcher.class);
	/**
	 * A Handler built with no looper binds to the looper of the thread that creates the
	 * Dispatcher, so the "UI thread" below is that thread.
	 */
	private final Handler handler = new Handler();
	private final ScheduledThreadPoolExecutor executor;

	public Dispatcher() {
		// One worker thread, so background and delayed tasks never run concurrently; each waits
		// for the previous one.
		this.executor = new ScheduledThreadPoolExecutor(1);
		this.executor.schedule(new WarmupTask(this), 1, TimeUnit.SECONDS);
	}

	/**
	 * Runs a runnable on the main looper thread and returns once it has
	 * finished; off that thread the caller waits for the flag it sets.
	 * 
	 * @param runnable
	 *            A runnable to execute
	 */
	public final void runOnMainThreadAndWait(final Runnable runnable) {
		final AtomicBoolean done = new AtomicBoolean(false);
		this.runOnUiThread(new SignalingRunnable(this, runnable, done));
		synchronized (done) {
			while (!done.get()) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					log.w("Interrupted waiting for the main thread.");
				}
			}
		}
	}

	/**
	 * Run runnable immediately if the calling thread is the UI thread,
	 * otherwise it will be posted to the main thread's event queue for future
	 * execution.
	 */
	public final void runOnUiThread(final Runnable action) {
		// Runs inline when already on the handler's thread; otherwise it is queued and this call
		// returns at once.
		if (handler.getLooper().getThread() == Thread.currentThread()) {
			log.d("Already on UI thread. Running.");
			action.run();
		} else {
			log.d("Not on UI thread. Posting.");
			handler.post(action);
		}
	}

	/**
	 * Schedule a runnable to run after a delay given in seconds.
	 */
	public final void scheduleWithDelay(final Runnable runnable, final long delay) {
		log.d("Scheduled delay: ", runnable, delay);
		// The delay is in seconds, not milliseconds: a delay of 5 runs the task about five seconds
		// later.
		this.executor.schedule(runnable, delay, TimeUnit.SECONDS);
	}

	/**
	 * Execute an action in the background.
	 */
	public final void executeInBackground(final Runnable runnable) {
		log.d("Scheduled now: ", runnable);
		// With submit, an exception thrown by the task is kept in the discarded Future and is not
		// logged here.
		this.executor.submit(runnable);
	}
}
