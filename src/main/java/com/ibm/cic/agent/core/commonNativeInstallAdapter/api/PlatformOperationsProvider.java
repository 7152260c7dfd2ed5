package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

import com.ibm.cic.common.core.preferences.CicCommonSettings;

import org.eclipse.core.runtime.CoreException;

/**
 * Provides access to the implementation-specific platform operations.
 * <p>
 * 
 * In specific, this interface provides utility methods to determine operating
 * system types as well as administrative rights.
 * </p>
 * 
 */
public class PlatformOperationsProvider {

	/**
	 * Open the 64-bit registry view
	 */
	public static final int KEY_WOW64_64KEY = 0x0100;

	/**
	 * Open the 32-bit registry view
	 */
	public static final int KEY_WOW64_32KEY = 0x0200;

	/**
	 * Open the default view if no view is specified
	 */
	public static final int KEY_NO_MASK = 0x0;

	/**
	 * This method provides access to the <code>IPlatformOperationsProvider</code>.
	 * <p>
	 * 
	 * Note that the <code>IPlatformOperationsProvider</code> provides
	 * additional operations. In case additional library functions are required to
	 * access specific functionality that is not provided by this class, please make 
	 * sure to obtain an instance of this class by calling this method.
	 * </p>
	 * @return the <code>IPlatformOperationsProvider</code>
	 * @throws CoreException in case the <code>IPlatformOperationsProvider</code> could
	 * not be obtained.
	 */
	public static IPlatformOperationsProvider getProvider() throws CoreException {
		// Fully qualified because the implementation class has the same simple name as this one,
		// so an import would clash. Unlike the other methods here, this one can throw
		// CoreException when no provider is obtained.
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.getProvider();
	}
	
	
	/**
	 * Determines whether or not the current OS user has administrative rights.
	 * 
	 * @return <code>true</code>, if the OS user currently has administrative rights.
	 * <code>false</code> is the user does not have administrative rights.
	 */
	public static boolean isAdministrator() {
		// Every static query below forwards to the implementation class; this class holds no state
		// and adds nothing to the answer.
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isAdministrator();
	}
	
	/**
	 * Determines whether or not the operating system is a 64-bit OS.
	 * 
	 * @return <code>true</code> if the operating system is a 64-bit OS.
	 */
	public static boolean is64BitOs() {
		// Describes the operating system, not the running JVM. The KEY_WOW64_* flags above choose
		// a registry view explicitly; KEY_NO_MASK leaves the default view.
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.is64BitOs();
	}
	
	/**
	 * Determines whether or not this platform is Windows XP.
	 * 
	 * @return <code>true</code> if the operating system is Windows XP.
	 */
	public static boolean isWindowsXP() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindowsXP();
	}
	
	/**
	 * Determines whether or not this platform is Windows Vista. 
	 * 
	 * @return <code>true</code> if the operating system is Windows Vista.
	 */
	public static boolean isWindowsVista() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindowsVista();
	}
	
	/**
	 * Determines whether or not this platform is Windows 7. 
	 * 
	 * @return <code>true</code> if the operating system is Windows 7.
	 */
	public static boolean isWindows7() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows7();
	}
	
	/**
	 * Determines whether or not this platform is Windows 2000.
	 * 
	 * @return <code>true</code> if the operating system is Windows 2000.
	 */
	public static boolean isWindows2000() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows2000();
	}
	
	/**
	 * Determines whether or not this platform is Windows 2000 Advanced Server 
	 * 
	 * @return <code>true</code> if the operating system is Windows 2000 Advanced Server.
	 */
	public static boolean isWindows2000AdvancedServer() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows2000AdvancedServer();
	}
	
	/**
	 * Determines whether or not this platform is Windows 2000 Professional
	 * 
	 * @return <code>true</code> if the operating system is Windows 2000 Professional.
	 */
	public static boolean isWindows2000Professional() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows2000Professional();
	}
	
	/**
	 * Determines whether or not this platform is Windows 2003 Server.
	 *  
	 * @return <code>true</code> if the operating system is Windows 2003 Server.
	 */
	public static boolean isWindows2003Server() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows2003Server();
	}
	
	/**
	 * Determines whether or not this platform is Windows 2008 Server.
	 *  
	 * @return <code>true</code> if the operating system is Windows 2008 Server.
	 */
	public static boolean isWindows2008Server() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows2008Server();
	}

	/**
	 * Determines whether this platform is Vista or similar to Vista.
	 * 
	 * @return <code>true</code> if this platform is Vista or similar to Vista.
	 */
	public static boolean isWindowsVistaOrSimilar() {
		// Unlike the other queries this goes to CicCommonSettings, not the implementation class.
		// By its contract it is true for Vista and for platforms similar to it, so it is not
		// interchangeable with isWindowsVista().
		return CicCommonSettings.isWindowsVistaOrSimilar();
	}
	
}
