// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;

/** The operations performed for one unit, so that they can be undone, newest first. NULL records nothing. */
public class InstallTransaction {

	public static final InstallTransaction NULL = new InstallTransaction() {
		@Override
		void add(AbstractInstallOperation operation) {
		}
	};

	private final LinkedList<AbstractInstallOperation> performed = new LinkedList<AbstractInstallOperation>();

	void add(AbstractInstallOperation operation) {
		performed.addFirst(operation);
	}

	CicMultiStatus undo(IProgressMonitor monitor) {
		CicMultiStatus result = Statuses.ST.createMultiStatus();
		for (AbstractInstallOperation operation : performed) {
			result.add(operation.undoPerform(NULL, monitor));
		}
		performed.clear();
		return result;
	}
}
