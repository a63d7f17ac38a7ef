/*
 * A single hook for removing device tokens that the push service reports back.
 */
package com.lorsatix.mcare.mns.push.sender.apns;

public interface FeedbackService {

	void feedback();
	
}
