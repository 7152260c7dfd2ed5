// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: ask for a reboot. */
public class RebootCommonNativeData extends CommonAdapterData implements ICommonNativeData {
}
