// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.utils.Statuses;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/** Replaces each ${name} in a text by the variable's value. */
public abstract class AbstractVariableSubstitution {

	public static class VariableSubstitutionException extends CoreException {
		private static final long serialVersionUID = 1L;

		public VariableSubstitutionException(IStatus status) {
			super(status);
		}
	}

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$

	/** The variable's value, or null when there is no such variable. */
	protected abstract String getVariable(String name);

	public String performVariableSubstitutions(String text) throws VariableSubstitutionException {
		Matcher matcher = VARIABLE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String value = getVariable(matcher.group(1));
			if (value == null) {
				throw new VariableSubstitutionException(Statuses.ERROR.get(NLS.bind("Unknown variable {0} in {1}", matcher.group(1), text))); //$NON-NLS-1$
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		return matcher.appendTail(result).toString();
	}
}
