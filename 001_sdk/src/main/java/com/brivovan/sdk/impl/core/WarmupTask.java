/*
 * Dispatcher schedules this one second after construction, and it only logs a message.
 */
package com.brivovan.sdk.impl.core;

final class WarmupTask implements Runnable {
	final Dispatcher dispatcher;

	WarmupTask(final Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public final void run() {
		Dispatcher.log.d("Running...");
	}
}
