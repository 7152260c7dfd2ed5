/*
 * Runs ZipInstallOperation on a single zip unit through the context's
 * performOperationReturnStatus, as the host would, and checks both the returned status and the
 * install folder. prepare must come before perform: it puts the zip in the cache, builds the unit
 * from its data and loads the backup folders that the operation is given.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;

import java.io.File;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ZipInstallOperationTest extends TestSupport {

	private ZipCommonNativeData data;
	private IInstallableUnit unit;
	private BackupDirs backupDirs;

	private void prepare(File zip, String md5, boolean overwrite) throws Exception {
		data = zipData("u", zip, md5, overwrite);
		unit = unit("u", "1.0.0", data);
		backupDirs = new BackupDirs(context);
		backupDirs.load();
	}

	/**
	 * The tests pair INSTALL with isInstall true and UNINSTALL with false.
	 */
	private IStatus perform(int phase, boolean isInstall) {
		return context.performOperationReturnStatus(new ZipInstallOperation(phase, unit, context, data, backupDirs, isInstall),
				new NullProgressMonitor());
	}

	@Test
	public void withoutBackupAnExistingFileFailsTheInstall() throws Exception {
		write(new File(installDir, "a.txt"), "original");
		TreeMap<String, String> before = tree(installDir);
		// The zip adds b.txt and also holds a.txt, which clashes with the existing file.
		prepare(zip("b.txt=b", "a.txt=new"), null, false);

		IStatus status = perform(Phases.INSTALL, true);
		assertTrue(status.matches(IStatus.ERROR));
		assertTrue(status.getMessage().contains("a.txt"));
		// An equal tree means b.txt was not left behind either, not just that a.txt kept its
		// content.
		assertEquals(before, tree(installDir));
		assertFalse(backupDirs.getArtifactBackupDir(unit, data.getArtifact()).exists());

		// the user's option allows the replacement, with a backup
		System.setProperty("cic.native.allow.replace", "true");
		try {
			assertTrue(perform(Phases.INSTALL, true).isOK());
		} finally {
			System.clearProperty("cic.native.allow.replace");
		}
		assertEquals("new", tree(installDir).get("a.txt"));
		assertTrue(backupDirs.getArtifactBackupDir(unit, data.getArtifact()).isDirectory());
	}

	@Test
	public void restoreKeepsAMadeFolderThatGainedAForeignFile() throws Exception {
		// Installing creates the folders lib, lib/a and bin; foreign.txt is then added to lib/a
		// after the install.
		prepare(zip("lib/a/x.jar=x", "bin/run.sh=run"), null, false);
		assertTrue(perform(Phases.INSTALL, true).isOK());
		write(new File(installDir, "lib/a/foreign.txt"), "mine");

		IStatus status = perform(Phases.UNINSTALL, false);
		// Uninstalling removes bin and x.jar but keeps lib/a for the foreign file, which gives a
		// warning, not an error.
		assertTrue(status.matches(IStatus.WARNING));
		assertFalse(status.matches(IStatus.ERROR));
		assertFalse(new File(installDir, "bin").exists());
		assertFalse(new File(installDir, "lib/a/x.jar").exists());
		assertEquals("mine", tree(installDir).get("lib/a/foreign.txt"));
	}

	@Test
	public void entryOutsideTheDestinationIsRefused() throws Exception {
		// "../x" would resolve to a sibling of the install folder, which is where the test looks
		// for it.
		prepare(zip("../x=escaped"), null, false);
		IStatus status = perform(Phases.INSTALL, true);
		assertTrue(status.matches(IStatus.ERROR));
		assertFalse(new File(installDir.getParentFile(), "x").exists());
	}

	@Test
	public void digestMismatchLeavesNothingBehind() throws Exception {
		write(new File(installDir, "b.txt"), "b");
		TreeMap<String, String> before = tree(installDir);
		// "00" can never equal the 32-character hex MD5 of the zip, so the read fails its check
		// and no a.txt may stay behind.
		prepare(zip("a.txt=a"), "00", false);
		IStatus status = perform(Phases.INSTALL, true);
		assertTrue(status.matches(IStatus.ERROR));
		assertEquals(before, tree(installDir));
	}
}
