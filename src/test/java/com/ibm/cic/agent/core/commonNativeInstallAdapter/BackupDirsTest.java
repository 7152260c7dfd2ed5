/*
 * Tests BackupDirs, which maps a key of unit and artifact to a numbered backup folder under native
 * storage's backupDirs folder. The map is kept in backupDirs.properties beside that folder, and a
 * new BackupDirs must be loaded before it is asked for a folder. The tests cover keeping keys
 * across sessions, reusing numbers, converting the old per-unit layout, reading older storage
 * files, and the system property that keeps the old layout.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.commonNativeAdapterData.ZipArtifact;
import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.ArtifactKey;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.Path;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Version;

public class BackupDirsTest extends TestSupport {

	private File root;

	@Before
	public void setRoot() {
		// The properties file that writeStorage creates sits in root's parent, the native storage
		// folder.
		root = new File(context.getAdapterStorage("native"), "backupDirs");
	}

	/**
	 * Each unit has one zip artifact at version 1.0.0 with destination ".".
	 */
	private static IInstallableUnit unit(String id) {
		return unit(id, "1.0.0", new ZipCommonNativeData(new ArtifactKey(id, new Version(1, 0, 0), Path.EMPTY), ".", false, Phases.INSTALL));
	}

	private static ZipArtifact artifact(IInstallableUnit unit) {
		return (ZipArtifact) unit.getAdapterData().getArtifacts().iterator().next();
	}

	/**
	 * A fresh instance read from storage stands in for a new session.
	 */
	private BackupDirs loaded() throws Exception {
		BackupDirs dirs = new BackupDirs(context);
		dirs.load();
		return dirs;
	}

	@Test
	public void keyKeepsItsFolderAcrossSessionsAndGoneFoldersAreReused() throws Exception {
		IInstallableUnit a = unit("a"), b = unit("b"), c = unit("c");
		BackupDirs dirs = loaded();
		assertEquals(new File(root, "0"), dirs.getArtifactBackupDir(a, artifact(a)));
		File bDir = dirs.getArtifactBackupDir(b, artifact(b));
		assertTrue(bDir.mkdirs());
		dirs.store();

		// In session one, a got folder 0 and b got folder 1, and only b's folder was created
		// before store.
		dirs = loaded();
		assertEquals(bDir, dirs.getArtifactBackupDir(b, artifact(b)));
		// a's folder was never made: its key is forgotten and its number goes to the next key
		assertEquals(new File(root, "0"), dirs.getArtifactBackupDir(c, artifact(c)));
		// a is now a new key; 0 is taken by c and 1 by b, so it gets 2.
		assertEquals(new File(root, "2"), dirs.getArtifactBackupDir(a, artifact(a)));
	}

	@Test
	public void oldPerUnitLayoutIsConvertedOnFirstLoad() throws Exception {
		IInstallableUnit a = unit("a");
		context.getInstalledIUs().add(a);
		// In the old layout, each unit has a folder named id_version holding numbered artifact
		// folders, with 0 for the first artifact.
		File oldDir = new File(context.getAdapterStorage("native"), "a_1.0.0");
		assertTrue(new File(oldDir, "0").mkdirs());
		Files.writeString(new File(oldDir, "0/original.txt").toPath(), "kept");

		File dir = loaded().getArtifactBackupDir(a, artifact(a));
		assertEquals("kept", Files.readString(new File(dir, "original.txt").toPath()));
		// The contents move to the new folder and the old unit folder is deleted. The second load
		// returns the same folder, so the conversion was stored.
		assertFalse(oldDir.exists());
		assertEquals(dir, loaded().getArtifactBackupDir(a, artifact(a)));
	}

	/**
	 * Entries are key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private void writeStorage(String... entries) throws Exception {
		Properties props = new Properties();
		for (int i = 0; i < entries.length; i += 2) {
			props.setProperty(entries[i], entries[i + 1]);
		}
		new File(root.getParentFile(), "backupDirs.properties").getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(root.getParentFile(), "backupDirs.properties"))) {
			props.store(out, null);
		}
	}

	@Test
	public void olderStorageFilesAreRead() throws Exception {
		IInstallableUnit a = unit("a"), b = unit("b");
		// version 0.0.1 wrote keys with a localized artifact string
		writeStorage("version", "0.0.1", "nextAvailableDirNum", "2", "d1", "a_1.0.0;Soubor ZIP a 1.0.0;.");
		// The key stored under d1 still finds folder 1. b gets 0, not 2, because no key holds
		// number 0.
		BackupDirs dirs = loaded();
		assertEquals(new File(root, "1"), dirs.getArtifactBackupDir(a, artifact(a)));
		assertEquals(new File(root, "0"), dirs.getArtifactBackupDir(b, artifact(b)));

		// a file without a version has keys without the destination: those of installed units get it
		context.getInstalledIUs().add(a);
		writeStorage("nextAvailableDirNum", "1", "d0", "a_1.0.0;zip a 1.0.0");
		// Once the destination is added, a's old key matches the current one and keeps folder 0.
		assertEquals(new File(root, "0"), loaded().getArtifactBackupDir(a, artifact(a)));
	}

	@Test
	public void oldLayoutOptionKeepsThePerUnitFolders() throws Exception {
		// While this property is set, folders come from the per-unit layout, and store leaves even
		// the native storage folder uncreated.
		System.setProperty("cic.use.old.backup.dirs", "true");
		try {
			IInstallableUnit a = unit("a");
			BackupDirs dirs = loaded();
			assertEquals(new File(context.getAdapterStorage("native"), "a_1.0.0/0"), dirs.getArtifactBackupDir(a, artifact(a)));
			dirs.store();
			assertFalse(root.getParentFile().exists());
		} finally {
			// The property is global, so it is cleared even on failure to keep it out of other
			// tests.
			System.clearProperty("cic.use.old.backup.dirs");
		}
	}
}
