// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData.fileUtils;

import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: copy src to target (rename), or src (a pattern allowed) into the folder target. */
public class CopyCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String src;
	private final String target;
	private final boolean rename;

	public CopyCommonNativeData(String src, String target, boolean rename) {
		this.src = src;
		this.target = target;
		this.rename = rename;
	}

	public String getSrc() {
		return src;
	}

	public String getTarget() {
		return target;
	}

	public boolean isRename() {
		return rename;
	}
}
