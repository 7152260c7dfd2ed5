// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// From the installed unit (null: none) to the unit that replaces it (null: none, an uninstall).
package com.ibm.cic.common.core.model;

public class InstallableUnitPair {
	private final IInstallableUnit from;
	private final IInstallableUnit to;

	public InstallableUnitPair(IInstallableUnit from, IInstallableUnit to) {
		this.from = from;
		this.to = to;
	}

	public IInstallableUnit getFrom() {
		return from;
	}

	public IInstallableUnit getTo() {
		return to;
	}

	public boolean isInstall() {
		return from == null;
	}

	public boolean isUninstall() {
		return to == null;
	}
}
