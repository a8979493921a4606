// Stand-in for the persistence library's metadata exception (com.adventnet.db.persistence.metadata), written from the project's callers.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetaDataException(String message) {
		super(message);
	}

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
