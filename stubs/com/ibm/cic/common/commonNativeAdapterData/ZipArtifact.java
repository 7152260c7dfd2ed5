// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

public class ZipArtifact implements IArtifact {
	private final ZipCommonNativeData data;
	private final IArtifactKey key;

	ZipArtifact(ZipCommonNativeData data, IArtifactKey key) {
		this.data = data;
		this.key = key;
	}

	public IArtifactKey getKey() {
		return key;
	}

	public ZipCommonNativeData getData() {
		return data;
	}

	public String toUserString() {
		return "zip " + key.getId() + ' ' + key.getVersion(); //$NON-NLS-1$
	}
}
