// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.model.adapterdata;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public class ArtifactKey implements IArtifactKey {
	private final String id;
	private final Version version;
	private final IPath path;

	public ArtifactKey(String id, Version version, IPath path) {
		this.id = id;
		this.version = version;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public IPath getPath() {
		return path;
	}
}
