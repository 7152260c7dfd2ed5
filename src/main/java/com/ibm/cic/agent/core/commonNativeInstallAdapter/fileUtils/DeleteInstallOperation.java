/*
 * Deletes a path, or each match of a pattern, under the install location after substituting
 * variables. Every match goes to FileUtils.remove with the remove-if-empty flag, and the operation
 * returns OK when no I/O call throws. A pattern with no match deletes nothing and still returns
 * OK.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.PerformChildInstallOperation;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.DeleteCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Deletes a file or folder, or a pattern's matches; with remove-if-empty, a folder only when it holds no file. */
public class DeleteInstallOperation extends PerformChildInstallOperation {

	private final DeleteCommonNativeData data;

	public DeleteInstallOperation(int phase, IInstallableUnit iu, InstallContext context, DeleteCommonNativeData data, PerformCommonNativeData parent) {
		super(phase, iu, context, parent);

		this.data = data;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		File resolvedFile = resolvePath(performVariableSubstitutions(data.getFile()));

		File[] fileList = FileUtils.getFileList(resolvedFile.toString()); //process pattern
		for (int i = 0; i < fileList.length; i++) {
			FileUtils.remove(fileList[i], data.isRemoveIfEmpty(), monitor);
		}
		return Status.OK_STATUS;
	}
}
