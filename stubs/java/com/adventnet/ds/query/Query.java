// Stand-in for the query library's query type, an in-memory query object.
package com.adventnet.ds.query;

import java.io.Serializable;

public interface Query extends Serializable, Cloneable {
	Range getRange();

	Object clone();
}
