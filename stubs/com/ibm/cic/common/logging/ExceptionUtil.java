// Stand-in for the installer agent's common library (the host can't be had here).
package com.ibm.cic.common.logging;

public class ExceptionUtil {

	/** Logs an exception that was caught and not acted on, at debug level. */
	public static void debugLogToReview(Throwable e) {
		Logger.getGlobalLogger().debug(e);
	}
}
