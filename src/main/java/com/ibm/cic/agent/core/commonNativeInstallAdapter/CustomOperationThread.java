package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs a custom operation that takes no monitor on a thread of its own, and reports progress for it
 * until it ends: a tick a second out of its approximate time (in seconds), the last one at its end.
 */
class CustomOperationThread extends Thread {

	private final String description;
	private final int approximateTime;

	CustomOperationThread(String description, int approximateTime, Runnable runnable) {
		super(runnable, description);
		this.description = description;
		this.approximateTime = Math.max(approximateTime, 1);
	}

	void runCustomOperationThread(IProgressMonitor monitor) {
		monitor.beginTask(description, approximateTime);
		start();
		boolean interrupted = false;
		for (int worked = 0; isAlive();) {
			try {
				join(1000);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			if (isAlive() && worked < approximateTime - 1) {
				monitor.worked(1);
				worked++;
			}
		}
		monitor.done();
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
