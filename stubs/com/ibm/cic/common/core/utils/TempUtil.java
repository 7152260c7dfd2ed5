// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

public class TempUtil {

	/** A new directory below a root folder, which keeps the folders made on the way to it until cleanEmptyDirs. */
	public static class UniqueTempDir {
		private final File dir;
		private final File root;

		UniqueTempDir(File dir, File root) {
			this.dir = dir;
			this.root = root;
		}

		public File getUniqueTempDir() {
			return dir;
		}

		/** Removes the folders between the root and the (removed) unique directory, as far as they are empty. */
		public void cleanEmptyDirs() throws IOException {
			for (File parent = dir.getParentFile(); parent != null && !parent.equals(root); parent = parent.getParentFile()) {
				String[] left = parent.list();
				if (left != null && left.length > 0) {
					return;
				}
				if (left != null && !parent.delete()) {
					throw new IOException(parent.getPath());
				}
			}
		}
	}

	/**
	 * Makes a new directory below prefix in the existing directory (so that its files can be renamed
	 * into it), else in the system's temp folder. Each folder tried is added to attempts; null when
	 * none could be made.
	 */
	public static UniqueTempDir getTempDirRelatedToExistingDir(File existingDir, String prefix, List attempts) {
		File[] roots = { existingDir, new File(System.getProperty("java.io.tmpdir")) }; //$NON-NLS-1$
		for (File root : roots) {
			File base = new File(root, prefix);
			attempts.add(base);
			try {
				Files.createDirectories(base.toPath());
				return new UniqueTempDir(Files.createTempDirectory(base.toPath(), "u").toFile(), root); //$NON-NLS-1$
			} catch (IOException e) {
				// try the next root
			}
		}
		return null;
	}

	public static File createTempFile(String prefix, String suffix) throws IOException, CoreException {
		return File.createTempFile(prefix, suffix);
	}
}
