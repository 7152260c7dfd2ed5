// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FileUtil {

	/** A file stream that forces its content to the disk before it closes. */
	public static class SyncOnCloseFileOutputStream extends FileOutputStream {
		private boolean closed;

		public SyncOnCloseFileOutputStream(File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public void close() throws IOException {
			if (!closed) {
				closed = true;
				getFD().sync();
			}
			super.close();
		}
	}

	public static void ensureDirectory(File dir) throws CoreException {
		IStatus status = makeDirectories(dir);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
	}

	public static IStatus makeDirectories(File dir) {
		if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
			return Status.OK_STATUS;
		}
		return Statuses.ERROR.get(NLS.bind("Cannot create the directory {0}", dir.getAbsolutePath())); //$NON-NLS-1$
	}

	/**
	 * Removes a file, or a directory with all it holds (links are removed, not followed); with
	 * deleteRoot false only what the directory holds. True when nothing of it is left.
	 */
	public static boolean rm_r(File file, boolean deleteRoot) {
		if (Files.isDirectory(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				rm_r(children[i], true);
			}
		}
		if (!deleteRoot) {
			String[] left = file.list();
			return left == null || left.length == 0;
		}
		return rm(file);
	}

	/** Removes one file (or link, or empty directory); true when it is gone. */
	public static boolean rm(File file) {
		return file.delete() || !Files.exists(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS);
	}

	public static void renameTo(File from, File to, boolean replace) throws IOException {
		if (replace) {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.move(from.toPath(), to.toPath());
		}
	}

	public static void copyFile(File source, File dest, IProgressMonitor monitor) throws IOException {
		copyFile(source, dest, true, monitor);
	}

	public static void copyFile(File source, File dest, boolean overwrite, IProgressMonitor monitor) throws IOException {
		if (!source.isFile()) {
			throw new FileNotFoundException(source.getPath());
		}
		if (overwrite) {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		} else {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	/** Copies the directory's content into dest, which is made where it is missing. */
	public static void copyDir(File source, File dest, IProgressMonitor monitor) throws IOException {
		File[] children = source.listFiles();
		if (children == null) {
			throw new FileNotFoundException(source.getPath());
		}
		if (!dest.isDirectory() && !dest.mkdirs()) {
			throw new IOException(dest.getPath());
		}
		for (File child : children) {
			File target = new File(dest, child.getName());
			if (child.isDirectory()) {
				copyDir(child, target, monitor);
			} else {
				copyFile(child, target, monitor);
			}
		}
	}
}
