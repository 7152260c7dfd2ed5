// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.common.core.model.Action;
import com.ibm.cic.common.core.model.IInstallableUnit;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Where units are installed: the properties (installLocation, ...), the profile, the adapters'
 * storage under the agent data folder, the units installed, and the transaction of the unit being
 * installed (begun with beginUnitTransaction).
 */
public class InstallContext implements IInvokeContext {
	private final File agentDataDir;
	private final Properties properties;
	private final Profile profile;
	private final InstallContext parent;
	private final Collection<IInstallableUnit> installedIUs = new ArrayList<IInstallableUnit>();
	private final Map<IInstallableUnit, Action[]> actions = new HashMap<IInstallableUnit, Action[]>();
	private InstallTransaction transaction = InstallTransaction.NULL;
	private boolean undoable = true;
	private boolean undoing;
	private boolean needArtifacts;

	public InstallContext(File agentDataDir, Properties properties, Profile profile, InstallContext parent) {
		this.agentDataDir = agentDataDir;
		this.properties = properties;
		this.profile = profile;
		this.parent = parent;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public Profile getProfile() {
		return profile;
	}

	/** Where the agent runs from: the folder (or archive) of its code. */
	public File getAgentLocation() {
		try {
			return new File(InstallContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	public InstallContext getParentContext() {
		return parent;
	}

	public boolean isRootContext() {
		return parent == null;
	}

	public File getAdapterStorage(String adapterId) {
		return new File(agentDataDir, adapterId);
	}

	/** The units installed here; the host adds and removes them as sessions end. */
	public Collection<IInstallableUnit> getInstalledIUs() {
		return installedIUs;
	}

	public void setIUAction(IInstallableUnit unit, Action originalAction, Action action) {
		actions.put(unit, new Action[] { originalAction, action });
	}

	public Action getOriginalIUAction(IInstallableUnit unit) {
		return actions.containsKey(unit) ? actions.get(unit)[0] : null;
	}

	public Action getIUAction(IInstallableUnit unit) {
		return actions.containsKey(unit) ? actions.get(unit)[1] : null;
	}

	public void setNeedArtifacts(boolean needArtifacts) {
		this.needArtifacts = needArtifacts;
	}

	public void setInstallableUnitTransactionUndoable(boolean undoable) {
		this.undoable = undoable;
	}

	public boolean isInstallableUnitTransactionUndoable() {
		return undoable;
	}

	public boolean isInstallableUnitTransactionUndoing() {
		return undoing;
	}

	public void beginUnitTransaction() {
		transaction = new InstallTransaction();
	}

	/** Undoes what the unit's transaction recorded, newest first. */
	public IStatus undoUnitTransaction(IProgressMonitor monitor) {
		undoing = true;
		try {
			return transaction.undo(monitor);
		} finally {
			undoing = false;
		}
	}

	public IStatus performOperationReturnStatus(AbstractInstallOperation operation, IProgressMonitor monitor) {
		return operation.perform(transaction, monitor);
	}

	public void performOperation(AbstractInstallOperation operation, IProgressMonitor monitor) throws CoreException {
		IStatus status = performOperationReturnStatus(operation, monitor);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
	}
}
