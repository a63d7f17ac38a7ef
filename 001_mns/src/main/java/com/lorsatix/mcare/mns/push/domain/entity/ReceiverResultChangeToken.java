package com.lorsatix.mcare.mns.push.domain.entity;

/**
 * A result whose device token is to be replaced by newDeviceToken.
 */
public class ReceiverResultChangeToken extends ReceiverResult {

	private String newDeviceToken;

	public ReceiverResultChangeToken(ReceiverResult result) {
		super(result);
	}

	public String getNewDeviceToken() {
		return newDeviceToken;
	}

	public void setNewDeviceToken(String newDeviceToken) {
		this.newDeviceToken = newDeviceToken;
	}
}
