// The example: it plays the installer agent (the host, which can't be had here) around the real adapter.
package com.ibm.cic.agent.core;

import com.ibm.cic.agent.core.commonNativeInstallAdapter.CommonNativeInstallAdapter;
import com.ibm.cic.common.commonNativeAdapterData.NativeAdapterData;
import com.ibm.cic.common.commonNativeAdapterData.ZipCommonNativeData;
import com.ibm.cic.common.core.model.Action;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.InstallableUnit;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.ArtifactKey;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.RebootRequest;
import com.ibm.cic.common.core.utils.Statuses;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * install|uninstall agentDataDir installDir zip...: each zip is a unit (its id the file's name, version
 * 1.0.0) unpacked into installDir, installed or uninstalled in one session.
 */
public class InstallExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 4 || !args[0].matches("install|uninstall")) { //$NON-NLS-1$
			System.err.println("usage: install|uninstall <agentDataDir> <installDir> <zip>..."); //$NON-NLS-1$
			System.exit(2);
		}
		boolean install = args[0].equals("install"); //$NON-NLS-1$
		Properties properties = new Properties();
		properties.setProperty("installLocation", new File(args[2]).getAbsolutePath()); //$NON-NLS-1$
		InstallContext context = new InstallContext(new File(args[1]), properties, new Profile(false), null);
		InstallableUnitPair[] pairs = new InstallableUnitPair[args.length - 3];
		for (int i = 0; i < pairs.length; i++) {
			File zip = new File(args[i + 3]);
			String id = zip.getName().replaceFirst("\\.zip$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			ZipCommonNativeData data = new ZipCommonNativeData(new ArtifactKey(id, Version.parseVersion("1.0.0"), Path.EMPTY), ".", false, Phases.INSTALL); //$NON-NLS-1$ //$NON-NLS-2$
			IInstallableUnit unit = new InstallableUnit(id, data.getArtifact().getKey().getVersion(), new NativeAdapterData(data));
			CacheManager.getDefaultInstance().addArtifact(data.getArtifact(), zip, null);
			if (!install) {
				context.getInstalledIUs().add(unit);
			}
			pairs[i] = install ? new InstallableUnitPair(null, unit) : new InstallableUnitPair(unit, null);
		}
		IStatus[] statuses = runSession(new CommonNativeInstallAdapter(), context, pairs, install);
		boolean failed = false;
		for (int i = 0; i < statuses.length; i++) {
			System.out.println((i < pairs.length ? args[i + 3] : "complete") + ": " + describe(statuses[i])); //$NON-NLS-1$ //$NON-NLS-2$
			failed |= statuses[i].matches(IStatus.ERROR | IStatus.CANCEL);
		}
		if (RebootRequest.isSet()) {
			System.out.println("A reboot is needed."); //$NON-NLS-1$
		}
		System.exit(failed ? 1 : 0);
	}

	/** OK, or the severity and the message of each status in the tree that has one. */
	private static String describe(IStatus status) {
		if (status.isOK()) {
			return "OK"; //$NON-NLS-1$
		}
		StringBuilder text = new StringBuilder(status.matches(IStatus.ERROR) ? "ERROR" : status.matches(IStatus.CANCEL) ? "CANCEL" : "WARNING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		appendMessages(status, text);
		return text.toString();
	}

	private static void appendMessages(IStatus status, StringBuilder text) {
		if (!status.getMessage().isEmpty()) {
			text.append("\n  ").append(status.getMessage()); //$NON-NLS-1$
		}
		for (IStatus child : status.getChildren()) {
			if (!child.isOK()) {
				appendMessages(child, text);
			}
		}
	}

	/**
	 * A session as the host runs it: pre-session; for each unit pair, its phase pairs (install:
	 * INSTALL then CONFIGURE; uninstall: UNCONFIGURE then UNINSTALL) in a transaction of its own, undone
	 * when the unit fails and it is undoable; complete; post-session. Returns each unit's status, then
	 * complete's.
	 */
	public static IStatus[] runSession(AbstractInstallAdaptor adaptor, InstallContext context, InstallableUnitPair[] pairs, boolean install) {
		IProgressMonitor monitor = new NullProgressMonitor();
		AgentJob[] jobs = { new AgentJob() };
		CicMultiStatus session = Statuses.ST.createMultiStatus();
		session.add(install ? adaptor.preInstallSession(jobs, monitor) : adaptor.preUninstallSession(jobs, monitor));
		int[][] phasePairs = install ? new int[][] { { Phases.INSTALL, Phases.UNINSTALL }, { Phases.CONFIGURE, Phases.UNCONFIGURE } }
				: new int[][] { { Phases.CONFIGURE, Phases.UNCONFIGURE }, { Phases.INSTALL, Phases.UNINSTALL } };
		IStatus[] statuses = new IStatus[pairs.length + 1];
		for (int i = 0; i < pairs.length; i++) {
			CicMultiStatus unitStatus = Statuses.ST.createMultiStatus();
			IInstallableUnit unit = pairs[i].isUninstall() ? pairs[i].getFrom() : pairs[i].getTo();
			context.setIUAction(unit, install ? Action.INSTALL : Action.UNINSTALL, install ? Action.INSTALL : Action.UNINSTALL);
			context.beginUnitTransaction();
			for (int p = 0; p < phasePairs.length && !unitStatus.isErrorOrCancel(); p++) {
				unitStatus.add(adaptor.perform(phasePairs[p][0], phasePairs[p][1], pairs[i], context, monitor));
			}
			if (unitStatus.isErrorOrCancel() && context.isInstallableUnitTransactionUndoable()) {
				unitStatus.add(context.undoUnitTransaction(monitor));
			} else {
				context.getInstalledIUs().remove(pairs[i].getFrom());
				if (pairs[i].getTo() != null) {
					context.getInstalledIUs().add(pairs[i].getTo());
				}
			}
			statuses[i] = unitStatus;
			session.add(unitStatus);
		}
		statuses[pairs.length] = adaptor.complete(context, monitor);
		session.add(statuses[pairs.length]);
		if (install) {
			adaptor.postInstallSession(jobs, session, monitor);
		} else {
			adaptor.postUninstallSession(jobs, session, monitor);
		}
		return statuses;
	}
}
