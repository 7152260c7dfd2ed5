/*
 * Moves a file or directory during an install phase, after running the source and target strings
 * through variable substitution. doPerform rejects a wildcard target, then branches on the rename
 * flag. With rename, one existing source is moved to exactly the target path, which must not exist
 * yet. Without rename, the source may be a wildcard pattern, and each match is moved into the
 * target directory under its own name. File errors from FileUtils are rethrown as CoreException
 * with a general message.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.Messages;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.PerformChildInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.Util;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MoveCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class MoveInstallOperation extends PerformChildInstallOperation {

	/**
	 * Holds the move settings; it is also what getData returns.
	 */
	private final MoveCommonNativeData data;
	
	public MoveInstallOperation(int phase, IInstallableUnit iu, InstallContext context, MoveCommonNativeData data, PerformCommonNativeData parent) {
		super(phase, iu, context, parent);

		this.data = data;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}
	
	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		String src = performVariableSubstitutions(data.getSrc());
		String target = performVariableSubstitutions(data.getTarget());
		
		if (FileUtils.containsPattern(target)) {
			throw Util.coreException(NLS.bind(Messages.fileutils_pattern_not_allowed, target)); 
		}
		
		if (data.isRename()) {
			handleMoveWithRename(src, target, monitor);
		} else {
			handleMoveWithoutRename(src, target, monitor);
		}
		
		return Status.OK_STATUS;

	}
	
	private void handleMoveWithRename(String src, String target, IProgressMonitor monitor) throws CoreException {
		
		File resolvedSrc = resolvePath(src);
		File resolvedTarget = resolvePath(target);
		
		// A rename needs exactly one source, so a wildcard in the source is refused here but
		// allowed in the other mode.
		if (FileUtils.containsPattern(src)) {
			throw Util.coreException(NLS.bind(Messages.fileutils_pattern_not_allowed, src)); 
		}
		
		if (resolvedSrc.exists() == false) {
			throw Util.coreException(NLS.bind(Messages.fileutils_file_not_found, resolvedSrc)); 
		}
		
		if (resolvedTarget.exists()) {
			throw Util.coreException(NLS.bind(Messages.fileutils_file_exists, resolvedTarget)); 
		}
			
		try {
			// A source that is neither a file nor a directory is passed over without error.
			if (resolvedSrc.isFile()) {
				FileUtils.moveFile(resolvedSrc, resolvedTarget, monitor);
			} else if (resolvedSrc.isDirectory()) {
				FileUtils.moveDir(resolvedSrc, resolvedTarget, monitor);
			}
		} catch (FileNotFoundException e) {
			throw Util.coreException(e, Messages.fileutils_file_not_found_general);
		} catch (IOException e) {
			throw Util.coreException(e, Messages.fileutils_io_error_general);
		}
		
	}
	
	private void handleMoveWithoutRename(String src, String target, IProgressMonitor monitor) throws CoreException {
		
		File resolvedSrc = resolvePath(src);
		File resolvedTarget = resolvePath(target);
		
		File[] srcFileList = FileUtils.getFileList(resolvedSrc.toString()); //process pattern

		// The target directory is created only when there is something to move; with no match, the
		// method ends without error.
		if (srcFileList.length != 0 && !resolvedTarget.exists()) {
			resolvedTarget.mkdirs();
		}

		for (int i = 0; i < srcFileList.length; i++) {

			File currFile = srcFileList[i];
			String currName = currFile.getName();
			
			// Each match keeps its name, so lib/a.jar moved into out becomes out/a.jar; unlike the
			// rename path, an existing currTarget is not checked first.
			File currTarget = new File(resolvedTarget, currName);
			
			try {
				
				if (currFile.isFile()) {
					FileUtils.moveFile(currFile, currTarget, monitor);
				} else if (currFile.isDirectory()) {
					FileUtils.moveDir(currFile, currTarget, monitor);
				}
			} catch (FileNotFoundException e) {		
				// The first failure ends the loop, and matches already moved stay at the target.
				throw Util.coreException(e, Messages.fileutils_file_not_found_general);
			} catch (IOException e) {
				throw Util.coreException(e, Messages.fileutils_io_error_general);
			}
		}
		
	}

}
