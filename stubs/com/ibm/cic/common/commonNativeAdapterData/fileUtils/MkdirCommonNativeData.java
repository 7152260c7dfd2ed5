// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData.fileUtils;

import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: make a folder. */
public class MkdirCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String dir;

	public MkdirCommonNativeData(String dir) {
		this.dir = dir;
	}

	public String getDir() {
		return dir;
	}
}
