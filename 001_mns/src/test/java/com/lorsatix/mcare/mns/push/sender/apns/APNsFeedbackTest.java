package com.lorsatix.mcare.mns.push.sender.apns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorsatix.mcare.mns.MnsTestSupport;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The feedback task against a TLS listener of the test's own, reached as feedback.push.apple.com
 * through the test JVM's hosts file.
 */
class APNsFeedbackTest {

	@TempDir
	Path keys;

	private Path keystore(String name, String dname) throws Exception {
		Path file = keys.resolve(name + ".p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
				"-alias", name, "-dname", dname, "-ext", "KU=digitalSignature,keyEncipherment", "-storetype", "PKCS12", "-keystore", file.toString(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return file;
	}

	@Test
	void deletesEachDeviceTheFeedbackServiceReturns() throws Exception {
		byte[] uninstalled = HexFormat.of().parseHex("aa".repeat(32));
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore("server", "CN=feedback.push.apple.com").toFile())) {
			serverKeys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(2196)) {
			new Thread(() -> {
				try (SSLSocket s = (SSLSocket) server.accept()) {
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt((int) (System.currentTimeMillis() / 1000));
					out.writeShort(32);
					out.write(uninstalled);
					out.flush();
				} catch (Exception e) {
					// the test sees it as a device left in place
				}
			}).start();

			Path client = keystore("client", "CN=Apple Production IOS Push Services: com.lorsatix.mcare, O=Apple Inc.");
			try (ClassPathXmlApplicationContext ctx = MnsTestSupport.start("feedback", false, Collections.emptyMap(), "apns.keystore",
					client.toUri().toString(), "apns.password", "secret")) {
				JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean("mnsDataSource", DataSource.class));
				for (String token : new String[] { HexFormat.of().formatHex(uninstalled), "bb".repeat(32) }) {
					jdbc.update("INSERT INTO PUSH_DEVICE (RECEIVER_ID, DEVICE_TOKEN_ID, PLATFORM_TYPE) VALUES ('P001', ?, 'I')", token);
				}

				ctx.getBean("apnsSender", FeedbackService.class).feedback();

				assertEquals(List.of("bb".repeat(32)), jdbc.queryForList("SELECT DEVICE_TOKEN_ID FROM PUSH_DEVICE", String.class));
			}
		}
	}
}
