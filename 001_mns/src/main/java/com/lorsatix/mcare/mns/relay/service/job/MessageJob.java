/*
 * Holds a PushForm together with a map of string-keyed values; the constructor stores both
 * references as given and the getters return them unchanged.
 */
package com.lorsatix.mcare.mns.relay.service.job;

import com.lorsatix.mcare.mns.relay.types.form.PushForm;

import java.util.Map;

public class MessageJob {
	private PushForm pushForm;
	private final  Map<String, Object> map ;
	
	public MessageJob(PushForm pushForm , Map<String, Object> map) {
		this.pushForm = pushForm;
		this.map = map;
	}
	
	public Map<String, Object> getMap() {
		return map;
	}
	
	public PushForm getPushForm() {
		return pushForm;
	}

	@Override
	public String toString() {
		return "MessageJob [pushForm=" + pushForm + ", map=" + map + "]";
	}
}
