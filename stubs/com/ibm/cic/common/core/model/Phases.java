// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// INSTALL and CONFIGURE are installation phases, run in that order; UNCONFIGURE and UNINSTALL are
// uninstallation phases, run in that order; each undoes its counterpart.
package com.ibm.cic.common.core.model;

public class Phases {
	public static final int INSTALL = 1;
	public static final int CONFIGURE = 2;
	public static final int UNCONFIGURE = 3;
	public static final int UNINSTALL = 4;

	public static boolean isInstallationPhase(int phase) {
		return phase == INSTALL || phase == CONFIGURE;
	}

	public static boolean isUninstallationPhase(int phase) {
		return phase == UNCONFIGURE || phase == UNINSTALL;
	}

	public static int getUndoPhase(int phase) {
		return UNINSTALL + INSTALL - phase;
	}
}
