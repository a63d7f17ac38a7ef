/*
 * Feeds rows into PUSH_INTERFACE and checks what the relay makes of them: helper records, push
 * contents with a mapping back to the request, receiver rows, and the send and pumping marks. The
 * first test lets the real scheduler pick rows up and polls for the outcome; the second turns
 * scheduling off, enables the device check and calls pumpTask once.
 */
package com.lorsatix.mcare.mns.relay.service;

import static com.lorsatix.mcare.mns.MnsTestSupport.start;
import static com.lorsatix.mcare.mns.MnsTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class MessageRelayServiceTest {

	private static void request(JdbcTemplate jdbc, String formId, String senderId, String pId) {
		// Every request targets HOSP01 with the same name, a message with an embedded newline and
		// a request time ending in 07 seconds; only form, sender and patient vary.
		jdbc.update("INSERT INTO PUSH_INTERFACE (HOSPITAL_VALUE, FORM_ID, SENDER_ID, P_ID, P_NAME, MESSAGE_VALUE, STAGE_ORDER, REQ_DT)"
				+ " VALUES ('HOSP01', ?, ?, ?, '홍길동', '진료\n예약이 있습니다', '1', TIMESTAMP '2026-12-17 09:30:07')", formId, senderId, pId);
	}

	private static String sendYn(JdbcTemplate jdbc, long pushSeq) {
		return jdbc.queryForObject("SELECT SEND_YN FROM PUSH_INTERFACE WHERE PUSH_SEQ = ?", String.class, pushSeq);
	}

	@Test
	void relaysRequestsIntoHelperRecordsAndPushContents() throws Exception {
		try (ClassPathXmlApplicationContext ctx = start("relay", true, Collections.emptyMap())) {
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean("mnsDataSource", DataSource.class));
			// Inserted with PUSH_SEQ 0; the four requests below are read back as PUSH_SEQ 1 to 4.
			jdbc.update("INSERT INTO PUSH_INTERFACE (PUSH_SEQ, HOSPITAL_VALUE, FORM_ID, SENDER_ID, P_ID) VALUES (0, 'HOSP01', 'ROOM', 'WEB_HELPER_PROCESS', 'P002')");
			request(jdbc, "RESERVE", "OCS", "P001");
			request(jdbc, "ROOM", "WEB_HELPER_PROCESS", "P001");
			request(jdbc, "", "OCS", "P001");
			request(jdbc, "NOPE", "OCS", "P001");

			// Waits for request 2 to be marked; the assertions after it hold whatever state the
			// wait ended in.
			waitFor(() -> "Y".equals(sendYn(jdbc, 2)));
			assertEquals("Y", sendYn(jdbc, 1));
			assertEquals("Y", sendYn(jdbc, 2));
			// An empty form id and an unknown form id leave SEND_YN null, yet all five rows, these
			// included, get a PUMPING_DT.
			assertNull(sendYn(jdbc, 3));
			assertNull(sendYn(jdbc, 4));
			assertEquals("Y", sendYn(jdbc, 0));
			assertEquals(5, jdbc.queryForObject("SELECT COUNT(*) FROM PUSH_INTERFACE WHERE PUMPING_DT IS NOT NULL", Integer.class));

			assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM HELPER_CONTENTS", Integer.class));
			JSONObject helper = new JSONObject(jdbc.queryForObject("SELECT USER_MSG FROM HELPER_CONTENTS WHERE MENU_ID = 'M0101'", String.class));
			assertEquals("홍길동님, 진료예약이 있습니다", helper.getString("title"));
			assertEquals("http://localhost:8080/mcare/reservation/list.do?info=helper&menuId=M0101",
					helper.getJSONObject("menuAction").getJSONObject("value").getString("url"));

			// queryForMap fails unless exactly one mapping row exists, so only the OCS request may
			// become push contents.
			Map<String, Object> mapping = jdbc.queryForMap("SELECT * FROM PUSH_MESSAGE_MAPPING");
			assertEquals(1, ((Number) mapping.get("PUSH_SEQ")).intValue());
			Map<String, Object> contents = jdbc.queryForMap("SELECT * FROM PUSH_CONTENTS");
			assertEquals(mapping.get("CONTENTS_SEQ"), contents.get("CONTENTS_SEQ"));
			JSONObject message = new JSONObject((String) contents.get("CONTENTS_MSG"));
			// The message's access field must equal the mapping's helper sequence.
			assertEquals(((Number) mapping.get("HELPER_SEQ")).longValue(), message.getLong("access"));
			assertEquals("07", message.getString("accKey"));
			assertEquals("P001", jdbc.queryForObject("SELECT RECEIVER_ID FROM PUSH_RECEIVER WHERE CONTENTS_SEQ = ?", String.class,
					contents.get("CONTENTS_SEQ")));
		}
	}

	@Test
	void dropsRequestsForReceiversWithoutADeviceWhenTheFlagIsOn() throws Exception {
		try (ClassPathXmlApplicationContext ctx = start("existdevice", false, Collections.emptyMap(), "message.exist.device", "true")) {
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean("mnsDataSource", DataSource.class));
			jdbc.update("INSERT INTO PUSH_DEVICE (RECEIVER_ID, DEVICE_TOKEN_ID, PLATFORM_TYPE) VALUES ('P001', 'token', 'A')");
			request(jdbc, "RESERVE", "OCS", "P001");
			request(jdbc, "RESERVE", "OCS", "P002");

			ctx.getBean(MessageRelayService.class).pumpTask();

			assertEquals("Y", sendYn(jdbc, 1));
			// P002 has no device, so with message.exist.device true its row is pumped but never
			// marked sent, and no helper record is made for it.
			assertNull(sendYn(jdbc, 2));
			assertNotNull(jdbc.queryForObject("SELECT PUMPING_DT FROM PUSH_INTERFACE WHERE PUSH_SEQ = 2", Object.class));
			assertEquals("P001", jdbc.queryForObject("SELECT P_ID FROM HELPER_CONTENTS", String.class));
		}
	}
}
