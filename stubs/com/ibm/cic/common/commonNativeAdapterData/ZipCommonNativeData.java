// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

import java.util.HashSet;

/**
 * A zip artifact unpacked into its destination in its phase (INSTALL unless another is named) and
 * removed in that phase's undo phase. getDelayedDeleteFiles holds the entry names whose removal may
 * wait for a reboot.
 */
public class ZipCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final ZipArtifact artifact;
	private final String destination;
	private final boolean overwrite;
	private final int phase;
	private final HashSet delayedDeleteFiles = new HashSet();

	public ZipCommonNativeData(IArtifactKey key, String destination, boolean overwrite, int phase) {
		super(phase);
		this.artifact = new ZipArtifact(this, key);
		this.destination = destination;
		this.overwrite = overwrite;
		this.phase = phase;
	}

	public ZipArtifact getArtifact() {
		return artifact;
	}

	public String getDestination() {
		return destination;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public HashSet getDelayedDeleteFiles() {
		return delayedDeleteFiles;
	}

	public boolean canInstallArtifact(int currentPhase) {
		return isPhaseSet(currentPhase);
	}

	public boolean canUninstallArtifact(int currentPhase) {
		return isPhaseSet(Phases.getUndoPhase(currentPhase));
	}

	/** Whether the artifact is in place while the phase runs. */
	public boolean shouldBeInstalled(int currentPhase) {
		return Phases.isInstallationPhase(currentPhase) ? currentPhase >= phase : currentPhase <= Phases.getUndoPhase(phase);
	}

	public boolean isFirstUninstallPhase(int currentPhase) {
		return currentPhase == Phases.UNCONFIGURE;
	}

	public boolean isLastInstallPhase(int currentPhase) {
		return currentPhase == Phases.CONFIGURE;
	}
}
