package com.lorsatix.mcare.pay.deamon.inf.kis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP client of the KIS VAN. A request and its reply are framed alike: a 4-digit length that
 * counts itself, then the body.
 */
public class KisAuth {

	private static final Logger logger = LoggerFactory.getLogger(KisAuth.class);

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * The whole reply of the last successful approval, length field included.
	 */
	public static byte[] bytRecvData;

	/**
	 * @return 0 when a reply was read into bytRecvData, -1 when the server cannot be reached, -23
	 *         when sending or reading the reply fails or times out
	 */
	public static int KIS_Approval(String ip, int port, String text) {
		try (Socket socket = new Socket()) {
			try {
				socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			} catch (IOException e) {
				logger.error("VAN 연결 실패: " + ip + ":" + port, e);
				return -1;
			}
			socket.setSoTimeout(READ_TIMEOUT);

			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes());
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] lengthField = new byte[4];
			in.readFully(lengthField);
			int length = Integer.parseInt(new String(lengthField));
			byte[] reply = new byte[length];
			System.arraycopy(lengthField, 0, reply, 0, 4);
			in.readFully(reply, 4, length - 4);
			bytRecvData = reply;
			return 0;
		} catch (IOException | RuntimeException e) {
			logger.error("VAN 송수신 실패", e);
			return -23;
		}
	}

}
