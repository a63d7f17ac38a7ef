/*
 * Base for platform senders: send() checks the sender's state and input, calls the subclass's
 * _send, retries it once on failure and never throws. Subclasses get the shared PushRepository and
 * the "ID" key they use for the contents id in their payload.
 */
package com.lorsatix.mcare.mns.push.sender;

import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;
import com.lorsatix.mcare.mns.push.repository.PushRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSender implements MNSSender, InitializingBean {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected final String idFieldName = "ID";
	
	@Autowired
	protected PushRepository pushRepository;
	
	/**
	 * Receivers are keyed by device token; the returned list holds at most one result per pushed
	 * device.
	 */
	protected abstract List<ReceiverResult> _send(Contents contents, Map<String, Receiver> receivers) throws Exception;

	@Override
	public List<ReceiverResult> send(Contents contents, Map<String, Receiver> receivers) {
		logger.debug("Sender 수신자 목록: " + receivers);
		List<ReceiverResult> receiverResults = new ArrayList<ReceiverResult>();
		try {
			// A stopped sender, a null map or an empty map all return the empty list, so callers
			// never get null.
			if (isRunning() && receivers != null && !receivers.isEmpty()) {
				try {
					receiverResults = _send(contents, receivers);
				} catch (Exception ex) {
					// Only one retry: if the second call fails as well, the outer catch logs it
					// and the empty list is returned, which looks the same to callers as having no
					// receivers.
					logger.error("메시지 전송에 실패하여 재정송시도", ex);
					receiverResults = _send(contents, receivers);
				}
			}	
		} catch (Exception e) {
			logger.error("메시지 전송 에러", e);
		}
		return receiverResults;
	}

}
