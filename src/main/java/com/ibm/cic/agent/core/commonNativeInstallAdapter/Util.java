package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.common.core.utils.MultiStatus;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Statuses, exceptions and progress for the adapter. A message is bound to its arguments when there
 * are any; an exception with no message (null or empty) is described by the throwable.
 */
public class Util {

	static final String PLUGIN_ID = "com.ibm.cic.agent.core.commonNativeInstallAdapter"; //$NON-NLS-1$

	public static CoreException coreException(String message, Object... args) {
		return coreException(null, message, args);
	}

	public static CoreException coreException(Throwable e, String message) {
		return coreException(e, message, new Object[0]);
	}

	public static CoreException coreException(Throwable e, String message, Object... args) {
		if (message == null || message.isEmpty()) {
			message = String.valueOf(e);
		} else if (args.length > 0) {
			message = NLS.bind(message, args);
		}
		return new CoreException(errorStatus(message, e));
	}

	public static IStatus errorStatus(String message, Throwable e) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, e);
	}

	public static IStatus warningStatus(String message) {
		return warningStatus(message, null);
	}

	public static IStatus warningStatus(String message, Throwable e) {
		return new Status(IStatus.WARNING, PLUGIN_ID, message, e);
	}

	public static MultiStatus errorMultiStatus(String message, Throwable e) {
		return new MultiStatus(IStatus.ERROR, PLUGIN_ID, message, e);
	}

	public static MultiStatus multiStatus(String message) {
		return new MultiStatus(IStatus.OK, PLUGIN_ID, message, null);
	}

	/** n monitors that each take an equal share of the monitor's work, in any order. */
	@SuppressWarnings("deprecation")
	public static IProgressMonitor[] splitProgressMonitor(IProgressMonitor monitor, int n) {
		monitor.beginTask("", n); //$NON-NLS-1$
		IProgressMonitor[] result = new IProgressMonitor[n];
		for (int i = 0; i < n; i++) {
			result[i] = new SubProgressMonitor(monitor, 1);
		}
		return result;
	}
}
