package com.lorsatix.mcare.mns;

/**
 * A hospital's service home (url + context) and name, from the settings under its hospital key.
 */
public class Hospital {

	public String url;
	public String context;
	public String name;

}
