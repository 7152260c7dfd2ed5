/*
 * Runs a CreateFileInstallOperation straight through context.performOperation, twice with the same
 * CONFIGURE data. Performed in INSTALL, it makes nothing, not even the etc parent folder.
 * Performed in CONFIGURE, it writes the file under installDir.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.cic.common.commonNativeAdapterData.CreateFileNativeData;
import com.ibm.cic.common.core.model.Phases;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ElementOperationTest extends TestSupport {

	@Test
	public void createFileActsOnlyInItsPhase() throws Exception {
		CreateFileNativeData file = new CreateFileNativeData("etc/app.conf", "port=1", Phases.CONFIGURE);
		context.performOperation(new CreateFileInstallOperation(Phases.INSTALL, unit("u", "1.0.0"), context, file), new NullProgressMonitor());
		assertFalse(new File(installDir, "etc").exists());
		context.performOperation(new CreateFileInstallOperation(Phases.CONFIGURE, unit("u", "1.0.0"), context, file), new NullProgressMonitor());
		assertEquals("port=1", Files.readString(new File(installDir, "etc/app.conf").toPath()));
	}
}
