/*
 * Holds the daemon's settings as a Spring component whose fields are filled from entries of the
 * properties bean named mcareConfig, and exposes them through read-only getters. Once Spring has
 * injected every field, afterPropertiesSet writes the retry count and fetch hour to the log, so
 * those two values appear once at startup. The same properties bean is also injected whole, beside
 * the single-key fields.
 */
package com.lorsatix.mcare.pay.deamon;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Configure implements InitializingBean {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Each expression looks up one key in the mcareConfig bean, and Spring converts the text value
     * to the field's type, so a non-numeric entry for an int field stops the bean from being
     * created.
     */
    @Value("#{mcareConfig['paytext.retry.count']}")
    private int retryCount;

    @Value("#{mcareConfig['paytext.patch.hour']}")
    private int messagePatchHour;

    @Value("#{mcareConfig['pay.text.realtime.server.ip']}")
    private String receiveServerIp;

    @Value("#{mcareConfig['pay.text.realtime.server.port']}")
    private int receiveServerPort;

    @Value("#{mcareConfig['pay.text.batch.server.ip']}")
    private String sftpServerIp;

    @Value("#{mcareConfig['pay.text.batch.server.port']}")
    private int sftpServerPort;

    @Value("#{mcareConfig['pay.text.batch.server.id']}")
    private String sftpServerId;

    @Value("#{mcareConfig['pay.text.batch.server.password']}")
    private String sftpServerPassword;

    @Autowired
    @Qualifier("mcareConfig")
    private Properties payTextProperties;

    public Configure() {
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public int getMessagePatchHour() {
        return this.messagePatchHour;
    }

    public String getReceiveServerIp() {
        return this.receiveServerIp;
    }

    public int getReceiveServerPort() {
        return this.receiveServerPort;
    }

    public String getSFTPServerIp() {
        return this.sftpServerIp;
    }

    public int getSFTPServerPort() {
        return this.sftpServerPort;
    }

    public String getSFTPServerId() {
        return this.sftpServerId;
    }

    public String getSFTPServerPassword() {
        return this.sftpServerPassword;
    }

    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     * 
     * afterPropertiesSet 설정한 파일의 데이터를 읽은 이후 실행되는 내용. 로그를 출력함.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

        // Runs after injection, so the fields logged here already hold their configured values;
        // only the retry count and patch hour go into the message, framed by separator lines.
        StringBuffer message = new StringBuffer();
        message.append(
                System.lineSeparator() + "------------------------------------------------" + System.lineSeparator());
        message.append("실시간 재전송 횟수: " + retryCount + System.lineSeparator());
        message.append("메세지 가져오는 시간: " + messagePatchHour + System.lineSeparator());
        message.append("------------------------------------------------" + System.lineSeparator());

        this.logger.info(message.toString());

    }

}
