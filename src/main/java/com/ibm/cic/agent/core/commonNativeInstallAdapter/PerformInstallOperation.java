package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs each operation of a perform block through the adapter's customOperation, for this phase; its
 * undo runs them for the undo phase. In an undoable transaction the first that fails ends it;
 * otherwise every one runs and the statuses of those that fail are thrown together at the end.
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
		CicMultiStatus result = Statuses.ST.createMultiStatus();
		boolean isUndoable = getInstallContext().isInstallableUnitTransactionUndoable();
		try {
			for (int i = 0; i < operations.length; i++) {
				try {
					adapter.customOperation(getPhase(), getUnit(), getInstallContext(), operations[i], data, pm.next());
				} catch (CoreException e) {
					if (isUndoable) {
						throw e;
					}
					result.add(e.getStatus());
				}
			}
			if (result.isErrorOrCancel()) {
				throw new CoreException(result);
			}
		} finally {
			pm.done();
		}
		return Status.OK_STATUS;
	}
}
