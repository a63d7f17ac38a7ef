/*
 * Drives the task manager by hand, with scheduling off and every sender replaced by a
 * ScriptedSender, over one due contents, one reserved a day ahead and seven devices of one
 * receiver. Running the job twice, then counting tokens and rows, checks that due contents is sent
 * once, routed by platform and certificate type, and that the answers delete or rename devices.
 */
package com.lorsatix.mcare.mns.push.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorsatix.mcare.mns.MnsTestSupport;
import com.lorsatix.mcare.mns.MnsTestSupport.ScriptedSender;
import com.lorsatix.mcare.mns.push.sender.MNSSender;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class DefaultTaskManagerTest {

	@Test
	void sendsDueContentsToEachDeviceThroughItsSenderAndAppliesTheAnswers() throws Exception {
		Map<String, MNSSender> senders = new HashMap<>();
		ScriptedSender gcm = new ScriptedSender("A"), apns = new ScriptedSender("I"), inhouse = new ScriptedSender("I"),
				develop = new ScriptedSender("I");
		senders.put("gcmSender", gcm);
		senders.put("apnsSender", apns);
		senders.put("inhouseApnsSender", inhouse);
		senders.put("developApnsSender", develop);
		try (ClassPathXmlApplicationContext ctx = MnsTestSupport.start("push", false, senders)) {
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean("mnsDataSource", DataSource.class));
			jdbc.update("INSERT INTO PUSH_CONTENTS (CONTENTS_SEQ, CONTENTS_MSG) VALUES (1, '{\"title\":\"due\"}')");
			// SYSDATE + 1 puts the reservation a day ahead, so contents 2 must get no results.
			jdbc.update("INSERT INTO PUSH_CONTENTS (CONTENTS_SEQ, CONTENTS_MSG, RESERVE_SEND_DT) VALUES (2, '{\"title\":\"later\"}', SYSDATE + 1)");
			jdbc.update("INSERT INTO PUSH_RECEIVER VALUES (1, 'P001')");
			jdbc.update("INSERT INTO PUSH_RECEIVER VALUES (2, 'P001')");
			// Android rows have no cert type; the iOS rows name Distribution, InHouse and
			// Developer, which the assertions expect to reach the apns, inhouse and develop
			// senders respectively.
			for (String[] device : new String[][] { { "a-ok", "A", null }, { "dead-a", "A", null }, { "old-a", "A", null },
					{ "i-prod", "I", "Distribution" }, { "i-inhouse", "I", "InHouse" }, { "i-dev", "I", "Developer" },
					{ "NOT_ALLOWED_DEVICE_TOKEN_BY_USER", "I", null } }) {
				jdbc.update("INSERT INTO PUSH_DEVICE (RECEIVER_ID, DEVICE_TOKEN_ID, PLATFORM_TYPE, CERT_TYPE) VALUES ('P001', ?, ?, ?)", (Object[]) device);
			}

			DefaultTaskManager taskManager = ctx.getBean(DefaultTaskManager.class);
			taskManager.findJobContents();
			// The second run must find nothing new; the token counts below would grow if contents
			// 1 were sent again.
			taskManager.findJobContents();

			assertEquals(3, gcm.tokens.size());
			assertEquals(List.of("i-prod"), apns.tokens);
			assertEquals(List.of("i-inhouse"), inhouse.tokens);
			assertEquals(List.of("i-dev"), develop.tokens);

			// Seven results: six tokens sent plus the ignored token, recorded without a send.
			assertEquals(7, jdbc.queryForObject("SELECT COUNT(*) FROM PUSH_RECEIVER_RESULT WHERE CONTENTS_SEQ = 1", Integer.class));
			assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM PUSH_RECEIVER_RESULT WHERE CONTENTS_SEQ = 2", Integer.class));
			assertEquals("N IGNORED_TOKEN", jdbc.queryForObject("SELECT SUCCESS_YN || ' ' || ERROR_TYPE FROM PUSH_RECEIVER_RESULT"
					+ " WHERE DEVICE_TOKEN_ID = 'NOT_ALLOWED_DEVICE_TOKEN_BY_USER'", String.class));
			assertEquals("N NotRegistered", jdbc.queryForObject("SELECT SUCCESS_YN || ' ' || ERROR_TYPE FROM PUSH_RECEIVER_RESULT"
					+ " WHERE DEVICE_TOKEN_ID = 'dead-a'", String.class));
			// dead-a is gone and old-a became new-a, per ScriptedSender's prefixes; capitals sort
			// before lowercase letters here.
			assertEquals(Arrays.asList("NOT_ALLOWED_DEVICE_TOKEN_BY_USER", "a-ok", "i-dev", "i-inhouse", "i-prod", "new-a"),
					jdbc.queryForList("SELECT DEVICE_TOKEN_ID FROM PUSH_DEVICE ORDER BY DEVICE_TOKEN_ID", String.class));
			assertEquals(List.of(1), jdbc.queryForList("SELECT CONTENTS_SEQ FROM PUSH_CONTENTS_RESULT", Integer.class));
		}
	}
}
