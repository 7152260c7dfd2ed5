// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/** What the host calls on an install adaptor around the units' phases. */
public interface IInstallAdaptor {
	IStatus complete(InstallContext context, IProgressMonitor monitor);

	IStatus preInstallSession(AgentJob[] jobs, IProgressMonitor monitor);

	IStatus postInstallSession(AgentJob[] jobs, IStatus sessionStatus, IProgressMonitor monitor);

	IStatus preUninstallSession(AgentJob[] jobs, IProgressMonitor monitor);

	IStatus postUninstallSession(AgentJob[] jobs, IStatus sessionStatus, IProgressMonitor monitor);
}
