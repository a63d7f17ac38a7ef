package com.lorsatix.mcare.mns;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Notification server entry point. The context's scheduler threads keep the process running until
 * it is stopped; the shutdown hook then closes the context.
 */
public class MnsStarter {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("config/spring/application-context.xml");
		context.registerShutdownHook();
		context.start();
	}

}
