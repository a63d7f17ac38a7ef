/*
 * Thread handed to the runtime as a shutdown hook; when it runs it stops the given PayStarter once
 * and drops its reference, and it does nothing if no starter is held.
 */
package com.lorsatix.mcare.pay.deamon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownHookThread extends Thread {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private PayStarter starter;

    /**
     * @추가 ShutdownHookThread 생성자 함수.
     * @param payStarter
     */
    public ShutdownHookThread(PayStarter payStarter) {
        this.starter = payStarter;
    }

    @Override
    /**
     * @추가 ShutdownHookThread가 동작할때 실행되는 오버라이드 함수
     */
    public void run() {
        logger.info("HOOK!!========================= ");
        if (this.starter == null) {
            return;
        }
        this.starter.stopEngine();
        this.starter = null;

    }

}
