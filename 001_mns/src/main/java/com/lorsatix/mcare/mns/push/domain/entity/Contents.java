/*
 * Plain holder for one push contents row, its sequence and message text; the text is stored as
 * given, whether it is JSON or not.
 */
package com.lorsatix.mcare.mns.push.domain.entity;

/**
 * One push contents row, mapped by column name.
 */
public class Contents {

	private Long contentsSeq;
	private String contentsMsg;

	public Long getContentsSeq() {
		return contentsSeq;
	}

	public void setContentsSeq(Long contentsSeq) {
		this.contentsSeq = contentsSeq;
	}

	public String getContentsMsg() {
		return contentsMsg;
	}

	public void setContentsMsg(String contentsMsg) {
		this.contentsMsg = contentsMsg;
	}

	@Override
	public String toString() {
		return "Contents [contentsSeq=" + contentsSeq + ", contentsMsg=" + contentsMsg + "]";
	}
}
