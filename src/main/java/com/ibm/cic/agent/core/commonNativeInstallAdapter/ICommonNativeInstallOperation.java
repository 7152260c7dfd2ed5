package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.AbstractInstallOperation;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Base of the adapter's operations: one data element of a unit in one phase. A subclass says whether
 * it acts with shouldPerform() or shouldPerform(InstallTransaction), and acts in doPerform or
 * perform(IProgressMonitor). Its undo performs it again in the undo phase of its phase.
 */
public abstract class ICommonNativeInstallOperation extends AbstractInstallOperation {

	private int phase;

	public ICommonNativeInstallOperation(int phase, IInstallableUnit unit, InstallContext context) {
		super(unit, context);
		this.phase = phase;
	}

	public int getPhase() {
		return phase;
	}

	protected abstract CommonAdapterData getData();

	@Override
	protected boolean shouldPerform(InstallTransaction transaction) {
		return shouldPerform();
	}

	protected boolean shouldPerform() {
		return true;
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		perform(monitor);
		return Status.OK_STATUS;
	}

	public void perform(IProgressMonitor monitor) throws CoreException {
	}

	/**
	 * Switches to the undo phase and performs again. The phase stays switched, so a second undo
	 * switches it back.
	 */
	@Override
	public IStatus undoPerform(InstallTransaction transaction, IProgressMonitor monitor) {
		phase = Phases.getUndoPhase(phase);
		return perform(InstallTransaction.NULL, monitor);
	}

	/** An absolute path as it is, a relative one against installLocation. */
	protected File resolvePath(String path) {
		Path p = new Path(path);
		return p.isAbsolute() ? p.toFile() : new File(getLocation("installLocation"), path); //$NON-NLS-1$
	}
}
