// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform block: its operations run in the phases it is set for. */
public class PerformCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final ICommonNativeData[] operations;

	public PerformCommonNativeData(ICommonNativeData[] operations, int... phases) {
		super(phases);
		this.operations = operations;
	}

	public ICommonNativeData[] getOperations() {
		return operations;
	}
}
