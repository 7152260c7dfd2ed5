/*
 * Creates a directory and any missing parent directories, as one child operation of a perform
 * block. The directory path comes from the data, has its variables substituted and, if it is
 * relative, is resolved against installLocation. FileUtil.makeDirectories then creates it, and its
 * status is the operation's result.
 */
package com.ibm.cic.agent.core;

import com.ibm.cic.agent.core.commonNativeInstallAdapter.PerformChildInstallOperation;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MkdirCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.utils.FileUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/** Makes a folder, with the folders on the way to it. */
public class MkdirInstallOperation extends PerformChildInstallOperation {

	private final MkdirCommonNativeData data;

	public MkdirInstallOperation(int phase, IInstallableUnit iu, InstallContext context, MkdirCommonNativeData data, PerformCommonNativeData parent) {
		super(phase, iu, context, parent);

		this.data = data;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		// Substitution runs before resolvePath, so a variable that expands to an absolute path is
		// used as it is and is not joined to installLocation.
		return FileUtil.makeDirectories(resolvePath(performVariableSubstitutions(data.getDir())));
	}
}
