package com.calledor.kscpt;

import static org.junit.Assert.assertTrue;

import com.calledor.kscpt.atv.AtvIntro;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import org.junit.Test;

public class StartJobsTest extends JobTest {
	@Test
	public void newInstallStartsAtTheGate() {
		host.launch(AtvIntro.class);
		host.until(AtvUserLoginGate.class);
	}

	@Test
	public void guestJoinOpensTheHomeWithTheServersEvents() {
		host.launch(AtvIntro.class);
		AtvUserLoginGate gate = host.until(AtvUserLoginGate.class);
		click(gate, R.id.btnJoin);
		host.until(AtvModuleMainNew.class);
		host.settle(1500, 20000);
		assertTrue(host.describe(), host.texts().size() > 0);
		System.out.println(host.describe());
	}
}
