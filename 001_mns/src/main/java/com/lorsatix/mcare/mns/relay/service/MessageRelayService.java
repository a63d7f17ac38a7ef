/*
 * Every three seconds, after a five-second start delay, pulls a batch of pending rows and relays
 * each one. Each row is matched to its push form by hospital key and FORM_ID, and then a helper
 * record is written. Unless SENDER_ID is WEB_HELPER_PROCESS, a push contents record, its receiver
 * and a mapping are also written, with the helper sequence as "access". Finally the row's SEND_YN
 * is updated. The row map is changed in place along the way, so later steps see the cleaned
 * message and the added keys.
 */
package com.lorsatix.mcare.mns.relay.service;

import com.lorsatix.mcare.mns.Configure;
import com.lorsatix.mcare.mns.Hospital;
import com.lorsatix.mcare.mns.relay.message.MessageGenerator;
import com.lorsatix.mcare.mns.relay.repository.RelayRepository;
import com.lorsatix.mcare.mns.relay.service.job.MessageJob;
import com.lorsatix.mcare.mns.relay.service.registry.PushFormRegistry;
import com.lorsatix.mcare.mns.relay.types.form.PushForm;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MessageRelayService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private RelayRepository relayRepository;

	@Autowired
	private PushFormRegistry pushFormRegistry;

	@Autowired
	private Configure configure;

	private static final String WEB_HELPER_PROCESS = "WEB_HELPER_PROCESS";

	@Scheduled(fixedRate = 3000, initialDelay = 5000)
	public void pumpTask() {
		List<Map<String, Object>> list = null;

		try {
			list = relayRepository.getMessagePumping();
			if (list == null || list.size() == 0) {
				return;
			}
		} catch (Exception ex) {
			logger.error("꺼내기 작업 실패", ex);
			// A failed fetch is logged and this run ends, and the next scheduled run tries again.
			return;
		}

		MessageJob job = null;
		logger.debug("처리할 메시지 " + list.size() + "개 발견");

		for (Map<String, Object> map : list) {
			PushForm form = null;
			String formId = (String) map.get("FORM_ID");
			String hospitalKey = (String) map.get("HOSPITAL_VALUE");

			logger.debug("formId-" + formId + ", 병원key-" + hospitalKey);

			if (StringUtils.isEmpty(formId)) {
				logger.error("formId가 지정되지 않음. " + map);
				// Skipped rows get no SEND_YN update, even though the fetch has already stamped
				// their pumping time.
				continue;
			}

			form = pushFormRegistry.getPushForm(hospitalKey, formId);
			logger.debug("처리할 form: " + form);
			if (form == null) {
				logger.error("등록되지 않은 formId를 요청했음. " + map);
				continue;
			}

			job = new MessageJob(form, map);

			processJob(hospitalKey, job);
		}

	}

	private void processJob(String hospitalKey, MessageJob job) {
		if (job == null)
			return;

		Map<String, Object> map = job.getMap();
		if (map == null) {
			logger.error("전송할려는 대상이 없음. " + map);
			return;
		}

		Map<String, Object> infMap = job.getMap();
		
		// 메시지 내용에서 줄바꿈, 탭 문자를 제거합니다. A null MESSAGE_VALUE becomes "".
		String messageValue = Objects.toString(infMap.get("MESSAGE_VALUE"), "");
		// For example, "a\nb\tc" becomes "abc", and the cleaned text is written back so that both
		// generated titles use it.
		messageValue = messageValue.replaceAll("\\n","");
		messageValue = messageValue.replaceAll("\\r","");
		messageValue = messageValue.replaceAll("\\t","");
		infMap.put("MESSAGE_VALUE", messageValue);
				
		Long helperSeq = null;
				
		logger.debug("hospitalKey:"+hospitalKey+", message="+messageValue);

		try {
			Hospital hospital = configure.getHospital(hospitalKey);
			Map<String, Object> helperMap = MessageGenerator.genHelperMessage(job.getPushForm(), infMap, hospital);
			logger.debug(helperMap.toString());
			helperSeq = relayRepository.sendHelperMessage(helperMap);

		} catch (Exception ex) {
			logger.error("추가실패 : ", ex);
			// If the helper record fails, the method returns before updating SEND_YN and leaves
			// the row unmarked.
			return;
		}

		// Stays true when the push step is skipped for WEB_HELPER_PROCESS senders, so those rows
		// are marked Y after only the helper record.
		boolean sendYn = true;

		if (!WEB_HELPER_PROCESS.equals(job.getMap().get("SENDER_ID")) && helperSeq != null) {
			// 기록을 남긴다.
			try {
				infMap.put("access", helperSeq); // 위에서 사용한 infMap 즉 job에 있는 map을 사용해야 합니다.
				long contentSeq = relayRepository.sendPushMessage(MessageGenerator.genPushMessage(job.getPushForm(), infMap));
				infMap.put("CONTENTS_SEQ", contentSeq);
				relayRepository.insertMessageMapping(infMap); // 위에서 사용한 infMap 즉 job에 있는 map을 사용해야 합니다.
			} catch (Exception ex) {
				logger.error("전송실패. " + job, ex);
				sendYn = false;
			}
		}

		Long pushSeq = null;
		try {
			// PUSH_SEQ must arrive as a BigDecimal. Any other type throws here and is caught, and
			// the failure is logged with a null PUSH_SEQ.
			pushSeq = ((BigDecimal) job.getMap().get("PUSH_SEQ")).longValue();
			relayRepository.updatePumpingSendSuccess(pushSeq, sendYn);
		} catch (Exception ex) {
			logger.error("SEND_YN=Y 실패. PUSH_SEQ=" + pushSeq, ex);
		}

	}

}
