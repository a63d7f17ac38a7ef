package com.lorsatix.mcare.mns.push.sender.gcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsatix.mcare.mns.MnsTestSupport;
import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultChangeToken;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultDelete;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * GCMSender against an HTTPS listener of the test's own, reached as gcm-http.googleapis.com
 * through the test JVM's hosts file.
 */
class GCMSenderTest {

	@TempDir
	Path keys;

	@Test
	void turnsGcmAnswersIntoResultsThatChangeOrDeleteTokens() throws Exception {
		// The SAN entry carries the host name so hostname verification against
		// gcm-http.googleapis.com can pass with this certificate.
		KeyStore serverKeys = MnsTestSupport.keystore(keys.resolve("gcm.p12"), "CN=gcm-http.googleapis.com", "SAN=dns:gcm-http.googleapis.com");
		HttpsServer gcm = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		gcm.setHttpsConfigurator(new HttpsConfigurator(MnsTestSupport.serverTls(serverKeys)));
		gcm.createContext("/gcm/send", exchange -> {
			try {
				assertEquals("key=test-key", exchange.getRequestHeaders().getFirst("Authorization"));
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONArray tokens = request.getJSONArray("registration_ids");
				JSONArray results = new JSONArray();
				for (int i = 0; i < tokens.length(); i++) {
					String token = tokens.getString(i);
					// Per token: data text over 4096 characters answers MessageTooBig for every
					// token, dead answers NotRegistered, and anything else gets a message_id plus
					// registration_id new when the token is old.
					results.put(request.getJSONObject("data").toString().length() > 4096 ? new JSONObject().put("error", "MessageTooBig")
							: token.equals("dead") ? new JSONObject().put("error", "NotRegistered")
							: new JSONObject().put("message_id", "0:" + i).put("registration_id", token.equals("old") ? "new" : null));
				}
				// The summary counts are fixed and match only the three-token call; per-token
				// outcomes come from results.
				byte[] answer = new JSONObject().put("multicast_id", 1).put("success", 2).put("failure", 1).put("canonical_ids", 1)
						.put("results", results).toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			} catch (Exception e) {
				// A missing field in the request, such as no data object, ends in a bodiless 500.
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		gcm.start();

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		// An empty in-memory PKCS12 store holding just the server certificate becomes the only
		// trust anchor.
		trust.setCertificateEntry("gcm", serverKeys.getCertificate("key"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default factory is JVM-wide, so the finally block restores it and stops the server
		// even when an assertion fails.
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		try {
			GCMSender sender = new GCMSender();
			sender.setApikey("test-key");
			// Built without a context, so the initializing step runs by hand after the API key is
			// set.
			sender.afterPropertiesSet();
			Contents contents = new Contents();
			contents.setContentsSeq(7L);
			contents.setContentsMsg("{\"title\":\"진료 예약\"}");
			Map<String, Receiver> receivers = new HashMap<>();
			for (String token : new String[] { "ok", "dead", "old" }) {
				Receiver receiver = new Receiver();
				receiver.setReceiverId("P001");
				receivers.put(token, receiver);
			}

			Map<String, ReceiverResult> results = new HashMap<>();
			sender.send(contents, receivers).forEach(r -> results.put(r.getDeviceTokenId(), r));

			assertEquals("Y", results.get("ok").getSuccessYn());
			assertTrue(results.get("dead") instanceof ReceiverResultDelete);
			assertEquals("N NotRegistered", results.get("dead").getSuccessYn() + " " + results.get("dead").getErrorType());
			assertEquals("new", ((ReceiverResultChangeToken) results.get("old")).getNewDeviceToken());

			contents.setContentsMsg("진".repeat(1000));
			assertEquals("Y", sender.send(contents, Map.of("ok", receivers.get("ok"))).get(0).getSuccessYn());
			contents.setContentsMsg(null);
			assertEquals("Y", sender.send(contents, Map.of("ok", receivers.get("ok"))).get(0).getSuccessYn());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			gcm.stop(0);
		}
	}
}
