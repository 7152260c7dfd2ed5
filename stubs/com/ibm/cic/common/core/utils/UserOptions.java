// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// An option is set when the system property of its name is "true".
package com.ibm.cic.common.core.utils;

public class UserOptions {

	public static final UserOptions CIC_NATIVE_ALLOW_REPLACE = new UserOptions("cic.native.allow.replace"); //$NON-NLS-1$

	private final String name;

	protected UserOptions(String name) {
		this.name = name;
	}

	public boolean isSet() {
		return Boolean.getBoolean(name);
	}
}
