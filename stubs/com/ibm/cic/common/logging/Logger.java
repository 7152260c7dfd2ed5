// Stand-in for the installer agent's common library logger (the host can't be had here).
// It hands each record on to java.util.logging under the class's name.
package com.ibm.cic.common.logging;

import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Hands each record to java.util.logging at a matching level, applying NLS.bind only when
 * arguments are given; status() logs ERROR or CANCEL as SEVERE, then WARNING, INFO, else FINE,
 * appending each child's message.
 */
public class Logger {

	private static final Logger GLOBAL = new Logger("global"); //$NON-NLS-1$

	private final java.util.logging.Logger logger;

	private Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(cls.getName());
	}

	public static Logger getGlobalLogger() {
		return GLOBAL;
	}

	public boolean isDebugLoggable() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message, Object... args) {
		log(Level.FINE, null, message, args);
	}

	public void debug(Throwable e) {
		log(Level.FINE, e, String.valueOf(e));
	}

	public void note(String message, Object... args) {
		log(Level.INFO, null, message, args);
	}

	public void warning(String message, Object... args) {
		log(Level.WARNING, null, message, args);
	}

	public void error(String message) {
		log(Level.SEVERE, null, message);
	}

	public void error(Throwable e) {
		log(Level.SEVERE, e, String.valueOf(e));
	}

	public void error(Throwable e, String message, Object... args) {
		log(Level.SEVERE, e, message, args);
	}

	/** Logs the status at its severity, with its children's messages. */
	public void status(IStatus status) {
		Level level = status.matches(IStatus.ERROR | IStatus.CANCEL) ? Level.SEVERE
				: status.matches(IStatus.WARNING) ? Level.WARNING : status.matches(IStatus.INFO) ? Level.INFO : Level.FINE;
		StringBuilder text = new StringBuilder(status.getMessage());
		for (IStatus child : status.getChildren()) {
			text.append("\n  ").append(child.getMessage()); //$NON-NLS-1$
		}
		log(level, status.getException(), text.toString());
	}

	private void log(Level level, Throwable e, String message, Object... args) {
		if (logger.isLoggable(level)) {
			logger.log(level, args.length == 0 ? message : NLS.bind(message, args), e);
		}
	}
}
