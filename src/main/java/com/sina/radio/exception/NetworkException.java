/*
 * Checked exception with no fields of its own, only the default constructor.
 */
package com.sina.radio.exception;

public class NetworkException extends Exception {
	private static final long serialVersionUID = 7729676731472012868L;
	
}
