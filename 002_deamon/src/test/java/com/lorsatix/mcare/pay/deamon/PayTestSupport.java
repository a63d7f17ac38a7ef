/*
 * Tests first create a named in-memory database with the schema script applied. They then start
 * the shipped Spring context on it with chosen properties overridden, insert payment rows, and
 * poll until the daemon's scheduled work has changed them.
 */
package com.lorsatix.mcare.pay.deamon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The shipped context, schema and SQL on an in-memory H2 database, with settings overridden.
 */
public class PayTestSupport {

	public static String createDatabase(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the context can open it again by URL. MODE=Oracle is there for the Oracle-style SQL.
		String url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			ScriptUtils.executeSqlScript(c, new ClassPathResource("config/sql/pay-schema.sql"));
		}
		return url;
	}

	/** Starts the shipped context on a new database; keys and values alternate in settings. */
	public static ClassPathXmlApplicationContext start(String database, String... settings) throws Exception {
		Properties overrides = new Properties();
		overrides.setProperty("pay.db.url", createDatabase(database));
		// Settings must come in key-value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException when it reads the missing value.
		for (int i = 0; i < settings.length; i += 2) {
			overrides.setProperty(settings[i], settings[i + 1]);
		}
		// Passing false defers the refresh, so the post-processor below is registered before any
		// bean is created.
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] { "config/spring/application-context.xml" }, false);
		ctx.addBeanFactoryPostProcessor(bf -> {
			// Edits the mcareConfig bean definition before instantiation. Setting localOverride to
			// true makes these properties win over those loaded from files.
			MutablePropertyValues values = bf.getBeanDefinition("mcareConfig").getPropertyValues();
			values.add("properties", overrides);
			values.add("localOverride", true);
		});
		ctx.refresh();
		return ctx;
	}

	public static void insertPayment(JdbcTemplate jdbc, long orderId, String cardNo, String transDtSql) {
		// transDtSql is spliced into the SQL as is, so callers can pass expressions relative to
		// SYSDATE. MSG_SEQ is orderId % 1000, so 3000000000002 gives 2.
		jdbc.update("INSERT INTO PAY_TEXT (ORDER_ID, MSG_SEQ, P_ID, ORDER_TYPE, PG_TYPE, DEPARTMENT_TYPE, EXAM_DT, MSG_TYPE, CARD_TYPE,"
				+ " CARD_COMPANY_TYPE, CARD_NO_VALUE, CARD_QUOTA_VALUE, AMOUNT_VALUE, TRANS_VALUE, TRANS_DT)"
				+ " VALUES (?, ?, '12345678', 'O', 'KIS', 'IM', SYSDATE, '01', '01', '06', ?, '03', '15000', '30001234', " + transDtSql + ")",
				orderId, orderId % 1000, cardNo);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times, 100 ms apart, for about 10 seconds. It returns quietly if the
		// condition never holds, so callers must assert afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}
}
