/*
 * A single shared provider serves both file-move requests and system queries. The instance methods
 * pass straight to Kernel32 MoveFileEx with a flag set chosen for each request, and return its
 * boolean result. The static queries read Java system properties, the environment, JNA version
 * helpers or the Unix uid.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.IPlatformOperationsProvider;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.VersionHelpers;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.security.auth.module.UnixSystem;

import org.eclipse.core.runtime.CoreException;

/**
 * This system's platform operations. The queries answer from the running system; the file
 * operations are Windows' MoveFileEx (through JNA), which only Windows can run.
 */
public class PlatformOperationsProvider implements IPlatformOperationsProvider {

	private static final PlatformOperationsProvider PROVIDER = new PlatformOperationsProvider();

	/**
	 * Returns the same instance on every call. The method body itself throws nothing, despite the
	 * declared CoreException.
	 */
	public static IPlatformOperationsProvider getProvider() throws CoreException {
		return PROVIDER;
	}

	public boolean deleteAfterReboot(String path) {
		// A null destination with the delay flag asks Windows to delete the file at the next
		// restart instead of moving it.
		return moveFileEx(path, null, WinBase.MOVEFILE_DELAY_UNTIL_REBOOT);
	}

	public boolean moveAfterReboot(String source, String destination) {
		// REPLACE_EXISTING lets the delayed move overwrite a destination that exists at restart.
		return moveFileEx(source, destination, WinBase.MOVEFILE_DELAY_UNTIL_REBOOT | WinBase.MOVEFILE_REPLACE_EXISTING);
	}

	public boolean moveFile(String source, String destination) {
		// Without the delay flag the move happens immediately, overwriting any existing
		// destination.
		return moveFileEx(source, destination, WinBase.MOVEFILE_REPLACE_EXISTING);
	}

	private static boolean moveFileEx(String source, String destination, int flags) {
		return Kernel32.INSTANCE.MoveFileEx(source, destination, new DWORD(flags));
	}

	public static boolean isAdministrator() {
		// On Windows this checks process elevation; on other systems it checks for uid 0, the root
		// user.
		return CicCommonSettings.isWindows() ? Advapi32Util.isCurrentProcessElevated() : new UnixSystem().getUid() == 0;
	}

	/** The system's architecture; a 32-bit process on 64-bit Windows finds it in PROCESSOR_ARCHITEW6432. */
	public static boolean is64BitOs() {
		String arch = System.getenv("PROCESSOR_ARCHITEW6432"); //$NON-NLS-1$
		// For example, if PROCESSOR_ARCHITEW6432 is AMD64 the answer is true even when os.arch
		// reports x86. Any value containing 64 counts.
		return (arch != null ? arch : System.getProperty("os.arch")).contains("64"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String osName() {
		return System.getProperty("os.name"); //$NON-NLS-1$
	}

	public static boolean isWindowsXP() {
		// An exact match against os.name, so any other spelling gives false.
		return "Windows XP".equals(osName()); //$NON-NLS-1$
	}

	public static boolean isWindowsVista() {
		return "Windows Vista".equals(osName()); //$NON-NLS-1$
	}

	public static boolean isWindows7() {
		return "Windows 7".equals(osName()); //$NON-NLS-1$
	}

	public static boolean isWindows2000() {
		return "Windows 2000".equals(osName()); //$NON-NLS-1$
	}

	public static boolean isWindows2000AdvancedServer() {
		// Server and workstation editions share the Windows 2000 name, so the version helper tells
		// them apart.
		return isWindows2000() && VersionHelpers.IsWindowsServer();
	}

	public static boolean isWindows2000Professional() {
		return isWindows2000() && !VersionHelpers.IsWindowsServer();
	}

	public static boolean isWindows2003Server() {
		return "Windows 2003".equals(osName()); //$NON-NLS-1$
	}

	public static boolean isWindows2008Server() {
		// A prefix match, so os.name values that continue past this text also match.
		return osName().startsWith("Windows Server 2008"); //$NON-NLS-1$
	}
}
