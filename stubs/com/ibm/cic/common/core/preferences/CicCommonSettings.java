// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// It answers from the running system.
package com.ibm.cic.common.core.preferences;

public class CicCommonSettings {

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Windows NT 6.0 (Vista, Server 2008) or later. */
	public static boolean isWindowsVistaOrSimilar() {
		return isWindows() && Double.parseDouble(System.getProperty("os.version")) >= 6.0; //$NON-NLS-1$
	}
}
