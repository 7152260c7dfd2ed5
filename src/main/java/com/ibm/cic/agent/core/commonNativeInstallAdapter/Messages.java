/*
 * Holds the translatable message texts for the install adapter. When the class is first loaded,
 * the static block calls NLS.initializeMessages. That call fills each public static String field
 * from the bundle entry whose key matches the field name exactly. Callers read the fields directly
 * and fill their {0}-style placeholders with NLS.bind. Renaming a field without also renaming its
 * key leaves that field without its translated text.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Base name of the properties bundle. It must match the package path and file name of the
	 * messages properties file, or no field gets its text.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.agent.core.commonNativeInstallAdapter.messages"; //$NON-NLS-1$

	
	public static String BackupFiles_failedToDeleteDestination;
	public static String BackupFiles_restoring;
	public static String BackupFiles_warnAboutLeftoverDestinationFiles;
	
	public static String malformed_URL;
	public static String error_backing_up;
	/**
	 * ChmodInstallOperation binds this with three values: the operation name, the status code and
	 * the log file path.
	 */
	public static String error_executing;
	public static String missing_classpath;
	public static String missing_extension_point;
	public static String single_extension_expected;
	public static String single_extension_element_expected;
	public static String class_for_extension_point_does_not_implement;
	public static String failed_to_create_executable_extension;
	public static String backing_up;
	public static String TempUnzipUtil_errorAccessingUnpackedFilesAt;
	public static String TempUnzipUtil_errorRemovingIntermediateFiles;
	public static String TempUnzipUtil_errorUnzipping;
	public static String TempUnzipUtil_failedToCreateIntermediateUnpackDirectory;
	public static String unzipping;
	public static String failed_to_download_artifact;
	public static String restoring;
	public static String chmod_error_command_not_found;
	public static String create_sym_link_failed;
	public static String create_sym_link_failed_exist;
	public static String create_sym_link_failed_exist_different;
	public static String create_sym_link_failed_exist_file;
	public static String created_sym_link;
	public static String delete_sym_link_failed;
	public static String deleted_sym_link;
	public static String fileutils_pattern_not_allowed;
	public static String fileutils_file_exists;
	public static String fileutils_file_not_found;
	public static String fileutils_directory_not_found;
	/**
	 * Also serves as fallback text when a supplementary log writer has no file to report.
	 */
	public static String fileutils_file_not_found_general;
	public static String fileutils_io_error_general;
	public static String supplementary_log_close;
	public static String RecordFiles_Failed_To_Delete;
	public static String RecordFiles_Overwriting;
	public static String RecordFiles_Deleting_Files_From;
	public static String ZipInstallOperation_artifactInconsistent;
	public static String ZipInstallOperation_Error_Extracting;
	public static String ZipInstallOperation_Error_File_Exists;
	public static String ZipInstallOperation_movingUnpackedFilesTo;
	/**
	 * DelayedProcessing binds this with the absolute path of a destination that could not be
	 * deleted and could not be scheduled for deletion after reboot.
	 */
	public static String cant_delete_file;
	/**
	 * Given the destination file when no temporary file can be created to stage its replacement
	 * for after reboot.
	 */
	public static String cant_create_tmp_file_for_afterRebootInstall;
	public static String cant_delete_file_afterReboot;
	/**
	 * Bound with the temporary source path and the final destination path when a move after reboot
	 * cannot be scheduled.
	 */
	public static String cant_move_file_afterReboot;
	public static String DelayedProcessing_listingUnpackedFilesFailed;
	public static String DelayedProcessing_movingUnpackedFileFailed;
	/**
	 * Given the source, the destination and the total number of attempts once the retry time limit
	 * has passed.
	 */
	public static String DelayedProcessing_movingUnpackedFileFailedAfterRetries;
	/**
	 * Given the source, the destination and the retry timeout in seconds. It is logged as a
	 * warning after the first failed attempt.
	 */
	public static String DelayedProcessing_movingUnpackedFileNeedsRetry;
	/**
	 * Given the source, the destination and the number of retries, which is one less than the
	 * number of attempts.
	 */
	public static String DelayedProcessing_movingUnpackedFileSucceededAfterRetries;

	public static String Invoke_Unable_To_Find_Custom_Install_Operation;
	public static String Invoke_No_Appropriate_Method_Found_In_Class;
	public static String Invoke_No_Zero_Parameter_Constructor_Found;
	public static String Invoke_Unexpected_Exception_Creating_Instance;
	public static String Invoke_workspaceBundleVersionMismatch;
	public static String Invoke_classNotFoundInWorkspaceBundle;
	
	public static String InvokeApplication_Missing_Required_Argument;
	public static String InvokeApplication_Missing_Required_Log_Directory;
	public static String InvokeApplication_Not_A_Directory;
	public static String InvokeApplication_Unexpected_Exception;
	public static String InvokeApplication_Usage;

	public static String ICommonNativeInstallAdapter_Failed_To_Create_LogWriter;
	
	static {
		// initialize resource bundles
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
