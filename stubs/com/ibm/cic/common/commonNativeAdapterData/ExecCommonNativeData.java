// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: run a command with its arguments. */
public class ExecCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String command;
	private final String[] args;

	public ExecCommonNativeData(String command, String... args) {
		this.command = command;
		this.args = args;
	}

	public String getCommand() {
		return command;
	}

	public String[] getArgs() {
		return args;
	}
}
