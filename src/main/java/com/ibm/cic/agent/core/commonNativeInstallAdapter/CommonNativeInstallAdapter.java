/*
 * A concrete adapter that sends each data element to the inherited common handling. Top-level
 * elements go through processCommonOperation. The children of a perform block go through
 * processCommonPerformOperation, with the block's own data passed along as performData.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** The native install adapter that the host creates: it handles the common elements and operations. */
public class CommonNativeInstallAdapter extends ICommonNativeInstallAdapter {

	/**
	 * One logger for the class, which the base adapter reaches through getLog.
	 */
	private static final Logger log = Logger.getLogger(CommonNativeInstallAdapter.class);

	@Override
	protected void dispatcher(int phase, IInstallableUnit unit, InstallContext context, ICommonNativeData data, IProgressMonitor monitor)
			throws CoreException {
		processCommonOperation(phase, unit, context, data, monitor);
	}

	/**
	 * PerformInstallOperation calls this once for each child of a perform block, passing the
	 * block's data as performData.
	 */
	@Override
	protected void customOperation(int phase, IInstallableUnit unit, InstallContext context, ICommonNativeData data,
			PerformCommonNativeData performData, IProgressMonitor monitor) throws CoreException {
		processCommonPerformOperation(phase, unit, context, data, performData, monitor);
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
