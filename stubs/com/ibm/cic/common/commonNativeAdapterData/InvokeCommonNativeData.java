// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: run a Java class's run method from a class path (entries relative to installLocation or absolute). */
public class InvokeCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String classname;
	private final String[] classpath;
	private final String[] args;
	private final int approximateTime;

	public InvokeCommonNativeData(String classname, String[] classpath, String[] args, int approximateTime) {
		this.classname = classname;
		this.classpath = classpath;
		this.args = args;
		this.approximateTime = approximateTime;
	}

	public String getClassname() {
		return classname;
	}

	public String[] getClasspath() {
		return classpath;
	}

	public String[] getArgs() {
		return args;
	}

	/** How long the run takes, in seconds. */
	public int getApproximateTime() {
		return approximateTime;
	}

	@Override
	public String toString() {
		return "invoke " + classname; //$NON-NLS-1$
	}
}
