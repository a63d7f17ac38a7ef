/*
 * Lets the context's scheduled realtime task process PAY_TEXT rows, then checks the SEND_YN and
 * RETRY_COUNT it leaves. In one test a local VAN listener reads fixed 350-byte requests, approves
 * order 1 and refuses the other. The test then counts each order's requests against its retry
 * limit. In the other test the task is pointed at a closed port, and the test expects one failed
 * attempt with SEND_YN still N.
 */
package com.lorsatix.mcare.pay.deamon.task;

import static com.lorsatix.mcare.pay.deamon.PayTestSupport.insertPayment;
import static com.lorsatix.mcare.pay.deamon.PayTestSupport.start;
import static com.lorsatix.mcare.pay.deamon.PayTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The scheduled realtime task, as the context runs it, against a VAN listener of the test's own.
 */
class RealtimeTaskManagerTest {

	private static Map<String, Object> row(JdbcTemplate jdbc, long orderId) {
		return jdbc.queryForMap("SELECT SEND_YN, RETRY_COUNT FROM PAY_TEXT WHERE ORDER_ID = ?", orderId);
	}

	private static int retries(JdbcTemplate jdbc, long orderId) {
		// Casts through Number because the Java type JDBC returns depends on the column's SQL
		// type.
		return ((Number) row(jdbc, orderId).get("RETRY_COUNT")).intValue();
	}

	@Test
	void approvesOnZeroCodeAndRetriesAnotherCodeUpToTheRetryCount() throws Exception {
		// A copy-on-write list, because the listener thread appends while the test thread reads.
		List<String> requests = new CopyOnWriteArrayList<>();
		try (ServerSocket van = new ServerSocket(0)) {
			Thread server = new Thread(() -> {
				while (true) {
					try (Socket s = van.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						// Reads exactly 350 bytes without parsing the length field, so it relies
						// on that request size, which the test also asserts.
						byte[] text = new byte[350];
						in.readFully(text);
						String request = new String(text);
						requests.add(request);
						// order 1 is approved, order 2 refused
						String code = request.substring(100, 113).equals("0000000000001") ? "0000" : "8001";
						// Echoes the request with the return code at characters 45 to 48 replaced.
						s.getOutputStream().write((request.substring(0, 45) + code + request.substring(49)).getBytes());
					} catch (Exception e) {
						// Any failure ends the thread, including accept failing once the
						// ServerSocket closes at the end of the test.
						return;
					}
				}
			});
			server.start();
			try (ClassPathXmlApplicationContext ctx = start("realtime", "pay.text.realtime.server.port", String.valueOf(van.getLocalPort()))) {
				JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
				insertPayment(jdbc, 1, "9410123412341234", "SYSDATE");
				// A 13-digit id fills the whole order-id field, so it cannot match order 1's
				// value.
				insertPayment(jdbc, 3000000000002L, "9410123412345555", "SYSDATE");

				// Waits for the third refusal. The sleep then gives the scheduler time to try
				// again, which the asserts below rule out.
				waitFor(() -> retries(jdbc, 3000000000002L) == 3);
				Thread.sleep(2500);

				assertEquals("Y", row(jdbc, 1).get("SEND_YN"));
				assertEquals(350, requests.get(0).length());
				// Characters 4 to 13 tell the orders apart, so the count shows order 1 was sent
				// once, with no retry after approval.
				assertEquals(1, requests.stream().filter(r -> r.startsWith("0000000001", 4)).count());
				assertEquals("N", row(jdbc, 3000000000002L).get("SEND_YN"));
				assertEquals(3, retries(jdbc, 3000000000002L));
				// Three requests for three recorded retries means each refusal was counted exactly
				// once.
				assertEquals(3, requests.stream().filter(r -> r.startsWith("0000000002", 4)).count());
			}
		}
	}

	@Test
	void failsTheOrderWhenTheVanCannotBeReached() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		try (ClassPathXmlApplicationContext ctx = start("unreachable", "pay.text.realtime.server.port", String.valueOf(port))) {
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
			insertPayment(jdbc, 3, "9410123412341234", "SYSDATE");

			// Waits for the first recorded attempt, and the asserts then require that exactly one
			// was made.
			waitFor(() -> retries(jdbc, 3) > 0);
			assertEquals("N", row(jdbc, 3).get("SEND_YN"));
			assertEquals(1, retries(jdbc, 3));
		}
	}
}
