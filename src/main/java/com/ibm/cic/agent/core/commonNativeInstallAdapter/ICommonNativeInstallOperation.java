package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.AbstractInstallOperation;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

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

	/**
	 * Writes the text into the file at path (after substitution) in the data's phase, and deletes the
	 * file in that phase's undo phase.
	 */
	protected IStatus writeOrDeleteFile(String path, String text) throws CoreException {
		File file = resolvePath(performVariableSubstitutions(path));
		if (!getData().isPhaseSet(getPhase())) {
			if (!FileUtil.rm(file)) {
				throw Util.coreException(NLS.bind(Messages.cant_delete_file, file));
			}
			return Status.OK_STATUS;
		}
		FileUtil.ensureDirectory(file.getParentFile());
		try {
			Files.writeString(file.toPath(), text);
		} catch (IOException e) {
			throw Util.coreException(e, Messages.fileutils_io_error_general);
		}
		return Status.OK_STATUS;
	}

	/** An absolute path as it is, a relative one against installLocation. */
	protected File resolvePath(String path) {
		Path p = new Path(path);
		return p.isAbsolute() ? p.toFile() : new File(getLocation("installLocation"), path); //$NON-NLS-1$
	}
}
