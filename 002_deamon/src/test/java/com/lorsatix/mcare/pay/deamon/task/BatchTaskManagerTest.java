/*
 * Runs the batch upload end to end. An embedded SSHD SFTP server with password login serves a
 * temporary directory, and the shipped context starts with its batch server settings pointed
 * there. Three payments are inserted around today's midnight and findJobContents is called
 * directly. The file, named after today's date, must hold a header, one detail record for each of
 * yesterday's two payments and a trailer with their count, all 250 characters long.
 */
package com.lorsatix.mcare.pay.deamon.task;

import static com.lorsatix.mcare.pay.deamon.PayTestSupport.insertPayment;
import static com.lorsatix.mcare.pay.deamon.PayTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class BatchTaskManagerTest {

	/**
	 * JUnit creates and removes this directory, and it is the SFTP root, so the upload appears
	 * here.
	 */
	@TempDir
	Path sftpHome;

	@Test
	void uploadsYesterdaysPaymentsAsAFileOf250CharacterRecords() throws Exception {
		SshServer sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		// Port 0 binds a free port, which getPort reports once the server has started.
		sftp.setPort(0);
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sftp.setPasswordAuthenticator((user, password, session) -> "kispay".equals(user) && "secret".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome));
		sftp.start();
		// The batch id and password given here match what the authenticator above accepts.
		try (ClassPathXmlApplicationContext ctx = start("batch", "pay.text.batch.server.port", String.valueOf(sftp.getPort()),
				"pay.text.batch.server.id", "kispay", "pay.text.batch.server.password", "secret", "pay.text.realtime.server.port", "1")) {
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
			// Orders 11 (01:00 yesterday) and 12 (23:00 yesterday) fall on the previous day. Order
			// 13, at 00:01 today, must be left out.
			insertPayment(jdbc, 11, "9410123412341234", "DATEADD('HOUR', -23, TRUNC(SYSDATE))");
			insertPayment(jdbc, 12, "9410123412345555", "DATEADD('HOUR', -1, TRUNC(SYSDATE))");
			insertPayment(jdbc, 13, "9410123412346666", "DATEADD('MINUTE', 1, TRUNC(SYSDATE))");

			ctx.getBean(BatchTaskManager.class).findJobContents();

			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			List<String> lines = Files.readAllLines(sftpHome.resolve(today + "_paytext"));
			// There are four lines: the header, two detail records and the trailer.
			assertEquals(4, lines.size());
			lines.forEach(line -> assertEquals(250, line.length()));
			assertEquals("H" + today, lines.get(0).trim());
			// Each detail record is D followed by the order id zero-padded to 13 digits, so 11
			// becomes 0000000000011.
			assertTrue(lines.get(1).startsWith("D0000000000011"));
			assertTrue(lines.get(2).startsWith("D0000000000012"));
			// The trailer is T followed by the record count in 9 digits, so 2 becomes 000000002.
			assertEquals("T000000002", lines.get(3).trim());
		} finally {
			sftp.stop();
		}
	}
}
