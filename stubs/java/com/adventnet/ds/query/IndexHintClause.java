// Stand-in for the query library's index hint, an in-memory query object. The hint is kept with the
// query; H2 chooses its indexes itself.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexHintClause implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum IndexHint {
		FORCE
	}

	private final IndexHint hint;
	private final List<String> indexNames;
	private final SelectQuery.Clause clause;

	public IndexHintClause(IndexHint hint, List<String> indexNames, SelectQuery.Clause clause) {
		this.hint = hint;
		this.indexNames = indexNames == null ? new ArrayList<>() : new ArrayList<>(indexNames);
		this.clause = clause;
	}

	@Override
	public String toString() {
		return hint + " INDEX FOR " + clause + " " + indexNames;
	}
}
