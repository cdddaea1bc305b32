package com.seldetra.serversultimate.packc;

/**
 * Stops every server when a thread of the service dies of an uncaught exception, so no server
 * process outlives a crashed service; then hands the exception on to the previous handler.
 */
public class ServiceMonitor {

	public ServiceMonitor(final serviceAll service) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				try {
					service.stopAll();
				} catch (Exception | Error e) {
				}
				if (previous != null)
					previous.uncaughtException(thread, throwable);
			}
		});
	}
}
