/*
 * Compiles six classes into a folder of their own and runs each through Invoke with arguments a
 * and b and the name custom-op. Each run method prints the current thread's name and its
 * arguments, so the output shows which signature was called and on which thread. Classes without a
 * usable run method, without a public constructor, or that throw must fail with a CoreException
 * whose message names the cause.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.commonNativeAdapterData.InvokeCommonNativeData;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Test;

/** Custom operations compiled into a class folder of their own, run through Invoke. */
public class InvokeTest extends TestSupport {

	/**
	 * Prints the thread name, a space, then the arguments joined by commas, such as "main a,b".
	 */
	private static final String LOG = "log.print(Thread.currentThread().getName() + \" \" + String.join(\",\", args));";

	private File classes;

	@Before
	public void compileOperations() throws Exception {
		String[][] sources = {
				{ "StaticFull", "public class StaticFull { public static void run(IInvokeContext c, String[] args, PrintWriter log, IProgressMonitor m) { "
						+ LOG + " log.print(\" \" + c.getProperty(\"installLocation\")); } }" },
				{ "NoContext", "public class NoContext { public void run(String[] args, PrintWriter log, IProgressMonitor m) { " + LOG + " } }" },
				{ "NoMonitor", "public class NoMonitor { public void run(IInvokeContext c, String[] args, PrintWriter log) { " + LOG + " } }" },
				{ "NoRun", "public class NoRun { public void start() { } }" },
				{ "NoDefaultConstructor", "public class NoDefaultConstructor { public NoDefaultConstructor(int i) { } public void run() { } }" },
				{ "Throws", "public class Throws { public static void run() { throw new IllegalStateException(\"boom\"); } }" } };
		classes = compile(sources);
	}

	private String invoke(String classname) throws CoreException {
		StringWriter out = new StringWriter();
		InvokeCommonNativeData data = new InvokeCommonNativeData(classname, new String[0], new String[0], 1);
		// The writer flushes on each println, and the output is read back after perform returns.
		new Invoke(data, new File[] { classes }).perform(context, new String[] { "a", "b" }, "custom-op", new PrintWriter(out, true),
				new NullProgressMonitor());
		return out.toString();
	}

	@Test
	public void eachRunMethodFormGetsItsArguments() throws Exception {
		String caller = Thread.currentThread().getName();
		// StaticFull also prints the install location it reads from the context.
		assertEquals(caller + " a,b " + installDir.getPath(), invoke("StaticFull"));
		assertEquals(caller + " a,b", invoke("NoContext"));
		// a run method without a monitor runs on a thread of its own
		assertEquals("custom-op a,b", invoke("NoMonitor"));
	}

	private void assertFails(String classname, String expected) {
		try {
			invoke(classname);
			fail(classname);
		} catch (CoreException e) {
			assertTrue(e.getStatus().getMessage(), e.getStatus().getMessage().contains(expected));
		}
	}

	@Test
	public void unusableClassesFailWithACoreException() {
		// No class Missing is compiled, so its name must appear in the message.
		assertFails("Missing", "Missing");
		assertFails("NoRun", "No appropriate run method");
		assertFails("NoDefaultConstructor", "No public constructor");
		assertFails("Throws", "boom");
	}
}
