// Stand-in for the installer agent's log manager (the host can't be had here). Supplementary log
// files go into a sub folder of the log folder: the system property cic.log.location, else
// <java.io.tmpdir>/cic-logs.
package com.ibm.cic.common.logging;

import java.io.File;
import java.io.IOException;

public class LogManager {

	/** Creates a new empty file in the sub folder of the log folder, or returns null if it can't. */
	public static File createSupplementaryLogFile(String subDir, String extension) {
		File logDir = new File(System.getProperty("cic.log.location", //$NON-NLS-1$
				new File(System.getProperty("java.io.tmpdir"), "cic-logs").getPath()), subDir); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			logDir.mkdirs();
			return File.createTempFile(String.valueOf(System.currentTimeMillis()) + '-', extension, logDir);
		} catch (IOException e) {
			Logger.getGlobalLogger().error(e);
			return null;
		}
	}
}
