/*
 * Contract for push senders: deliver one contents to a token-keyed receiver map, report the
 * platform code, and tell whether sending is possible.
 */
package com.lorsatix.mcare.mns.push.sender;

import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.Receiver;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;

import java.util.List;
import java.util.Map;

public interface MNSSender {

	List<ReceiverResult> send(Contents contents, Map<String, Receiver> receiverDeviceTokens);

	String getPlatformType();

	boolean isRunning();

}
