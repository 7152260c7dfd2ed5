// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import org.osgi.framework.Version;

public class VersionUtil {

	public static int compareToIgnoreQualifier(Version a, Version b) {
		return new Version(a.getMajor(), a.getMinor(), a.getMicro()).compareTo(new Version(b.getMajor(), b.getMinor(), b.getMicro()));
	}
}
