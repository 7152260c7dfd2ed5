/*
 * Runs the native data entries of an installable unit through install, update and uninstall
 * phases, and hands platform-specific entries to a subclass. perform runs the undo phase on the
 * old unit, the do phase on the new unit, or both. Each phase has three stages: unpack zips and
 * create symlinks, dispatch every entry, then remove zips and symlinks. Perform entries repeat
 * this pattern for their nested operations, and their exec, invoke, chmod and file entries run
 * through processCommonPerformOperation. Backup directory sets are cached per install context in a
 * static map, written out in complete and emptied at each session's start and end. With an
 * undoable transaction, stages stop at the first error or cancel; otherwise failures are collected
 * and work continues.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.AbstractInstallAdaptor;
import com.ibm.cic.agent.core.AbstractInstallOperation;
import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.IInstallAdaptor;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.agent.core.MkdirInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils.CopyInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils.DeleteInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils.MoveInstallOperation;
import com.ibm.cic.common.commonNativeAdapterData.AgentLocationCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ChmodCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.CreateFileNativeData;
import com.ibm.cic.common.commonNativeAdapterData.CreateSymLinkCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ExecCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.InvokeCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.LogCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.NativeAdapterData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.RebootCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.SymLinkCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.CopyCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.DeleteCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MkdirCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MoveCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.LogManager;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Subclasses supply the per-entry dispatcher and the logger used by log entries, and can route
 * common entry kinds back through processCommonOperation and processCommonPerformOperation.
 */
public abstract class ICommonNativeInstallAdapter extends AbstractInstallAdaptor implements IInstallAdaptor {

	/**
	 * Called by performMain once per native data entry, in list order for installation phases and
	 * in reverse order for uninstallation phases; a thrown CoreException's status is added to the
	 * phase result.
	 */
	protected abstract void dispatcher(int phase, IInstallableUnit unit, InstallContext context, ICommonNativeData data, IProgressMonitor monitor) throws CoreException;

	protected abstract void customOperation(int phase, IInstallableUnit unit, InstallContext context, ICommonNativeData data, PerformCommonNativeData performData, IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Supplies the logger that handleLogOperation passes to each LogOperation.
	 */
	protected abstract Logger getLog();

	/**
	 * Backup directories per install context.
	 */
	private static Map backupDirsMap = new HashMap();

	/**
	 * Runs the undo phase on the old unit unless this is a fresh install, then the do phase on the
	 * new unit unless this is an uninstall. The monitor gets one slot per phase actually run: one
	 * for an install or uninstall, two for an update. Example: an update runs undoPhase on
	 * pair.getFrom() and then doPhase on pair.getTo(), each with half the progress.
	 */
	@Override
	protected IStatus perform(int doPhase, int undoPhase, InstallableUnitPair pair, InstallContext context, IProgressMonitor monitor) {

		CicMultiStatus result = Statuses.ST.createMultiStatus();
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, (pair.isInstall() || pair.isUninstall()) ? 1 : 2);

		try {
			boolean isUndoable = context.isInstallableUnitTransactionUndoable();

			// Undo any previous operations
			if (!pair.isInstall()) {
				// With an undoable transaction, an error or cancel in the undo step ends the
				// update before the new unit is touched; otherwise the do phase still runs and
				// both statuses are reported together.
				result.add(performOtherPhase(undoPhase, pair.getFrom(), context, pm.next()));
				if (isUndoable) {
					if (result.isErrorOrCancel()) {
						return result;
					}
				}
			}

			// An uninstall has no target unit, so only the undo step applies.
			if (pair.isUninstall()) {
				return result;
			}

			result.add(performOtherPhase(doPhase, pair.getTo(), context, pm.next()));
			if (isUndoable) {
				if (result.isErrorOrCancel()) {
					return result;
				}
			}
			return result;

		} finally {
			// Both the split monitor and the caller's monitor are marked done on every exit path,
			// including the early returns.
			pm.done();
			monitor.done();
		}
	}

	/**
	 * Runs three stages for one unit in one phase, each given a third of the progress: artifact
	 * installation, the main per-entry dispatch, and artifact removal. Because result accumulates,
	 * an error from the first stage also skips the third stage when the transaction is undoable.
	 */
	private IStatus performOtherPhase(int phase, IInstallableUnit unit, InstallContext context, IProgressMonitor monitor) {

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, 3);
		CicMultiStatus result = Statuses.ST.createMultiStatus();
		boolean isUndoable = context.isInstallableUnitTransactionUndoable();

		result.add(installArtifact(phase, unit, context, pm.next()));
		if (isUndoable && result.isErrorOrCancel()) {
			// no main
		} else {
			result.add(performMain(phase, unit, context, pm.next()));
		}

		if (isUndoable && result.isErrorOrCancel()) {
			// no uninstall
		} else {
			result.add(uninstallArtifact(phase, unit, context, pm.next()));
		}

		return result;
	}

	/**
	 * Walks the unit's native data entries in order and installs zip artifacts and symlinks,
	 * ignoring other kinds. Only ERROR or CANCEL statuses are recorded, so an OK or warning status
	 * from an entry is dropped. With an undoable transaction, the first such failure ends the
	 * loop.
	 */
	private IStatus installArtifact(int phase, IInstallableUnit unit, InstallContext context, IProgressMonitor monitor) {

		CicMultiStatus result = Statuses.ST.createMultiStatus();
		NativeAdapterData executeData = (NativeAdapterData) unit.getAdapterData();
		List dataElements = executeData.getData();

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, dataElements.size());

		try {
			boolean isUndoable = context.isInstallableUnitTransactionUndoable();

			for (Iterator i = dataElements.iterator(); i.hasNext();) {
				ICommonNativeData data = (ICommonNativeData) i.next();
				IProgressMonitor sub = pm.next();
				IStatus status = Status.OK_STATUS;
				if (data instanceof ZipCommonNativeData) {
					status = installZip(unit, phase, context, sub, (ZipCommonNativeData) data);
				} else if (data instanceof SymLinkCommonNativeData) {
					// Symlinks are created here with isInstall true; uninstallArtifact calls the
					// same handler with false to remove them.
					status = handleSymLinkOperation(unit, phase, context, monitor, (SymLinkCommonNativeData) data, true);
				}
				if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					result.add(status);
					if (isUndoable) {
						return result;
					}
				}
				sub.done();
			}
			return result;
		} finally {
			pm.done();
			monitor.done();
		}
	}

	/**
	 * Works like installArtifact, but over the nested operations of one perform entry, and handles
	 * only zip entries; a failed entry is recorded and ends the loop when the transaction is
	 * undoable.
	 */
	private IStatus installArtifactInsidePerform(int phase, IInstallableUnit unit, PerformCommonNativeData performData, InstallContext context, IProgressMonitor monitor) {

		CicMultiStatus result = Statuses.ST.createMultiStatus();
		ICommonNativeData[] subOperations = performData.getOperations();

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, subOperations.length);

		try {
			boolean isUndoable = context.isInstallableUnitTransactionUndoable();

			for (int i = 0; i < subOperations.length; ++i) {
				ICommonNativeData data = subOperations[i];
				IProgressMonitor sub = pm.next();
				if (data instanceof ZipCommonNativeData) {
					IStatus status = installZip(unit, phase, context, sub, (ZipCommonNativeData) data);
					if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
						result.add(status);
						if (isUndoable) {
							return result;
						}
					}
				}
				sub.done();
			}
			return result;
		} finally {
			pm.done();
			monitor.done();
		}
	}

	/**
	 * Walks the entries in list order, removing zip artifacts and symlinks. Zip failures arrive as
	 * a CoreException whose status is recorded, and with an undoable transaction the loop stops at
	 * the first error or cancel. sub.done runs in finally, so each slot is used up even when an
	 * entry throws.
	 */
	private IStatus uninstallArtifact(int phase, IInstallableUnit unit, InstallContext context, IProgressMonitor monitor) {

		CicMultiStatus result = Statuses.ST.createMultiStatus();
		NativeAdapterData executeData = (NativeAdapterData) unit.getAdapterData();
		List dataElements = executeData.getData();

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, dataElements.size());

		try {

			boolean isUndoable = context.isInstallableUnitTransactionUndoable();

			for (Iterator i = dataElements.iterator(); i.hasNext();) {
				ICommonNativeData data = (ICommonNativeData) i.next();
				IProgressMonitor sub = pm.next();
				try {
					if (data instanceof ZipCommonNativeData) {
						uninstallZip(unit, phase, context, sub, (ZipCommonNativeData) data);
					} else if (data instanceof SymLinkCommonNativeData) {
						handleSymLinkOperation(unit, phase, context, monitor, (SymLinkCommonNativeData) data, false);
					}
				}

				catch (CoreException e) {
					result.add(e.getStatus());
					if (isUndoable) {
						if (result.isErrorOrCancel()) {
							return result;
						}
					}
				} finally {
					sub.done();
				}
			}
			return result;
		} finally {
			pm.done();
			monitor.done();
		}
	}

	/**
	 * Nested counterpart of uninstallArtifact for a perform entry's zip operations;
	 * handlePerformOperation calls it after the perform operation itself has run.
	 */
	private IStatus uninstallArtifactInsidePerform(int phase, IInstallableUnit unit, PerformCommonNativeData performData, InstallContext context, IProgressMonitor monitor) {

		CicMultiStatus result = Statuses.ST.createMultiStatus();
		ICommonNativeData[] subOperations = performData.getOperations();

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, subOperations.length);

		try {
			boolean isUndoable = context.isInstallableUnitTransactionUndoable();

			for (int i = 0; i < subOperations.length; ++i) {
				ICommonNativeData data = subOperations[i];
				IProgressMonitor sub = pm.next();

				try {
					if (data instanceof ZipCommonNativeData) {
						uninstallZip(unit, phase, context, sub, (ZipCommonNativeData) data);
					}
				} catch (CoreException e) {
					result.add(e.getStatus());
					if (isUndoable && result.isErrorOrCancel()) {
						return result;
					}
				} finally {
					sub.done();
				}
			}
			return result;
		} finally {
			pm.done();
			monitor.done();
		}
	}

	/**
	 * Hands each entry to the subclass dispatcher. Installation phases go front to back and
	 * uninstallation phases back to front, so entries set up first are torn down last. A phase
	 * that is neither dispatches nothing and returns an empty status. Example: entries A, B, C
	 * install as A, B, C and uninstall as C, B, A.
	 */
	private IStatus performMain(int phase, IInstallableUnit unit, InstallContext context, IProgressMonitor monitor) {

		CicMultiStatus result = Statuses.ST.createMultiStatus();
		NativeAdapterData executeData = (NativeAdapterData) unit.getAdapterData();
		List dataElements = executeData.getData();

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, dataElements.size());

		try {

			boolean isUndoable = context.isInstallableUnitTransactionUndoable();
			if (Phases.isInstallationPhase(phase)) {
				for (Iterator i = dataElements.iterator(); i.hasNext();) {
					ICommonNativeData data = (ICommonNativeData) i.next();
					IProgressMonitor sub = pm.next();

					try {
						dispatcher(phase, unit, context, data, sub);
					}

					catch (CoreException e) {
						result.add(e.getStatus());
						if (isUndoable) {
							if (result.isErrorOrCancel()) {
								return result;
							}
						}
					}

					finally {
						sub.done();
					}
				}
				return result;
			} else if (Phases.isUninstallationPhase(phase)) {
				// A listIterator positioned at size() starts after the last element, so previous()
				// walks the list backwards.
				for (ListIterator i = dataElements.listIterator(dataElements.size()); i.hasPrevious();) {
					ICommonNativeData data = (ICommonNativeData) i.previous();
					IProgressMonitor sub = pm.next();
					try {
						dispatcher(phase, unit, context, data, sub);
					} catch (CoreException e) {
						result.add(e.getStatus());
						if (isUndoable) {
							if (result.isErrorOrCancel()) {
								return result;
							}
						}
					} finally {
						sub.done();
					}
				}
			}
			return result;
		} finally {
			pm.done();
			monitor.done();
		}
	}

	/**
	 * Acts only when the entry is flagged for artifact installation in the current phase or in
	 * that phase's undo phase; otherwise it returns OK without doing anything. The context's
	 * backup directories are fetched, and loaded on first use, before the operation runs, and a
	 * load failure is returned as this entry's status.
	 */
	private IStatus installZip(IInstallableUnit unit, int phase, InstallContext context, IProgressMonitor monitor, ZipCommonNativeData data) {
		// do it only if operation not default, and if assigned for that
		// operation
		int undoPhase = Phases.getUndoPhase(phase);
		if (!data.canInstallArtifact(phase) && !data.canInstallArtifact(undoPhase)) {
			return Status.OK_STATUS;
		}
		try {
			// Install the Zip
			ZipInstallOperation op = new ZipInstallOperation(phase, unit, context, data, getBackupDirs(context), true);
			context.performOperation(op, monitor);
		} catch (CoreException e) {
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Uninstall counterpart of installZip with the same phase test against canUninstallArtifact,
	 * but failures propagate as a CoreException to the caller's catch.
	 */
	private void uninstallZip(IInstallableUnit unit, int phase, InstallContext context, IProgressMonitor monitor, ZipCommonNativeData data) throws CoreException {
		// do it only if operation not default, and if assigned for that
		// operation
		int undoPhase = Phases.getUndoPhase(phase);
		if (!data.canUninstallArtifact(phase) && !data.canUninstallArtifact(undoPhase)) {
			return;
		}
		// Uninstall the Zip
		ZipInstallOperation op = new ZipInstallOperation(phase, unit, context, data, getBackupDirs(context), false);
		context.performOperation(op, monitor);
	}

	/**
	 * Saves this context's backup directory set if one was created during the session; a context
	 * that never handled a zip has no map entry, so nothing is stored for it.
	 */
	@Override
	public IStatus complete(InstallContext context, IProgressMonitor monitor) {
		BackupDirs backupDirs = (BackupDirs) backupDirsMap.get(context);
		if (backupDirs != null) {
			try {
				backupDirs.store();
			} catch (CoreException e) {
				return e.getStatus();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * The static map is shared by every adapter instance and context, so it is emptied at the
	 * start and end of each install or uninstall session, and no session sees cached backup state
	 * from another.
	 */
	@Override
	public IStatus preInstallSession(AgentJob[] jobs, IProgressMonitor monitor) {		
		forgetAllBackupDirs();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus postInstallSession(AgentJob[] jobs, IStatus sessionStatus, IProgressMonitor monitor) {
		forgetAllBackupDirs();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus preUninstallSession(AgentJob[] jobs, IProgressMonitor monitor) {
		forgetAllBackupDirs();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus postUninstallSession(AgentJob[] jobs, IStatus sessionStatus, IProgressMonitor monitor) {
		forgetAllBackupDirs();
		return Status.OK_STATUS;
	}

	/**
	 * Runs a perform entry only when its phase set contains the current phase or its undo phase.
	 * Progress is split three ways: nested zips are installed, then the PerformInstallOperation
	 * runs through the context with its status returned rather than thrown, then nested zips are
	 * removed unless the transaction is undoable and something already failed. The perform
	 * operation runs even if nested zip installation failed, and any non-OK combined status is
	 * thrown as a CoreException.
	 */
	private void handlePerformOperation(int phase, IInstallableUnit unit, InstallContext context, PerformCommonNativeData data, IProgressMonitor monitor) throws CoreException {

		int undoPhase = Phases.getUndoPhase(phase);
		if (!(data.isPhaseSet(phase) || data.isPhaseSet(undoPhase))) {
			return;
		}

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, 3);
		CicMultiStatus result = Statuses.ST.createMultiStatus();

		boolean isUndoable = context.isInstallableUnitTransactionUndoable();

		result.add(installArtifactInsidePerform(phase, unit, data, context, pm.next()));

		PerformInstallOperation op = new PerformInstallOperation(phase, unit, context, data, this);

		result.add(context.performOperationReturnStatus(op, pm.next()));
		if (isUndoable && result.isErrorOrCancel()) {
			// no uninstall
		} else {
			result.add(uninstallArtifactInsidePerform(phase, unit, data, context, pm.next()));
		}
		if (!result.isOK()) {
			throw new CoreException(result);
		}
	}

	/**
	 * Log entries use the same phase filter as perform entries and write through the subclass
	 * logger.
	 */
	private void handleLogOperation(int phase, IInstallableUnit unit, InstallContext context, LogCommonNativeData data, IProgressMonitor monitor) throws CoreException {

		int undoPhase = Phases.getUndoPhase(phase);
		if (!(data.isPhaseSet(phase) || data.isPhaseSet(undoPhase))) {
			return;
		}

		LogOperation op = new LogOperation(phase, unit, context, data, getLog());
		context.performOperation(op, monitor);
	}

	/**
	 * Agent location entries get no phase filter here; the operation receives the phase itself.
	 */
	private void handleAgentLocationOperation(int phase, IInstallableUnit unit, InstallContext context, AgentLocationCommonNativeData data, IProgressMonitor monitor) throws CoreException {
		AgentLocationInstallOperation op = new AgentLocationInstallOperation(phase, unit, context, data);
		context.performOperation(op, monitor);
	}

	/**
	 * Handles the four entry kinds common to all platforms and reports whether it did. A false
	 * return means the kind was not recognised and the caller must handle the entry; failures
	 * propagate as a CoreException.
	 */
	protected boolean processCommonOperation(int phase, IInstallableUnit unit, InstallContext context, ICommonNativeData data, IProgressMonitor monitor) throws CoreException {
		boolean processed = true;
		if (data instanceof PerformCommonNativeData) {
			handlePerformOperation(phase, unit, context, (PerformCommonNativeData) data, monitor);
		} else if (data instanceof AgentLocationCommonNativeData) {
			handleAgentLocationOperation(phase, unit, context, (AgentLocationCommonNativeData) data, monitor);
		} else if (data instanceof LogCommonNativeData) {
			handleLogOperation(phase, unit, context, (LogCommonNativeData) data, monitor);
		} else if (data instanceof CreateFileNativeData) {
			handleCreateFileOperation(phase, unit, context, (CreateFileNativeData) data, monitor);
		} else {
			processed = false;
		}
		return processed;
	}
	
	/**
	 * Turns a failure in the symlink operation into a returned status instead of an exception;
	 * isInstall selects creation or removal.
	 */
	private IStatus handleSymLinkOperation(IInstallableUnit unit, int phase, InstallContext context, IProgressMonitor monitor, SymLinkCommonNativeData data, boolean isInstall){
		SymLinkInstallOperation op = new SymLinkInstallOperation(phase, unit, context, data, isInstall);
		try {
			context.performOperation(op, monitor);
		} catch (CoreException e) {
			return e.getStatus();
		}		
		return Status.OK_STATUS;
	}
	
	/**
	 * Create-file entries run without a phase check here; the phase is passed on to the operation.
	 */
	private void handleCreateFileOperation(int phase, IInstallableUnit unit, InstallContext context, CreateFileNativeData data, IProgressMonitor monitor) throws CoreException { 
		CreateFileInstallOperation op = new CreateFileInstallOperation(phase, unit, context, data);  
		context.performOperation(op, monitor); 
		
		
	}

	/**
	 * Builds an operation for one of nine nested entry kinds inside a perform entry and runs it
	 * directly with InstallTransaction.NULL, not through the context's performOperation. Any
	 * non-OK status, warnings included, is thrown as a CoreException. An unrecognised kind returns
	 * false with nothing run. A fresh supplementary log writer is created on each call, and only
	 * exec, invoke and chmod operations receive it.
	 */
	protected boolean processCommonPerformOperation(final int phase, final IInstallableUnit unit, //
			final InstallContext context, final ICommonNativeData data, //
			PerformCommonNativeData performData, final IProgressMonitor monitor) throws CoreException {
		boolean processed = true;
		SupplementaryLogWriter writer = //
		SupplementaryLogWriter.create();
		try {
			// Process the operation
			AbstractInstallOperation op = null;
			if (data instanceof ExecCommonNativeData) {
				op = new ExecInstallOperation(phase, unit, context, (ExecCommonNativeData) data, performData, writer);
			} else if (data instanceof InvokeCommonNativeData) {
				op = new InvokeInstallOperation(phase, unit, context, (InvokeCommonNativeData) data, performData, writer);
			} else if (data instanceof ChmodCommonNativeData) {
				op = new ChmodInstallOperation(phase, unit, context, (ChmodCommonNativeData) data, performData, writer);
			} else if (data instanceof CreateSymLinkCommonNativeData) {
				op = new CreateSymLinkInstallOperation(phase, unit, context, (CreateSymLinkCommonNativeData) data, performData);
			} else if (data instanceof RebootCommonNativeData) {
				op = new RebootInstallOperation(phase, unit, context, (RebootCommonNativeData) data, performData);
			} else if (data instanceof MkdirCommonNativeData) {
				op = new MkdirInstallOperation(phase, unit, context, (MkdirCommonNativeData) data, performData);
			} else if (data instanceof DeleteCommonNativeData) {
				op = new DeleteInstallOperation(phase, unit, context, (DeleteCommonNativeData) data, performData);
			} else if (data instanceof CopyCommonNativeData) {
				op = new CopyInstallOperation(phase, unit, context, (CopyCommonNativeData) data, performData);
			} else if (data instanceof MoveCommonNativeData) {
				op = new MoveInstallOperation(phase, unit, context, (MoveCommonNativeData) data, performData);
			}

			if (op != null) {
				IStatus status = op.perform(InstallTransaction.NULL, monitor);
				if (!status.isOK()) {
					throw new CoreException(status);
				}
			} else {
				processed = false;
			}
		} finally {
			// The writer is closed on every path, which deletes its log file if nothing was
			// written; an IOException from close is turned into a CoreException.
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					throw Util.coreException(e, null);
				}
			}
		}
		return processed;
	}

	/**
	 * Returns the cached set for this context, or creates one, loads its stored state and caches
	 * it. A load failure throws before the put, so the next call tries the load again.
	 */
	private static BackupDirs getBackupDirs(InstallContext context) throws CoreException {
		BackupDirs backupDirs = (BackupDirs) backupDirsMap.get(context);
		if (backupDirs == null) {
			backupDirs = new BackupDirs(context);
			backupDirs.load();
			backupDirsMap.put(context, backupDirs);
		}
		return backupDirs;
	}

	private void forgetAllBackupDirs() {
		backupDirsMap.clear();
	}

	/**
	 * Creator and manager for the supplementary log file. The log file is
	 * deleted on close if nothing was written to it.
	 */
	public static class SupplementaryLogWriter extends Writer {
		private static final String LOG_EXTENSION = ".log"; //$NON-NLS-1$
		private static final String DEFAULT_SUBDIR = "native"; //$NON-NLS-1$
		/**
		 * Both are null in the no-op writer that create returns when the file cannot be opened,
		 * and only that writer's overriding methods keep them from being used.
		 */
		private final FileWriter fileWriter;
		private final File supplementaryLog;

		/**
		 * Creates a writer for a new supplementary log file in the default
		 * subdirectory. If the file cannot be written to, a writer that does
		 * not write anywhere will be returned.
		 */
		public static SupplementaryLogWriter create() {
			return create(DEFAULT_SUBDIR);
		}
		
		/**
		 * Creates a writer for a new supplementary log file in the given
		 * subdirectory. If the file cannot be written to, a writer that does
		 * not write anywhere will be returned.
		 */
		public static SupplementaryLogWriter create(String subDir) {
			// A null file from LogManager or a failed open both fall through to the no-op writer
			// below.
			File logFile = LogManager.createSupplementaryLogFile(subDir, LOG_EXTENSION);
			if (logFile != null) {
				try {
					return new SupplementaryLogWriter(logFile);
				} catch (IOException e) {
					Logger.getGlobalLogger()
							.error(e, Messages.ICommonNativeInstallAdapter_Failed_To_Create_LogWriter, logFile);
				}
			}

			// Anonymous subclass whose write, flush and close do nothing, because its file and
			// fileWriter are null; getFile on it returns null.
			return new SupplementaryLogWriter(null, null) {
				public void write(char[] cbuf, int off, int len) {
				}

				public void flush() {
				}

				public void close() {
				}
			};
		}

		private SupplementaryLogWriter(File logFile) throws IOException {
			// Opens in append mode, so any content already in the file is kept.
			this(logFile, new FileWriter(logFile, true));
		}

		private SupplementaryLogWriter(File logFile, FileWriter fileWriter) {
			this.supplementaryLog = logFile;
			this.fileWriter = fileWriter;
		}

		/**
		 * Returns the File that is used for writing the log.
		 */
		public File getFile() {
			return supplementaryLog;
		}

		public void write(char[] cbuf, int off, int len) throws IOException {
			// Flushing after every write keeps the file on disk current even if close is never
			// reached.
			fileWriter.write(cbuf, off, len);
			fileWriter.flush();
		}

		public void flush() throws IOException {
			fileWriter.flush();
		}

		public void close() throws IOException {
			fileWriter.close();
			// Deletes the file when it is still empty after closing, so an operation that logged
			// nothing leaves no file behind.
			if (supplementaryLog.length() == 0) {
				supplementaryLog.delete();
			}
		}
	}

}
