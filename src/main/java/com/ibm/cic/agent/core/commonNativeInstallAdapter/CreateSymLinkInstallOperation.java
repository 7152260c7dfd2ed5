/*
 * Creates a symbolic link as a child of a perform block, and shares its createSymLink helper and
 * logger with SymLinkInstallOperation. doPerform substitutes variables in both the link and the
 * target, but resolves only the link against installLocation. The target string is stored as
 * given, so a relative target is read relative to the link's folder. createSymLink checks what
 * already stands at the link path before it creates anything.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.commonNativeAdapterData.CreateSymLinkCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Makes a symbolic link (relative to installLocation) to its target. */
public class CreateSymLinkInstallOperation extends PerformChildInstallOperation {

	/**
	 * Package-visible, so SymLinkInstallOperation logs its deletions through the same logger.
	 */
	static final Logger log = Logger.getLogger(CreateSymLinkInstallOperation.class);

	private final CreateSymLinkCommonNativeData data;

	public CreateSymLinkInstallOperation(int phase, IInstallableUnit unit, InstallContext context, CreateSymLinkCommonNativeData data,
			PerformCommonNativeData performData) {
		super(phase, unit, context, performData);
		this.data = data;
	}

	@Override
	protected CommonAdapterData getData() {
		return data;
	}

	@Override
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		createSymLink(resolvePath(performVariableSubstitutions(data.getLink())), performVariableSubstitutions(data.getTarget()));
		return Status.OK_STATUS;
	}

	/**
	 * Makes the link to the target. A link to the same target is left as it is; a file, or a link to
	 * another target, already standing there refuses it.
	 */
	static void createSymLink(File link, String target) throws CoreException {
		Path linkPath = link.toPath();
		try {
			if (Files.isSymbolicLink(linkPath)) {
				Path existing = Files.readSymbolicLink(linkPath);
				// The link's stored text is compared, not the file it points to, so a link to an
				// equivalent target written differently, such as ./x against x, is refused.
				if (!existing.equals(Paths.get(target))) {
					throw Util.coreException(Messages.create_sym_link_failed_exist_different, link, target, existing);
				}
				// An identical link counts as already done, so running the install again is not an
				// error.
				log.debug(Messages.create_sym_link_failed_exist, link, target);
				return;
			}
			// exists() follows links, so a dangling link cannot reach this check.
			// Files.isSymbolicLink above already handled it.
			if (link.exists()) {
				throw Util.coreException(Messages.create_sym_link_failed_exist_file, link);
			}
			Files.createSymbolicLink(linkPath, Paths.get(target));
			log.debug(Messages.created_sym_link, link, target);
		} catch (IOException e) {
			// Only I/O failures from reading or creating the link are wrapped here, naming the
			// link and the target. The refusals thrown above are CoreExceptions and pass through
			// unchanged.
			throw Util.coreException(e, Messages.create_sym_link_failed, link, target);
		}
	}
}
