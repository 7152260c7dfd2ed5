// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/** Status factories: ST makes statuses that start OK, ERROR makes error statuses. */
public enum Statuses {
	ST(IStatus.OK), ERROR(IStatus.ERROR);

	private static final String PLUGIN_ID = "com.ibm.cic.common.core"; //$NON-NLS-1$

	private final int severity;

	Statuses(int severity) {
		this.severity = severity;
	}

	public CicMultiStatus createMultiStatus() {
		return getMultiStatus(""); //$NON-NLS-1$
	}

	public CicMultiStatus getMultiStatus(String message, Object... args) {
		return new CicMultiStatus(severity, PLUGIN_ID, args.length == 0 ? message : NLS.bind(message, args), null);
	}

	public IStatus get(String message) {
		return get(null, message);
	}

	public IStatus get(Throwable exception, String message) {
		return new Status(severity, PLUGIN_ID, message, exception);
	}
}
