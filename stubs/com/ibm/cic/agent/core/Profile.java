// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

/** The profile that the units are installed into; the agent profile is the agent's own. */
public class Profile {
	private final boolean agentProfile;

	public Profile(boolean agentProfile) {
		this.agentProfile = agentProfile;
	}

	public boolean isAgentProfile() {
		return agentProfile;
	}
}
