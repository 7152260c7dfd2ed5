package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.AgentLocationCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Writes the agent's location into the file that the data names (relative to installLocation) in
 * the data's phase, and deletes that file in the phase's undo phase.
 */
public class AgentLocationInstallOperation extends ICommonNativeInstallOperation {

	private final AgentLocationCommonNativeData data;

	public AgentLocationInstallOperation(int phase, IInstallableUnit unit, InstallContext context, AgentLocationCommonNativeData data) {
		super(phase, unit, context);
		this.data = data;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected boolean shouldPerform() {
		return data.isPhaseSet(getPhase()) || data.isPhaseSet(Phases.getUndoPhase(getPhase()));
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		return writeOrDeleteFile(data.getFile(), getInstallContext().getAgentLocation().getPath());
	}
}
