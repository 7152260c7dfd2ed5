/*
 * Writes one status message to the logger it is given. It acts only when the data marks its
 * current phase. It then substitutes variables in the message and logs it at the data's level
 * under the adapter's plug-in id.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.LogCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Logs the data's message, variables substituted, at its level, in the data's phases. */
public class LogOperation extends ICommonNativeInstallOperation {

	private final LogCommonNativeData data;
	private final Logger logger;

	public LogOperation(int phase, IInstallableUnit unit, InstallContext context, LogCommonNativeData data, Logger logger) {
		super(phase, unit, context);
		this.data = data;
		this.logger = logger;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected boolean shouldPerform() {
		// Only the current phase is checked, not also its undo phase as the file-writing
		// operations do.
		return data.isPhaseSet(getPhase());
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		// The data's level is used directly as the Status severity.
		logger.status(new Status(data.getLevel(), Util.PLUGIN_ID, performVariableSubstitutions(data.getMessage())));
		return Status.OK_STATUS;
	}
}
