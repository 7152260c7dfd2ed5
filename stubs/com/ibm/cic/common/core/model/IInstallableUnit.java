// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;

import java.util.Properties;

import org.osgi.framework.Version;

public interface IInstallableUnit {
	Identity getIdentity();

	Version getVersion();

	IAdapterData getAdapterData();

	String getAdapterId();

	Properties getProperties();
}
