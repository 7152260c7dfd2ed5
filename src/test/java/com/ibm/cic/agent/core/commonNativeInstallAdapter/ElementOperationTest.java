package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.commonNativeAdapterData.CreateFileNativeData;
import com.ibm.cic.common.commonNativeAdapterData.LogCommonNativeData;
import com.ibm.cic.common.commonNativeAdapterData.SymLinkCommonNativeData;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Phases;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ElementOperationTest extends TestSupport {

	private final IInstallableUnit unit = unit("u", "1.0.0");

	private void perform(ICommonNativeInstallOperation op) throws Exception {
		context.performOperation(op, new NullProgressMonitor());
	}

	@Test
	public void symLinkActsOnlyInItsPhaseAndGoesAtUninstall() throws Exception {
		File link = new File(installDir, "current");
		SymLinkCommonNativeData data = new SymLinkCommonNativeData("current", "${installLocation}/v1", Phases.CONFIGURE);
		perform(new SymLinkInstallOperation(Phases.INSTALL, unit, context, data, true));
		assertFalse(Files.isSymbolicLink(link.toPath()));
		perform(new SymLinkInstallOperation(Phases.CONFIGURE, unit, context, data, true));
		assertEquals(new File(installDir, "v1").toPath(), Files.readSymbolicLink(link.toPath()));
		perform(new SymLinkInstallOperation(Phases.UNINSTALL, unit, context, data, false));
		assertTrue(Files.isSymbolicLink(link.toPath()));
		perform(new SymLinkInstallOperation(Phases.UNCONFIGURE, unit, context, data, false));
		assertFalse(Files.isSymbolicLink(link.toPath()));
	}

	@Test
	public void logAndCreateFileActOnlyInTheirPhase() throws Exception {
		List<LogRecord> records = new ArrayList<LogRecord>();
		java.util.logging.Logger jul = java.util.logging.Logger.getLogger(getClass().getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		jul.addHandler(handler);
		try {
			LogCommonNativeData log = new LogCommonNativeData("into ${installLocation}", IStatus.WARNING, Phases.CONFIGURE);
			CreateFileNativeData file = new CreateFileNativeData("etc/app.conf", "port=1", Phases.CONFIGURE);
			perform(new LogOperation(Phases.INSTALL, unit, context, log, Logger.getLogger(getClass())));
			perform(new CreateFileInstallOperation(Phases.INSTALL, unit, context, file));
			assertTrue(records.isEmpty());
			assertFalse(new File(installDir, "etc").exists());

			perform(new LogOperation(Phases.CONFIGURE, unit, context, log, Logger.getLogger(getClass())));
			perform(new CreateFileInstallOperation(Phases.CONFIGURE, unit, context, file));
			assertEquals("into " + installDir, records.get(0).getMessage());
			assertEquals("port=1", Files.readString(new File(installDir, "etc/app.conf").toPath()));
		} finally {
			jul.removeHandler(handler);
		}
	}
}
