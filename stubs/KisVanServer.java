/*
 * Stand-in for the KIS VAN realtime approval server (the real one cannot be reached from here).
 * Run with `java stubs/KisVanServer.java <port>`; it needs no build.
 *
 * It reads one request per connection (a 4-digit length that counts itself, then the body) and
 * answers the same text with the return code (characters 45-48 of the whole text) set to "0000"
 * when the card number (characters 148-163) and the amount (164-173) are filled in, and to "9001"
 * otherwise. It prints each request and answer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class KisVanServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("KIS VAN stand-in listening on " + port);
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] lengthField = new byte[4];
					in.readFully(lengthField);
					byte[] body = new byte[Integer.parseInt(new String(lengthField)) - 4];
					in.readFully(body);
					String request = new String(lengthField) + new String(body);
					System.out.println("request: [" + request + "]");

					String cardNo = request.substring(148, 164).trim();
					String amount = request.substring(164, 174);
					boolean filled = !cardNo.isEmpty() && amount.chars().anyMatch(c -> c >= '1' && c <= '9');
					String answer = request.substring(0, 45) + (filled ? "0000" : "9001") + request.substring(49);
					System.out.println("answer:  [" + answer + "]");
					socket.getOutputStream().write(answer.getBytes());
					socket.getOutputStream().flush();
				} catch (IOException | RuntimeException e) {
					System.out.println("bad request: " + e);
				}
			}
		}
	}
}
