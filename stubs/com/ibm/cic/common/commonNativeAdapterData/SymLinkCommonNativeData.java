// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A symbolic link made in its phase and removed in that phase's undo phase. */
public class SymLinkCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String link;
	private final String target;

	public SymLinkCommonNativeData(String link, String target, int phase) {
		super(phase);
		this.link = link;
		this.target = target;
	}

	public String getLink() {
		return link;
	}

	public String getTarget() {
		return target;
	}
}
