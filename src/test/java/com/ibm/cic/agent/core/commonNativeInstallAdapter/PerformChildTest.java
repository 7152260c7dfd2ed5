/*
 * Performs perform-block children directly with InstallTransaction.NULL and a NullProgressMonitor,
 * inside an empty block set for INSTALL. Refusals come back as ERROR statuses instead of
 * exceptions, and each test checks the install folder's tree afterwards. The tests cover move and
 * copy rename and pattern rules, delete with remove-if-empty, phase gating, and symbolic links
 * over existing paths.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.agent.core.AbstractInstallOperation;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.agent.core.MkdirInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils.CopyInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils.DeleteInstallOperation;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils.MoveInstallOperation;
import com.ibm.cic.common.commonNativeAdapterData.CreateSymLinkCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.CopyCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.DeleteCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MkdirCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.fileUtils.MoveCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;

import java.io.File;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/** Perform children, performed as the adapter performs them: with InstallTransaction.NULL, in INSTALL. */
public class PerformChildTest extends TestSupport {

	/**
	 * The block lists no operations; it supplies the phase the children check.
	 */
	private final PerformCommonNativeData performData = new PerformCommonNativeData(new ICommonNativeData[0], Phases.INSTALL);
	private final IInstallableUnit unit = unit("u", "1.0.0");

	private IStatus perform(AbstractInstallOperation op) {
		return op.perform(InstallTransaction.NULL, new NullProgressMonitor());
	}

	private IStatus move(String src, String target, boolean rename) {
		// MoveCommonNativeData takes source, target and whether the move is a rename.
		return perform(new MoveInstallOperation(Phases.INSTALL, unit, context, new MoveCommonNativeData(src, target, rename), performData));
	}

	@Test
	public void renameOntoAnExistingTargetMovesNothing() throws Exception {
		write(new File(installDir, "a.txt"), "a");
		write(new File(installDir, "b.txt"), "b");
		TreeMap<String, String> before = tree(installDir);
		// A rename onto the existing b.txt fails, names b.txt, and changes nothing.
		IStatus status = move("a.txt", "b.txt", true);
		assertTrue(status.matches(IStatus.ERROR));
		assertTrue(status.getMessage().contains("b.txt"));
		assertEquals(before, tree(installDir));
	}

	@Test
	public void patternTargetOrRenamedPatternIsRefused() throws Exception {
		write(new File(installDir, "a.txt"), "a");
		// A pattern target is refused even without rename, and a pattern source is refused for a
		// rename. a.txt stays in place both times.
		assertTrue(move("a.txt", "out/*.txt", false).matches(IStatus.ERROR));
		assertTrue(move("*.txt", "c.txt", true).matches(IStatus.ERROR));
		assertTrue(new File(installDir, "a.txt").exists());
	}

	@Test
	public void patternIsMovedAndCopiedIntoAFolder() throws Exception {
		write(new File(installDir, "lib/a.jar"), "a");
		write(new File(installDir, "lib/b.jar"), "b");
		write(new File(installDir, "lib/c.txt"), "c");
		// The copy target uses ${installLocation} and copy is created. The move then takes a.jar
		// and b.jar from lib, so only c.txt is left there.
		assertTrue(perform(new CopyInstallOperation(Phases.INSTALL, unit, context, new CopyCommonNativeData("lib/*.jar", "${installLocation}/copy", false), performData)).isOK());
		assertTrue(move("lib/*.jar", "moved", false).isOK());

		TreeMap<String, String> tree = tree(installDir);
		assertEquals("a", tree.get("copy/a.jar"));
		assertEquals("b", tree.get("moved/b.jar"));
		assertFalse(tree.containsKey("lib/a.jar"));
		assertFalse(tree.containsKey("moved/c.txt"));
		assertEquals("c", tree.get("lib/c.txt"));
	}

	@Test
	public void deleteWithRemoveIfEmptyKeepsFoldersHoldingFiles() throws Exception {
		write(new File(installDir, "logs/old/a.log"), "a");
		new File(installDir, "logs/empty/sub").mkdirs();
		DeleteCommonNativeData data = new DeleteCommonNativeData("logs/*", true);
		assertTrue(perform(new DeleteInstallOperation(Phases.INSTALL, unit, context, data, performData)).isOK());
		assertTrue(new File(installDir, "logs/old/a.log").exists());
		assertFalse(new File(installDir, "logs/empty").exists());
	}

	@Test
	public void childDoesNothingInAPhaseItsBlockIsNotSetFor() throws Exception {
		MkdirCommonNativeData data = new MkdirCommonNativeData("made/here");
		// In CONFIGURE the child reports OK but does nothing, because its block is set for
		// INSTALL.
		assertTrue(perform(new MkdirInstallOperation(Phases.CONFIGURE, unit, context, data, performData)).isOK());
		assertFalse(new File(installDir, "made").exists());
		assertTrue(perform(new MkdirInstallOperation(Phases.INSTALL, unit, context, data, performData)).isOK());
		assertTrue(new File(installDir, "made/here").isDirectory());
	}

	@Test
	public void symLinkOverAFileOrAnotherLinkIsRefused() throws Exception {
		write(new File(installDir, "taken"), "file");
		CreateSymLinkCommonNativeData overFile = new CreateSymLinkCommonNativeData("taken", "elsewhere");
		// A link over a regular file is refused and the file is left as it was.
		assertTrue(perform(new CreateSymLinkInstallOperation(Phases.INSTALL, unit, context, overFile, performData)).matches(IStatus.ERROR));
		assertEquals("file", tree(installDir).get("taken"));

		CreateSymLinkCommonNativeData link = new CreateSymLinkCommonNativeData("link", "taken");
		assertTrue(perform(new CreateSymLinkInstallOperation(Phases.INSTALL, unit, context, link, performData)).isOK());
		assertEquals("file", tree(installDir).get("link"));
		// Repeating the same link to the same target succeeds, but pointing link at a different
		// target is refused.
		assertTrue(perform(new CreateSymLinkInstallOperation(Phases.INSTALL, unit, context, link, performData)).isOK());
		CreateSymLinkCommonNativeData other = new CreateSymLinkCommonNativeData("link", "other");
		assertTrue(perform(new CreateSymLinkInstallOperation(Phases.INSTALL, unit, context, other, performData)).matches(IStatus.ERROR));
	}
}
