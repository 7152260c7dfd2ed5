package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

/**
 * Platform operations that need the system's own calls: on Windows, files in use are deleted or
 * replaced at the next reboot. Each returns whether the system took the request.
 */
public interface IPlatformOperationsProvider {

	boolean deleteAfterReboot(String path);

	boolean moveAfterReboot(String source, String destination);

	/** Moves the file now, where the system allows it for a file in use. */
	boolean moveFile(String source, String destination);
}
