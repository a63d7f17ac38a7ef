/*
 * Holds the notification server's scheduling settings, injected by Spring expressions from the
 * mcareConfig properties bean, and looks hospitals up in the same properties on demand.
 * afterPropertiesSet runs once injection is done and only logs the three values.
 */
package com.lorsatix.mcare.mns;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring bean filled from the "mcareConfig" properties bean. Hospitals are read under
 * hospital.&lt;key&gt;.name, .url and .context.
 */
@Component
public class Configure implements InitializingBean {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Value("#{mcareConfig['message.patch.hour']}")
	private int messagePatchHour;

	@Value("#{mcareConfig['message.pumping.count']}")
	private int pumpingMessageCount;

	@Value("#{mcareConfig['message.exist.device']}")
	private boolean existDevice;

	@Autowired
	@Qualifier("mcareConfig")
	private Properties mcareConfig;

	public int getMessagePatchHour() {
		return this.messagePatchHour;
	}

	public int getPumpingMessageCount() {
		return this.pumpingMessageCount;
	}

	public boolean isExistDevice() {
		return this.existDevice;
	}

	/**
	 * Returns null when no hospital is configured under the key.
	 */
	public Hospital getHospital(String hospitalKey) {
		// For key HOSP01 the lookups are hospital.HOSP01.name, .url and .context; a missing name
		// returns null even when url or context exist, while a present name with a missing url or
		// context yields a Hospital with those fields null.
		String prefix = "hospital." + hospitalKey + ".";
		Hospital hospital = new Hospital();
		hospital.name = mcareConfig.getProperty(prefix + "name");
		if (hospital.name == null) {
			return null;
		}
		hospital.url = mcareConfig.getProperty(prefix + "url");
		hospital.context = mcareConfig.getProperty(prefix + "context");
		return hospital;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		logger.info("메세지 가져오는 시간: " + messagePatchHour + ", 꺼내기 건수: " + pumpingMessageCount + ", 단말기 확인: " + existDevice);
	}

}
