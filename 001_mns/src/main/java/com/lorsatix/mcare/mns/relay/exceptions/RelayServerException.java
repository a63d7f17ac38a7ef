/*
 * Checked exception that carries a message and, optionally, the underlying cause.
 */
package com.lorsatix.mcare.mns.relay.exceptions;

public class RelayServerException extends Exception {
	private static final long serialVersionUID = -1827584045681249739L;
	
	public RelayServerException(String msg) {
		super(msg);
	}
	
	public RelayServerException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
