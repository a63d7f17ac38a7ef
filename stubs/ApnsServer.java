/*
 * Stand-in for Apple's APNs gateway and feedback service (Apple's hosts cannot be reached from
 * here). TLS with the key that stubs/make-keys.sh makes. Run from the repository root:
 *   java stubs/ApnsServer.java keys/apns-server.p12 mcare-stub [uninstalled token ...]
 *
 * Port 2195: reads the enhanced notification frames (command 1, 4-byte identifier, 4-byte expiry,
 * 2-byte token length, token, 2-byte payload length, JSON payload) and prints each token and
 * payload. A token whose hex starts with "dead" is invalid: the stand-in writes APNs' 6-byte error
 * response (8, status 8, the identifier) and closes the connection.
 * Port 2196: the feedback service. For each token given as an argument it writes a 4-byte time, a
 * 2-byte length and the 32-byte token, then closes the connection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ApnsServer {

	interface Handler {
		void handle(Socket socket) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keys.load(in, args[1].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[1].toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		List<String> uninstalled = Arrays.asList(args).subList(2, args.length);

		listen(tls, 2195, ApnsServer::gateway);
		listen(tls, 2196, socket -> {
			((SSLSocket) socket).startHandshake(); // also when there is no token to send
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			for (String token : uninstalled) {
				out.writeInt((int) (System.currentTimeMillis() / 1000));
				out.writeShort(32);
				out.write(HexFormat.of().parseHex(token));
				System.out.println("feedback: " + token);
			}
			out.flush();
		});
		System.out.println("APNs stand-in listening on 2195 (gateway) and 2196 (feedback)");
	}

	private static void listen(SSLContext tls, int port, Handler handler) throws Exception {
		ServerSocket server = tls.getServerSocketFactory().createServerSocket(port);
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (socket) {
							handler.handle(socket);
						} catch (EOFException e) {
							// the client closed the connection
						} catch (Exception e) {
							System.out.println(port + ": " + e);
						}
					}).start();
				} catch (Exception e) {
					System.out.println(port + ": " + e);
				}
			}
		}).start();
	}

	private static void gateway(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true) {
			int command = in.readUnsignedByte();
			if (command != 1) {
				System.out.println("unsupported command " + command);
				return;
			}
			int identifier = in.readInt();
			in.readInt(); // expiry
			byte[] token = new byte[in.readUnsignedShort()];
			in.readFully(token);
			byte[] payload = new byte[in.readUnsignedShort()];
			in.readFully(payload);
			String hex = HexFormat.of().formatHex(token);
			System.out.println("token: " + hex + " payload: " + new String(payload, StandardCharsets.UTF_8));
			if (hex.startsWith("dead")) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeByte(8);
				out.writeByte(8);
				out.writeInt(identifier);
				out.flush();
				System.out.println("invalid token " + hex + ": status 8");
				return;
			}
		}
	}
}
