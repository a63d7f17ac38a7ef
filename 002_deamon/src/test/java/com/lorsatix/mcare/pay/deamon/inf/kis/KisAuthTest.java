/*
 * Checks the three outcomes of KisAuth.KIS_Approval against a one-shot local server on a free
 * port. A framed reply lands in bytRecvData, a closed port gives -1, and a reply shorter than its
 * length field gives -23.
 */
package com.lorsatix.mcare.pay.deamon.inf.kis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class KisAuthTest {

	/** A server that reads one framed request and writes the given reply. */
	private static ServerSocket serve(String reply) throws Exception {
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] length = new byte[4];
				in.readFully(length);
				// The length counts its own 4 digits, so "0008text" leaves a 4-byte body to read.
				in.readFully(new byte[Integer.parseInt(new String(length)) - 4]);
				s.getOutputStream().write(reply.getBytes());
			} catch (Exception e) {
				// the test sees it through KIS_Approval's result
			}
		}).start();
		return server;
	}

	@Test
	void readsTheFramedReplyIntoTheBuffer() throws Exception {
		// EXTRA follows the 10-byte frame, so the assert proves reading stops at the declared
		// length.
		try (ServerSocket server = serve("0010answerEXTRA")) {
			assertEquals(0, KisAuth.KIS_Approval("127.0.0.1", server.getLocalPort(), "0008text"));
			assertEquals("0010answer", new String(KisAuth.bytRecvData));
		}
	}

	@Test
	void returnsMinusOneWhenNothingListens() throws Exception {
		int port;
		// The port is bound and released at once, so nothing listens on it when the client
		// connects.
		try (ServerSocket server = new ServerSocket(0)) {
			port = server.getLocalPort();
		}
		assertEquals(-1, KisAuth.KIS_Approval("127.0.0.1", port, "0008text"));
	}

	@Test
	void returnsMinusTwentyThreeWhenTheReplyIsCutShort() throws Exception {
		try (ServerSocket server = serve("0350short")) {
			// "0350short" promises 350 bytes, but the server closes after 9, so readFully reaches
			// end of stream.
			assertEquals(-23, KisAuth.KIS_Approval("127.0.0.1", server.getLocalPort(), "0008text"));
		}
	}
}
