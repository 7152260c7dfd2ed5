package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.AgentInstall;
import com.ibm.cic.agent.core.CacheManager;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.core.artifactrepo.impl.ContentInfoComputation;
import com.ibm.cic.common.core.model.Action;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MultiStatus;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ZipInstallOperation extends ICommonNativeInstallOperation {

	static final Logger log = Logger.getLogger(ZipInstallOperation.class);

	private final ZipCommonNativeData data;
	private final IInstallableUnit unit;
	private final BackupDirs backupDirs;
	private boolean isInstall; 

	protected CommonAdapterData getData() {
		return data;
	}
	
	public ZipInstallOperation(int phase, IInstallableUnit unit, InstallContext installCtx, ZipCommonNativeData data, BackupDirs backupDirs, boolean isInstall) {
		super(phase, unit, installCtx);
		this.data = data;
		this.unit = unit;
		this.backupDirs = backupDirs;
		this.isInstall = isInstall;
	}

	protected boolean shouldPerform() {
		if (isInstall) {
			return shouldBeInstalled();
		} else {
			return shouldBeUninstalled();
		}
	}
	
	
	protected IStatus doPerform(IProgressMonitor monitor) throws CoreException {
		if (isInstall) {
			install(monitor);
		} else {
			uninstall(monitor);
		}
		return Status.OK_STATUS;
	}
	
	public IStatus undoPerform(InstallTransaction transaction, IProgressMonitor monitor) {
		// Flips the direction so that shouldPerform and doPerform choose the opposite branch while
		// undoing. The flag stays flipped after the call, so a second undo flips it back.
		isInstall = !isInstall;
		return super.undoPerform(transaction, monitor);
	}
	
	private void install(IProgressMonitor monitor) throws CoreException {
		IArtifact artifact = data.getArtifact();
		String destination = performVariableSubstitutions(data.getDestination());

		ContentInfoComputation.IValidatingInputStream visZip;
		try {
			visZip = CacheManager.getDefaultInstance().getNonActiveArtifactStream(unit, artifact, null);
			if (visZip == null)
				throw Util.coreException(null, NLS.bind(Messages.failed_to_download_artifact, artifact.toUserString()));
		} catch (CacheManager.CacheManagerException e) {
			// we wrap cache exceptions into install content exceptions and
			// add the IU and artifact
			throw Util.coreException(e, NLS.bind(Messages.failed_to_download_artifact, artifact.toUserString()));
		}

		Object zipSource = visZip.getSource();

		// create progress nodes for each task
		IProgressMonitor[] pm = Util.splitProgressMonitor(monitor, 3);
		IProgressMonitor unzipPM = pm[0];
		IProgressMonitor backupPM = pm[1];
		IProgressMonitor movePM = pm[2];

		try {
			File destinationDir = getDestinationDir(destination);
			logUnzip(visZip.getSource(), destinationDir);
			String taskName = NLS.bind(Messages.unzipping, artifact.toUserString());
			File explodedArtifact = AgentInstall.getInstance().getExplodedInstallerArtifact((File)zipSource);

			// An exploded installer artifact is copied directly. The digest check, backup and
			// temporary-unzip steps below never run for it.
			if (explodedArtifact != null) {
				try {
					IStatus status = AgentInstall.getInstance().installExplodedInstallerArtifact(explodedArtifact, destinationDir, taskName, unzipPM);
					if (!status.isOK()) {
						throw new CoreException(status);
					}
				}finally {
					// in case of errors we have to ensure to set the progress to done 
					// otherwise we get a job exception
					unzipPM.done();
					// The backup and move steps are skipped on this path, so their monitors are
					// closed here to finish the split progress.
					backupPM.done();
					movePM.done();
				}
				//We are done
				return;
			}
			
			// The directory may be created here, which is why every failure below tries to delete
			// it again.
			FileUtil.ensureDirectory(destinationDir);
			
			String relUnpackPath = getArtifactUnpackRelativePath(artifact);

			TempUtil.UniqueTempDir utdForUnzip = TempUnzipUtil.getTempDestination(zipSource, destinationDir, relUnpackPath);
			TempUnzipUtil.ZipEntryFileMap zipEntryFileMap;
			try {
				zipEntryFileMap = TempUnzipUtil.unzipAndDetermineEntries(isUndoable(), visZip, taskName, utdForUnzip, unzipPM);
			} catch (CoreException e) {
				// we need to removethe destination directory,
				// even if we are not responsible to create this directory.
				// The reason is that we must undo this operation in
				// case of cancellation because we don't have any backup for
				// this directory.
				// If we don't delete this directory, we will create an inconsistent installation,
				// because this directory was not known to the installregistry.
				TempUnzipUtil.removeIntermediatedUnzipDir(utdForUnzip, e.getStatus(), zipSource);
				// File.delete removes only an empty directory, so a destination that already held
				// files is kept, and the call quietly fails.
				destinationDir.delete();
				throw e;
			}

			// The validating stream only has its digest result once unzipping has read it through.
			// That is why the check comes after unzipping and before anything is backed up or
			// moved into the destination.
			IStatus statusCheckDigests = visZip.getValidityStatus();
			if (statusCheckDigests.matches(IStatus.ERROR)) {
				String msg = NLS.bind(Messages.ZipInstallOperation_artifactInconsistent, visZip.getSource());
				MultiStatus ms = Util.errorMultiStatus(msg, null);
				ms.add(statusCheckDigests);
				// see the comments above;
				// we have to ensure that we made no changes in the system
				// in case the the digests for the archive file are wrong
				TempUnzipUtil.removeIntermediatedUnzipDir(utdForUnzip, statusCheckDigests, zipSource);
				destinationDir.delete();
				throw new CoreException(ms);
			}
			
			try {
				backupPM.beginTask(Messages.backing_up, 1);
				// Backup is enabled if any one holds: the data allows overwrite, the user option
				// allows replacing native files, or the profile is the agent profile.
				boolean enableBackup = determineEnableBackup();
				BackupFiles backupFiles = new BackupFiles(getArtifactBackupDir(artifact), enableBackup);
				backupFiles.backupFilesInDir(data, artifact, zipEntryFileMap, zipSource, destinationDir, backupPM);
			} catch (IOException e) {
				IStatus error = Util.errorStatus(NLS.bind(Messages.error_backing_up, zipSource), e);
				// see the comments above;
				// we have to ensure that we made no changes in the system
				// in case of any errors
				TempUnzipUtil.removeIntermediatedUnzipDir(utdForUnzip, error, zipSource);
				destinationDir.delete();
				throw new CoreException(error);
			} catch (CoreException e) {
				// we log a message to have some hint in the output
				log.debug(e.getMessage());
				// see the comments above;
				// we have to ensure that we made no changes in the system
				// in case of any errors
				TempUnzipUtil.removeIntermediatedUnzipDir(utdForUnzip, e.getStatus(), zipSource);
				destinationDir.delete();
				throw e;
			}finally {
				backupPM.done();
			}
			try {
				DelayedProcessing delayedProcessing = new DelayedProcessing(data.getDelayedDeleteFiles());
				MultiStatus ms = Util.multiStatus(NLS.bind(Messages.ZipInstallOperation_movingUnpackedFilesTo, zipSource, destinationDir));
				delayedProcessing.moveToDestination(ms, isUndoable(), zipSource, zipEntryFileMap, destinationDir, taskName, movePM);
				// The temporary unzip directory is removed whether or not the move reported
				// errors, and before the status is thrown.
				TempUnzipUtil.removeIntermediatedUnzipDir(utdForUnzip, ms, zipSource);
				if (!ms.isOK()) {
					throw new CoreException(ms);
				}
			} finally {
				// in case of errors we have to ensure to set the progress to done 
				// otherwise we get a job exception
				movePM.done();
			}
		}
		finally {
			monitor.done();
		}
	}

	private boolean determineEnableBackup() {
		// determine if we are allowed to overwrite existing files
		boolean overwrite = data.isOverwrite();
		return overwrite || UserOptions.CIC_NATIVE_ALLOW_REPLACE.isSet() || getProfile().isAgentProfile();
	}
	
	private void uninstall(IProgressMonitor monitor) throws CoreException {
		IArtifact artifact = data.getArtifact();

		// Only uninstallation phases mark the context as needing artifacts. Other phases leave
		// that flag untouched.
		if (Phases.isUninstallationPhase(getPhase())) {
			getInstallContext().setNeedArtifacts(true);
		}
		
		// The shortcut applies only when the operation is not undoable and the agent installer is
		// running. It deletes the whole destination instead of restoring from backup.
		if (!isUndoable() && AgentInstall.getInstance().isAgentInstallerRunning()) {
			File explodedArtifact;
			try {
				File zipFile = CacheManager.getDefaultInstance().getArtifactLocation(unit, artifact, null);
				explodedArtifact = AgentInstall.getInstance().getExplodedInstallerArtifact(zipFile);
			} catch (CacheManager.CacheManagerException e) {
				// Not an exploded artifact
				explodedArtifact = null;
			}
			
			if (explodedArtifact != null) {
				
				String destination = performVariableSubstitutions(data.getDestination());
				File destinationDir = getDestinationDir(destination);
				
				FileUtil.rm_r(destinationDir, true);
				return;

			}
		}
		
		BackupFiles backupFiles = new BackupFiles(getArtifactBackupDir(artifact));
		DelayedProcessing delayedProcessing = new DelayedProcessing(data.getDelayedDeleteFiles());
		IStatus status = backupFiles.restore(isUndoable(), delayedProcessing, monitor);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
	}

	private File getArtifactBackupDir(IArtifact artifact) {
		return backupDirs.getArtifactBackupDir(unit, artifact);
	}

	private String getArtifactUnpackRelativePath(IArtifact artifact) {
		String iuPath = unit.getIdentity().getId() + '_' + unit.getVersion();
		// This has the same <id>_<version>/<index> shape as the backup directory. Because the
		// artifact index is included, two artifacts of one unit unpack to different relative
		// paths.
		return PathUtil.concatPathSegments(iuPath, String.valueOf(unit.getAdapterData().artifactIndexOf(artifact))); 
	}
	
	private void logUnzip(Object zipFile, File destinationDir) {
		if (!log.isDebugLoggable()) {
			return;
		}
		log.debug("Unzipping {0} for IU {1} {2}", zipFile, unit.getIdentity(), unit.getVersion());
		// list() returns null when the destination is missing or is not a directory.
		String [] list = destinationDir.list();
		if (list == null) {
			log.debug("Destination: {0}; non-existent", destinationDir);
		} else if (list.length == 0) {
			log.debug("Destination: {0}; empty", destinationDir);			
		} else {
			log.debug("Destination: {0}; contents: {1}", destinationDir, com.ibm.cic.common.core.utils.Util.toString(list, new com.ibm.cic.common.core.utils.Util.Formatter(" ")));			
		}
	}

	private boolean shouldBeInstalled() {
		int currPhase = getPhase();
		if (data.canInstallArtifact(currPhase)) {
			// Can install phase
			// skipping:  if this is an undo of uninstall AND the backup was skipped in uninstall (since it might be still in place or installed somewhere else), skip restoring here
			if (Phases.isUninstallationPhase(currPhase) && artifactBackupExists())
				return false;
			// No backup is present, so we can install
			return true;
		} else if (isUndoable() && data.isFirstUninstallPhase(currPhase) && isRetroactiveUninstall() && !artifactBackupExists()) {
			// This is an undo of a retroactive uninstall.The retroactive uninstall was not done because the backup did not exist, so we need to install 
			return true;
		} else if (getInstallContext().isInstallableUnitTransactionUndoing() &&
				   Phases.isInstallationPhase(currPhase) && data.shouldBeInstalled(currPhase) &&
				   !artifactBackupExists()) {
			// Reached while the unit transaction is undoing, in an installation phase the data
			// marks for install, and no backup is present.
			return true;
		}
		return false;
	}

	private boolean shouldBeUninstalled() {
		int currPhase = getPhase();
		if (data.canUninstallArtifact(currPhase)) {
			//if this is an undo of uninstall, don't check for an existing backup (it might have been restored and needs to be removed by uninstall)
			return true;
		} else if (isUndoable() && data.isLastInstallPhase(currPhase) && isRetroactiveInstall() && artifactBackupExists()) {
			// Undo of a retroactive install (a reinstall whose original action was uninstall) is
			// handled in the last install phase, and only if a backup was made.
			return true;
		}  else if (getInstallContext().isInstallableUnitTransactionUndoing() &&
					Phases.isUninstallationPhase(currPhase) && !data.shouldBeInstalled(currPhase) &&
					artifactBackupExists()){
			// This mirrors the third case of shouldBeInstalled for uninstallation phases the data
			// does not mark for install.
			return true;
		}
		return false;
	}

	private boolean isRetroactiveUnit() {
		String retroactiveValue = getUnit().getProperties().getProperty("order.dependencies.are.retroactive");	
		// A missing property gives null, which equalsIgnoreCase treats as false.
		return "true".equalsIgnoreCase(retroactiveValue);
	}

	private boolean isRetroactiveInstall() {
		InstallContext context = getInstallContext();
		IInstallableUnit iu = getUnit();
		if (isRetroactiveUnit() && context.getIUAction(iu) == Action.REINSTALL && context.getOriginalIUAction(iu) == Action.UNINSTALL) { 
			return true;
		}
		return false;
	}

	private boolean isRetroactiveUninstall() {
		InstallContext context = getInstallContext();
		IInstallableUnit iu = getUnit();
		if (isRetroactiveUnit() && context.getIUAction(iu) == Action.REINSTALL && context.getOriginalIUAction(iu) == Action.INSTALL) { 
			return true;
		}
		return false;
	}

	private boolean artifactBackupExists() {
	    IArtifact artifact = data.getArtifact();
		BackupFiles backupFiles = new BackupFiles(getArtifactBackupDir(artifact));
		return backupFiles.artifactBackupExists();
	}

	private File getDestinationDir(String destination) {
		Path destPath = new Path(destination);
		File destinationDir;
		// Absolute destinations are used as they are. A relative one is resolved against
		// installLocation, and "." means installLocation itself. For example, "lib" becomes
		// <installLocation>/lib.
		if (destPath.isAbsolute()) {
			destinationDir = destPath.toFile();
		} else {
			destinationDir = new File(getLocation("installLocation")); //$NON-NLS-1$
			if (!destination.equals(".")) //$NON-NLS-1$
				destinationDir = new File(destinationDir, destination);
		}
		return destinationDir;
	}
}
