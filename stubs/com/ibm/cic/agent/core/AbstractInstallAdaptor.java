// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.model.InstallableUnitPair;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractInstallAdaptor implements IInstallAdaptor {

	/** Runs one phase pair for a unit pair: doPhase for the new unit, undoPhase for the old one. */
	protected abstract IStatus perform(int doPhase, int undoPhase, InstallableUnitPair pair, InstallContext context,
			IProgressMonitor monitor);
}
