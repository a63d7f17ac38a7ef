/*
 * Records the outcome of sending one contents to one device token; subclasses mark results that
 * also need a token replacement or a device deletion, and the copy constructor lets a plain result
 * be rewrapped as either.
 */
package com.lorsatix.mcare.mns.push.domain.entity;

import java.util.Date;

/**
 * The result of one device. Its getters are the parameters of insert.push.receiver.result.
 */
public class ReceiverResult {

	private Long contentsSeq;
	private String receiverId;
	private String deviceTokenId;
	private String platformType;
	private Date sendDt;
	/**
	 * Defaults to Y, so a result counts as delivered unless a sender sets N along with an
	 * errorType.
	 */
	private String successYn = "Y";
	private String errorType;

	public ReceiverResult() {
	}

	/**
	 * Copies the given result, for the subclasses that mark a token change or a deletion.
	 */
	public ReceiverResult(ReceiverResult result) {
		// Field-by-field copy; sendDt ends up as the same Date object as the source's, not a new
		// one.
		this.contentsSeq = result.contentsSeq;
		this.receiverId = result.receiverId;
		this.deviceTokenId = result.deviceTokenId;
		this.platformType = result.platformType;
		this.sendDt = result.sendDt;
		this.successYn = result.successYn;
		this.errorType = result.errorType;
	}

	public Long getContentsSeq() {
		return contentsSeq;
	}

	public void setContentsSeq(Long contentsSeq) {
		this.contentsSeq = contentsSeq;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getDeviceTokenId() {
		return deviceTokenId;
	}

	public void setDeviceTokenId(String deviceTokenId) {
		this.deviceTokenId = deviceTokenId;
	}

	public String getPlatformType() {
		return platformType;
	}

	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}

	public Date getSendDt() {
		return sendDt;
	}

	public void setSendDt(Date sendDt) {
		this.sendDt = sendDt;
	}

	public String getSuccessYn() {
		return successYn;
	}

	public void setSuccessYn(String successYn) {
		this.successYn = successYn;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	@Override
	public String toString() {
		// Uses the runtime class name, so a ReceiverResultDelete or ReceiverResultChangeToken
		// prints as itself; sendDt is left out.
		return getClass().getSimpleName() + " [contentsSeq=" + contentsSeq + ", receiverId=" + receiverId + ", deviceTokenId=" + deviceTokenId
				+ ", platformType=" + platformType + ", successYn=" + successYn + ", errorType=" + errorType + "]";
	}
}
