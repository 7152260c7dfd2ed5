// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

public class FileCommonNativeData {
	private final String fileText;

	public FileCommonNativeData(String fileText) {
		this.fileText = fileText;
	}

	public String getFileText() {
		return fileText;
	}
}
