package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.CreateFileNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Writes the data's text into the file it names (relative to installLocation) in the data's phase, and
 * deletes that file in the phase's undo phase.
 */
public class CreateFileInstallOperation extends ICommonNativeInstallOperation {

	private final CreateFileNativeData data;

	public CreateFileInstallOperation(int phase, IInstallableUnit unit, InstallContext context, CreateFileNativeData data) {
		super(phase, unit, context);
		this.data = data;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected boolean shouldPerform() {
		return data.isPhaseSet(getPhase()) || data.isPhaseSet(Phases.getUndoPhase(getPhase()));
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		File file = resolvePath(performVariableSubstitutions(data.getFile()));
		if (!data.isPhaseSet(getPhase())) {
			if (!FileUtil.rm(file)) {
				throw Util.coreException(NLS.bind(Messages.cant_delete_file, file));
			}
			return Status.OK_STATUS;
		}
		FileUtil.ensureDirectory(file.getParentFile());
		try {
			Files.writeString(file.toPath(), data.getText());
		} catch (IOException e) {
			throw Util.coreException(e, Messages.fileutils_io_error_general);
		}
		return Status.OK_STATUS;
	}
}
