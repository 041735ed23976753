/*
 * Checked exception that carries only a text message.
 */
package me.nachos.admaps.file;

public class AdMapsFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdMapsFileException(String message) {
		super(message);
	}
	
}
