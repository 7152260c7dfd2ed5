// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class PlatformUtils {

	/**
	 * Runs chmod on the files, its output to out and its errors to err; returns its exit code
	 * (127 when chmod can't be started, as a shell does).
	 */
	public static int chmod(String[] files, String perm, boolean recursive, Writer out, Writer err) {
		List<String> command = new ArrayList<String>();
		command.add("chmod"); //$NON-NLS-1$
		if (recursive) {
			command.add("-R"); //$NON-NLS-1$
		}
		command.add(perm);
		command.addAll(Arrays.asList(files));
		try {
			Process process = new ProcessBuilder(command).start();
			Thread errors = new Thread(() -> copy(process.getErrorStream(), err));
			errors.start();
			copy(process.getInputStream(), out);
			errors.join();
			return process.waitFor();
		} catch (IOException e) {
			copy(new java.io.ByteArrayInputStream(String.valueOf(e).getBytes()), err);
			return 127;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 130;
		}
	}

	private static void copy(InputStream in, Writer out) {
		try (Reader reader = new InputStreamReader(in)) {
			reader.transferTo(out);
			out.flush();
		} catch (IOException e) {
			// the process's output is lost; its exit code still tells
		}
	}

	public static boolean isSymlink(File file) {
		return Files.isSymbolicLink(file.toPath());
	}

	public static String getInstallLocation(Bundle bundle) {
		return FileLocator.getBundleFileLocation(bundle).map(File::getPath).orElse(""); //$NON-NLS-1$
	}
}
