/*
 * Prepares and starts an Invoke run as a child of a perform block. Each class path entry is
 * substituted and resolved, and each argument is substituted. The supplementary log writer is
 * wrapped in an auto-flushing PrintWriter that receives the invoked code's output.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.InvokeCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

import java.io.File;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs a custom Java operation (Invoke) from the data's class path, relative entries against
 * installLocation, with the host's context, the arguments (variables substituted) and the
 * supplementary log.
 */
public class InvokeInstallOperation extends PerformChildInstallOperation {

	private final InvokeCommonNativeData data;
	private final ICommonNativeInstallAdapter.SupplementaryLogWriter writer;

	public InvokeInstallOperation(int phase, IInstallableUnit unit, InstallContext context, InvokeCommonNativeData data,
			PerformCommonNativeData performData, ICommonNativeInstallAdapter.SupplementaryLogWriter writer) {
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
		String[] entries = data.getClasspath();
		File[] classpath = new File[entries.length];
		for (int i = 0; i < entries.length; i++) {
			classpath[i] = resolvePath(performVariableSubstitutions(entries[i]));
			// A missing entry fails the operation before anything is invoked, and the message
			// names the resolved file.
			if (!classpath[i].exists()) {
				throw Util.coreException(Messages.missing_classpath, classpath[i]);
			}
		}
		String[] args = new String[data.getArgs().length];
		for (int i = 0; i < args.length; i++) {
			args[i] = performVariableSubstitutions(data.getArgs()[i]);
		}
		// With auto-flush on, each println is pushed through at once. The flush after perform
		// covers text that was printed without a line end.
		PrintWriter printWriter = new PrintWriter(writer, true);
		new Invoke(data, classpath).perform(getInstallContext(), args, data.toString(), printWriter, monitor);
		printWriter.flush();
	}
}
