/*
 * Every 2 seconds after the previous run ends, reads the pending real-time payment rows and sends
 * each one, one at a time, as text to the configured receive server through KisAuth.KIS_Approval.
 * It then marks the row's ORDER_ID as succeeded or failed through updatePayRealtime. The result
 * depends on the call's return value and on a code in the reply.
 */
package com.lorsatix.mcare.pay.deamon.task;

import com.lorsatix.mcare.pay.deamon.Configure;
import com.lorsatix.mcare.pay.deamon.inf.kis.KisAuth;
import com.lorsatix.mcare.pay.deamon.model.PaymentText;
import com.lorsatix.mcare.pay.deamon.repository.PayRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class RealtimeTaskManager {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private Configure configure;
    @Autowired
    private PayRepository payRepository;

    @Scheduled(fixedDelay = 2000, initialDelay = 1000)
    public void findJobContents() {
        List<Map<String, Object>> taskDataMapList = payRepository.getPayRealtimeList();
        if (taskDataMapList.size() > 0)
            logger.debug(taskDataMapList.toString());

        for (Map<String, Object> taskData : taskDataMapList) {
            PaymentText payText = new PaymentText(taskData);
            // ORDER_ID must come back as a BigDecimal or the cast throws, and longValue drops any
            // fractional part.
            long orderId = ((BigDecimal) taskData.get("ORDER_ID")).longValue();
            String sendPayText = payText.convertRealtimeText();
            int chk = KisAuth.KIS_Approval(configure.getReceiveServerIp(), configure.getReceiveServerPort(), sendPayText);
            logger.debug("Return value =[" + chk + "]");

            // Only -23 and -1 are logged as send failures. Any other nonzero result leaves the row
            // without an update in this method.
            if(chk == -23 || chk == -1) {
                logger.error("전문 전송실패: " + sendPayText);
                payRepository.updatePayRealtime(orderId, false);
            } else if(chk == 0) {
                // The reply is read from static KisAuth.bytRecvData, so it has to be taken right
                // after this row's call and before the next one.
                String receivePayText = new String(KisAuth.bytRecvData);
                // Characters at indices 45 to 48 form the 4-character response code, and only
                // "0000" counts as success.
                String returnCode = receivePayText.substring(45, 49);
                logger.debug(payText.toString());
                logger.info("응답코드:" + returnCode);
                logger.info("주고받은 전문: " + sendPayText.length() + "\n보낸전문:" + sendPayText + "\n받은전문:" + receivePayText);

                if (returnCode != null && returnCode.equals("0000")) {
                    payRepository.updatePayRealtime(orderId, true);
                } else {
                    payRepository.updatePayRealtime(orderId, false);
                }
            }
        } // end for


    }


}
