// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.IInstallableUnit;

public class IdentityUtil {

	public static String getQualifiedVersionedId(IInstallableUnit unit) {
		return unit.getIdentity().getId() + '_' + unit.getVersion();
	}
}
