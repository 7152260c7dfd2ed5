/*
 * Marks that a reboot is required, as one child step of a perform operation. Nothing is rebooted
 * here. The shared RebootRequest state is only set, for other code to act on.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.RebootCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.utils.RebootRequest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RebootInstallOperation extends PerformChildInstallOperation {
	private RebootCommonNativeData data;

	/**
	 * @param phase
	 * @param unit
	 * @param context
	 * @param data
	 * @param performData
	 */
	public RebootInstallOperation(int phase, IInstallableUnit unit, InstallContext context, RebootCommonNativeData data, PerformCommonNativeData performData) {
		super(phase, unit, context, performData);
		this.data = data;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.agent.core.commonNativeInstallAdapter.ICommonNativeInstallOperation#perform(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void perform(IProgressMonitor monitor) throws CoreException {
		// A skipped operation returns before the request is set, so it leaves the reboot flag as
		// it was.
		if (!shouldPerform()) {
			return;
		}
		// Sets the flag whenever this step runs; the data field is not read here.
		RebootRequest.set();
		monitor.worked(1);
		monitor.done();
	}

	protected RebootCommonNativeData getData() {
		return data;
	}
}
