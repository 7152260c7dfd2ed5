// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A file (relative to installLocation) written with its text in its phase. */
public class CreateFileNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String file;
	private final String text;

	public CreateFileNativeData(String file, String text, int phase) {
		super(phase);
		this.file = file;
		this.text = text;
	}

	public String getFile() {
		return file;
	}

	public String getText() {
		return text;
	}
}
