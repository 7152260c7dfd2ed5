/*
 * Unpacks a zip stream into a unique temporary directory and records which local file holds each
 * entry, storing every file entry under a generated sequential name rather than its zip path.
 * unzipAndDetermineEntries first writes unzip.properties naming the source, then passes a
 * ZipEntryFileMap to Util.unzipStream, which calls makeOutputStream for each entry and
 * doneUsingStream once an entry's stream is finished. getTempDestination supplies the temporary
 * directory beforehand, and removeIntermediatedUnzipDir deletes it afterwards.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.common.core.artifactrepo.impl.ContentInfoComputation.IValidatingInputStream;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.TempUtil.UniqueTempDir;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.core.utils.Util.IUnzipEntryHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class TempUnzipUtil {
	public static final String UNZIP_PROPERTIES = "unzip.properties";
	
	public static class ZipEntryFileMap implements IUnzipEntryHelper {
		private File outDir;
		/**
		 * Keys stay in insertion order; directory entries map to null, and a file entry is added
		 * only in doneUsingStream, after its data is written.
		 */
		private LinkedHashMap /*<zipName - file>*/ mapZipEntryToFile = new LinkedHashMap();
		
		public ZipEntryFileMap(File outDir) {
			this.outDir = outDir;
		}
		
		static class UnzipFileOutputStream extends FileUtil.SyncOnCloseFileOutputStream {
			private ZipEntry ze;
			private File file;
			/**
			 * Guards against repeated close calls so the timestamp is set once, and only after
			 * super.close, so the final write does not replace it.
			 */
			boolean setLastModifiedCalled = false;
			public UnzipFileOutputStream(ZipEntry ze, File file) throws FileNotFoundException {
				super(file);
				this.ze = ze;
				this.file = file;
			}
			@Override
			public void close() throws IOException {
				super.close();
				if (!setLastModifiedCalled) {
					setLastModifiedCalled = true;
					file.setLastModified(ze.getTime());
				}
			}
			public File getFile() {
				return file;
			}
			
			public ZipEntry getZipEntry() {
				return ze;
			}
		}
		
		public OutputStream makeOutputStream(CicMultiStatus result,
				ZipEntry ze) throws IOException {
			// Nothing is created on disk for a directory; the null-valued key only makes the name
			// show up in getNamesInZipFormat.
			if (ze.isDirectory()) {
				mapZipEntryToFile.put(ze.getName(), null);
				ZipInstallOperation.log.debug("Tracking directory creation for zip entry {0}", new Object[] {ze.getName()});
				return null;
			}
			File file = nextUnzipFileName();
			ZipInstallOperation.log.debug("Start unzipping zip entry {0} to {1}", new Object[] {ze.getName(), file.getAbsolutePath()});
			IStatus status = FileUtil.makeDirectories(file.getParentFile());
			// Returning null after adding the status to result is how a failure for this entry is
			// reported back to the unzip loop.
			if (!status.isOK()) {
				result.add(status);
				return null;
			}
			return new UnzipFileOutputStream(ze, file);
		}

		public void doneUsingStream(ZipEntry entry, OutputStream out) {
			UnzipFileOutputStream mout = (UnzipFileOutputStream)out;
			assert entry == mout.getZipEntry();
			File file = mout.getFile();
			assert file != null;
			ZipInstallOperation.log.debug("Succeeded unzipping zip entry {0} to {1}", new Object[] {entry.getName(), file.getAbsolutePath()});
			// A repeated entry name replaces the earlier file but keeps the key's first position,
			// because LinkedHashMap order does not change on re-insertion.
			mapZipEntryToFile.put(entry.getName(), file);
		}

		private int fileSequenceNum = 1;
		public static final int NDIR = 1000;
		public static final int NFILES = 500;
		private File nextUnzipFileName() {
			// The counter starts at 1 and only grows, so every file entry gets a distinct temp
			// name even when entry names clash.
			int fileNum = fileSequenceNum++;
			return getUnzipFileName(fileNum, NDIR, NFILES);
		}

		/**
		 * Computes the temporary file used for the given file number.
		 * 
		 * @param fileNum
		 * @param numDirs
		 * @param filesPerDir
		 * @return the file below the unzip directory
		 */
		public File getUnzipFileName(int fileNum, int numDirs,
				int filesPerDir)
		{
			String numPart = PathUtil.formatZeroPaddedCount(6, fileNum);
			String shortName = "file" + numPart; // $NON-NLS-1$
			String dirName = getDir(fileNum, numDirs, filesPerDir);
			String name = PathUtil.concatPathSegments(dirName, shortName);
			return new File(outDir, name);
		}

		public static String getDir(int fileNum, int numDirs, int filesPerDir) {
			// Example with NDIR 1000 and NFILES 500: file 1234 gives 1234 / 500 = 2, then 2 % 1000
			// = 2, so it goes in bucket 2. Files 1 to 499 share bucket 0, and the buckets wrap
			// back to 0 after 500,000 files.
			int bucket = (fileNum / filesPerDir) % numDirs;
			int padding = getPadding(numDirs);
			String numPart = PathUtil.formatZeroPaddedCount(padding, bucket);
			return "d" + numPart;
		}

		/**
		 * Counts the digits of maxValue minus one, with a minimum of 1. For example, 1000 gives 3
		 * and 9 gives 1, so for a power of ten every bucket from 0 to maxValue-1 fits the width.
		 */
		private static int getPadding(int maxValue) {
			int value = maxValue;
			int digits = 0;
			while (value >= 10) {
				value /= 10;
				digits++;
			}
			if (digits == 0) {
				digits = 1;
			}
			return digits;
		}

		public Collection/*<String>*/ getNamesInZipFormat()
		{
			return mapZipEntryToFile.keySet();
		}
		
		/**
		 * zipEntryName should be specified using the zip forward slash convention
		 * 
		 * @param zipEntryName
		 * @return the local file corresponding to the unzip of the zip entry entryName
		 */
		public File getFile(String zipEntryName) {
			return (File) mapZipEntryToFile.get(zipEntryName);
		}
		
		public File getTempDirForUnzip() {
			return outDir;
		}
		
		public File getUnzipPropertiesFile() {
			File propFile = new File(outDir, UNZIP_PROPERTIES);
			// Null is returned only when something other than a regular file occupies the path; a
			// path that does not exist yet is still returned.
			if (!propFile.isFile() && propFile.exists()) {
				return null;
			}
			return propFile; 
		}
		
	}
	public static ZipEntryFileMap unzipAndDetermineEntries(boolean isUndoable,
			IValidatingInputStream visZip, String taskName,
			UniqueTempDir utdForUnzip, IProgressMonitor unzipPM)
			throws CoreException {
		File dirForUnzip = utdForUnzip.getUniqueTempDir();
		ZipEntryFileMap zipMapFile = new ZipEntryFileMap(dirForUnzip);
		try {
			// Written before unzipping; because it sits in the directory root and entries go into
			// the d-prefixed subdirectories, the two cannot collide.
			writeUnzipProperties(visZip, dirForUnzip);
			IStatus status = Util.unzipStream(isUndoable, visZip.getSource(), visZip
					.getInputStream(), visZip.getContentLength(), zipMapFile,
					taskName, unzipPM);
			// A warning is only logged, and the map is still returned to the caller.
			if (status.matches(IStatus.WARNING)) {
				ZipInstallOperation.log.status(status);
			}
			
			// On error or cancel, the whole directory, including partial files and the properties
			// file, is deleted before throwing; the result of that deletion is not checked.
			if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
				FileUtil.rm_r(dirForUnzip, true);
				throw new CoreException(status);
			}
			
		} finally {
			// Runs on every exit path, including the thrown CoreException.
			unzipPM.done();
		}
		return zipMapFile;
	}

	private static void writeUnzipProperties(
			IValidatingInputStream visZip, 
			File dirForUnzip)
	{
		Properties props = new Properties();
		props.setProperty("unpackedZip", visZip.getSource().toString());
		File unzipProperties = new File(dirForUnzip, UNZIP_PROPERTIES);
		try {
			FileOutputStream fos = new FileOutputStream(unzipProperties);
			try {
				props.store(fos, null);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// a failure to write the properties is only logged
			ZipInstallOperation.log.error(e);
		}
	}
	
	public static UniqueTempDir getTempDestination(Object zipSource, 
			File destinationDir, String relPath) throws CoreException
	{
		// Filled by TempUtil with the directories it tried; each one is cast to File below and
		// becomes a child status of the error.
		List attempts = new ArrayList();
		String tmpPrefix = "cictmp";
		if (relPath != null) {
			tmpPrefix = PathUtil.concatPathSegments(tmpPrefix, relPath);
		}
		UniqueTempDir tempDir = TempUtil.getTempDirRelatedToExistingDir(destinationDir, tmpPrefix, attempts);
		if (tempDir == null) {
			CicMultiStatus ms = Statuses.ERROR.getMultiStatus(
					NLS.bind(Messages.TempUnzipUtil_failedToCreateIntermediateUnpackDirectory, 
					zipSource, destinationDir.getAbsolutePath()));
			Iterator iterator = attempts.iterator();
			while (iterator.hasNext()) {
				File triedDir = (File) iterator.next();
				ms.add(Statuses.ERROR.get(triedDir.getAbsolutePath()));
			}
			throw new CoreException(ms);
		}
		return tempDir;
	}
	
	public static void removeIntermediatedUnzipDir(UniqueTempDir utdForUnzip,
			IStatus status, Object zipSource) throws CoreException
	{
		// A null directory is accepted, so callers can call this without checking whether a temp
		// directory was ever created.
		if (utdForUnzip == null) {
			return;
		}
		File tempDir = utdForUnzip.getUniqueTempDir();
		if (!FileUtil.rm_r(tempDir, true)) {
			// If the earlier operation succeeded, only the removal failure is reported; otherwise
			// the original status and the removal failure are combined under an unzip error that
			// names the source.
			if (status.isOK()) {
				IStatus error = Statuses.ERROR.get(NLS.bind(Messages.TempUnzipUtil_errorRemovingIntermediateFiles, tempDir));
				throw new CoreException(error);
			}
			CicMultiStatus ms = Statuses.ERROR.getMultiStatus(Messages.TempUnzipUtil_errorUnzipping, 
					new Object[] { zipSource });
			ms.add(status);
			ms.add(Statuses.ERROR.get(NLS.bind(Messages.TempUnzipUtil_errorRemovingIntermediateFiles, tempDir)));
			throw new CoreException(ms);
		}
		try {
			// Runs only after rm_r succeeded; an IOException here becomes a CoreException with the
			// same removal message.
			utdForUnzip.cleanEmptyDirs();
		} catch (IOException e) {
			IStatus error = Statuses.ERROR.get(e, NLS.bind(Messages.TempUnzipUtil_errorRemovingIntermediateFiles, tempDir));
			throw new CoreException(error);
		}
	}
	
}
