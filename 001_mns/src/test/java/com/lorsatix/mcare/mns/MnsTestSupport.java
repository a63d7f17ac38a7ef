/*
 * Test helpers that start the shipped Spring context on fresh in-memory H2 databases, create
 * self-signed keystores and TLS contexts for fake push services, poll for asynchronous effects and
 * provide a scripted sender double. start builds both databases, merges the overrides into the
 * mcareConfig bean definition and swaps in sender doubles before refreshing.
 */
package com.lorsatix.mcare.mns;

import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultChangeToken;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultDelete;
import com.lorsatix.mcare.mns.push.sender.MNSSender;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.scheduling.config.TaskManagementConfigUtils;

/**
 * The shipped context, schemas and SQL on in-memory H2 databases, with settings overridden.
 */
public class MnsTestSupport {

	private static String createDatabase(String name, String schema) throws Exception {
		// Oracle mode lets the shipped schema and SQL run on H2; DB_CLOSE_DELAY=-1 keeps the
		// in-memory database alive after this script connection closes, so the context reaches the
		// same data through the returned URL. Reusing a name in one JVM reaches the existing
		// database, so each context needs a distinct name.
		String url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			ScriptUtils.executeSqlScript(c, new EncodedResource(new ClassPathResource("config/sql/" + schema), "UTF-8"));
		}
		return url;
	}

	/**
	 * Starts the shipped context on new databases. Without scheduling the tests run the jobs
	 * themselves; senders replace the beans of those names; keys and values alternate in settings.
	 */
	public static ClassPathXmlApplicationContext start(String name, boolean scheduling, Map<String, MNSSender> senders, String... settings)
			throws Exception {
		Properties overrides = new Properties();
		overrides.setProperty("mns.db.url", createDatabase(name + "-mns", "mns-schema.sql"));
		overrides.setProperty("hospital.HOSP01.db.url", createDatabase(name + "-hospital", "hospital-schema.sql"));
		// Settings alternate key and value, e.g. "message.exist.device", "true"; an odd count
		// throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < settings.length; i += 2) {
			overrides.setProperty(settings[i], settings[i + 1]);
		}
		// Created without refresh so the post-processor below can be added first; it then runs
		// during refresh, before any bean is instantiated.
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] { "config/spring/application-context.xml" }, false);
		ctx.addBeanFactoryPostProcessor(bf -> {
			MutablePropertyValues values = bf.getBeanDefinition("mcareConfig").getPropertyValues();
			values.add("properties", overrides);
			// localOverride makes these properties win over the same keys loaded from the bean's
			// property files.
			values.add("localOverride", true);
			// Removing Spring's scheduled-annotation processor leaves @Scheduled methods
			// unscheduled, so tests call the jobs directly.
			if (!scheduling) {
				((BeanDefinitionRegistry) bf).removeBeanDefinition(TaskManagementConfigUtils.SCHEDULED_ANNOTATION_PROCESSOR_BEAN_NAME);
			}
			// Each double replaces the definition of the same name as a ready singleton, so every
			// bean that refers to that name receives the double.
			senders.forEach((bean, sender) -> {
				((BeanDefinitionRegistry) bf).removeBeanDefinition(bean);
				bf.registerSingleton(bean, sender);
			});
		});
		ctx.refresh();
		return ctx;
	}

	/** A PKCS12 keystore (password "secret") with one self-signed key, made by the JDK's keytool. */
	public static KeyStore keystore(Path file, String dname, String ext) throws Exception {
		// Runs the keytool of the JVM executing the tests with alias key and password secret; a
		// nonzero exit, for example when the alias already exists in the file, throws.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
				"-alias", "key", "-dname", dname, "-ext", ext, "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "secret",
				"-keypass", "secret").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			keys.load(in, "secret".toCharArray());
		}
		return keys;
	}

	public static SSLContext serverTls(KeyStore keys) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source select the provider
		// defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms up to 150 times, about 15 seconds, and returns quietly on timeout, so
		// callers must assert afterwards.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * A sender double that answers by token: "dead..." is not registered (device deleted), "old..."
	 * gets the canonical id "new...", any other token is delivered.
	 */
	public static class ScriptedSender implements MNSSender {

		/**
		 * Every token passed to send, in call order, dead and old ones included; copy-on-write so
		 * job threads can append while the test reads.
		 */
		public final List<String> tokens = new CopyOnWriteArrayList<>();
		private final String platformType;

		public ScriptedSender(String platformType) {
			this.platformType = platformType;
		}

		@Override
		public List<ReceiverResult> send(Contents contents, Map<String, Receiver> receivers) {
			List<ReceiverResult> results = new ArrayList<>();
			receivers.forEach((token, receiver) -> {
				tokens.add(token);
				ReceiverResult result = new ReceiverResult();
				result.setContentsSeq(contents.getContentsSeq());
				result.setReceiverId(receiver.getReceiverId());
				result.setDeviceTokenId(token);
				result.setPlatformType(platformType);
				result.setSendDt(new Date());
				if (token.startsWith("dead")) {
					result.setSuccessYn("N");
					result.setErrorType("NotRegistered");
					results.add(new ReceiverResultDelete(result));
				} else if (token.startsWith("old")) {
					ReceiverResultChangeToken change = new ReceiverResultChangeToken(result);
					// Keeps the suffix after the three-letter prefix, so old-a becomes new-a; the
					// change result itself keeps successYn Y.
					change.setNewDeviceToken("new" + token.substring(3));
					results.add(change);
				} else {
					results.add(result);
				}
			});
			return results;
		}

		@Override
		public String getPlatformType() {
			return platformType;
		}

		@Override
		public boolean isRunning() {
			return true;
		}
	}
}
