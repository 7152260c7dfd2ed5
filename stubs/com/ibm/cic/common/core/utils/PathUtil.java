// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

public class PathUtil {

	public static String concatPathSegments(String first, String second) {
		return first.endsWith("/") ? first + second : first + '/' + second; //$NON-NLS-1$
	}

	/** The number with leading zeros up to the given width: (6, 42) gives 000042. */
	public static String formatZeroPaddedCount(int width, int count) {
		return String.format("%0" + width + "d", Integer.valueOf(count)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String forwardSlashify(String path) {
		return path.replace('\\', '/');
	}
}
