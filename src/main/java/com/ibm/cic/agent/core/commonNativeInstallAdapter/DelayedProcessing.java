package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.IPlatformOperationsProvider;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MultiStatus;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Moves files unpacked into a temporary area to their destination. On Windows, a destination that
 * cannot be replaced now may be deleted or moved at reboot, but only if its zip entry name is in
 * the permitted set.
 */
public class DelayedProcessing {

	private final static Logger log = Logger.getLogger(DelayedProcessing.class);

	/**
	 * Contains zip filenames that can be delayed.
	 */
	HashSet					m_delayedProcessingFiles	= null;

	/**
	 * Paths (strings) of the files that will be deleted after reboot. Used to check
	 * if the reboot path is needed for deleting / replacing those files.
	 */

	private static HashSet m_delayedFileDeletions = new HashSet();

	/**
	 * Constructor for DelayedProcessing.
	 * <p>
	 * The <code>permittedElements</code> argument specifies the zip entry names of the files that are allowed to be replaced after reboot.
	 * </p>
	 */
	public DelayedProcessing(HashSet permittedElements) {
		m_delayedProcessingFiles = permittedElements;
	}

	/**
	 * Moves the unpacked files listed in the map into the output directory.
	 * 
	 * @param result
	 * @param isUndoable
	 * @param zipSource
	 * @param zipEntryFileMap
	 * @param outputDir
	 * @param taskName
	 * @param monitor
	 */
	public void moveToDestination(MultiStatus result, boolean isUndoable, Object zipSource, TempUnzipUtil.ZipEntryFileMap zipEntryFileMap, File outputDir, String taskName, IProgressMonitor monitor) {
		Collection zipEntryNames = zipEntryFileMap.getNamesInZipFormat();
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, zipEntryNames.size());
		// When undoable, the loop stops at the first error so it can be rolled back. Otherwise
		// every entry is tried and all errors are collected.
		for (Iterator iterator = zipEntryNames.iterator(); iterator.hasNext() && (result.isOK() || !isUndoable);) {
			String zipEntryName = (String) iterator.next();
			File file = zipEntryFileMap.getFile(zipEntryName);
			moveFile(result, zipEntryName, isUndoable, file, outputDir, spm.next());
		}
		if (!result.isOK()) {
			// The summary message quotes the first child status that is not OK.
			IStatus[] children = result.getChildren();
			int first = 0;
			while (children[first].isOK()) {
				first++;
			}
			result.setMessage(NLS.bind(com.ibm.cic.common.core.utils.Messages.Util_Error_Unzipping, zipSource, children[first].getMessage()));
		}
	}

	private void moveFile(MultiStatus result, String zipEntryName, boolean isUndoable, File source, File outputDir, IProgressMonitor monitor) {
		File outFile = new File(outputDir, zipEntryName);
		// Eclipse Path collapses ".." segments, so an entry such as "../x" resolves outside
		// outputDir. Such entries are refused instead of written.
		if (!isWithinDirectory(outputDir, outFile)) {
			String msg = NLS.bind(Messages.DelayedProcessing_movingUnpackedFileFailed, zipEntryName, outFile.getAbsolutePath());
			result.add(createError(msg));
			return;
		}
		// Names ending in "/" are directory entries: only the directory is created and no source
		// file is moved.
		if (zipEntryName.endsWith("/")) { //$NON-NLS-1$
			result.add(FileUtil.makeDirectories(outFile));
		} else {
			assert source.isFile();
			IStatus removeStatus = removeDestinationFile(outFile, zipEntryName);
			File actualDestination = null;
			// OK means the destination is free. WARNING means the old file stays until reboot, so
			// the new content goes to a temp file that is moved into place at reboot. ERROR means
			// nothing is moved.
			switch (removeStatus.getSeverity()) {
			case Status.OK:
				actualDestination = outFile;
				break;
			case Status.WARNING:
				// must be delete after reboot
				actualDestination = handleDeleteAfterReboot(result, outFile);
				break;
			case Status.ERROR:
				result.add(removeStatus);
				break;
			}
			if (actualDestination != null) {
				// Parent directories are made for the real path even when the content is written
				// to a temp file for now.
				IStatus statusMakeDir = FileUtil.makeDirectories(outFile.getParentFile());
				if (statusMakeDir.matches(IStatus.ERROR)) {
					result.add(statusMakeDir);
					return;
				}
				try {
					mvTryHard(source, actualDestination, monitor);
				} catch (IOException e) {
					String msg = NLS.bind(Messages.DelayedProcessing_movingUnpackedFileFailed, source.getAbsolutePath(), outFile.getAbsolutePath());
					result.add(Util.errorStatus(msg, e));
					if (isUndoable) {
						return;
					}
				}
			}
		}
	}

	private static boolean isWithinDirectory(File dir, File file) {
		IPath base = new Path(dir.getAbsolutePath());
		IPath target = new Path(file.getAbsolutePath());
		return base.isPrefixOf(target);
	}

	/**
	 * Retries for up to 20 seconds with a 500 ms pause, about 40 attempts. The first failure is
	 * logged as needing a retry, and later ones as failed. After the timeout the last IOException
	 * is rethrown.
	 */
	private void mvTryHard(File file, File destination, IProgressMonitor monitor) throws IOException {
		long startTime = System.currentTimeMillis();
		int timeout = 20;
		int count = 0;
		while (true) {
			try {
				++count;
				mv(file, destination, monitor);
				if (count > 1) {
					ZipInstallOperation.log.note(Messages.DelayedProcessing_movingUnpackedFileSucceededAfterRetries, new Object[] { file, destination, new Integer(count - 1) });
				}
				return;
			} catch (IOException e) {
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed > timeout * 1000) {
					String msg = NLS.bind(Messages.DelayedProcessing_movingUnpackedFileFailedAfterRetries, new Object[] { file, destination, new Integer(count) });
					log.status(Util.errorStatus(msg, e));
					throw e;
				} else {
					if (count == 1) {
						String msg = NLS.bind(Messages.DelayedProcessing_movingUnpackedFileNeedsRetry, new Object[] { file, destination, new Integer(timeout) });
						log.status(Util.warningStatus(msg, e));
					} else {
						String msg = NLS.bind(Messages.DelayedProcessing_movingUnpackedFileFailed, new Object[] { file, destination, new Integer(timeout) });
						log.status(Util.warningStatus(msg, e));
					}
				}
				System.gc();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					log.debug(e1);
				}
			}
		}
	}

	/**
	 * The existing destination is removed first. If renameTo fails, for example across file
	 * systems, the move falls back to copy, keep the timestamp, then delete the source.
	 */
	private void mv(File file, File destination, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		if (destination.exists()) {
			FileUtil.rm(destination);
		}
		boolean moved = file.renameTo(destination);
		if (!moved) {
			FileUtil.copyFile(file, destination, true, monitor);
			destination.setLastModified(file.lastModified());
			FileUtil.rm(file);
		}
	}

	/**
	 * Creates a "DP_<name>" temp file and schedules it to be moved onto outFile at reboot. Returns
	 * the temp file as the place to write now, or null after adding an error if either step fails.
	 */
	private File handleDeleteAfterReboot(MultiStatus result, File outFile) {
		File actualDestination = null;
		// create tempFile for the new one
		try {
			actualDestination = TempUtil.createTempFile("DP_" + outFile.getName(), ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e1) {
			String msg = NLS.bind(Messages.cant_create_tmp_file_for_afterRebootInstall, outFile);
			result.add(Util.errorStatus(msg, e1));
		} catch (CoreException e1) {
			String msg = NLS.bind(Messages.cant_create_tmp_file_for_afterRebootInstall, outFile);
			MultiStatus ms = Util.errorMultiStatus(msg, e1);
			ms.add(e1.getStatus());
			result.add(ms);
		}
		if (actualDestination == null) {
			return actualDestination;
		}
		try {
			if (!scheduleForDelayedMove(actualDestination, outFile)) {
				String msg = NLS.bind(Messages.cant_move_file_afterReboot, actualDestination.getAbsolutePath(), outFile.getAbsolutePath());
				actualDestination = null;
				log.error(msg);
				result.add(createError(msg));
			} else {
				log.debug("Scheduled after reboot to move :'" + actualDestination.getAbsolutePath() + "' to " + outFile.getAbsolutePath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} catch (IOException e) {
			String msg = NLS.bind(Messages.cant_move_file_afterReboot, actualDestination.getAbsolutePath(), outFile.getAbsolutePath());
			actualDestination = null;
			log.error(msg);
			result.add(Util.errorStatus(msg, e));
		}
		return actualDestination;
	}

	/*
	 * Delete the destination file. If it cannot be deleted now, and it is permitted, schedule
	 * its deletion after reboot (warning status); otherwise return an error status.
	 */
	// The delayed processing list contains zip entry names, so the relative
	// file name is looked up in it.
	IStatus removeDestinationFile(File destination, String relativeFileName) {
		// Returns OK if the destination is absent or was deleted, WARNING if its removal is
		// deferred to reboot, and ERROR if it can be removed neither now nor later.
		IStatus return_value = Status.OK_STATUS;

		// NOTE: The delayed processing list will have '/' in it as jar can only
		// use '/'.
		relativeFileName = PathUtil.forwardSlashify(relativeFileName);

		if (destination.exists()) {
			boolean deleted = destination.delete();

			if (!deleted) {
				// the file wasn't deleted. Can we do it after reboot?
				String fdName = destination.getAbsolutePath();

				// Only permitted entries may have their removal deferred.
				if (m_delayedProcessingFiles.contains(relativeFileName)) { 
					// Is this file already marked for deletion?
					if (isFileScheduledForDelayedDeletion(destination)) {
						String msg = fdName + " already scheduled for delayed deletion"; //$NON-NLS-1$
						log.debug(msg);
						return_value = Util.warningStatus(msg);
					} else {
						// Move the file elsewhere and mark the temp file for
						// deletion after reboot
						File toBeDeleted;
						try {
							File tmpFile = TempUtil.createTempFile("DP_" + destination.getName(), ""); //$NON-NLS-1$ //$NON-NLS-2$
							// If the locked file can be moved aside, the destination path is free
							// now, so the status stays OK and only the moved copy waits for
							// reboot. If it cannot, or no temp file can be made, the file itself is
							// scheduled and a warning is returned.
							if (fileMove(destination, tmpFile)) {
								toBeDeleted = tmpFile;
								log.debug("Moved '" + destination.getAbsolutePath() + "' to '" + tmpFile.getAbsolutePath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							} else {
								log.debug("Could not move '" + destination.getAbsolutePath() + "' to a tmp location."); //$NON-NLS-1$ //$NON-NLS-2$
								tmpFile.delete();
								return_value = Util.warningStatus("Delete after reboot"); //$NON-NLS-1$
								toBeDeleted = destination;
							}
						} catch (IOException e) {
							return_value = Util.warningStatus("Delete after reboot"); //$NON-NLS-1$
							toBeDeleted = destination;
						} catch (CoreException e) {
							return_value = Util.warningStatus("Delete after reboot"); //$NON-NLS-1$
							toBeDeleted = destination;
						}
						// A scheduling failure overrides any earlier status with an error.
						if (!scheduleForDelayedDeletion(toBeDeleted)) {
							String msg = NLS.bind(Messages.cant_delete_file_afterReboot, fdName);
							log.error(msg);
							return_value = createError(msg);
						} else {
							log.debug("Scheduled to be deleted after reboot:'" + toBeDeleted.getAbsolutePath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				} else {
					// we could not delete the file now or later
					String msg = NLS.bind(Messages.cant_delete_file, fdName);
					log.debug(msg);
					return_value = createError(msg);
				}
			}
		}

		return return_value;
	}

	/**
	 * @param msg
	 * @return an error status with the given message
	 */
	private IStatus createError(String msg) {
		return Util.errorStatus(msg, null);
	}

	/**
	 * Check if a file is scheduled for deletion using the legacy delayed deletion path of windows.
	 * @param file
	 * @return true is scheduled, false otherwise.
	 */
	static public boolean isFileScheduledForDelayedDeletion(File file) {
		// The set is static and keyed by File.getPath(), so the same file reached through a
		// different path string is not matched.
		return m_delayedFileDeletions.contains(file.getPath());
	}

	/**
	 * Remove a file from the delayed deletion data. This doesn't guarantee that the file will not be deleted.
	 * @param file
	 * @return	Return true if the delayed deletion list included the File, else false.
	 */
	public static boolean doneDelayedDeletion(File file) {
		// Only forgets the entry in memory; any deletion already scheduled with the platform
		// stays.
		return m_delayedFileDeletions.remove(file.getPath());
	}

	/**
	 * @param file
	 * @return true if we scheduled deletion after reboot, false otherwise
	 */
	public static boolean scheduleForDelayedDeletion(File file) {
		boolean return_value = false;

		// This is windows only functionality
		if (CicCommonSettings.isWindows()) {
			try {
				IPlatformOperationsProvider provider = PlatformOperationsProvider.getProvider();
				return_value = provider.deleteAfterReboot(file.getPath());

				if (return_value) {
					m_delayedFileDeletions.add(file.getPath());
				}
			} catch (CoreException e) {
				log.status(e.getStatus());
			}
		}

		return return_value;
	}

	public static boolean scheduleForDelayedMove(File srcName, File dstName) throws IOException {
		boolean return_value = false;

		// This is windows only functionality
		if (CicCommonSettings.isWindows()) {
			try {
				IPlatformOperationsProvider provider = PlatformOperationsProvider.getProvider();
				// Canonical paths are passed to the provider; getCanonicalPath may throw
				// IOException, which reaches the caller. A CoreException is logged and reported as
				// false.
				return_value = provider.moveAfterReboot(srcName.getCanonicalPath(), dstName.getCanonicalPath());
			} catch (CoreException e) {
				log.status(e.getStatus());
			}
		}
		return return_value;
	}

	public static boolean fileMove(File srcName, File dstName) throws IOException {
		boolean return_value = false;

		// This is windows only functionality
		if (CicCommonSettings.isWindows()) {
			try {
				IPlatformOperationsProvider provider = PlatformOperationsProvider.getProvider();
				// Same contract as scheduleForDelayedMove: false off Windows or on a provider
				// error.
				return_value = provider.moveFile(srcName.getCanonicalPath(), dstName.getCanonicalPath());
			} catch (CoreException e) {
				log.status(e.getStatus());
			}
		}
		return return_value;
	}

}
