/*
 * Creates or removes a symbolic link, depending on isInstall. Creation reuses
 * CreateSymLinkInstallOperation.createSymLink, so an identical existing link is accepted. Removal
 * deletes the path only when it is a symbolic link.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.common.commonNativeAdapterData.SymLinkCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.utils.PlatformUtils;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A symbolic link element (the link relative to installLocation): installing makes it in the data's
 * phase, uninstalling deletes it in that phase's undo phase. Its undo goes the other way.
 */
public class SymLinkInstallOperation extends ICommonNativeInstallOperation {

	private final SymLinkCommonNativeData data;
	/**
	 * Not final, because each undo flips it: undoing an install removes the link, and undoing an
	 * uninstall creates it again.
	 */
	private boolean isInstall;

	public SymLinkInstallOperation(int phase, IInstallableUnit unit, InstallContext context, SymLinkCommonNativeData data, boolean isInstall) {
		super(phase, unit, context);
		this.data = data;
		this.isInstall = isInstall;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected boolean shouldPerform() {
		// An uninstall operation built for phase P acts when the data marks P's undo phase. After
		// undoPerform, isInstall is true and the phase is P's undo phase, so the same phase is
		// checked.
		return data.isPhaseSet(isInstall ? getPhase() : Phases.getUndoPhase(getPhase()));
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		File link = resolvePath(performVariableSubstitutions(data.getLink()));
		if (isInstall) {
			CreateSymLinkInstallOperation.createSymLink(link, performVariableSubstitutions(data.getTarget()));
		} else if (PlatformUtils.isSymlink(link)) {
			if (!link.delete()) {
				throw Util.coreException(Messages.delete_sym_link_failed, link);
			}
			CreateSymLinkInstallOperation.log.debug(Messages.deleted_sym_link, link);
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undoPerform(InstallTransaction transaction, IProgressMonitor monitor) {
		// Flipped before the base class switches the phase, so doPerform sees both changes
		// together.
		isInstall = !isInstall;
		return super.undoPerform(transaction, monitor);
	}
}
