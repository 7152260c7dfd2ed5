/*
 * Runs an external command as a child of a perform block. perform builds the command list from the
 * substituted command and arguments, and starts the process with standard error merged into
 * standard output. It copies that output into the supplementary log writer until the stream ends,
 * then waits for the exit code. Progress is a single task named after the command.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.ExecCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs the command with its arguments (variables substituted), its output and errors into the
 * supplementary log. A non-zero exit code fails it, naming the code and the log.
 */
public class ExecInstallOperation extends PerformChildInstallOperation {

	private final ExecCommonNativeData data;
	private final ICommonNativeInstallAdapter.SupplementaryLogWriter writer;

	public ExecInstallOperation(int phase, IInstallableUnit unit, InstallContext context, ExecCommonNativeData data, PerformCommonNativeData performData,
			ICommonNativeInstallAdapter.SupplementaryLogWriter writer) {
		super(phase, unit, context, performData);
		this.data = data;
		this.writer = writer;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	public void perform(IProgressMonitor monitor) throws CoreException {
		List<String> command = new ArrayList<String>();
		command.add(performVariableSubstitutions(data.getCommand()));
		for (String arg : data.getArgs()) {
			command.add(performVariableSubstitutions(arg));
		}
		monitor.beginTask(command.get(0), 1);
		int exitCode;
		try {
			// Merging the two streams leaves only one stream to drain. Draining it fully before
			// waitFor keeps the process from blocking on a full output pipe.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (Reader output = new InputStreamReader(process.getInputStream())) {
				output.transferTo(writer);
			}
			exitCode = process.waitFor();
		} catch (IOException | InterruptedException e) {
			// An interrupt during waitFor is wrapped the same way as an I/O failure. Because no
			// message is given, the exception's own text becomes the status message.
			throw Util.coreException(e, null);
		} finally {
			monitor.done();
		}
		if (exitCode != 0) {
			File log = writer.getFile();
			// If the writer reports no file, the general file-not-found message is shown where the
			// log path would go.
			throw Util.coreException(Messages.error_executing, command.get(0), String.valueOf(exitCode),
					log != null ? log.getAbsolutePath() : Messages.fileutils_file_not_found_general);
		}
	}
}
