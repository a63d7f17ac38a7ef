/*
 * Maps the stored platform codes "A" and "I" to constants. convertString returns UNKNOWN for any
 * other input, null included, because equals is called on the constant's value.
 */
package com.lorsatix.mcare.mns.push.sender;

public enum PlatformType {

	ANDROID_PUSH("A"), IPHONE_PUSH("I"), UNKNOWN("unknown");
	
	private String value;
	
	private PlatformType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	public static PlatformType convertString(String type) {
		if (ANDROID_PUSH.value.equals(type)) {
			return ANDROID_PUSH;
		} else if (IPHONE_PUSH.value.equals(type)) {
			return IPHONE_PUSH;
		}
		return UNKNOWN;
	}
	
}
