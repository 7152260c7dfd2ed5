// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class Util {

	/** Says where each entry of a zip goes: a stream to write it to, or null to skip it. */
	public interface IUnzipEntryHelper {
		OutputStream makeOutputStream(CicMultiStatus result, ZipEntry entry) throws IOException;

		void doneUsingStream(ZipEntry entry, OutputStream out);
	}

	public static class Formatter {
		private final String separator;

		public Formatter(String separator) {
			this.separator = separator;
		}
	}

	public static String toString(String[] list, Formatter formatter) {
		return String.join(formatter.separator, list);
	}

	/**
	 * Unpacks each entry of the zip stream into the stream the helper makes for it. A read error,
	 * or an error the helper adds, ends the unzip when it is undoable; cancel gives CANCEL.
	 */
	public static IStatus unzipStream(boolean isUndoable, Object source, InputStream in, long contentLength,
			IUnzipEntryHelper helper, String taskName, IProgressMonitor monitor) {
		SubMonitor pm = SubMonitor.convert(monitor, taskName, 100);
		CicMultiStatus result = Statuses.ST.createMultiStatus();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (pm.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				OutputStream out = helper.makeOutputStream(result, entry);
				if (out != null) {
					try {
						zip.transferTo(out);
					} finally {
						out.close();
					}
					helper.doneUsingStream(entry, out);
				}
				if (isUndoable && !result.isOK()) {
					break;
				}
				pm.setWorkRemaining(100).worked(1);
			}
		} catch (IOException e) {
			result.add(Statuses.ERROR.get(e, NLS.bind(Messages.Util_Error_Unzipping, source, e.getMessage())));
		} finally {
			pm.done();
		}
		return result;
	}
}
