/*
 * Polls the repository every two seconds for push contents that are due, sends each one to its
 * receivers and stores the outcome. For one content, runTask reads the receiver rows and records
 * opted-out tokens as ignored. It sorts the rest by platform and certificate type into four maps
 * keyed by token, and passes each map to its own sender. processResult then applies the token
 * changes and deletions the senders reported, and inserts every result, including the ignored
 * ones.
 */
package com.lorsatix.mcare.mns.push.task;

import com.lorsatix.mcare.mns.Configure;
import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultChangeToken;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultDelete;
import com.lorsatix.mcare.mns.push.repository.PushRepository;
import com.lorsatix.mcare.mns.push.sender.MNSSender;
import com.lorsatix.mcare.mns.push.sender.PlatformType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DefaultTaskManager implements TaskManager {
    
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Device-token value that marks a receiver who has not allowed push. Such rows are never sent
     * and are stored as failed with error type IGNORED_TOKEN.
     */
    private static final String NOT_ALLOWED_DEVICE_TOKEN_BY_USER = "NOT_ALLOWED_DEVICE_TOKEN_BY_USER";

    /**
     * Four senders are injected by bean name, and runTask routes each receiver to exactly one of
     * them.
     */
    @Autowired
    @Qualifier("gcmSender")
    private MNSSender gcmSender;
    
    @Autowired
    @Qualifier("apnsSender")
    private MNSSender apnsSender;
    
    @Autowired
    @Qualifier("inhouseApnsSender")
    private MNSSender inhouseApnsSender;

    @Autowired
    @Qualifier("developApnsSender")
    private MNSSender developApnsSender;
    
    @Autowired
    private PushRepository pushRepository;
    
    @Autowired
    private Configure configure;
    
    
    @Override
    @Scheduled(fixedRate = 2000, initialDelay=5000)
    public void findJobContents() {
        Calendar cal = Calendar.getInstance();
        // The cutoff is now shifted by messagePatchHour hours; for example, a value of 1 at 10:00
        // gives 11:00. The cutoff and pumpingMessageCount are both passed to getPushContentsList.
        cal.add(Calendar.HOUR, configure.getMessagePatchHour());
        
        List<Contents> contentsList = pushRepository.getPushContentsList(cal.getTime(), configure.getPumpingMessageCount());

        if (contentsList != null) {
            for (Contents contents : contentsList) {
                // Each content has its own try block, so an exception from one, such as a failing
                // sender, is logged and the loop moves on to the next content.
                try {
                    logger.debug("보낼 메시지:" + contents);
                    runTask(contents);
                } catch(Exception e) {
                    logger.error("메시지 처리 실패" + contents, e);
                }
            }
        }
    }
    
    private void runTask(Contents contents) throws Exception {
        // Maps are keyed by device token, so a token listed twice within one group keeps only the
        // receiver from its last row.
        Map<String, Receiver> gcmReceiver = new HashMap<String, Receiver>();
        Map<String, Receiver> apnsReceiver = new HashMap<String, Receiver>();
        Map<String, Receiver> inhouseApnsReceiver = new HashMap<String, Receiver>();
        Map<String, Receiver> devApnsReceiver = new HashMap<String, Receiver>();
        
        List<ReceiverResult> receiveResultList = new ArrayList<ReceiverResult>();
        
        logger.debug("Tester Contents Seq : "+contents.getContentsSeq());
        List<Map<String, Object>> receiverMapList = pushRepository.getPushReceiverList(contents.getContentsSeq());
        // With no receiver rows, nothing is sent and no results are written for this content.
        if (receiverMapList == null || receiverMapList.size() == 0) {
            logger.debug("수신자 없음");
            return;
        }
        logger.debug("수신자 목록: " + receiverMapList);
        
        for (Map<String, Object> receiverMap : receiverMapList) {
            logger.debug("수신자: " + receiverMap);
            Receiver receiver = new Receiver();
            // CONTENTS_SEQ must come back as a BigDecimal. Any other type throws
            // ClassCastException, which ends this content's task in findJobContents' catch block.
            receiver.setContentsSeq(((BigDecimal)receiverMap.get("CONTENTS_SEQ")).longValue());
            String receiverId = (String) receiverMap.get("RECEIVER_ID");
            String deviceToken = (String) receiverMap.get("DEVICE_TOKEN_ID");
            String certType = (String) receiverMap.get("CERT_TYPE");
            PlatformType platformType = PlatformType.convertString((String) receiverMap.get("PLATFORM_TYPE")); 
            receiver.setReceiverId(receiverId);
            receiver.setPlatformType(platformType);
            
            logger.debug("receiver:platformType=" + platformType + ", deviceToken:" + deviceToken);
            
            if (NOT_ALLOWED_DEVICE_TOKEN_BY_USER.equals(deviceToken)) {
                ReceiverResult receiveResult = new ReceiverResult();
                receiveResult.setContentsSeq(contents.getContentsSeq());
                receiveResult.setPlatformType(platformType.getValue());
                receiveResult.setSendDt(new Date());
                receiveResult.setDeviceTokenId(deviceToken);
                receiveResult.setReceiverId(receiverId);
                receiveResult.setSuccessYn("N");
                receiveResult.setErrorType("IGNORED_TOKEN");
                receiveResultList.add(receiveResult);
                continue;
            }
            
            switch (platformType) {
            case ANDROID_PUSH:
                logger.debug("GCM 수신자 추가");
                gcmReceiver.put(deviceToken, receiver);
                break;
            case IPHONE_PUSH:
                logger.debug("APNS 수신자 추가");
                // iPhone tokens are split by certificate: "InHouse" and "Developer" each have
                // their own sender. Any other value, including null, goes to the default APNS
                // sender.
                if ("InHouse".equals(certType)) {
                    inhouseApnsReceiver.put(deviceToken, receiver);
                } else if ("Developer".equals(certType)) {
                    devApnsReceiver.put(deviceToken, receiver);
                } else {
                    apnsReceiver.put(deviceToken, receiver);
                }
                break;
            // Rows whose platform is unknown are logged and dropped, and no result is recorded for
            // them.
            case UNKNOWN:
                logger.debug("Platform 유형 알수 없음: " + platformType);
                // ignore
            }
        }

        // Every sender is called, even with an empty map. If one throws, the later senders are
        // skipped and processResult is never reached, so nothing is stored for this content, not
        // even the ignored tokens.
        receiveResultList.addAll(gcmSender.send(contents, gcmReceiver));
        receiveResultList.addAll(apnsSender.send(contents, apnsReceiver));
        receiveResultList.addAll(inhouseApnsSender.send(contents, inhouseApnsReceiver));
        receiveResultList.addAll(developApnsSender.send(contents, devApnsReceiver));
        
        logger.info("전송결과:" + receiveResultList);
        
        processResult(contents, receiveResultList);
    }

    /**
     * 결과 처리(DB)
     * @param contents
     * @param receiverResultList
     */
    private void processResult(Contents contents, List<ReceiverResult> receiverResultList) {
        // A token-change result moves the stored device from the old token to the new one. A
        // delete result removes the device. Plain results need no device change.
        for (ReceiverResult receiverResult : receiverResultList) { 
            if (receiverResult instanceof ReceiverResultChangeToken) {
                ReceiverResultChangeToken changeTokenResult = (ReceiverResultChangeToken) receiverResult;
                String oldDeviceToken = changeTokenResult.getDeviceTokenId();
                String newDeviceToken = changeTokenResult.getNewDeviceToken();
                
                // 토큰 변경 수행한다.
                pushRepository.updateDevice(oldDeviceToken, newDeviceToken);
                
            } else if (receiverResult instanceof ReceiverResultDelete){
                // 삭제 대상 결과인 경우, device 정보를 삭제한다.
                pushRepository.deleteDevice(receiverResult.getDeviceTokenId());
            }
        }
        
        // Runs after all the device updates, and inserts every result, the change and delete
        // records included.
        pushRepository.insertPushResults(contents, receiverResultList);
    }
}
