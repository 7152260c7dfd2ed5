// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;

/** A perform child: make a symbolic link. */
public class CreateSymLinkCommonNativeData extends CommonAdapterData implements ICommonNativeData {
	private final String link;
	private final String target;

	public CreateSymLinkCommonNativeData(String link, String target) {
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
