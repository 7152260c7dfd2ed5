// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.model.IInstallableUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** An operation on a unit that the host performs in a transaction, and may undo. */
public abstract class AbstractInstallOperation extends AbstractVariableSubstitution {
	private final IInstallableUnit unit;
	private final InstallContext context;

	protected AbstractInstallOperation(IInstallableUnit unit, InstallContext context) {
		this.unit = unit;
		this.context = context;
	}

	/** Does the work if it should be done, recorded in the transaction, so that even a failure is undone. */
	public IStatus perform(InstallTransaction transaction, IProgressMonitor monitor) {
		try {
			if (!shouldPerform(transaction)) {
				return Status.OK_STATUS;
			}
			transaction.add(this);
			return doPerform(monitor);
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	protected boolean shouldPerform(InstallTransaction transaction) {
		return true;
	}

	protected abstract IStatus doPerform(IProgressMonitor monitor) throws CoreException;

	/** Undoes what perform did; by default there is nothing to undo. */
	public IStatus undoPerform(InstallTransaction transaction, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	public IInstallableUnit getUnit() {
		return unit;
	}

	public InstallContext getInstallContext() {
		return context;
	}

	protected Profile getProfile() {
		return context.getProfile();
	}

	protected boolean isUndoable() {
		return context.isInstallableUnitTransactionUndoable();
	}

	/** A location property of the context, such as installLocation. */
	protected String getLocation(String name) {
		return context.getProperty(name);
	}

	@Override
	protected String getVariable(String name) {
		return context.getProperty(name);
	}
}
