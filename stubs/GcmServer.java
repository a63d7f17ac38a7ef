/*
 * Stand-in for Google's GCM HTTP service (gcm-http.googleapis.com cannot be reached from here).
 * HTTPS on port 443 with the key that stubs/make-keys.sh makes. Run from the repository root:
 *   java -cp '001_mns/target/lib/*' stubs/GcmServer.java keys/gcm-server.p12 mcare-stub
 *
 * POST /gcm/send answers as GCM's JSON API did: 401 without an "Authorization: key=..." header;
 * else one result per registration id, in order: {"error":"MessageTooBig"} for every token when
 * the data is over GCM's 4096 bytes; else chosen from the token:
 *   a token that starts with "unregistered" gets {"error":"NotRegistered"};
 *   a token that starts with "canonical" gets a message_id and the canonical id "new-<token>";
 *   any other token gets a message_id.
 * It prints each request's tokens and data.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcmServer {

	public static void main(String[] args) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keys.load(in, args[1].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[1].toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/gcm/send", exchange -> {
			try {
				answer(exchange);
			} catch (Exception e) {
				System.out.println("bad request: " + e);
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("GCM stand-in listening on 443");
	}

	private static final AtomicLong messageIds = new AtomicLong(System.currentTimeMillis());

	private static void answer(HttpExchange exchange) throws Exception {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		byte[] answer;
		int status = 200;
		if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
			status = 401;
			answer = "Unauthorized".getBytes(StandardCharsets.UTF_8);
			System.out.println("401: no API key");
		} else {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONArray tokens = request.getJSONArray("registration_ids");
			System.out.println("tokens: " + tokens + " data: " + request.opt("data"));
			JSONArray results = new JSONArray();
			int success = 0, failure = 0, canonical = 0;
			boolean tooBig = String.valueOf(request.opt("data")).getBytes(StandardCharsets.UTF_8).length > 4096;
			for (int i = 0; i < tokens.length(); i++) {
				String token = tokens.getString(i);
				JSONObject result = new JSONObject();
				if (tooBig) {
					result.put("error", "MessageTooBig");
					failure++;
				} else if (token.startsWith("unregistered")) {
					result.put("error", "NotRegistered");
					failure++;
				} else {
					result.put("message_id", "0:" + messageIds.incrementAndGet());
					success++;
					if (token.startsWith("canonical")) {
						result.put("registration_id", "new-" + token);
						canonical++;
					}
				}
				results.put(result);
			}
			JSONObject response = new JSONObject();
			response.put("multicast_id", messageIds.incrementAndGet());
			response.put("success", success);
			response.put("failure", failure);
			response.put("canonical_ids", canonical);
			response.put("results", results);
			System.out.println("answer: " + response);
			answer = response.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
