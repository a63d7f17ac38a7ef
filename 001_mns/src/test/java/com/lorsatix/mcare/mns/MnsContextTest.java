/*
 * Starts the full shipped context with scheduling off and no sender doubles, then checks that
 * hospital push forms and settings load and how each real sender comes up.
 */
package com.lorsatix.mcare.mns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.sender.MNSSender;
import com.lorsatix.mcare.mns.relay.service.registry.PushFormRegistry;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class MnsContextTest {

	@Test
	void startsWithTheHospitalsPushFormsAndTheSenders() throws Exception {
		try (ClassPathXmlApplicationContext ctx = MnsTestSupport.start("context", false, Collections.emptyMap())) {
			PushFormRegistry registry = ctx.getBean(PushFormRegistry.class);
			// Form RESERVE of hospital HOSP01 must resolve to a PAGE form, and HOSP01's url
			// setting to the local test address.
			assertEquals("PAGE", registry.getPushForm("HOSP01", "RESERVE").getFormType());
			assertEquals("http://localhost:8080", ctx.getBean(Configure.class).getHospital("HOSP01").url);

			assertTrue(ctx.getBean("gcmSender", MNSSender.class).isRunning());
			// the shipped keystore paths do not exist here
			MNSSender apns = ctx.getBean("apnsSender", MNSSender.class);
			assertFalse(apns.isRunning());
			Contents contents = new Contents();
			contents.setContentsSeq(1L);
			contents.setContentsMsg("{\"title\":\"t\"}");
			// A sender that did not start still accepts send calls; the test expects an empty
			// result list rather than an exception, even for a bare Receiver.
			assertTrue(apns.send(contents, Collections.singletonMap("token", new Receiver())).isEmpty());
		}
	}
}
