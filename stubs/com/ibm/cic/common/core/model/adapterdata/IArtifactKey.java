// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.model.adapterdata;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public interface IArtifactKey {
	String getId();

	Version getVersion();

	IPath getPath();
}
