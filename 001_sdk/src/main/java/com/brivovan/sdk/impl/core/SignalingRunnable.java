/*
 * Runs a task and logs any Exception it throws. In every case it then sets the shared done flag
 * and wakes all threads waiting on it, so Dispatcher.runOnMainThreadAndWait can return.
 */
package com.brivovan.sdk.impl.core;

import java.util.concurrent.atomic.AtomicBoolean;

final class SignalingRunnable implements Runnable {
	final Dispatcher dispatcher;
	final Runnable task;
	final AtomicBoolean done;

	SignalingRunnable(final Dispatcher dispatcher, final Runnable runnable, final AtomicBoolean done) {
		this.dispatcher = dispatcher;
		this.task = runnable;
		this.done = done;
	}

	public final void run() {
		try {
			this.task.run();
		} catch (final Exception e) {
			Dispatcher.log.e("Work Sucks: ", e);
		} finally {
			Dispatcher.log.d("Notifying work done.");
			synchronized (this.done) {
				this.done.set(true);
				this.done.notifyAll();
			}
		}
	}
}
