// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core.utils;

import com.ibm.cic.common.core.utils.UserOptions;

public class AgentUserOptions extends UserOptions {

	public static final UserOptions CIC_USE_OLD_BACKUP_DIRS = new AgentUserOptions("cic.use.old.backup.dirs"); //$NON-NLS-1$

	private AgentUserOptions(String name) {
		super(name);
	}
}
