// Stand-in for the persistence library's data access exception. A foreign-key violation carries
// error code 1016.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The error code of a foreign-key violation. */
	public static final int FOREIGN_KEY_VIOLATION = 1016;

	private final int errorCode;

	public DataAccessException(String message) {
		this(message, 0, null);
	}

	public DataAccessException(Throwable cause) {
		this(cause == null ? null : cause.getMessage(), 0, cause);
	}

	public DataAccessException(String message, Throwable cause) {
		this(message, 0, cause);
	}

	public DataAccessException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
