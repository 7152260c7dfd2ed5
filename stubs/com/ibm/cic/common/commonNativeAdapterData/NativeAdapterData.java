// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
package com.ibm.cic.common.commonNativeAdapterData;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A unit's native adapter data: its elements in order; its artifacts are its zips, those in perform blocks too. */
public class NativeAdapterData implements IAdapterData {
	private final List data;

	public NativeAdapterData(ICommonNativeData... data) {
		this.data = Arrays.asList(data);
	}

	public List getData() {
		return data;
	}

	public Collection getArtifacts() {
		List artifacts = new ArrayList();
		for (Object element : data) {
			List operations = element instanceof PerformCommonNativeData
					? Arrays.asList(((PerformCommonNativeData) element).getOperations()) : List.of(element);
			for (Object operation : operations) {
				if (operation instanceof ZipCommonNativeData) {
					artifacts.add(((ZipCommonNativeData) operation).getArtifact());
				}
			}
		}
		return artifacts;
	}

	public int artifactIndexOf(IArtifact artifact) {
		return ((List) getArtifacts()).indexOf(artifact);
	}
}
