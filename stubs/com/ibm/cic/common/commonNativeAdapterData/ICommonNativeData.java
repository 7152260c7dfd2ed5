// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

/** An element of the native adapter data. */
public interface ICommonNativeData {
}
