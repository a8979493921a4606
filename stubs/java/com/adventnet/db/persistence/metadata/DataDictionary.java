// Stand-in for the persistence library's data dictionary. JDBC metadata cannot tell personalities
// (a named, ordered group of tables whose first table is the dominant one), so they are kept here;
// nothing in this project adds one.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataDictionary implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, List<String>> personalities = new LinkedHashMap<>();

	public Map<String, List<String>> getPersonalities() {
		return new LinkedHashMap<>(personalities);
	}
}
