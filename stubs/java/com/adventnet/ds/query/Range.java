// Stand-in for the query library's range (paging), an in-memory query object. The start index is
// 1-based; 0 is taken as 1.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}

	@Override
	public String toString() {
		return "[" + startIndex + ", " + numberOfObjects + "]";
	}
}
