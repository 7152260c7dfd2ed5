/*
 * Runs chmod over the list of files named in the install data, with the permissions and recursive
 * flag that the data gives. Before the chmod call, perform builds the list through getFileList,
 * which applies variable substitution to each entry and places relative entries under the install
 * location. The supplementary log writer is passed to chmod twice. A nonzero chmod status becomes
 * a CoreException that names the log file.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.AbstractVariableSubstitution;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.ChmodCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.FileCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.utils.PlatformUtils;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class ChmodInstallOperation extends PerformChildInstallOperation {
	private ChmodCommonNativeData data;
	private ICommonNativeInstallAdapter.SupplementaryLogWriter writer;

	public ChmodInstallOperation(int phase, IInstallableUnit unit, InstallContext context, ChmodCommonNativeData data, PerformCommonNativeData performData, ICommonNativeInstallAdapter.SupplementaryLogWriter writer) {
		super(phase, unit, context, performData);
		this.data = data;
		this.writer = writer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.agent.core.commonNativeInstallAdapter.ICommonNativeInstallOperation#perform(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void perform(IProgressMonitor monitor) throws CoreException {
		// When shouldPerform() says no, the method returns before beginTask, so the monitor is
		// never started.
		if (!shouldPerform()) {
			return;
		}
		monitor.beginTask("", 1); //$NON-NLS-1$

		// Resolving the file list can throw a variable substitution exception, and it does so
		// before chmod runs.
		int status = PlatformUtils.chmod(getFileList(), data.getPerm(), data.isRecursive(), writer, writer);
		monitor.worked(1);
		monitor.done();
		// Any nonzero status counts as failure. The message is given the operation name, the
		// status code and the log location.
		if (status != 0) {
			String exText = NLS.bind(Messages.error_executing, new Object[] { "chmod()", String.valueOf(status), getSupplementaryLogWriterFileName() }); //$NON-NLS-1$
			throw Util.coreException(exText);
		}
	}

	protected ChmodCommonNativeData getData() {
		return data;
	}

	/**
	 * Builds one path per files entry, in the same order. An empty files array gives an empty
	 * result.
	 */
	protected String[] getFileList() throws AbstractVariableSubstitution.VariableSubstitutionException {
		FileCommonNativeData[] filesData = getData().getFiles();
		// Fetched once, outside the loop, because every relative entry is resolved against the
		// same install location.
		String installDir = getLocation("installLocation"); //$NON-NLS-1$
		String[] result = new String[filesData.length];
		for (int i = 0; i < filesData.length; i++) {
			result[i] = performVariableSubstitutions(filesData[i].getFileText());

			Path path = new Path(result[i]);
			// Paths that start with "~" are left as written so the home-directory form is kept.
			// Absolute paths are also kept as written.
			if (!result[i].startsWith("~") && !path.isAbsolute()) { //$NON-NLS-1$
				// For example, "bin/run.sh" with an install location of "/opt/app" becomes
				// "/opt/app/bin/run.sh" in the OS's separator form.
				result[i] = new Path(installDir).append(path).toOSString();
			}
		}

		return result;
	}

	private String getSupplementaryLogWriterFileName() {
		if (writer != null) {
			File logFile = writer.getFile();
			if (logFile != null) {
				return logFile.getAbsolutePath();
			}
		}
		// Used when there is no writer or the writer has no file, so the error message still has
		// text where the path would go.
		return Messages.fileutils_file_not_found_general;
	}

}
