/*
 * Loads a custom operation class from a list of classpath files and calls its public "run" method
 * by reflection. perform builds a URLClassLoader over the files, but first tries a running OSGi
 * bundle whose manifest matches a classpath entry and whose install location is a project
 * directory, falling back to the loader. It picks a run signature, fills its arguments from
 * context, args, writer and monitor, and either calls it directly or hands it to a
 * CustomOperationThread when no monitor is passed. Failures captured by InvokeRunnable are
 * rethrown as CoreException afterwards, and the loader is closed once created.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.common.commonNativeAdapterData.InvokeCommonNativeData;
import com.ibm.cic.common.core.utils.PlatformUtils;
import com.ibm.cic.common.core.utils.VersionUtil;
import com.ibm.cic.common.logging.ExceptionUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Invokes a custom operation
 */
class Invoke {
	
	/**
	 * Supplies the class name to load and the approximate time used for progress when the
	 * operation takes no monitor.
	 */
	private final InvokeCommonNativeData data;
	/**
	 * Entries may be directories or jar files; each becomes a loader URL and is also checked for a
	 * bundle manifest.
	 */
	private final File[] classpath;
	
	private static final String RUN_METHOD_NAME = "run"; //$NON-NLS-1$
	// note: the methods are searched in the order of the parameters
	private static final Class [] RUN_METHOD_PARAM_TYPES = 
		new Class [] { IInvokeContext.class, String[].class, PrintWriter.class, IProgressMonitor.class };

	public Invoke(InvokeCommonNativeData data, File[] classpath) {
		this.data = data;
		this.classpath = classpath; 
	}
	
	public void perform(IInvokeContext context, String[] args,
			String description, PrintWriter printWriter, IProgressMonitor monitor) throws CoreException {

		// Created before the try so the finally block can close it; a malformed entry throws from
		// getClasspathUrls before any loader exists.
		URLClassLoader loader = getUrlClassLoader(getClasspathUrls());
		
		Class cls = null;
		try {
			cls = loadCustomOperationClass(loader);
		
			Method runMethod = getRunMethod(cls);
		
			// A static run method needs no instance, so a missing public no-argument constructor
			// only fails for instance methods.
			Object instance = Modifier.isStatic(runMethod.getModifiers()) ? null : 
				createCustomOperationInstance(cls);
		
			Object[] paramValues = getParamValues(runMethod, context, args, printWriter, monitor);
		
			InvokeRunnable runnable = new InvokeRunnable(runMethod, instance, paramValues);
		
			// Without a monitor argument the operation cannot report progress itself, so the
			// description and approximate time drive progress on a separate thread.
			if (!isProgressMonitorPassed(paramValues)) {
			
				// the operation takes no monitor, so progress is reported by a separate thread
				CustomOperationThread opThread = new CustomOperationThread(description, this.data.getApproximateTime(), runnable);
				opThread.runCustomOperationThread(monitor);
			} else {
				runnable.run();
			}
		
			// Exceptions from the operation are stored inside the runnable rather than propagated,
			// so they only surface here.
			runnable.check();
		
		} finally {
			// the loader's jar files are released whether the operation ran or failed
			try {
				loader.close();
			} catch (IOException e) {
				// cls is still null here when loading failed before it was assigned.
				throw Util.coreException(e, Messages.Invoke_Unexpected_Exception_Creating_Instance, cls);
			}
		}
	}

	@Override
	public String toString() {
		return this.data.toString();
	}

	/**
	 * Decides from the argument count: length 4 always ends with the monitor, and length 3 is
	 * either context, args, writer or args, writer, monitor. Example: run(String[], PrintWriter,
	 * IProgressMonitor) gives true, while run(IInvokeContext, String[], PrintWriter) gives false;
	 * a null monitor also gives false.
	 */
	private boolean isProgressMonitorPassed(Object[] paramValues) {
		if (paramValues.length < 3)
			return false;
		if (paramValues.length == 3)
			return paramValues[2] instanceof IProgressMonitor;
		return true; 
	}
	
	/**
	 * Copies a contiguous slice of the four candidate values, starting at the context only when
	 * the first parameter type is IInvokeContext. Example: run(String[], PrintWriter) has length 2
	 * and srcPos 1, giving {args, printWriter}; run() copies nothing.
	 */
	private Object[] getParamValues(Method runMethod, IInvokeContext context, String[] args, Writer printWriter,
			IProgressMonitor monitor) {
		Class[] paramTypes = runMethod.getParameterTypes();
		Object[] possibleParamValues = new Object [] { context, args, printWriter, monitor };
		int length = paramTypes.length;
		Object[] paramValues = new Object[length];
		int srcPos = 1;
		if (paramTypes.length > 0 && paramTypes[0].equals(IInvokeContext.class))
			srcPos = 0; 
		System.arraycopy(possibleParamValues, srcPos, paramValues, 0, length);
		return paramValues;
	}


	/**
	 * The parent is the loader of this code's classes, so the operation can see the agent API
	 * types; under a security manager the loader is created inside doPrivileged.
	 */
	private URLClassLoader getUrlClassLoader(final URL[] urls) {
		if (System.getSecurityManager() == null)
			return new URLClassLoader(urls, getClass()
				.getClassLoader());
		return AccessController.doPrivileged(new PrivilegedAction<URLClassLoader>() {
			public URLClassLoader run() {
				return new URLClassLoader(urls, getClass().getClassLoader());
			}
		});
	}

	/**
	 * A matching workspace bundle takes precedence; the URL loader is only the fallback, and a
	 * class missing there becomes a CoreException.
	 */
	private Class loadCustomOperationClass(URLClassLoader loader) throws CoreException {
		
		Class cls = loadCustomOperationClassFromBundle();
		
		if (cls != null)
			return cls;
		
		String classname = data.getClassname();
		try {
			return loader.loadClass(classname);
		} catch (ClassNotFoundException e) {
			throw Util.coreException(e, Messages.Invoke_Unable_To_Find_Custom_Install_Operation, classname);
		}
	}

	/**
	 * One URL per entry in the same order, which sets the loader's search order.
	 */
	private URL[] getClasspathUrls() throws CoreException {
		URL[] result = new URL[classpath.length];
		for (int i = 0; i < classpath.length; i++) {
			File file = classpath[i];
			try {
				result[i] = file.toURI().toURL();
			} catch (MalformedURLException e) {
				throw Util.coreException(e, Messages.malformed_URL, file.getPath());
			}
		}
		return result;
	}

	/**
	 * The first entry that yields a class wins; null means no entry matched.
	 */
	private Class loadCustomOperationClassFromBundle() {
		for (File location : classpath) {
			Class cls = loadCustomOperationClassFromBundle(location);
			if (cls != null)
				return cls;
		}
		return null;
	}

	/**
	 * Each check that fails returns null so the caller falls back to the URL loader. The bundle is
	 * used only when its install location is a directory holding both .project and .classpath and
	 * its running version matches the entry's manifest.
	 */
	private Class loadCustomOperationClassFromBundle(File location)  {
		Manifest manifest = getManifest(location);
		if (manifest == null)
			return null;
		
		Attributes attributes = manifest.getMainAttributes();
		
		String bundleName = getBundleName(attributes);
		if (bundleName == null)
			return null;
		
		Version bundleVersion = getBundleVersion(attributes);
		if (bundleVersion == null)
			return null;
		
		Bundle bundle = Platform.getBundle(bundleName);
		if (bundle == null)
			return null;
		
		File bundleProjectLocation = getBundleProjectLocation(bundle);
		if (bundleProjectLocation == null)
			return null;
		
		Version loadedBundleVersion = bundle.getVersion();
		if (!versionsMatch(loadedBundleVersion, bundleVersion)) {
			Logger.getGlobalLogger().warning(Messages.Invoke_workspaceBundleVersionMismatch,
					new Object[] { bundleProjectLocation, loadedBundleVersion, bundleVersion});
			return null;
		}
		
		String classname = data.getClassname();
		try {
			return bundle.loadClass(classname);
		} catch (ClassNotFoundException e) {
			Logger.getGlobalLogger().warning(Messages.Invoke_classNotFoundInWorkspaceBundle, new Object [] { bundleProjectLocation, classname } );
			return null;
		}
	}

	private String getBundleName(Attributes attributes) {
		return attributes.getValue("Bundle-SymbolicName"); //$NON-NLS-1$
	}

	/**
	 * A missing or unparsable Bundle-Version counts as absent; the parse error is logged.
	 */
	private Version getBundleVersion(Attributes attributes) {
		String bundleVersionValue = attributes.getValue("Bundle-Version"); //$NON-NLS-1$
		if (bundleVersionValue == null)
			return null;
		Version bundleVersion;
		
		try {
			bundleVersion = new Version(bundleVersionValue);
		} catch (IllegalArgumentException e) {
			Logger.getGlobalLogger().error(e);
			bundleVersion = null;
		}
		return bundleVersion;
	}

	private File getBundleProjectLocation(Bundle bundle) {
		File bundleLocation = new File(PlatformUtils.getInstallLocation(bundle));
		if( !bundleLocation.isDirectory())
			return null;
		// check it is a project
		File projectFile = new File(bundleLocation, ".project"); //$NON-NLS-1$
		if (!projectFile.isFile())
			return null;
		File classpathFile = new File(bundleLocation, ".classpath"); //$NON-NLS-1$
		if (!classpathFile.isFile())
			return null;
		return bundleLocation;
	}

	/**
	 * A running bundle whose qualifier is literally "qualifier" is compared through
	 * VersionUtil.compareToIgnoreQualifier, zero counting as a match. Otherwise Version.equals
	 * compares every part, so a running 1.2.0.abc and a manifest 1.2.0.xyz do not match.
	 */
	private boolean versionsMatch(Version loadedBundleVersion, Version bundleVersion) {
		if ("qualifier".equals(loadedBundleVersion.getQualifier())) { //$NON-NLS-1$
			if (VersionUtil.compareToIgnoreQualifier(loadedBundleVersion, bundleVersion) == 0)
				return true;
			else
				return false;
		}
		return loadedBundleVersion.equals(bundleVersion);
	}

	/**
	 * A path that is neither a directory nor a file, such as a missing one, has no manifest.
	 */
	private Manifest getManifest(File location) {
		if (location.isDirectory()) {
			return getDirManifest(location);
		} else if (location.isFile()) {
			return getJarManifest(location);
		} 
		return null;
	}

	/**
	 * Reads META-INF/MANIFEST.MF under the directory; an unreadable manifest yields null, and the
	 * stream is closed either way.
	 */
	private Manifest getDirManifest(File location) {
		File manifestFile = new File(location, "META-INF/MANIFEST.MF"); //$NON-NLS-1$
		if( !manifestFile.isFile())
			return null;
		InputStream stream;
		try {
			stream = new FileInputStream(manifestFile);
		} catch (FileNotFoundException e) {
			// shouldn't happen as we have already checked it
			Logger.getGlobalLogger().error(e);
			return null;
		}
		try {
			return new Manifest(stream);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				ExceptionUtil.debugLogToReview(e);
			}
		}
	}

	/**
	 * Scans entries in order and matches the manifest name ignoring case; the Manifest reads the
	 * entry's data straight from the zip stream. Closing the zip stream also closes the file
	 * stream beneath it.
	 */
	private Manifest getJarManifest(File location) {
		InputStream stream;
		try {
			stream = new FileInputStream(location);
		} catch (FileNotFoundException e) {
			// shouldn't happen since we have already checked
			Logger.getGlobalLogger().error(e);
			return null;
		}
		ZipInputStream zipStream = null;
		try {
			
			zipStream = new ZipInputStream(stream);
			for (;;) {
				ZipEntry zipEntry = zipStream.getNextEntry();
				if (zipEntry == null)
					break;
				if (zipEntry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))  //$NON-NLS-1$
					return new Manifest(zipStream);
			}
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (IOException e1) {
					Logger.getGlobalLogger().error(e1);
				}
			}
		}
	}

	/**
	 * Tries the longest run of parameter types from startIndex first, dropping one from the end
	 * each time down to none. Example with startIndex 1: (String[], PrintWriter,
	 * IProgressMonitor), then (String[], PrintWriter), then (String[]), then ().
	 */
	private Method getRunMethod(Class[] possibleParamTypes, int startIndex, Class cls) {
		int nParams = possibleParamTypes.length - startIndex;
		while (nParams >= 0) {
			Class[] paramTypes = new Class[nParams];
			System.arraycopy(possibleParamTypes, startIndex, paramTypes, 0, nParams);
			try {
				return cls.getMethod(RUN_METHOD_NAME, paramTypes);
			} catch (NoSuchMethodException e) {
				// keep trying with smaller number of parameters 
			}
			nParams -= 1;
		}
		return null;
	}

	/**
	 * Finds the public method named "run", which may be static or non-static.
	 * Its parameters are a leading part of the following list, in this order,
	 * optionally without the context:
	 * <dl>
	 *  <dt>IInvokeContext context</dt>
	 *  <dt>String [] args</dt>
	 *  <dt>PrintWriter log</dt>
	 *  <dt>IProgressMonitor monitor</dt>
	 * </dl>
	 * A method without parameters is accepted as well.
	 */
	private Method getRunMethod(Class cls)
			throws CoreException {
		// The first pass also ends at zero parameters, so a class with both run() and
		// run(String[]) gets run(), and one with both run(IInvokeContext) and run(String[],
		// PrintWriter, IProgressMonitor) gets run(IInvokeContext).
		Method runMethod = getRunMethod(RUN_METHOD_PARAM_TYPES, 0, cls);
		if (runMethod == null) {
			// check for variants that omit the context
			runMethod = getRunMethod(RUN_METHOD_PARAM_TYPES, 1, cls);
			if (runMethod == null)
				throw Util.coreException(Messages.Invoke_No_Appropriate_Method_Found_In_Class, RUN_METHOD_NAME, cls);
		}
		return runMethod;
	}

	/**
	 * getConstructor finds only a public no-argument constructor; any other failure, including one
	 * thrown by the constructor, is wrapped.
	 */
	private Object createCustomOperationInstance(Class cls) throws CoreException {
		// instantiate an instance of the operation
		try {
			Constructor ctor = cls.getConstructor();
			return ctor.newInstance();
		} catch (NoSuchMethodException nsme) {
			throw Util.coreException(Messages.Invoke_No_Zero_Parameter_Constructor_Found, cls);
		} catch (Throwable e) {
			throw Util.coreException(e,	Messages.Invoke_Unexpected_Exception_Creating_Instance, cls);
		}
	}

	/**
	 * Holds the call and its outcome, so it can run on another thread while check reports the
	 * failure on the caller's side.
	 */
	private static class InvokeRunnable implements Runnable {
		private final Method runMethod;
		private final Object instance;
		private final Object[] paramValues;
		/**
		 * Set by run when the call fails; check reads it.
		 */
		private Throwable exception;
		
		public InvokeRunnable(Method runMethod, Object instance,
				Object[] paramValues) {
			this.runMethod = runMethod;
			this.instance = instance;
			this.paramValues = paramValues;
		}
		
		@Override
		public String toString() {
			return "invoke: " + this.runMethod.getDeclaringClass().getName(); //$NON-NLS-1$
		}
		
		public void run() {
			try {
				runMethod.invoke(instance, paramValues);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so the operation's own exception is the one
				// reported.
				exception = e.getCause();
			} catch (Throwable e) {
				exception = e;
			}
		}
		
		/**
		 * A CoreException from the operation passes through unchanged; any other failure is
		 * wrapped with an empty message.
		 */
		public void check() throws CoreException {
			if (exception != null) {
				if (exception instanceof CoreException)
					throw ((CoreException) exception);
				throw Util.coreException(exception, ""); //$NON-NLS-1$ 
			}
		}
	}
	
}
