/*
 * Sends contents to iOS devices through javapns and prunes stale tokens using the feedback
 * service. _send builds one payload from the contents' JSON message, pushes it to every receiver
 * token in a single call with the keystore and password, and turns each PushedNotification into a
 * ReceiverResult found by its token. feedback() runs on a schedule and deletes each returned token
 * through PushRepository. Both paths need the keystore, password and production flag set through
 * the setters, and both do nothing while isRunning finds the keystore unreadable.
 */
package com.lorsatix.mcare.mns.push.sender.apns;

import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultDelete;
import com.lorsatix.mcare.mns.push.sender.AbstractSender;
import com.lorsatix.mcare.mns.push.sender.PlatformType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javapns.Push;
import javapns.devices.Device;
import javapns.notification.PushNotificationBigPayload;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;
import javapns.notification.ResponsePacket;

import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.StringUtils;

public class APNsSender extends AbstractSender implements FeedbackService {

	/**
	 * Room reserved for the alert's JSON wrapper; it is subtracted before the free space is
	 * halved.
	 */
	public static final int ALERT_JSON_CHAR_LENGTH = 11;
	public static final int DEFAULT_EXPIRAY = -1;

	private Resource keystore;
	private String password;
	/**
	 * Passed to every javapns call, where it selects the production or the sandbox gateway.
	 */
	private Boolean production;
	private String alertSound = "default";
	private int expiry = DEFAULT_EXPIRAY;

	/**
	 * Errors from exists() are printed and not rethrown, so the bean still starts with a missing
	 * keystore; isRunning then blocks sending.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		logger.info("인증서연결:"+keystore+", production:"+production);
		try {
			logger.info("인증서 연결확인:"+keystore.exists());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getPlatformType() {
		return PlatformType.IPHONE_PUSH.getValue();
	}

	@Override
	protected List<ReceiverResult> _send(Contents contents, Map<String, Receiver> receivers) throws Exception {
		PushNotificationBigPayload payload = PushNotificationBigPayload.complex();

		// 메시지음 설정
		if (!StringUtils.isEmpty(alertSound)) {
			payload.addSound(alertSound);
		}

		// 만료시간 적용
		if (expiry > DEFAULT_EXPIRAY) {
			payload.setExpiry(expiry);
		}

		// 메시지 추가
		String titleValue = "";
		
		// contentsMsg must parse as a JSON object. "title" becomes the alert ("" without one), and
		// every other key is copied as a custom field. A parse error propagates and triggers the retry in send().
		if(!StringUtils.isEmpty(contents.getContentsMsg())){
			//Gets the message and parse it. Then add all the extra parameters added by the user except the title/alert 
			JSONObject customDictionary = new JSONObject(contents.getContentsMsg());
			Iterator<String> customDicKeys = customDictionary.keys();
			while (customDicKeys.hasNext()) {
				String key = customDicKeys.next();
				if (key.equals("title")){
					titleValue = (String) customDictionary.get(key);
				}else{
					payload.addCustomDictionary(key, customDictionary.get(key));
				}
			}
		}


		// 커스텀 아이디
		payload.addCustomDictionary(idFieldName, String.valueOf(contents.getContentsSeq()));

		// 전송 메시지 용량 제한이 있기 때문에 특수문자 고려하여 글자수 길이 조정
		int availableSize = (payload.getMaximumPayloadSize() - payload.getPayloadSize() - ALERT_JSON_CHAR_LENGTH) / 2;
		if (availableSize % 2 > 0) {
			availableSize = availableSize - 1;
		}
		// With availableSize 100, a 150-character title becomes substring(0, 99), which is 99
		// characters.
		if (titleValue.length() > availableSize) {
			titleValue = titleValue.substring(0, availableSize - 1);
		}
    payload.addAlert(titleValue);		
    
    //Remove red dot in app
    payload.addBadge(0);

    logger.debug("payload : " + payload.toString());

		// 전송
		PushedNotifications pushedNotifications = Push.payload(payload, keystore.getInputStream(), password, production, receivers.keySet().toArray(new String[receivers.size()]));
		Long contentsSeq = contents.getContentsSeq();
		List<ReceiverResult> receiverResults = new ArrayList<ReceiverResult>();
		for (PushedNotification pushedNotification : pushedNotifications) {
			String deviceTokenId = pushedNotification.getDevice().getToken();
			// The token reported back must be a key of receivers, since the receiver id is looked
			// up by it.
			String receiverId = receivers.get(deviceTokenId).getReceiverId();

			ReceiverResult receiveResult = new ReceiverResult();
			receiveResult.setContentsSeq(contentsSeq);
			receiveResult.setReceiverId(receiverId);
			receiveResult.setDeviceTokenId(deviceTokenId);
			receiveResult.setPlatformType(getPlatformType());
			receiveResult.setSendDt(new Date());

			// A successful push keeps the result's default fields. A failure whose response status
			// is 0 is kept the same way. A failure with no response packet adds no result for that
			// receiver.
			if (pushedNotification.isSuccessful()) {
				receiverResults.add(receiveResult);
			} else {
				ResponsePacket responsePacket = pushedNotification.getResponse();
				if (responsePacket != null) {
					int status = responsePacket.getStatus();
					if (status == 0) {
						receiverResults.add(receiveResult);
					} else {
						String errorType = responsePacket.getMessage();
						receiveResult.setErrorType(errorType);
						receiveResult.setSuccessYn("N");
						// 단말기토큰값이 틀린 경우 삭제
						if (status == 8) {
							ReceiverResultDelete deleteResult = new ReceiverResultDelete(receiveResult);
							receiverResults.add(deleteResult);
						} else {
							receiverResults.add(receiveResult);
						}
						logger.warn("APNS 전송실패(" + errorType + ")-" + "contentsSeq=" + contentsSeq + ", reveiverId=" + receiverId + ", tokenId=" + deviceTokenId);
					}
				}
			}
		}
		return receiverResults;
	}

	@Override
	@Scheduled(fixedRate = 1000 * 60 * 30)
	public void feedback() {
		if (!isRunning()) {
			return;
		}
		logger.debug("feedback 시작");
		try {
			// One try covers both the fetch and the loop, so an error on one token stops the
			// deletes for the tokens after it.
			List<Device> devices = Push.feedback(keystore.getInputStream(), password, production);
			logger.info("feedback >> devices={}", devices.size());
			if (!devices.isEmpty()) {
				for (Device device : devices) {
					logger.info("feedback >> deviceId=" + device.getDeviceId() + ", deviceToken=" + device.getToken());
					// The row count that comes back is ignored, so a token with no stored device
					// is passed over silently.
					pushRepository.deleteDevice(device.getToken());
				}
			}
		} catch (Exception e) {
			logger.error("feedback error !!", e);
		}
		logger.debug("feedback 종료");
	}

	public void setKeystore(Resource keystore) {
		this.keystore = keystore;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProduction(Boolean production) {
		this.production = production;
	}

	@Override
	public boolean isRunning() {
		if (!keystore.isReadable()) {
			return false;
		}
		return true;
	}
}
