/*
 * Sets up adapter tests: before each test a fresh temporary install folder and agent data folder,
 * with a root InstallContext whose installLocation property points at the install folder. The
 * helpers build zips from entry strings, register a zip as the cached artifact of new zip data,
 * compile small Java sources against the agent API, and build units from that data. tree snapshots
 * a folder as a sorted map, so a test can compare the folder before and after an operation with
 * one assertEquals. The TemporaryFolder rule is set up before createContext runs, so the helpers
 * can use tmp at any point in a test.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.CacheManager;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.common.commonNativeAdapterData.ICommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.NativeAdapterData;
import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.InstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.ArtifactKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;

/** An install folder, an agent data folder and a context over them; units with zips in the cache. */
public abstract class TestSupport {
	/**
	 * JUnit gives each test a new temporary folder and deletes it afterwards, so zips, install
	 * trees and compiled classes don't carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File installDir;
	protected InstallContext context;

	@Before
	public void createContext() throws IOException {
		installDir = tmp.newFolder("install");
		Properties properties = new Properties();
		properties.setProperty("installLocation", installDir.getPath());
		// A null parent makes this the root context, and the agent folder is where adapters get
		// their storage.
		context = new InstallContext(tmp.newFolder("agent"), properties, new Profile(false), null);
	}

	/** A zip of the entries: "name=content" for a file, "name/" for a folder. */
	protected File zip(String... entries) throws IOException {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				// The limit of 2 keeps any later "=" in the content: "a=b=c" gives name "a" and
				// content "b=c", while "lib/" gives a single element and an empty entry.
				String[] nameAndContent = entry.split("=", 2);
				out.putNextEntry(new ZipEntry(nameAndContent[0]));
				if (nameAndContent.length > 1) {
					// getBytes uses the platform default charset.
					out.write(nameAndContent[1].getBytes());
				}
			}
		}
		return zip;
	}

	/** Zip data for the zip, unpacked into installLocation in INSTALL, put in the cache with its digest (null: its own). */
	protected ZipCommonNativeData zipData(String id, File zip, String md5, boolean overwrite) throws IOException {
		ZipCommonNativeData data = new ZipCommonNativeData(new ArtifactKey(id, new Version(1, 0, 0), Path.EMPTY), ".", overwrite, Phases.INSTALL);
		// A digest passed in is stored as given, so a wrong one such as "00" lets a test make the
		// later read fail its check.
		CacheManager.getDefaultInstance().addArtifact(data.getArtifact(), zip, md5);
		return data;
	}

	/** Compiles {simple class name, source} pairs (imports of IInvokeContext, PrintWriter and IProgressMonitor given) into a new folder. */
	protected File compile(String[]... sources) throws Exception {
		File classes = tmp.newFolder();
		// The classpath is the folders or jars that hold IInvokeContext and IProgressMonitor, so
		// the sources compile against the same API the tests load; List.of is immutable, hence the
		// ArrayList copy that the files are appended to.
		List<String> args = new ArrayList<String>(List.of("-d", classes.getPath(), "-cp", location(IInvokeContext.class) + File.pathSeparator + location(IProgressMonitor.class)));
		for (String[] source : sources) {
			// The file is named after the class so that javac accepts a public top-level class in
			// it.
			File file = new File(tmp.newFolder(), source[0] + ".java");
			Files.writeString(file.toPath(), "import com.ibm.cic.agent.core.api.IInvokeContext; import java.io.PrintWriter; "
					+ "import org.eclipse.core.runtime.IProgressMonitor; " + source[1]);
			args.add(file.getPath());
		}
		// run returns 0 only on success; with null streams the diagnostics go to the standard
		// streams, and a compile error fails the test here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		return classes;
	}

	private static String location(Class<?> cls) throws Exception {
		// Going through toURI turns escapes such as %20 in the code source URL into a real file
		// path.
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	protected static IInstallableUnit unit(String id, String version, ICommonNativeData... data) {
		return new InstallableUnit(id, new Version(version), new NativeAdapterData(data));
	}

	protected static void write(File file, String content) throws IOException {
		// mkdirs lets tests write nested paths such as lib/a/foreign.txt in one call.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	/** Each file and folder below the folder, with each file's content. */
	protected static TreeMap<String, String> tree(File dir) throws IOException {
		TreeMap<String, String> tree = new TreeMap<String, String>();
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			// The cast to Iterable allows a for-each over the Stream, and try-with-resources
			// closes the directory handles that Files.walk holds open.
			for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths::iterator) {
				// Folders map to "/", so empty folders count in comparisons; the root itself
				// appears as "" (relativize of a path to itself). TreeMap equality ignores the
				// order of the walk.
				tree.put(dir.toPath().relativize(path).toString(), Files.isRegularFile(path) ? Files.readString(path) : "/");
			}
		}
		return tree;
	}
}
