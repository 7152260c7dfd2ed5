/*
 * Copies a file, a folder, or a pattern's matches inside the install location. doPerform first
 * substitutes variables in both paths and resolves them. It checks them for patterns, then takes
 * one of two paths: a rename copies one existing path onto a target that must not exist yet, while
 * any other copy expands the source pattern and copies each match into the target folder under its
 * own name. copy picks a file or folder copy, and every refusal or I/O failure is thrown as a
 * CoreException.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.Messages;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.PerformChildInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.Util;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.CopyCommonNativeData;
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

/**
 * Copies src to the path target (rename), which must not exist yet, or src (a pattern allowed) into
 * the folder target, made where it is missing.
 */
public class CopyInstallOperation extends PerformChildInstallOperation {

	private final CopyCommonNativeData data;

	public CopyInstallOperation(int phase, IInstallableUnit iu, InstallContext context, CopyCommonNativeData data, PerformCommonNativeData parent) {
		super(phase, iu, context, parent);

		this.data = data;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		// Variables are substituted before resolving, so a path such as ${installLocation}/copy
		// works. The pattern checks below test these substituted strings, not the resolved files.
		String src = performVariableSubstitutions(data.getSrc());
		String target = performVariableSubstitutions(data.getTarget());
		File resolvedSrc = resolvePath(src);
		File resolvedTarget = resolvePath(target);

		// The target may never be a pattern; the source may be one only when not renaming.
		if (FileUtils.containsPattern(target)) {
			throw Util.coreException(NLS.bind(Messages.fileutils_pattern_not_allowed, target));
		}

		if (data.isRename()) {
			if (FileUtils.containsPattern(src)) {
				throw Util.coreException(NLS.bind(Messages.fileutils_pattern_not_allowed, src));
			}
			// Each check throws before anything is copied, so a refused rename leaves the disk
			// unchanged.
			if (resolvedSrc.exists() == false) {
				throw Util.coreException(NLS.bind(Messages.fileutils_file_not_found, resolvedSrc));
			}
			if (resolvedTarget.exists()) {
				throw Util.coreException(NLS.bind(Messages.fileutils_file_exists, resolvedTarget));
			}
			copy(resolvedSrc, resolvedTarget, monitor);
		} else {
			File[] srcFileList = FileUtils.getFileList(resolvedSrc.toString()); //process pattern
			// The target folder is made only when at least one match exists, so a pattern with no
			// match creates nothing. The result of mkdirs is not checked.
			if (srcFileList.length != 0 && !resolvedTarget.exists()) {
				resolvedTarget.mkdirs();
			}
			for (int i = 0; i < srcFileList.length; i++) {
				copy(srcFileList[i], new File(resolvedTarget, srcFileList[i].getName()), monitor);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * A source that is neither a file nor a folder is skipped without an error.
	 */
	private void copy(File src, File target, IProgressMonitor monitor) throws CoreException {
		try {
			if (src.isFile()) {
				FileUtils.copyFile(src, target, monitor);
			} else if (src.isDirectory()) {
				FileUtils.copyDir(src, target, monitor);
			}
		} catch (FileNotFoundException e) {
			throw Util.coreException(e, Messages.fileutils_file_not_found_general);
		} catch (IOException e) {
			throw Util.coreException(e, Messages.fileutils_io_error_general);
		}
	}
}
