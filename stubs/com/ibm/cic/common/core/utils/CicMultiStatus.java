// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

public class CicMultiStatus extends MultiStatus {

	public CicMultiStatus(int severity, String pluginId, String message, Throwable exception) {
		super(severity, pluginId, message, exception);
	}

	public boolean isErrorOrCancel() {
		return matches(IStatus.ERROR | IStatus.CANCEL);
	}
}
