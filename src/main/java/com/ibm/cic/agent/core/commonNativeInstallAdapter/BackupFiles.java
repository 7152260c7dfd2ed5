package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MultiStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * The backup of one zip artifact's install, in its backup folder: a record of the destination, the
 * folders that the install made there and the files that it put there, and a copy of each file that
 * it replaced. It exists from the install until restore takes the install out again.
 */
public class BackupFiles {

	private static final String RECORD = "installed.txt"; //$NON-NLS-1$
	private static final String ORIGINALS = "originals"; //$NON-NLS-1$
	private static final String FOLDER = "d "; //$NON-NLS-1$
	private static final String FILE = "f "; //$NON-NLS-1$

	private final File backupDir;
	private final boolean enableBackup;

	public BackupFiles(File backupDir) {
		this(backupDir, false);
	}

	public BackupFiles(File backupDir, boolean enableBackup) {
		this.backupDir = backupDir;
		this.enableBackup = enableBackup;
	}

	public boolean artifactBackupExists() {
		return new File(backupDir, RECORD).isFile();
	}

	/**
	 * Records what the zip's entries put into destinationDir and backs up each file they replace.
	 * Without backup enabled, a file to replace fails the install before anything is written.
	 */
	public void backupFilesInDir(ZipCommonNativeData data, IArtifact artifact, TempUnzipUtil.ZipEntryFileMap zipEntryFileMap,
			Object zipSource, File destinationDir, IProgressMonitor monitor) throws IOException, CoreException {
		Set<String> folders = new LinkedHashSet<String>();
		List<String> files = new ArrayList<String>();
		List<String> replaced = new ArrayList<String>();
		for (Object entry : zipEntryFileMap.getNamesInZipFormat()) {
			String name = (String) entry;
			// every folder on the way to the entry that is not there yet is made by the install
			for (int end = name.indexOf('/'); end != -1; end = name.indexOf('/', end + 1)) {
				if (!new File(destinationDir, name.substring(0, end)).exists()) {
					folders.add(name.substring(0, end + 1));
				}
			}
			if (!name.endsWith("/")) { //$NON-NLS-1$
				files.add(FILE + name);
				if (new File(destinationDir, name).isFile()) {
					replaced.add(name);
				}
			}
		}
		if (!replaced.isEmpty() && !enableBackup) {
			throw Util.coreException(Messages.ZipInstallOperation_Error_File_Exists, new File(destinationDir, replaced.get(0)));
		}
		try {
			for (String name : replaced) {
				File copy = new File(backupDir, ORIGINALS + '/' + name);
				ZipInstallOperation.log.debug(Messages.RecordFiles_Overwriting, new File(destinationDir, name), copy);
				FileUtil.ensureDirectory(copy.getParentFile());
				FileUtil.copyFile(new File(destinationDir, name), copy, monitor);
				monitor.worked(1);
			}
			List<String> record = new ArrayList<String>();
			record.add(destinationDir.getAbsolutePath());
			for (String folder : folders) {
				record.add(FOLDER + folder);
			}
			record.addAll(files);
			FileUtil.ensureDirectory(backupDir);
			Files.write(new File(backupDir, RECORD).toPath(), record);
		} catch (IOException | CoreException e) {
			FileUtil.rm_r(backupDir, true);
			throw e;
		}
	}

	/**
	 * Deletes the files that the install put (newest first), then the folders it made, each once
	 * empty (a warning for one that isn't), copies the replaced originals back and deletes the
	 * backup. In an undoable transaction the first file that can't be deleted ends it, with the
	 * backup kept.
	 */
	public IStatus restore(boolean isUndoable, DelayedProcessing delayedProcessing, IProgressMonitor monitor) {
		File recordFile = new File(backupDir, RECORD);
		if (!recordFile.isFile()) {
			return Util.multiStatus(""); //$NON-NLS-1$
		}
		try {
			List<String> record = Files.readAllLines(recordFile.toPath());
			File destinationDir = new File(record.get(0));
			MultiStatus result = Util.multiStatus(NLS.bind(Messages.RecordFiles_Deleting_Files_From, destinationDir));
			monitor.beginTask(result.getMessage(), record.size());
			for (int i = record.size() - 1; i > 0; i--) {
				String name = record.get(i).substring(FILE.length());
				File file = new File(destinationDir, name);
				if (record.get(i).startsWith(FILE)) {
					IStatus status = delayedProcessing.removeDestinationFile(file, name);
					if (status.matches(IStatus.ERROR)) {
						result.add(Util.errorStatus(NLS.bind(Messages.BackupFiles_failedToDeleteDestination, file), null));
						result.add(status);
						if (isUndoable) {
							return result;
						}
					}
				} else if (file.isDirectory() && !file.delete()) {
					result.add(Util.warningStatus(NLS.bind(Messages.BackupFiles_warnAboutLeftoverDestinationFiles, file)));
				}
				monitor.worked(1);
			}
			File originals = new File(backupDir, ORIGINALS);
			if (originals.isDirectory()) {
				monitor.subTask(NLS.bind(Messages.BackupFiles_restoring, destinationDir));
				FileUtil.copyDir(originals, destinationDir, monitor);
			}
			if (!FileUtil.rm_r(backupDir, true)) {
				result.add(Util.warningStatus(NLS.bind(Messages.RecordFiles_Failed_To_Delete, backupDir)));
			}
			return result;
		} catch (IOException e) {
			return Util.errorStatus(NLS.bind(Messages.BackupFiles_restoring, backupDir), e);
		} finally {
			monitor.done();
		}
	}
}
