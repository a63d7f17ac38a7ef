package com.lorsatix.mcare.mns.push.domain.entity;

/**
 * A result whose device is to be deleted.
 */
public class ReceiverResultDelete extends ReceiverResult {

	public ReceiverResultDelete(ReceiverResult result) {
		super(result);
	}
}
