// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The agent installer (the agent installing itself, which the system property cic.agent.installer
 * says) ships its artifacts exploded: a folder beside each zip, named as the zip without .zip.
 */
public class AgentInstall {
	private static final AgentInstall INSTANCE = new AgentInstall();

	public static AgentInstall getInstance() {
		return INSTANCE;
	}

	public boolean isAgentInstallerRunning() {
		return Boolean.getBoolean("cic.agent.installer"); //$NON-NLS-1$
	}

	/** The exploded folder of the zip, or null when there is none or the agent installer doesn't run. */
	public File getExplodedInstallerArtifact(File zip) {
		String name = zip.getName();
		if (!isAgentInstallerRunning() || !name.endsWith(".zip")) { //$NON-NLS-1$
			return null;
		}
		File exploded = new File(zip.getParentFile(), name.substring(0, name.length() - 4));
		return exploded.isDirectory() ? exploded : null;
	}

	public IStatus installExplodedInstallerArtifact(File exploded, File destination, String taskName, IProgressMonitor monitor) {
		try {
			FileUtil.copyDir(exploded, destination, monitor);
			return Status.OK_STATUS;
		} catch (IOException e) {
			return Statuses.ERROR.get(e, taskName);
		}
	}
}
