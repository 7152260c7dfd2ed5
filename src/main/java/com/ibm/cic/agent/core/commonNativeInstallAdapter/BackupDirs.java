/*
 * Maps each zip artifact of a native-adapter installable unit to a numbered backup directory in
 * the adapter's storage, and saves that mapping in a properties file. Call load before
 * getArtifactBackupDir so that the map, the counter and the list of freed numbers match what is on
 * disk. store writes the mapping back and recomputes the counter and freed numbers from the
 * directories that actually exist. When no properties file exists, load moves the older per-unit
 * layout into numbered directories, stores the result and deletes the old directories. A user
 * option switches everything to the old layout, and load and store then do nothing.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.utils.AgentUserOptions;
import com.ibm.cic.common.commonNativeAdapterData.ZipArtifact;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.IdentityUtil;
import com.ibm.cic.common.core.utils.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class BackupDirs {

	/**
	 * Each entry's property name is this letter followed by the directory number, so "d3" holds
	 * the key of backup directory 3.
	 */
	private static final char DIR_NUM_PREFIX = 'd';
	private static final String NEXT_AVAILABLE_DIR_NUM = "nextAvailableDirNum"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final Version VERSION1 = new Version(0, 0, 1);
	/**
	 * store writes this version. On load, a file at VERSION1 or with no version has its keys
	 * unlocalized.
	 */
	private static final Version CURRENT_VERSION = new Version(0, 0, 2);
	private static final String NEW_EXT = ".new"; //$NON-NLS-1$
	private static final String OLD_EXT = ".old"; //$NON-NLS-1$
	private static final String KEY_SEGMENT_SEPARATOR = ";"; //$NON-NLS-1$
	private InstallContext context;
	/**
	 * Maps each key string to its backup directory. Insertion order is kept, so store writes
	 * entries in the order they were added.
	 */
	private Map map = new LinkedHashMap();
	private File rootBackupDir;
	private File storageFile;

	// Dirs available to be reused.
	private LinkedList available = new LinkedList();
	/**
	 * One past the highest directory number in use. Any number below it that is not in map is
	 * listed in available.
	 */
	private int nextAvailable = 0;

	private boolean useOldBackupDirs = false;

	/**
	 * The numbered root and the properties file both sit in the same "native" adapter storage that
	 * holds the older per-unit backup directories.
	 */
	public BackupDirs(InstallContext context) {
		this.context = context;
		File adapterStorage = context.getAdapterStorage("native"); //$NON-NLS-1$
		rootBackupDir = new File(adapterStorage, "backupDirs"); //$NON-NLS-1$
		storageFile = new File(adapterStorage, "backupDirs.properties"); //$NON-NLS-1$
		useOldBackupDirs = AgentUserOptions.CIC_USE_OLD_BACKUP_DIRS.isSet();
	}

	/**
	 * Returns a directory and records it in the map without creating it. The caller must create
	 * it, because store drops any entry whose directory does not exist. Example: the first request
	 * for a key, with available empty and nextAvailable 4, gives rootBackupDir/4 and moves the
	 * counter to 5; a repeat request returns the same File.
	 */
	public File getArtifactBackupDir(IInstallableUnit unit, IArtifact artifact) {
		if (useOldBackupDirs) {
			return getOldArtifactBackupDir(getOldIuBackupDir(unit), unit.getAdapterData(),
					artifact);
		}
		// In this mode the artifact must be a ZipArtifact, and the key includes the destination.
		String key = getKey(unit, (ZipArtifact) artifact, true);
		File dir = (File) map.get(key);
		if (dir == null) {
			dir = new File(rootBackupDir, String.valueOf(nextAvailable()));
			map.put(key, dir);
		}
		return dir;
	}

	public void load() throws CoreException {
		if (useOldBackupDirs) {
			return;
		}

		// A missing file with no ".old" copy means nothing was ever stored in this layout, so the
		// old layout is converted instead of loaded.
		if (!storageFile.isFile()) {
			File oldStorageFile = new File(storageFile.getPath() + OLD_EXT);
			if (!oldStorageFile.isFile()) {
				convert();
				return;
			}
			// Recover the previous file left behind by an interrupted store.
			try {
				FileUtil.renameTo(oldStorageFile, storageFile, false);
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR,
						"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
						1, e.toString(), e));
			}
		}

		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(storageFile);
			props.load(in);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
					1, e.toString(), e));

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR,
							"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
							1, e.toString(), e));
				}
			}
		}

		String nextAvailableDirNum = props.getProperty(NEXT_AVAILABLE_DIR_NUM);
		// The counter bounds the scan below, so a file without this property cannot be loaded.
		nextAvailable = Integer.parseInt(nextAvailableDirNum);

		String versionString = props.getProperty(VERSION);
		Version version = versionString == null ? Version.emptyVersion : new Version(versionString);
		// This is true for version 0.0.1 and also when there is no version, since the empty
		// version compares below 0.0.1.
		boolean isPreVersion2 = version.compareTo(VERSION1) <= 0;

		map.clear();
		available.clear();

		// Numbers below the counter that have no "d<i>" entry become reusable, in ascending order.
		// Example: counter 3 with only d0 and d2 present leaves available = [1].
		for (int i = 0; i < nextAvailable; i++) {
			String backupDirName = String.valueOf(i);
			String key = props.getProperty(DIR_NUM_PREFIX + backupDirName);
			if (key == null) {
				available.add(new Integer(i));
			} else {
				if (isPreVersion2) {
					key = getUnlocalizedKey(key);
				}
				File dir = new File(rootBackupDir, backupDirName);
				map.put(key, dir);
			}
		}

		// Unversioned file: keys have no destination segment yet.
		if (versionString == null) {
			addDestinations();
		}
	}

	/**
	 * Writes a ".new" file, moves the current file to ".old", renames ".new" into place, then
	 * deletes ".old". At each step either the current file or the ".old" file is complete, and
	 * load relies on this.
	 */
	public void store() throws CoreException {
		if (useOldBackupDirs) {
			return;
		}
		Properties props = new Properties();
		props.setProperty(VERSION, CURRENT_VERSION.toString());
		{
			int maxDirNum = -1;
			for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				File dir = (File) entry.getValue();
				// Entries whose directory was never created, or has since been removed, are
				// dropped from both the file and the in-memory map.
				if (!dir.isDirectory()) {
					iter.remove();
					// dir may have been deleted because it was empty.
					continue;
				}
				String backupDirName = dir.getName();
				int dirNum = Integer.parseInt(backupDirName);
				if (dirNum > maxDirNum) {
					maxDirNum = dirNum;
				}
				props.setProperty(DIR_NUM_PREFIX + backupDirName, key);
			}
			// The counter shrinks to fit the surviving directories. Example: if directories 0 and
			// 3 survive, the counter becomes 4 and numbers 1 and 2 are offered again; if none
			// survive, it becomes 0.
			nextAvailable = maxDirNum + 1;
		}
		props.setProperty(NEXT_AVAILABLE_DIR_NUM, String.valueOf(nextAvailable));

		// This is only done to recreate available. This should not be
		// required unless entries in map are removed. Then a map/props file on
		// disk
		// will have missing numbers 0 to nextAvailable.
		available.clear();
		// If every number below the counter is in use, the map size equals the counter and this
		// scan is skipped.
		if (map.size() < nextAvailable) {
			for (int i = 0; i < nextAvailable; i++) {
				String backupDirName = String.valueOf(i);
				String key = props.getProperty(DIR_NUM_PREFIX + backupDirName);
				if (key == null) {
					available.add(new Integer(i));
				}
			}
		}

		// Creates the storage directory so that the first store, for example the one from convert,
		// can write.
		IStatus status = FileUtil.makeDirectories(storageFile.getParentFile());
		if (!status.isOK()) {
			throw new CoreException(status);
		}

		File newStorageFile = new File(storageFile.getPath() + NEW_EXT);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(newStorageFile);
			props.store(out, null);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
					1, e.toString(), e));

		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR,
							"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
							1, e.toString(), e));
				}
			}
		}

		File oldStorageFile = null;
		if (storageFile.isFile()) {
			oldStorageFile = new File(storageFile.getPath() + OLD_EXT);
			try {
				FileUtil.renameTo(storageFile, oldStorageFile, true);
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR,
						"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
						1, e.toString(), e));
			}
		}

		try {
			FileUtil.renameTo(newStorageFile, storageFile, false);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
					1, e.toString(), e));
		}

		// This runs only after the new file is in place, so deleting the previous copy loses
		// nothing.
		if (oldStorageFile != null && oldStorageFile.isFile()) {
			if (!oldStorageFile.delete()) {
				String msg = NLS.bind(Messages.cant_delete_file, oldStorageFile.getPath());
				throw new CoreException(new Status(IStatus.ERROR,
						"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
						1, msg, null));
			}
		}
	}

	/**
	 * Rewrites each key that lacks a destination into the three-segment form, matching it by unit
	 * and artifact among the installed native units. Keys with no matching installed unit keep the
	 * two-segment form.
	 */
	private void addDestinations() {
		Collection units = context.getInstalledIUs();
		for (Iterator iter = units.iterator(); iter.hasNext();) {
			IInstallableUnit unit = (IInstallableUnit) iter.next();
			if (!isNativeInstallAdapterUnit(unit)) {
				continue;
			}
			IAdapterData adapterData = unit.getAdapterData();
			Collection artifacts = adapterData.getArtifacts();
			for (Iterator iterator = artifacts.iterator(); iterator.hasNext();) {
				IArtifact artifact = (IArtifact) iterator.next();
				if (!(artifact instanceof ZipArtifact)) {
					continue;
				}
				ZipArtifact zipArtifact = (ZipArtifact) artifact;
				String key = getKey(unit, zipArtifact, false);
				File dir = (File) map.remove(key);
				if (dir != null) {
					key = getKey(unit, zipArtifact, true);
					map.put(key, dir);
				}
			}
		}
	}

	/**
	 * store runs before the old directories are deleted, so the copies are recorded first, and a
	 * failing store leaves the originals in place.
	 */
	private void convert() throws CoreException {
		Collection units = context.getInstalledIUs();
		ArrayList oldDirs = new ArrayList();
		for (Iterator iter = units.iterator(); iter.hasNext();) {
			IInstallableUnit unit = (IInstallableUnit) iter.next();
			convertUnit(unit, oldDirs);
		}
		// Also converts units of ancestor contexts that share this install location.
		convertMergedUnits(context.getParentContext(), oldDirs);
		store();

		for (Iterator iter = oldDirs.iterator(); iter.hasNext();) {
			File oldDir = (File) iter.next();
			FileUtil.rm_r(oldDir, true);
		}
	}

	/**
	 * Copies each zip artifact's old directory, which is named by the artifact's index in the
	 * unit's adapter data, into a numbered directory from getArtifactBackupDir. An old directory
	 * is queued for deletion only after its copy succeeds, and artifact directories are queued
	 * before their unit directory.
	 */
	private void convertUnit(IInstallableUnit unit, ArrayList oldDirs) throws CoreException {
		if (!isNativeInstallAdapterUnit(unit)) {
			return;
		}
		File oldIuBackupDir = getOldIuBackupDir(unit);
		if (!oldIuBackupDir.isDirectory()) {
			return;
		}
		IAdapterData adapterData = unit.getAdapterData();
		Collection artifacts = adapterData.getArtifacts();
		for (Iterator iterator = artifacts.iterator(); iterator.hasNext();) {
			IArtifact artifact = (IArtifact) iterator.next();
			if (!(artifact instanceof ZipArtifact)) {
				continue;
			}
			File oldArtifactBackupDir = getOldArtifactBackupDir(oldIuBackupDir, adapterData,
					artifact);
			if (!oldArtifactBackupDir.isDirectory()) {
				continue;
			}
			File artifactBackupDir = getArtifactBackupDir(unit, artifact);
			IStatus status = FileUtil.makeDirectories(artifactBackupDir);
			if (!status.isOK()) {
				throw new CoreException(status);
			}
			try {
				FileUtil.copyDir(oldArtifactBackupDir, artifactBackupDir, null);
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR,
						"com.ibm.cic.agent.core.commonNativeInstallAdapter", //$NON-NLS-1$
						1, e.toString(), e));
			}
			oldDirs.add(oldArtifactBackupDir);
		}
		oldDirs.add(oldIuBackupDir);
	}

	/**
	 * Climbs the context chain recursively until the parent is null. A context whose location does
	 * not match is skipped, but its ancestors are still checked.
	 */
	private void convertMergedUnits(InstallContext parentContext, ArrayList oldDirs)
			throws CoreException {
		if (parentContext == null) {
			return;
		}

		boolean mergeNative = locationMatches(context, parentContext, "installLocation"); //$NON-NLS-1$
		if (mergeNative) {
			Collection units = parentContext.getInstalledIUs();
			for (Iterator iter = units.iterator(); iter.hasNext();) {
				IInstallableUnit unit = (IInstallableUnit) iter.next();
				convertUnit(unit, oldDirs);
			}
		}

		convertMergedUnits(parentContext.getParentContext(), oldDirs);
	}

	private static boolean locationMatches(InstallContext context, InstallContext parentContext,
			String property) {
		String contextProperty = context.getProperty(property);
		String parentProperty = parentContext.getProperty(property);
		// Reference comparison: true when both values are null or the same instance. Equal strings
		// held in different instances fall through to the path comparison.
		if (contextProperty == parentProperty) {
			return true;
		}
		if (parentProperty == null) {
			// parent doesn't have this property, matches only if it is the root context.
			return (parentContext.isRootContext());
		}
		if (contextProperty == null) {
			return false;
		}
		// Example: "/opt/app/" and "/opt/app" have the same canonical path, so they match. If
		// either path cannot be resolved, the result is no match.
		try {
			return (new File(contextProperty).getCanonicalPath().equals(new File(parentProperty)
					.getCanonicalPath()));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Segments are joined by ";": the qualified versioned id, the artifact string, and optionally
	 * the destination. Example: versioned id V, artifact id "a", version "1.0", path "x" and
	 * destination "D" give "V;zip a 1.0/x;D".
	 */
	private String getKey(IInstallableUnit unit, ZipArtifact artifact, boolean withDestination) {
		String versionedId = IdentityUtil.getQualifiedVersionedId(unit);
		String artifactString = getArtifactString(artifact);
		String key = versionedId + KEY_SEGMENT_SEPARATOR + artifactString;
		if (withDestination) {
			key += KEY_SEGMENT_SEPARATOR + artifact.getData().getDestination();
		}
		return key;
	}

	/**
	 * Any adapter id other than the two Eclipse ones counts as native, including a null id.
	 */
	private boolean isNativeInstallAdapterUnit(IInstallableUnit unit) {
		String adapterId = unit.getAdapterId();
		if ("eclipse".equals(adapterId) || //$NON-NLS-1$
				"p2Eclipse".equals(adapterId)) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private File getOldIuBackupDir(IInstallableUnit unit) {
		return new File(context.getAdapterStorage("native"), unit.getIdentity().getId() //$NON-NLS-1$
				+ '_' + unit.getVersion());
	}

	private File getOldArtifactBackupDir(File iuBackupDir, IAdapterData adapterData,
			IArtifact artifact) {
		return new File(iuBackupDir, String.valueOf(adapterData.artifactIndexOf(artifact)));
	}

	/**
	 * Freed numbers are reused first, lowest first. Example: available [2, 5] with counter 7
	 * yields 2, then 5, then 7, leaving the counter at 8.
	 */
	private int nextAvailable() {
		if (!available.isEmpty()) {
			Integer next = (Integer) available.removeFirst();
			return next.intValue();
		}
		return nextAvailable++;
	}

	/**
	 * Localized forms of the artifact string found in older files. They are converted back to the
	 * form with the "zip " prefix.
	 */
	private static final String[] LOCALIZED_PREFIXES = {
			"Soubor ZIP ", "\u58D3\u7E2E " }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] LOCALIZED_SUFFIXES = { " komprimieren", //$NON-NLS-1$
			" \u306E zip", " zip", " \uC555\uCD95", " s\u0131k\u0131\u015Ft\u0131r\u0131lm\u0131\u015F dosyas\u0131" };  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private static final String UNLOCALIZED_PREFIX = "zip "; //$NON-NLS-1$

	/**
	 * Only the second segment is rewritten, and the id and any destination pass through unchanged,
	 * so the key needs at least two segments. Example: "V;<localized form>a 1.0;D" becomes "V;zip
	 * a 1.0;D".
	 */
	private String getUnlocalizedKey(String localizedKey) {
		String[] segments = localizedKey.split(KEY_SEGMENT_SEPARATOR);
		String versionedId = segments[0];
		String localizedArtifactString = segments[1];
		String artifactString = getUnlocalizedArtifactString(localizedArtifactString);
		String key = versionedId + KEY_SEGMENT_SEPARATOR + artifactString;
		for (int i = 2; i < segments.length; i++) {
			key = key + KEY_SEGMENT_SEPARATOR + segments[i];
		}
		return key;
	}

	private String getUnlocalizedArtifactString(String localizedArtifactString) {
		// Prefixes are tried before suffixes, and the first match in array order wins. A string
		// matching neither is returned unchanged.
		String localizedPrefix = getLocalizedPrefix(localizedArtifactString);
		if (localizedPrefix != null) {
			// Replace the localized prefix with the unlocalized one.
			return UNLOCALIZED_PREFIX
					+ localizedArtifactString.substring(localizedPrefix.length());
		}
		String localizedSuffix = getLocalizedSuffix(localizedArtifactString);
		// Example: "a 1.0" followed by a listed suffix becomes "zip a 1.0".
		if (localizedSuffix != null) {
			// Drop the localized suffix and use the unlocalized prefix instead.
			return UNLOCALIZED_PREFIX
					+ localizedArtifactString.substring(0, localizedArtifactString.length()
							- localizedSuffix.length());
		}
		return localizedArtifactString;
	}

	private String getLocalizedPrefix(String localizedArtifactString) {
		for (String localizedPrefix : LOCALIZED_PREFIXES) {
			if (localizedArtifactString.startsWith(localizedPrefix)) {
				return localizedPrefix;
			}
		}
		return null;
	}

	private String getLocalizedSuffix(String localizedArtifactString) {
		for (String localizedSuffix : LOCALIZED_SUFFIXES) {
			if (localizedArtifactString.endsWith(localizedSuffix)) {
				return localizedSuffix;
			}
		}
		return null;
	}

	/**
	 * Builds the same "zip <id> <version>" form that unlocalizing produces, so converted keys
	 * match fresh ones. The path is appended after "/" only when it is not empty.
	 */
	private String getArtifactString(ZipArtifact artifact) {
		IArtifactKey key = artifact.getKey();
		if (key == null) {
			return null;
		}
		String result = NLS.bind("zip {0} {1}", key.getId(), key.getVersion()); //$NON-NLS-1$
		if (!key.getPath().isEmpty()) {
			result = result + '/' + key.getPath().toString();
		}
		return result;
	}
}
