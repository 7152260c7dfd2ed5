// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// It hands on to Eclipse's MultiStatus, with a severity of its own from the start and a public setMessage.
package com.ibm.cic.common.core.utils;

public class MultiStatus extends org.eclipse.core.runtime.MultiStatus {

	public MultiStatus(int severity, String pluginId, String message, Throwable exception) {
		super(pluginId, 0, message, exception);
		setSeverity(severity);
	}

	@Override
	public void setMessage(String message) {
		super.setMessage(message);
	}
}
