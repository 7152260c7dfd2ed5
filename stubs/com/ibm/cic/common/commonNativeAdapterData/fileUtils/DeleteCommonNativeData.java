// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData.fileUtils;

import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: delete a file or a pattern's matches; folders only when empty if so asked. */
public class DeleteCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String file;
	private final boolean removeIfEmpty;

	public DeleteCommonNativeData(String file, boolean removeIfEmpty) {
		this.file = file;
		this.removeIfEmpty = removeIfEmpty;
	}

	public String getFile() {
		return file;
	}

	public boolean isRemoveIfEmpty() {
		return removeIfEmpty;
	}
}
