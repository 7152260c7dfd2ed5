package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs each operation of a perform block through the adapter's customOperation, for this phase; its
 * undo runs them for the undo phase. The first that fails ends it.
 */
public class PerformInstallOperation extends ICommonNativeInstallOperation {

	private final PerformCommonNativeData data;
	private final ICommonNativeInstallAdapter adapter;

	public PerformInstallOperation(int phase, IInstallableUnit unit, InstallContext context, PerformCommonNativeData data,
			ICommonNativeInstallAdapter adapter) {
		super(phase, unit, context);
		this.data = data;
		this.adapter = adapter;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		ICommonNativeData[] operations = data.getOperations();
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, operations.length);
		try {
			for (int i = 0; i < operations.length; i++) {
				adapter.customOperation(getPhase(), getUnit(), getInstallContext(), operations[i], data, pm.next());
			}
		} finally {
			pm.done();
		}
		return Status.OK_STATUS;
	}
}
