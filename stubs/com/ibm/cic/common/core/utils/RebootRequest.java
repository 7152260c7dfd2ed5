// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// It records that a reboot was asked for, so that the host can say so at the end.
package com.ibm.cic.common.core.utils;

public class RebootRequest {

	private static volatile boolean requested;

	public static void set() {
		requested = true;
	}

	public static boolean isSet() {
		return requested;
	}
}
