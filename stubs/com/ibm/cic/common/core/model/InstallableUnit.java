// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// A unit of the native adapter ("native"), with its adapter data.
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;

import java.util.Properties;

import org.osgi.framework.Version;

public class InstallableUnit implements IInstallableUnit {
	private final Identity identity;
	private final Version version;
	private final IAdapterData adapterData;
	private final Properties properties = new Properties();

	public InstallableUnit(String id, Version version, IAdapterData adapterData) {
		this.identity = new Identity(id);
		this.version = version;
		this.adapterData = adapterData;
	}

	public Identity getIdentity() {
		return identity;
	}

	public Version getVersion() {
		return version;
	}

	public IAdapterData getAdapterData() {
		return adapterData;
	}

	public String getAdapterId() {
		return "native"; //$NON-NLS-1$
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return identity + " " + version; //$NON-NLS-1$
	}
}
