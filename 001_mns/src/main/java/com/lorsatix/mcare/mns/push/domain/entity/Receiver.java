/*
 * Holds one push recipient as mapped from a row: its contents sequence, receiver id and platform
 * type, of which only the receiver id can be read back.
 */
package com.lorsatix.mcare.mns.push.domain.entity;

import com.lorsatix.mcare.mns.push.sender.PlatformType;

public class Receiver {

	private long contentsSeq;
	private String receiverId;
	private PlatformType platformType;

	public void setContentsSeq(long contentsSeq) {
		this.contentsSeq = contentsSeq;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public void setPlatformType(PlatformType platformType) {
		this.platformType = platformType;
	}
}
