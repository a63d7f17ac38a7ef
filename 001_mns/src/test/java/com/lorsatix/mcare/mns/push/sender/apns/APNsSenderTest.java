/*
 * Exercises the production APNs sender bean against local TLS listeners: each test starts its own
 * context with a fresh client keystore, opens a listener speaking the binary gateway or feedback
 * framing, and checks results or database rows. listen and startContext share the per-test
 * temporary directory for key files, and stop closes the context and then the listener.
 */
package com.lorsatix.mcare.mns.push.sender.apns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsatix.mcare.mns.MnsTestSupport;
import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultDelete;
import com.lorsatix.mcare.mns.push.sender.MNSSender;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The production APNs sender against TLS listeners of the test's own, reached as Apple's hosts
 * through the test JVM's hosts file.
 */
class APNsSenderTest {

	/**
	 * Each constant is 64 hex digits, 32 bytes, the length the feedback listener declares; INVALID
	 * starts with dead but is still valid hex.
	 */
	private static final String GOOD = "cc".repeat(32), INVALID = "dead" + "ee".repeat(30), UNINSTALLED = "aa".repeat(32);

	@TempDir
	Path keys;

	private ServerSocket server;
	private ClassPathXmlApplicationContext ctx;

	/** Serves each connection on the port with the handler, until the test ends. */
	private void listen(int port, Function<Socket, Object> handler) throws Exception {
		// The server certificate is self-signed for CN push.apple.com; one accept-loop thread
		// serves one connection at a time, and closing the socket in stop ends it through the
		// swallowed exception.
		server = MnsTestSupport.serverTls(MnsTestSupport.keystore(keys.resolve("server.p12"), "CN=push.apple.com", "KU=digitalSignature"))
				.getServerSocketFactory().createServerSocket(port);
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					handler.apply(s);
				} catch (Exception e) {
					// closed at the end of the test
				}
			}
		}).start();
	}

	@BeforeEach
	void startContext() throws Exception {
		Path client = keys.resolve("client.p12");
		MnsTestSupport.keystore(client, "CN=Apple Production IOS Push Services: com.lorsatix.mcare, O=Apple Inc.", "KU=digitalSignature");
		// A name made unique with nanoTime gives each test fresh databases; apns.keystore takes
		// the keystore as a file URI, and apns.password matches the keytool password.
		ctx = MnsTestSupport.start("apns" + System.nanoTime(), false, Collections.emptyMap(), "apns.keystore", client.toUri().toString(), "apns.password", "secret");
	}

	@AfterEach
	void stop() throws Exception {
		ctx.close();
		server.close();
	}

	@Test
	void marksAnInvalidTokenForDeletionAndDeliversTheOthers() throws Exception {
		listen(2195, socket -> {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// Each frame read here is command byte 1, a 4-byte identifier, a skipped 4-byte
				// int, then a token and a payload each prefixed by a 2-byte length; any other
				// command byte ends the loop.
				while (in.readUnsignedByte() == 1) {
					int identifier = in.readInt();
					in.readInt();
					byte[] token = in.readNBytes(in.readUnsignedShort());
					in.readNBytes(in.readUnsignedShort());
					if (HexFormat.of().formatHex(token).equals(INVALID)) {
						// The six-byte answer is two bytes of 8 followed by the offending frame's
						// identifier in big-endian order; reading then stops, so only INVALID's
						// identifier comes back and the test expects it matched to INVALID's
						// result.
						new DataOutputStream(socket.getOutputStream()).write(new byte[] { 8, 8, (byte) (identifier >> 24), (byte) (identifier >> 16),
								(byte) (identifier >> 8), (byte) identifier });
						return null;
					}
				}
			} catch (Exception e) {
				// the client closed the connection
			}
			return null;
		});
		Contents contents = new Contents();
		contents.setContentsSeq(7L);
		contents.setContentsMsg("{\"title\":\"진료 예약\",\"pId\":\"P001\"}");
		Map<String, Receiver> receivers = new HashMap<>();
		for (String token : new String[] { GOOD, INVALID }) {
			Receiver receiver = new Receiver();
			receiver.setReceiverId("P001");
			receivers.put(token, receiver);
		}

		Map<String, ReceiverResult> results = new HashMap<>();
		// Results are keyed by device token, so each must report the hex token its receiver was
		// given under.
		ctx.getBean("apnsSender", MNSSender.class).send(contents, receivers).forEach(r -> results.put(r.getDeviceTokenId(), r));

		assertEquals("Y", results.get(GOOD).getSuccessYn());
		assertTrue(results.get(INVALID) instanceof ReceiverResultDelete);
		assertEquals("N", results.get(INVALID).getSuccessYn());

		// A second send whose message lacks a title must still be delivered.
		contents.setContentsMsg("{\"pId\":\"P001\"}");
		assertEquals("Y", ctx.getBean("apnsSender", MNSSender.class).send(contents, Map.of(GOOD, receivers.get(GOOD))).get(0).getSuccessYn());
	}

	@Test
	void feedbackDeletesEachDeviceTheServiceReturns() throws Exception {
		listen(2196, socket -> {
			try {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// One feedback tuple: a 4-byte timestamp in seconds, a 2-byte length of 32, then
				// the 32 token bytes; returning lets listen close the socket, ending the stream.
				out.writeInt((int) (System.currentTimeMillis() / 1000));
				out.writeShort(32);
				out.write(HexFormat.of().parseHex(UNINSTALLED));
				out.flush();
			} catch (Exception e) {
				// the test sees it as a device left in place
			}
			return null;
		});
		JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean("mnsDataSource", DataSource.class));
		for (String token : new String[] { UNINSTALLED, GOOD }) {
			jdbc.update("INSERT INTO PUSH_DEVICE (RECEIVER_ID, DEVICE_TOKEN_ID, PLATFORM_TYPE) VALUES ('P001', ?, 'I')", token);
		}

		ctx.getBean("apnsSender", FeedbackService.class).feedback();

		assertEquals(List.of(GOOD), jdbc.queryForList("SELECT DEVICE_TOKEN_ID FROM PUSH_DEVICE", String.class));
	}
}
