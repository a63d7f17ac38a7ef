/*
 * Tests how PayStarter starts and stops, reading the database URL from the pay.db.url system
 * property. One test starts it on a fresh H2 database, then checks that the shutdown-hook thread
 * closes the Spring context and clears the starter's field. The other expects the startup
 * exception when the database is missing, and tearDown stops the engine and clears the property
 * between tests.
 */
package com.lorsatix.mcare.pay.deamon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class PayStarterTest {

	private final PayStarter starter = new PayStarter();

	@AfterEach
	void tearDown() {
		starter.stopEngine();
		System.clearProperty("pay.db.url");
	}

	private ConfigurableApplicationContext context() throws Exception {
		// The context field is private, so it is read by reflection.
		Field field = PayStarter.class.getDeclaredField("context");
		field.setAccessible(true);
		return (ConfigurableApplicationContext) field.get(starter);
	}

	@Test
	void startsOnTheDatabaseAndTheShutdownHookClosesTheContext() throws Exception {
		System.setProperty("pay.db.url", PayTestSupport.createDatabase("starter"));
		starter.startEngine();
		ConfigurableApplicationContext context = context();
		assertTrue(context.isActive());

		// Calling run() directly does the hook's work on this thread, so it finishes before the
		// asserts.
		new ShutdownHookThread(starter).run();
		assertNull(context());
		assertFalse(context.isActive());
	}

	@Test
	void stopsWithTheDatabaseErrorWhenThereIsNoDatabase() {
		// IFEXISTS=TRUE makes H2 refuse to create the file database, so the connection fails.
		System.setProperty("pay.db.url", "jdbc:h2:./target/no-such-db;IFEXISTS=TRUE");
		Exception e = assertThrows(Exception.class, starter::startEngine);
		assertEquals("DB연결에 실패하여 실행중단", e.getMessage());
	}
}
