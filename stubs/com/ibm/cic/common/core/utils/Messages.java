// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

public class Messages {
	public static String Util_Error_Unzipping = "Error unzipping {0}: {1}"; //$NON-NLS-1$
}
