/*
 * Checks that FileUtils recognises wildcard patterns, matches them against whole names, and
 * expands a pattern in the last path segment into the matching files of that folder.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void patternsMatchWholeNames() {
		assertTrue(FileUtils.containsPattern("/a/*.jar"));
		assertTrue(FileUtils.containsPattern("/a/b?.txt"));
		// As asserted here, a wildcard in a folder segment does not count as a pattern; only one
		// in the last name does.
		assertFalse(FileUtils.containsPattern("/a*/b.txt"));
		assertTrue(FileUtils.patternMatch("*.jar", "a.jar"));
		// The match covers the whole name: "a.jar.bak" has text after ".jar", and "ajar" lacks the
		// dot.
		assertFalse(FileUtils.patternMatch("*.jar", "a.jar.bak"));
		assertFalse(FileUtils.patternMatch("*.jar", "ajar"));
		assertTrue(FileUtils.patternMatch("b?.txt", "b1.txt"));
		// "?" stands for exactly one character, and "b12.txt" has two there.
		assertFalse(FileUtils.patternMatch("b?.txt", "b12.txt"));
	}

	@Test
	public void fileListExpandsAPatternInItsFolder() throws Exception {
		File dir = tmp.newFolder("lib");
		new File(dir, "a.jar").createNewFile();
		new File(dir, "b.jar").createNewFile();
		new File(dir, "c.txt").createNewFile();
		File[] jars = FileUtils.getFileList(new File(dir, "*.jar").getPath());
		// Sorted because File listings come in no fixed order.
		Arrays.sort(jars);
		assertArrayEquals(new File[] { new File(dir, "a.jar"), new File(dir, "b.jar") }, jars);
		File missing = new File(dir, "missing.txt");
		// A name without a wildcard comes back as given, even when the file does not exist.
		assertArrayEquals(new File[] { missing }, FileUtils.getFileList(missing.getPath()));
		// A pattern in a missing folder gives an empty array, not null.
		assertEquals(0, FileUtils.getFileList(new File(dir, "none/*.jar").getPath()).length);
		// a bare pattern is looked for in the working directory
		assertArrayEquals(new File[] { new File("pom.xml").getAbsoluteFile() }, FileUtils.getFileList("pom.x?l"));
	}
}
