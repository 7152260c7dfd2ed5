// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.model.adapterdata;

import java.util.Collection;

public interface IAdapterData {
	Collection getArtifacts();

	/** The artifact's place in getArtifacts(), -1 when it isn't there. */
	int artifactIndexOf(IArtifact artifact);
}
