// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A message to log in its phases, at a level that is a status severity (IStatus.INFO, ...). */
public class LogCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String message;
	private final int level;

	public LogCommonNativeData(String message, int level, int... phases) {
		super(phases);
		this.message = message;
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public int getLevel() {
		return level;
	}
}
