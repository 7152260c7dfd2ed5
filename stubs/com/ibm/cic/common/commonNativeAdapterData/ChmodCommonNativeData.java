// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: chmod the files. */
public class ChmodCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String perm;
	private final boolean recursive;
	private final FileCommonNativeData[] files;

	public ChmodCommonNativeData(String perm, boolean recursive, FileCommonNativeData... files) {
		this.perm = perm;
		this.recursive = recursive;
		this.files = files;
	}

	public String getPerm() {
		return perm;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public FileCommonNativeData[] getFiles() {
		return files;
	}
}
