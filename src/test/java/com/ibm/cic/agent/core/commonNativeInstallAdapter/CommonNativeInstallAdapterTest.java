/*
 * Drives CommonNativeInstallAdapter the way its host does, through InstallExample.runSession with
 * one InstallableUnitPair per session. A pair (null, unit) installs, (unit, null) uninstalls and
 * (old, new) updates. Each test checks the unit's status, the file tree of installDir and native
 * storage, and the messages of nested statuses. Zip backups, rollback, the persisted backup map,
 * exec logs, invoke jars and each element kind are covered, along with the platform queries that
 * run id and uname and so need a Unix-like host.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.agent.core.InstallExample;
import com.ibm.cic.common.commonNativeAdapterData.AgentLocationCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ChmodCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.CreateFileNativeData;
import com.ibm.cic.common.commonNativeAdapterData.CreateSymLinkCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ExecCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.FileCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.InvokeCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.LogCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.RebootCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.SymLinkCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.CopyCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.DeleteCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MkdirCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MoveCommonNativeData;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.PlatformOperationsProvider;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.utils.RebootRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/** The adapter's work, tested through it as the host runs it: sessions of install, update or uninstall pairs. */
public class CommonNativeInstallAdapterTest extends TestSupport {

	/**
	 * JUnit 4 makes a new test instance per test method, so each test gets its own adapter.
	 */
	private final CommonNativeInstallAdapter adapter = new CommonNativeInstallAdapter();

	/**
	 * runSession returns one status per part of the session. The second must be OK in every test
	 * here, and the first is the unit's result that the tests inspect.
	 */
	private IStatus session(boolean install, InstallableUnitPair pair) {
		IStatus[] statuses = InstallExample.runSession(adapter, context, new InstallableUnitPair[] { pair }, install);
		assertTrue(statuses[1].isOK());
		return statuses[0];
	}

	private IStatus install(IInstallableUnit unit) {
		return session(true, new InstallableUnitPair(null, unit));
	}

	private IStatus uninstall(IInstallableUnit unit) {
		return session(false, new InstallableUnitPair(unit, null));
	}

	/**
	 * Wraps the operations in a perform block set for INSTALL, in unit p 1.0.0.
	 */
	private static IInstallableUnit performUnit(ICommonNativeData... operations) {
		return unit("p", "1.0.0", new PerformCommonNativeData(operations, Phases.INSTALL));
	}

	/** The messages of the status and of all below it. */
	private static String messages(IStatus status) {
		// Error detail often sits in child statuses, so the walk is depth first with each message
		// on its own line.
		StringBuilder text = new StringBuilder(status.getMessage());
		for (IStatus child : status.getChildren()) {
			text.append('\n').append(messages(child));
		}
		return text.toString();
	}

	private File nativeStorage() {
		return context.getAdapterStorage("native");
	}

	@Test
	public void installZipBacksUpWhatItReplaces() throws Exception {
		write(new File(installDir, "a.txt"), "original");
		assertTrue(install(unit("u", "1.0.0", zipData("u", zip("a.txt=new", "bin/run.sh=run"), null, true))).isOK());
		assertEquals("new", tree(installDir).get("a.txt"));
		assertEquals("run", tree(installDir).get("bin/run.sh"));
		// In a fresh storage the first key gets folder 0, and the replaced a.txt is kept under its
		// originals folder.
		assertEquals("original", tree(nativeStorage()).get("backupDirs/0/originals/a.txt"));
	}

	@Test
	public void uninstallRemovesTheFilesAndRestoresTheOriginals() throws Exception {
		write(new File(installDir, "a.txt"), "original");
		TreeMap<String, String> before = tree(installDir);
		IInstallableUnit unit = unit("u", "1.0.0", zipData("u", zip("a.txt=new", "lib/x/b.jar=b"), null, true));
		assertTrue(install(unit).isOK());
		assertTrue(uninstall(unit).isOK());
		// Uninstall removes a.txt's new content and lib/x/b.jar, and it also removes backup folder
		// 0.
		assertEquals(before, tree(installDir));
		assertFalse(new File(nativeStorage(), "backupDirs/0").exists());
	}

	@Test
	public void updateReplacesTheOldZipByTheNew() throws Exception {
		IInstallableUnit v1 = unit("u", "1.0.0", zipData("u", zip("a.txt=1", "old.txt=o"), null, false));
		IInstallableUnit v2 = unit("u", "2.0.0", zipData("u", zip("a.txt=2", "new.txt=n"), null, false));
		assertTrue(install(v1).isOK());
		// An update pair removes files only v1 had, such as old.txt.
		assertTrue(session(true, new InstallableUnitPair(v1, v2)).isOK());
		TreeMap<String, String> tree = tree(installDir);
		assertEquals("2", tree.get("a.txt"));
		assertEquals("n", tree.get("new.txt"));
		assertFalse(tree.containsKey("old.txt"));
	}

	@Test
	public void failedUnitIsRolledBack() throws Exception {
		write(new File(installDir, "a.txt"), "original");
		TreeMap<String, String> before = tree(installDir);
		ZipCommonNativeData zip = zipData("u", zip("a.txt=new", "lib/b.jar=b"), null, true);
		// The exec of false exits nonzero, so the unit fails after the zip and c.txt were applied.
		// Both are undone, and a.txt gets its original content back.
		IStatus status = install(unit("u", "1.0.0", zip, new CreateFileNativeData("c.txt", "c", Phases.INSTALL),
				new PerformCommonNativeData(new ICommonNativeData[] { new ExecCommonNativeData("false") }, Phases.INSTALL)));
		assertTrue(status.matches(IStatus.ERROR));
		assertEquals(before, tree(installDir));
	}

	@Test
	public void notUndoableUnitRunsEveryStepAndKeepsWhatWasDone() throws Exception {
		context.setInstallableUnitTransactionUndoable(false);
		ICommonNativeData[] operations = { new ExecCommonNativeData("false"), new MkdirCommonNativeData("after") };
		IStatus status = install(unit("u", "1.0.0", zipData("u", zip("a.txt=a"), null, false), new PerformCommonNativeData(operations, Phases.INSTALL),
				new CreateFileNativeData("b.txt", "b", Phases.INSTALL)));
		assertTrue(status.matches(IStatus.ERROR));
		// The TreeMap keys are sorted, and "" is installDir itself. after and b.txt exist even
		// though exec failed first, so later steps still run.
		assertEquals("[, a.txt, after, b.txt]", tree(installDir).keySet().toString());
	}

	@Test
	public void backupMapIsKeptAcrossSessions() throws Exception {
		IInstallableUnit unit = unit("u", "1.0.0", zipData("u", zip("a.txt=a"), null, false));
		File storage = new File(nativeStorage(), "backupDirs.properties");
		assertTrue(install(unit).isOK());
		// The stored key joins u_1.0.0, the artifact text and the destination "." with semicolons.
		// Uninstall removes the entry.
		assertTrue(Files.readString(storage.toPath()).contains("d0=u_1.0.0;zip u 1.0.0;."));
		assertTrue(uninstall(unit).isOK());
		assertFalse(Files.readString(storage.toPath()).contains("d0="));
	}

	@Test
	public void execWritesTheSupplementaryLogAndItsErrorNamesIt() throws Exception {
		File logs = tmp.newFolder("logs");
		// cic.log.location sets the log root; exec output goes to a log under its native folder.
		System.setProperty("cic.log.location", logs.getPath());
		try {
			IStatus status = install(performUnit(new ExecCommonNativeData("sh", "-c", "echo out of ${installLocation}; exit 3")));
			String message = messages(status);
			assertTrue(message, message.contains("exit code 3; see the log "));
			// The path runs from just after "see the log " (12 characters) to the end of that
			// line. The log holds the shell's output with ${installLocation} already substituted.
			String log = message.substring(message.indexOf("see the log ") + 12).split("\n")[0];
			assertEquals("out of " + installDir + "\n", Files.readString(Path.of(log)));
			assertTrue(install(performUnit(new ExecCommonNativeData("true"))).isOK());
			// After a second, successful exec, logs/native still holds only one entry.
			assertEquals(1, new File(logs, "native").list().length);
		} finally {
			// The property is global, so it is cleared even on failure.
			System.clearProperty("cic.log.location");
		}
	}

	@Test
	public void invokeRunsACustomOperationFromAJar() throws Exception {
		// Op has an instance run(String[], PrintWriter) and writes to the path in args[0].
		File classes = compile(new String[] { "Op", "public class Op { public void run(String[] args, PrintWriter log) throws Exception { "
				+ "java.nio.file.Files.writeString(java.nio.file.Path.of(args[0]), \"invoked\"); } }" });
		new File(installDir, "lib").mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(installDir, "lib/op.jar")))) {
			jar.putNextEntry(new ZipEntry("Op.class"));
			jar.write(Files.readAllBytes(new File(classes, "Op.class").toPath()));
		}
		String[] args = { "${installLocation}/invoked.txt" };
		// The class path entry lib/op.jar is resolved against the install location.
		assertTrue(install(performUnit(new InvokeCommonNativeData("Op", new String[] { "lib/op.jar" }, args, 1))).isOK());
		assertEquals("invoked", Files.readString(new File(installDir, "invoked.txt").toPath()));

		IStatus missing = install(performUnit(new InvokeCommonNativeData("Op", new String[] { "lib/missing.jar" }, args, 1)));
		// The message names the missing entry by its path resolved in installDir.
		assertTrue(messages(missing).contains("Class path entry not found: " + new File(installDir, "lib/missing.jar")));
	}

	@Test
	public void chmod() throws Exception {
		write(new File(installDir, "bin/run.sh"), "run");
		assertTrue(install(performUnit(new ChmodCommonNativeData("700", false, new FileCommonNativeData("bin/run.sh")))).isOK());
		// Mode "700" in octal gives the owner rwx and no one else any rights.
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(installDir, "bin/run.sh").toPath())));
	}

	@Test
	public void createSymLink() throws Exception {
		assertTrue(install(performUnit(new CreateSymLinkCommonNativeData("link", "bin"))).isOK());
		// The link keeps the relative target "bin" exactly as given.
		assertEquals(Path.of("bin"), Files.readSymbolicLink(new File(installDir, "link").toPath()));
	}

	@Test
	public void rebootRequest() {
		assertTrue(install(performUnit(new RebootCommonNativeData())).isOK());
		assertTrue(RebootRequest.isSet());
	}

	@Test
	public void mkdirCopyMoveDelete() throws Exception {
		write(new File(installDir, "a.txt"), "a");
		write(new File(installDir, "b.txt"), "b");
		// Steps run in order: made is created, a.txt is copied into made because it is not a
		// rename, b.txt is renamed to made/b2.txt, and a.txt is deleted.
		assertTrue(install(performUnit(new MkdirCommonNativeData("made"), new CopyCommonNativeData("a.txt", "made", false),
				new MoveCommonNativeData("b.txt", "made/b2.txt", true), new DeleteCommonNativeData("a.txt", false))).isOK());
		TreeMap<String, String> tree = tree(installDir);
		assertEquals("[, made, made/a.txt, made/b2.txt]", tree.keySet().toString());
		assertEquals("b", tree.get("made/b2.txt"));
	}

	@Test
	public void symLinkElementMadeAtInstallRemovedAtUninstall() throws Exception {
		IInstallableUnit unit = unit("u", "1.0.0", new SymLinkCommonNativeData("current", "v1", Phases.INSTALL));
		assertTrue(install(unit).isOK());
		assertEquals(Path.of("v1"), Files.readSymbolicLink(new File(installDir, "current").toPath()));
		assertTrue(uninstall(unit).isOK());
		assertFalse(Files.isSymbolicLink(new File(installDir, "current").toPath()));
	}

	@Test
	public void logElement() {
		List<String> messages = new ArrayList<String>();
		// The handler captures level and message from the adapter's java.util.logging logger. It
		// is removed in finally so it does not outlive the test.
		java.util.logging.Logger jul = java.util.logging.Logger.getLogger(CommonNativeInstallAdapter.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getLevel() + " " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		jul.addHandler(handler);
		try {
			assertTrue(install(unit("u", "1.0.0", new LogCommonNativeData("into ${installLocation}", IStatus.WARNING, Phases.INSTALL))).isOK());
			// IStatus.WARNING appears as the WARNING level, and ${installLocation} is substituted
			// in the message.
			assertEquals(List.of("WARNING into " + installDir), messages);
		} finally {
			jul.removeHandler(handler);
		}
	}

	@Test
	public void agentLocationElement() throws Exception {
		IInstallableUnit unit = unit("u", "1.0.0", new AgentLocationCommonNativeData("etc/agent.location", Phases.INSTALL));
		assertTrue(install(unit).isOK());
		// The file holds exactly the agent location's path.
		assertEquals(context.getAgentLocation().getPath(), tree(installDir).get("etc/agent.location"));
		assertTrue(uninstall(unit).isOK());
		assertFalse(new File(installDir, "etc/agent.location").exists());
	}

	@Test
	public void createFileElement() throws Exception {
		IInstallableUnit unit = unit("u", "1.0.0", new CreateFileNativeData("${installLocation}/etc/app.conf", "port=1", Phases.INSTALL));
		assertTrue(install(unit).isOK());
		assertEquals("port=1", tree(installDir).get("etc/app.conf"));
		assertTrue(uninstall(unit).isOK());
		assertFalse(new File(installDir, "etc/app.conf").exists());
	}

	private static String run(String... command) throws Exception {
		// Only standard output is read, to its end, and then trimmed.
		Process process = new ProcessBuilder(command).start();
		return new String(process.getInputStream().readAllBytes()).trim();
	}

	@Test
	public void platformQueries() throws Exception {
		assertNotNull(PlatformOperationsProvider.getProvider());
		// Each expected value is computed from the host: root user id 0, and a machine name
		// containing 64. Every Windows query must be false.
		assertEquals("0".equals(run("id", "-u")), PlatformOperationsProvider.isAdministrator());
		assertEquals(run("uname", "-m").contains("64"), PlatformOperationsProvider.is64BitOs());
		assertFalse(PlatformOperationsProvider.isWindowsXP() || PlatformOperationsProvider.isWindowsVista() || PlatformOperationsProvider.isWindows7()
				|| PlatformOperationsProvider.isWindows2000AdvancedServer() || PlatformOperationsProvider.isWindows2000Professional()
				|| PlatformOperationsProvider.isWindows2003Server() || PlatformOperationsProvider.isWindows2008Server()
				|| PlatformOperationsProvider.isWindowsVistaOrSimilar());
	}

	@Test
	public void fileThatCantBeDeletedNowNorAfterRebootFailsTheInstall() throws Exception {
		write(new File(installDir, "x/held.txt"), "held");
		// x exists as a folder holding held.txt, while the zip holds a file x and lists x for
		// delayed delete.
		ZipCommonNativeData data = zipData("u", zip("x=file"), null, false);
		data.getDelayedDeleteFiles().add("x");
		IStatus status = install(unit("u", "1.0.0", data));
		assertTrue(messages(status), messages(status).contains("Cannot delete " + new File(installDir, "x") + ", not even after reboot"));
		// The failure leaves folder x and held.txt in place.
		assertEquals("held", tree(installDir).get("x/held.txt"));
	}
}
