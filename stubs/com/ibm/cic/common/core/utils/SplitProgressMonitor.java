// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// It hands on to Eclipse's SubMonitor: n slots of equal weight, taken one after the other.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SplitProgressMonitor {

	private final SubMonitor monitor;

	public SplitProgressMonitor(IProgressMonitor monitor, int slots) {
		this.monitor = SubMonitor.convert(monitor, slots);
	}

	public IProgressMonitor next() {
		return monitor.newChild(1);
	}

	public void done() {
		monitor.done();
	}
}
