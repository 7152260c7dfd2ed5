package com.ibm.cic.agent.core.commonNativeInstallAdapter.fileUtils;

import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.PlatformUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Static file helpers over FileUtil. The progress monitor is passed on to the copy calls only; the
 * removal methods ignore it.
 */
public class FileUtils {
	
	/**
	 * <p>
	 * This methods copies the contents of the source file
	 * to a target destination file.
	 * </p>
	 * 
	 * <p>
	 * See also
	 * {@link com.ibm.cic.common.core.utils.FileUtil#copyFile(
	 * File, File, IProgressMonitor)}
	 * </p>
	 * 
	 * @param source <code>File</code> copy the contents of
	 * @param dest <code>File</code> the target copy destination
	 * @param monitor <code>IProgressMonitor</code>monitor
	 * the progress monitor
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyFile(File source, File dest, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		
		FileUtil.copyFile(source, dest, monitor);
	}
	
	
	/**
	 * <p>
	 * This method copies the contents of the source directory
	 * to a target destination.
	 * </p>
	 * 
	 * <p>
	 * See also
	 * {@link com.ibm.cic.common.core.utils.FileUtil#copyDir(
	 * File, File, IProgressMonitor)}
	 * </p>
	 * 
	 * @param source
	 * @param dest
	 * @param monitor
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyDir(File source, File dest, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		
		FileUtil.copyDir(source, dest, monitor);
	}
	
	/**
	 * <p>
	 * This method moves a source file from a source to a target
	 * destination.
	 * </p>
	 * 
	 * @param source
	 * @param dest
	 * @param monitor
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void moveFile(File source, File dest, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		
		// First try an atomic move, in case we move within the same volume
		boolean res = source.renameTo(dest);
		
		// If the file could not be moved, do a copy, then remove
		if (res == false) {
			// Fallback when renameTo fails, for example across volumes. Removal runs only after
			// the copy returns, so a failed copy leaves the source in place.
			copyFile(source, dest, monitor);
			removeFile(source, monitor);
		}
		return;
		
	}
	
	/**
	 * <p>
	 * This method moves a source directory from a source to a target
	 * destination.
	 * </p>
	 * 
	 * @param source
	 * @param dest
	 * @param monitor
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void moveDir(File source, File dest, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		
		// First try an atomic move, in case we move within the same volume
		boolean res = source.renameTo(dest);
		
		// If the directory could not be moved, do a recursive copy, then remove
		if (res == false) {
			copyDir(source, dest, monitor);

			FileUtil.rm_r(source, true);
		}
		return;
	}
	
	
	/**
	 * <p>
	 * This method removes a desired (source) <code>File</code> from
	 * a device.
	 * </p>
	 * 
	 * @param source <code>File</code> the file to be removed from / deleted from
	 * a device.
	 * @param monitor <code>IProgressMonitor</code> the current progress monitor
	 */
	public static void removeFile(File source, IProgressMonitor monitor) {
		
		FileUtil.rm(source);
	}
	
	/**
	 * <p>
	 * This method removes source / target <code>File</code>.
	 * </p>
	 * 
	 * <p>
	 * An additional parameter allows to indicate
	 * whether a directory shall only be removed if it is empty.
	 * </p>
	 * 
	 * @param source
	 * @param removeIfEmpty
	 * 			<code>boolean</code> indicate if a directory is only removed
	 * 			when it is empty.
	 * @param monitor 
	 * 			<code>IProgressMonitor</code> provide current progress monitor
	 */
	public static void remove(File source, boolean removeIfEmpty, IProgressMonitor monitor) {
		
		// The emptiness rule applies to real directories only. A file or symlink is removed
		// outright; symlinks must be excluded here because isDirEmpty reports false for them,
		// which would otherwise keep them forever.
		if (removeIfEmpty && !PlatformUtils.isSymlink(source) && !source.isFile()) {
			
			//Do not remove non-empty directories if only empty ones shall be removed
			boolean dirEmpty = isDirEmpty(source);
			if (!dirEmpty) {
				return;
			}
		} 
		// Reached for non-directories, for empty directories and when removeIfEmpty is false. A
		// directory holding only empty subdirectories counts as empty, so its whole subtree goes.
		FileUtil.rm_r(source, true);
		
	}
	
	/**
	 * Determines whether or not the specified directory is empty.
	 * If the specified <code>File</code> is a file or a symlink,
	 * "false" will be returned. A directory containing only empty
	 * directories counts as empty.
	 * 
	 * @param dir <code>File</code> directory to determine for emptiness
	 * 
	 * @return <code>boolean</code> status
	 */
	public static boolean isDirEmpty(File dir) {
		
		// A missing path counts as empty, so remove() with removeIfEmpty still calls rm_r on it.
		if (!dir.exists()) return true;
		
		if (!PlatformUtils.isSymlink(dir) && !dir.isFile()) {
			//the symlink check is important:
			//a symlink is never treated as empty, even if it points to an empty directory.
			
			if (dir.isDirectory()) { 
				
				File[] fileList = dir.listFiles();
				if (fileList == null) {
					// an unreadable directory can't be shown to be empty
					return false;
				}
				
				for (int i = 0; i < fileList.length; i++) {
					File currFile = fileList[i];
					
					// Any file or symlink anywhere below makes the whole tree non-empty. Example:
					// a/b/c with no files is empty; a/b/x.txt is not.
					boolean subCheck = isDirEmpty(currFile);
					if (! subCheck) {
						return false;
					}
				} 
				return true;
			}
			return true;
		} 
		return false;
	}
	
	/**
	 * Determines whether or not the specified path
	 * contains a pattern.
	 * 
	 * @param pattern <code>String</code> path to be matched against
	 * pattern.
	 * 
	 * @return <code>boolean</code> status if pattern or not
	 */
	public static boolean containsPattern(String pattern) {
		
		Path path = new Path(pattern);
		
		String lastSegment = path.lastSegment();
		
		if (lastSegment.indexOf('*') != -1 || lastSegment.indexOf('?') != -1) { 
			return true;
		}
		return false;
	}
	
	/**
	 * <p>
	 * Pattern matching method that takes a pattern (as 
	 * supported e.g. in the "ls" Unix command) and compares
	 * it against a string that might or might not contain
	 * the pattern.
	 * </p>
	 * 
	 * <p>
	 * The pattern supports "*" as a wildcard for an arbitrary 
	 * number of characters, as well as "?" as a wildcard
	 * for any single character.
	 * 
	 * @param pattern <code>String</code> the pattern to be matched against 
	 * 
	 * @param input <code>String</code> testString that is being 
	 * patterned for 
	 * 
	 * @return <code>boolean</code> status
	 * 
	 */
	public static boolean patternMatch(String pattern, String input) {
		
		//First, we escape "." and the other regex metacharacters except the wildcards "*" and "?"
		String pattern1 = pattern.replaceAll("([\\\\.\\[\\]{}()+^$|])", "\\\\$1");
		
		//Now, we can replace '?" with "."
		String pattern2 = pattern1.replaceAll("\\?", ".");
		
		//Finally, replace "*" with ".*"
		String pattern3 = pattern2.replaceAll("\\*", ".*");
		
		// The order above matters: '.' is escaped before '?' becomes '.', or the new dot would be
		// escaped too. The whole input must match, case-sensitively: "*.jar" becomes ".*\.jar",
		// matching "a.jar" but not "a.jar.bak".
		return Pattern.matches(pattern3, input);
	}
	
	/**
	 * <p>
	 * Method that returns a list of files that match a certain
	 * pattern (see complementary method
	 *  {@link #patternMatch(String, String)})
	 * </p>
	 * 
	 * 
	 * @param testString <code>String</code> the pattern to be matched against
	 * @return the list of elements (<code>File</code>)
	 * 
	 * @see #patternMatch(String, String)
	 */
	public static File[] getFileList(String testString) {
		
		// Without a wildcard the path is returned as is, even if it does not exist, so callers
		// must check existence.
		if (containsPattern(testString) == false) { 
			// we can simply return the single file
			return new File[] {new File(testString)};
		}
		
		File file = new File(testString);
		
		//the parent directory of the pattern (which can be the root, or the working directory for a bare name)
		File parentFile = file.getAbsoluteFile().getParentFile();
		
		String pattern = file.getName();
		
		// A missing parent directory, or a parent that is a file, yields an empty array rather
		// than an error.
		if (!parentFile.exists() || parentFile.isFile()) {
			
			return new File[] {};
		}
		else {
			File[] children = parentFile.listFiles();
			if (children == null) {
				// an unreadable parent directory lists nothing
				return new File[] {};
			}
		
			List list = new ArrayList();
			
			for (int i = 0; i < children.length; i++) {
				
				File currFile = children[i];
				String testName = currFile.getName();
				
				boolean match = patternMatch(pattern, testName);
				if (match) {
					list.add(currFile);
				}
			}
			return(File[])(list.toArray(new File[] {}));
		}
	}
	
}
