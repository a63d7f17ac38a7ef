package com.lorsatix.mcare.mns.push.domain.entity;

/**
 * Marks a contents as sent. Its getters are the parameters of insert.push.contents.result.
 */
public class ContentsResult {

	private Long contentsSeq;

	public ContentsResult(Long contentsSeq) {
		this.contentsSeq = contentsSeq;
	}

	public Long getContentsSeq() {
		return contentsSeq;
	}
}
