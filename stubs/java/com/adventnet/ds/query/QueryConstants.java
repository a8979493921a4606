// Stand-in for the query library's constants (comparator and join codes), written from the project's callers.
package com.adventnet.ds.query;

public final class QueryConstants {
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	public static final int IN = 8;
	public static final int NOT_IN = 9;

	public static final int LEFT_JOIN = Join.LEFT_JOIN;

	public enum NullComparators {
		IS_NULL, IS_NOT_NULL
	}

	private QueryConstants() {
	}
}
