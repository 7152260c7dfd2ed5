// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

/** One job of a session (an offering to install or uninstall); the adapter only passes them on. */
public class AgentJob {
}
