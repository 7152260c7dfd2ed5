// Stand-in for the installer agent's common library (the host can't be had here): only the members this adapter calls.
// Its bind methods are Eclipse's.
package com.ibm.cic.common.core.utils;

public class NLS extends org.eclipse.osgi.util.NLS {
}
