/*
 * Once a day at 02:00, reads the pending batch payment rows from PayRepository, turns them into
 * one fixed-width text (a header line, one line per row and a trailer line), writes it to a file
 * through FileUtil and uploads that file over SFTP. File creation and upload each retry on any
 * exception. Configure sets both the retry limit and the SFTP connection settings. When there are
 * no rows, no file is written and nothing is sent.
 */
package com.lorsatix.mcare.pay.deamon.task;

import com.lorsatix.mcare.pay.deamon.Configure;
import com.lorsatix.mcare.pay.deamon.common.util.FileUtil;
import com.lorsatix.mcare.pay.deamon.inf.kis.SFTPSender;
import com.lorsatix.mcare.pay.deamon.model.PaymentText;
import com.lorsatix.mcare.pay.deamon.repository.PayRepository;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class BatchTaskManager {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private Configure configure;
    @Autowired
    private PayRepository payRepository;

    /**
     * Cron fields are second, minute, hour, day, month and weekday, so this runs at 02:00:00 every
     * day.
     */
    @Scheduled(cron = "0 0 02 * * ?")
    public void findJobContents() {
        List<Map<String, Object>> taskDataMapList = payRepository.getPayBatchList();
        logger.debug(taskDataMapList.toString());

        String payTextStr = generatePayTextString(taskDataMapList);

        if (payTextStr == null || payTextStr.equals("")) {
            logger.info("보낼 전문이 없음 - 무시");
            return;
        }

        File payTextFile = null;
        int retryCount = 0;
        // Makes at most getRetryCount()+1 attempts: with a limit of 2, three failures take
        // retryCount to 1, 2, 3, and 3 > 2 ends the loop.
        while(true) {
            try {
                payTextFile = FileUtil.createPayTextFile(payTextStr);
                break;
            } catch (Exception e1) {
                logger.error("파일생성 오류 재시도 횟수:" + retryCount);
                retryCount++;
                if (retryCount > configure.getRetryCount()) break;
            }
        } // end 파일 생성 while

        // A success ends the loop with retryCount still within the limit, so past this point
        // payTextFile is the created file.
        if (retryCount > configure.getRetryCount()) return;

        String host = configure.getSFTPServerIp();
        int port = configure.getSFTPServerPort();
        String userName = configure.getSFTPServerId();
        String password = configure.getSFTPServerPassword();
        retryCount = 0;
        // Uses the same attempt count as file creation, but a failed final upload only logs, and
        // the method ends.
        while(true) {
            try {
                SFTPSender.send(host, userName, password, port, payTextFile);
                break;
            } catch (Exception e) {
                logger.error("SFTP 전문전송 오류 재시도 횟수:" + retryCount);
                retryCount++;
                if (retryCount > configure.getRetryCount()) break;
            }
        } // end while
    }

    // 모든 전문을 만들어서 리턴한다.
    private String generatePayTextString(List<Map<String, Object>> taskDataMapList) {
        String resultStr = null;
        List<PaymentText> payTextList = new ArrayList<PaymentText>();
        for (Map<String, Object> taskData : taskDataMapList) {
            PaymentText payText = new PaymentText(taskData);
            logger.debug(payText.toString());
            payTextList.add(payText);
        }
        // With no records there is nothing to send, and findJobContents skips the day.
        if (payTextList.isEmpty()) return resultStr;

        StringBuffer payTextStr = new StringBuffer();

        // 헤더전문
        // 전문 [1]번째
        // H[8]yyyyMMdd[241]S(1)
        String todayStr = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        // The header is 250 characters: "H", the 8-digit date and 241 spaces.
        payTextStr.append("H").append(todayStr).append(String.format("%-241s", ""));
        // 엔터추가
        payTextStr.append(System.getProperty("line.separator"));

        // 고객전문
        // 전문 [2~n]번째
        for (PaymentText payText : payTextList) {
            // Each row is formatted by PaymentText in its batch layout.
            payTextStr.append(payText.convertBatchText());
            // 엔터추가
            payTextStr.append(System.getProperty("line.separator"));
        }

        // Trailer 전문 [n+1번째]
        // T[9]고객전문줄수[240]S(0)
        payTextStr.append("T").append(String.format("%09d", payTextList.size())).append(String.format("%-240s", ""));

        resultStr = payTextStr.toString();
        logger.debug("전문 문자열 생성 완료" + resultStr);
        return resultStr;
    }

    public static void main(String[] args) {
        // Prints |1234567|, because the width in %05d is a minimum and longer numbers are not cut.
        System.out.println("|" + String.format("%05d", 1234567) + "|");
    }

}
