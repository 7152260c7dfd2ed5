// Stand-in for the installer agent (the host that loads this adapter, which can't be had here): only the members the adapter calls.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.artifactrepo.impl.ContentInfoComputation.IValidatingInputStream;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.utils.Statuses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/** The artifacts' files, each with the MD5 digest that its content must have. */
public class CacheManager {

	public static class CacheManagerException extends Exception {
		private static final long serialVersionUID = 1L;

		CacheManagerException(String message) {
			super(message);
		}
	}

	private static final CacheManager DEFAULT = new CacheManager();

	private final Map<IArtifact, File> files = new HashMap<IArtifact, File>();
	private final Map<IArtifact, String> digests = new HashMap<IArtifact, String>();

	public static CacheManager getDefaultInstance() {
		return DEFAULT;
	}

	/** Caches the artifact's file; a null digest is taken from the file as it is now. */
	public void addArtifact(IArtifact artifact, File file, String md5) throws IOException {
		if (md5 == null) {
			try (InputStream in = new DigestInputStream(new FileInputStream(file), md5())) {
				in.transferTo(OutputStream.nullOutputStream());
				md5 = HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest());
			}
		}
		files.put(artifact, file);
		digests.put(artifact, md5);
	}

	public File getArtifactLocation(IInstallableUnit unit, IArtifact artifact, IProgressMonitor monitor) throws CacheManagerException {
		File file = files.get(artifact);
		if (file == null || !file.isFile()) {
			throw new CacheManagerException(NLS.bind("{0} of {1} is not in the cache", artifact.toUserString(), unit)); //$NON-NLS-1$
		}
		return file;
	}

	public IValidatingInputStream getNonActiveArtifactStream(IInstallableUnit unit, IArtifact artifact, IProgressMonitor monitor)
			throws CacheManagerException {
		File file = getArtifactLocation(unit, artifact, monitor);
		try {
			return new ValidatingStream(file, digests.get(artifact));
		} catch (IOException e) {
			throw new CacheManagerException(e.toString());
		}
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the file through a digest; closing it reads the rest, so that the whole file is checked. */
	private static class ValidatingStream extends FilterInputStream implements IValidatingInputStream {
		private final File file;
		private final String expectedMd5;

		ValidatingStream(File file, String expectedMd5) throws IOException {
			super(new DigestInputStream(new FileInputStream(file), md5()));
			this.file = file;
			this.expectedMd5 = expectedMd5;
		}

		@Override
		public void close() throws IOException {
			transferTo(OutputStream.nullOutputStream());
			super.close();
		}

		public Object getSource() {
			return file;
		}

		public InputStream getInputStream() {
			return this;
		}

		public long getContentLength() {
			return file.length();
		}

		public IStatus getValidityStatus() {
			String md5 = HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest());
			return md5.equals(expectedMd5) ? Status.OK_STATUS
					: Statuses.ERROR.get(NLS.bind("{0}: MD5 digest {1} read, {2} expected", new Object[] { file, md5, expectedMd5 })); //$NON-NLS-1$
		}
	}
}
