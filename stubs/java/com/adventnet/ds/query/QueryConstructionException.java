// Stand-in for the query library's query construction exception. A value that does not fit its
// column gives a message starting with "Improper value".
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
	private static final long serialVersionUID = 1L;

	public QueryConstructionException(String message) {
		super(message);
	}

	public QueryConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
