// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** The file (relative to installLocation) that gets the agent's location in its phase. */
public class AgentLocationCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String file;

	public AgentLocationCommonNativeData(String file, int phase) {
		super(phase);
		this.file = file;
	}

	public String getFile() {
		return file;
	}
}
