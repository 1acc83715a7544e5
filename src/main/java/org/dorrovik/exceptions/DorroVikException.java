/*
 * Checked exception that can carry an optional message.
 */
package org.dorrovik.exceptions;

public class DorroVikException extends Exception {

	public DorroVikException() {
		super();
	}
	public DorroVikException(String message) {
		super(message);
	}
}
