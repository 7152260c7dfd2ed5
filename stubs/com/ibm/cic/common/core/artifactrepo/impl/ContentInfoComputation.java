// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.artifactrepo.impl;

import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;

public class ContentInfoComputation {

	/** A stream over an artifact that checks, once read, that what was read is the artifact. */
	public interface IValidatingInputStream {
		Object getSource();

		InputStream getInputStream();

		long getContentLength();

		IStatus getValidityStatus();
	}
}
