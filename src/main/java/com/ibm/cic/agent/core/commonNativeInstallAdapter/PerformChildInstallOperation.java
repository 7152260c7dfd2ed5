/*
 * Abstract install operation whose perform decision depends only on whether the given perform data
 * has this operation's phase set.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.common.commonNativeAdapterData.PerformCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;

public abstract class PerformChildInstallOperation extends ICommonNativeInstallOperation {

	private final PerformCommonNativeData performData;

	public PerformChildInstallOperation(int phase, IInstallableUnit iu, InstallContext context,
			PerformCommonNativeData performData) {
		super(phase, iu, context);
		this.performData = performData;
	}

	@Override
	protected boolean shouldPerform(InstallTransaction transaction) {
		// Returns false when the data lacks this phase; a null performData, which the constructor
		// accepts, makes this throw a NullPointerException.
		return performData.isPhaseSet(getPhase());
	}
}
