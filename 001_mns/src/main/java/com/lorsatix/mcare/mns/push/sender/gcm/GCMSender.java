/*
 * Sends one push content to Android devices over GCM and turns each device's outcome into a result
 * record. afterPropertiesSet must run first, because it builds the GCM Sender from the key given
 * through setApikey. isRunning reports true only after that. _send builds a single high-priority
 * message that carries the content sequence and the trimmed, URL-encoded text. It then splits the
 * receiver tokens into multicast batches and hands each batch to sendPart, which calls GCM and
 * maps its replies to plain, token-change or delete results.
 */
package com.lorsatix.mcare.mns.push.sender.gcm;

import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultChangeToken;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResultDelete;
import com.lorsatix.mcare.mns.push.sender.AbstractSender;
import com.lorsatix.mcare.mns.push.sender.PlatformType;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.Assert;

public class GCMSender extends AbstractSender {
	
	/**
	 * Payload budget in bytes. _send cuts the message to half of it in characters (1535), then
	 * until its URL-encoded form fits in these 3 * 1024 bytes.
	 */
	public static final int DEFAULT_PAYLOAD_MESSAGE_BYTE = 3 * 1024;
	
	/**
	 * Data key under which the URL-encoded message text is placed in the payload.
	 */
	public static final String DEFAULT_MESSAGE_FIELD_NAME = "MSG";
	
	/**
	 * GCM accepts at most 1000 registration IDs per multicast request, and _send only splits the
	 * tokens when there are more receivers than this.
	 */
	public static final int DEFAULT_SENDING_PART_SIZE = 1000;
	
	/**
	 * Passed to the builder in seconds, so an undelivered message is kept for ten minutes.
	 */
	public static final int DEFAULT_TIME_TO_LIVE = 10 * 60;
	
	/**
	 * Retry count handed to Sender.send for each batch.
	 */
	public static final int DEFAULT_RETRIES = 5;
	
	public static final boolean DEFAULT_DELAY_WHILE_IDLE = false;
	
	/**
	 * Stays null until afterPropertiesSet runs, which is what isRunning checks; sendPart calls it
	 * without a null check.
	 */
	private Sender sender;
	
	private String apikey;
	

	@Override
	public String getPlatformType() {
	    return PlatformType.ANDROID_PUSH.getValue();
	}
	
	/**
	 * Needs setApikey first: Assert.hasText throws IllegalArgumentException for a null, empty or
	 * blank key, so no Sender is built without one.
	 */
	public void afterPropertiesSet() throws Exception {
	    Assert.hasText(apikey, "apiKey must not be empty");
	    sender = new Sender(apikey);
	    logger.info("GCM 연결완료: sender class=" + sender);
	}
	
	@Override
	protected List<ReceiverResult> _send(Contents contents, Map<String, Receiver> receivers)
	        throws Exception {
	    
	    // One message is built and shared by every batch, so all receivers of this content get the
	    // same payload.
	    Message.Builder builder = new Message.Builder().timeToLive(DEFAULT_TIME_TO_LIVE)
	            .delayWhileIdle(DEFAULT_DELAY_WHILE_IDLE);
	    
	    String content = Objects.toString(contents.getContentsMsg(), "");
	    
	    // Payload 제한 사이즈를 넘지않게 해야함
	    int messageByte = DEFAULT_PAYLOAD_MESSAGE_BYTE / 2;
	    // A null message is sent as "". A 2000-char text is cut to its first 1535 chars, and a
	    // Korean text further, as each of its chars takes 9 bytes once URL-encoded.
	    if (content.length() > messageByte) {
	        content = content.substring(0, messageByte - 1);
	    }
	    String encoded = URLEncoder.encode(content, "UTF-8");
	    // Drops one character at a time and re-encodes until the encoded text is at most 3072
	    // characters long; at worst the loop ends with an empty string.
	    while (encoded.length() > DEFAULT_PAYLOAD_MESSAGE_BYTE) {
	        content = content.substring(0, content.length() - 1);
	        encoded = URLEncoder.encode(content, "UTF-8");
	    }
	    
	    builder.addData(idFieldName, String.valueOf(contents.getContentsSeq()));
	    builder.addData(DEFAULT_MESSAGE_FIELD_NAME, encoded);
	    builder.priority(Message.Priority.HIGH);
	    Message payload = builder.build();
	    
	    List<ReceiverResult> receiverResults = new ArrayList<ReceiverResult>();
	    List<String> tokenIdList = null;
	    // Batches are cut by a counter. With 2500 receivers, the first call gets tokens 1–998, the
	    // second tokens 999–1997, and the final call after the loop gets tokens 1998–2500.
	    if (receivers.size() > DEFAULT_SENDING_PART_SIZE) {
	        tokenIdList = new ArrayList<String>(DEFAULT_SENDING_PART_SIZE);
	        int i = 1;
	        for (String tokenId : receivers.keySet()) {
	            // The counter starts at 1 and is pre-incremented, so it reaches 1000 on the 999th
	            // token of the first batch. After each reset it reaches 1000 again 999 tokens
	            // later.
	            if (++i == DEFAULT_SENDING_PART_SIZE) {
	                receiverResults.addAll(sendPart(contents, receivers, payload, tokenIdList));
	                i = 1;
	                // Clearing is possible because sendPart has already copied each token it needs
	                // into its result records before it returns.
	                tokenIdList.clear();
	                // 분할 경계의 토큰은 다음 묶음에 포함
	                tokenIdList.add(tokenId);
	            } else {
	                tokenIdList.add(tokenId);
	            }
	        }
	    } else {
	        tokenIdList = new ArrayList<String>(receivers.keySet());
	    }
	    // Sends the last, partial batch. An empty receiver map sends nothing and returns an empty
	    // list.
	    if (!tokenIdList.isEmpty()) {
	        receiverResults.addAll(sendPart(contents, receivers, payload, tokenIdList));
	    }
	    
	    return receiverResults;
	}
	
	
	/**
	 * Sends one batch and builds one result per token in the batch, stamped with the content
	 * sequence, the platform and the current time.
	 */
	private List<ReceiverResult> sendPart(Contents contents, Map<String, Receiver> receivers,
	        Message payload, List<String> tokenIdList) throws Exception {
	    
	    logger.debug("GCM 전송: payload=" + payload + ", tokenIdList=" + tokenIdList);
	    // Blocks until GCM answers, retrying up to DEFAULT_RETRIES times. An exception here leaves
	    // _send and drops the results of any earlier batch.
	    MulticastResult multicastResults = sender.send(payload, tokenIdList, DEFAULT_RETRIES);
	    List<ReceiverResult> sendResults = new ArrayList<ReceiverResult>();
	    
	    // Per-token results are read only when GCM reports a canonical ID or a failure. Otherwise
	    // every token in the batch gets a plain record.
	    if (multicastResults.getCanonicalIds() > 0 || multicastResults.getFailure() > 0) {
	        List<Result> results = multicastResults.getResults();
	        for (int i=0; i<results.size(); i++) {
	            Result result = results.get(i);
	            logger.debug("GCM 전송결과:messageId=" + result.getMessageId() + ", CanonicalRegistrationId=" + result.getCanonicalRegistrationId() + ", ErrorCodeName=" + result.getErrorCodeName());
	            
	            // Result i is paired with the token sent at position i. The receiver ID is then
	            // looked up by that token, which is always a key of receivers.
	            String tokenId = tokenIdList.get(i);
	            String receiverId = receivers.get(tokenId).getReceiverId();
	            
	            ReceiverResult receiveResult = new ReceiverResult();
	            receiveResult.setContentsSeq(contents.getContentsSeq());
	            receiveResult.setPlatformType(getPlatformType());
	            receiveResult.setSendDt(new Date());
	            receiveResult.setDeviceTokenId(tokenId);
	            receiveResult.setReceiverId(receiverId);
	            
	            // A message ID means GCM accepted the message for this token.
	            if (result.getMessageId() != null) {
	                receiveResult.setSuccessYn("Y");
	                String newTokenId = result.getCanonicalRegistrationId();
	                // GCM 토큰 변경이 있는 경우
	                if (newTokenId != null) {
	                    ReceiverResultChangeToken changeTokenResult = new ReceiverResultChangeToken(receiveResult);
	                    changeTokenResult.setNewDeviceToken(newTokenId);
	                    sendResults.add(changeTokenResult);
	                    logger.info("GCM 토큰변경 reveiverId="+receiverId+", tokenId=" + tokenId + ", newTokenId=" + newTokenId);
	                } else {
	                    sendResults.add(receiveResult);
	                }
	            } else {
	                String errorCode = result.getErrorCodeName();
	                receiveResult.setErrorType(errorCode);
	                receiveResult.setSuccessYn("N");
	                
	                // NotRegistered makes this a delete result, and processResult then removes the
	                // device. Any other error code is kept as a plain failed record.
	                if ("NotRegistered".equals(errorCode)) {
	                    ReceiverResultDelete deleteResult = new ReceiverResultDelete(receiveResult);
	                    sendResults.add(deleteResult);
	                } else {
	                    sendResults.add(receiveResult);
	                }
	                logger.info("GCM 전송실패("+errorCode + ")-"
	                        + "contentsSeq="+contents.getContentsSeq() +  ", reveiverId="+receiverId+", tokenId=" + tokenId);
	            }
	        }
	    } else {
	        // No per-token results are read on this path, so the success flag and error type are
	        // left unset on these records.
	        for (String tokenId : tokenIdList) {
	            ReceiverResult receiveResult = new ReceiverResult();
	            receiveResult.setContentsSeq(contents.getContentsSeq());
	            receiveResult.setPlatformType(getPlatformType());
	            receiveResult.setSendDt(new Date());
	            receiveResult.setDeviceTokenId(tokenId);
	            receiveResult.setReceiverId(receivers.get(tokenId).getReceiverId());
	            sendResults.add(receiveResult);
	        }
	    }
	    return sendResults;
	}

	public void setApikey(String apikey) {
	    this.apikey = apikey;
	}
	
	@Override
	public boolean isRunning() {
	    if (sender == null) {
	        return false;
	    }
	    return true;
	}
}
