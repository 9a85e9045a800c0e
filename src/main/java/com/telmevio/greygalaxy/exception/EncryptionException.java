/*
 * A checked exception that keeps the underlying failure as its cause, so callers must handle
 * decrypt errors.
 */
package com.telmevio.greygalaxy.exception;

/**
 * Thrown when data can't be encrypted or decrypted.
 */
public class EncryptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
