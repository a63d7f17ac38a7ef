/*
 * Uploads one file over SFTP. It opens a password session, then an sftp channel on that session,
 * and puts the file under its bare name, which is a path relative to the directory the login
 * starts in. It closes the channel before the session, and connection or upload errors reach the
 * caller.
 */
package com.lorsatix.mcare.pay.deamon.inf.kis;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Uploads a file by SFTP with a password login, under its own name in the login directory.
 */
public class SFTPSender {

	private static final Logger logger = LoggerFactory.getLogger(SFTPSender.class);

	private static final int TIMEOUT = 30 * 1000;

	public static void send(String host, String userName, String password, int port, File file) throws Exception {
		Session session = new JSch().getSession(userName, host, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		try {
			// The outer finally disconnects the session even when this connect throws.
			session.connect(TIMEOUT);
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(TIMEOUT);
			try {
				// The channel is closed in the inner finally, so a failed put still releases it
				// before the session goes.
				channel.put(file.getAbsolutePath(), file.getName());
			} finally {
				channel.disconnect();
			}
			logger.info("SFTP 전송 완료 - " + file);
		} finally {
			session.disconnect();
		}
	}

}
