// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core.api;

/** What a custom operation run by invoke may ask the host. */
public interface IInvokeContext {
	/** The install context's property, such as installLocation. */
	String getProperty(String name);
}
