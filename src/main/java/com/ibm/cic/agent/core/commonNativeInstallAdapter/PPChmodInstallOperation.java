package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

// This is an instantiation of the "AbstractPlatformPolicyFactory" pattern.
class PPChmodInstallOperation extends AbstractPlatformPolicyFactory {

	/**
	 * One shared factory instance, created when the class loads, serves every getPolicy call.
	 */
	static PPChmodInstallOperation m_factory = new PPChmodInstallOperation();

	//-----------------------------------------------------------

	// Default, catch all "ppXXX" methods; does nothing.
	class PPCommon {

		void ppPerformChmod(ChmodInstallOperation op, IProgressMonitor progressMonitor)
				throws CoreException {
		}
	}

	// Define operational platform policies here.

	class PPLinux extends PPCommon {
		void ppPerformChmod(ChmodInstallOperation op, IProgressMonitor progressMonitor)
				throws CoreException {
			// execute "chmod" with perm, recursive flag and file list
			String perm = op.getData().getPerm();
			boolean recursive = op.getData().isRecursive();
			String[] fileList = op.getFileList();
			// The file list, permission and recursive flag are all passed to getCmd to build the
			// chmod command.
			String[] cmd = op.getCmd(perm, recursive, fileList);
			op.exec(cmd, null, progressMonitor);
		}
	}

	//-----------------------------------------------------------

	// These factory methods create the instance of each platform policy.

	protected Object createLinuxPolicy() {
		return new PPLinux();
	}

	protected Object createWindowsPolicy() {
		// Windows gets the do-nothing default, so a chmod operation there silently performs no
		// work.
		return new PPCommon();
	}

	//-----------------------------------------------------------

	// This static method provides initial access to platform policy instances.

	static PPCommon getPolicy() {
		// The cast holds only while every createXxxPolicy method returns a PPCommon or a subclass
		// of it; any other type would throw ClassCastException here.
		return (PPCommon) m_factory.getPlatformPolicy();
	}
}
