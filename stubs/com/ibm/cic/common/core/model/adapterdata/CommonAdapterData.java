// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.model.adapterdata;

import java.util.Arrays;

/** An element of a unit's adapter data, with the phases (com.ibm.cic.common.core.model.Phases) it is set for. */
public abstract class CommonAdapterData {
	private final int[] phases;

	protected CommonAdapterData(int... phases) {
		this.phases = phases;
	}

	public boolean isPhaseSet(int phase) {
		return Arrays.stream(phases).anyMatch(p -> p == phase);
	}
}
