// Stand-in for the persistence library's writable data object, the DataObject implementation: rows
// per table (names compare without regard to case), the pending operations of each row, and the
// tables with pending operations per kind ("insert", "update", "delete").
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONObject;

public class WritableDataObject implements DataObject, Serializable {
	private static final long serialVersionUID = 1L;

	static final String INSERT = "insert";
	static final String UPDATE = "update";
	static final String DELETE = "delete";

	private Map<String, List<Row>> rows = new LinkedHashMap<>();
	private Map<String, List<Row>> deleted = new LinkedHashMap<>();
	private Map<Row, String> states = new IdentityHashMap<>();
	private Map<String, Set<String>> actions = new LinkedHashMap<>();
	private boolean immutable;

	public WritableDataObject() {
	}

	private static String key(String tableName) {
		return tableName.toUpperCase(Locale.ROOT);
	}

	private void checkMutable() {
		if (immutable) {
			throw new UnsupportedOperationException("The data object is immutable");
		}
	}

	private List<Row> list(String tableName) {
		List<Row> l = rows.get(key(tableName));
		return l == null ? new ArrayList<>() : l;
	}

	private boolean holds(Row row) {
		for (Row r : list(row.getTableName())) {
			if (r == row) {
				return true;
			}
		}
		return false;
	}

	private void action(String op, String tableName) {
		actions.computeIfAbsent(op, o -> new LinkedHashSet<>()).add(tableName);
	}

	/** Whether persistence acts on the rows of tableName for the operation. */
	boolean isActionOn(String op, String tableName) {
		Set<String> set = actions.get(op);
		if (set == null) {
			return false;
		}
		for (String t : set) {
			if (t.equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}

	String stateOf(Row row) {
		return states.get(row);
	}

	/** Every row held, table by table. */
	List<Row> allRows() {
		List<Row> all = new ArrayList<>();
		for (List<Row> l : rows.values()) {
			all.addAll(l);
		}
		return all;
	}

	List<Row> allDeletedRows() {
		List<Row> all = new ArrayList<>();
		for (List<Row> l : deleted.values()) {
			all.addAll(l);
		}
		return all;
	}

	@Override
	public void addRow(Row row) {
		checkMutable();
		if (holds(row)) {
			return;
		}
		rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
		states.put(row, INSERT);
		action(INSERT, row.getTableName());
	}

	// a row as it is stored, without a pending operation
	void addStoredRow(Row row) {
		rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
	}

	@Override
	public void updateRow(Row row) {
		checkMutable();
		Row own = holds(row) ? row : findRow(row);
		if (own == null) {
			rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
			own = row;
		} else if (own != row) {
			own.values = row.values.clone();
		}
		if (INSERT.equals(states.get(own))) {
			action(INSERT, own.getTableName());
			return;
		}
		states.put(own, UPDATE);
		action(UPDATE, own.getTableName());
	}

	@Override
	public void deleteRow(Row row) {
		delete(row, true);
	}

	@Override
	public void deleteRowIgnoreFK(Row row) {
		delete(row, false);
	}

	private void delete(Row row, boolean cascade) {
		checkMutable();
		Row own = holds(row) ? row : findRow(row);
		if (own == null) {
			// a stored row this object does not hold
			deleted.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
			action(DELETE, row.getTableName());
			return;
		}
		List<Row> l = rows.get(key(own.getTableName()));
		l.removeIf(r -> r == own);
		if (l.isEmpty()) {
			rows.remove(key(own.getTableName()));
		}
		String state = states.remove(own);
		if (!INSERT.equals(state)) {
			deleted.computeIfAbsent(key(own.getTableName()), k -> new ArrayList<>()).add(own);
			action(DELETE, own.getTableName());
		}
		if (cascade) {
			for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeys(own.getOriginalTableName())) {
				if (!fk.isCascadeDelete()) {
					continue;
				}
				for (Row child : allRows()) {
					if (child != own && child.getOriginalTableName().equalsIgnoreCase(fk.getSlaveTableName()) && references(child, fk, own)) {
						delete(child, true);
					}
				}
			}
		}
	}

	// whether slave's key columns of fk hold master's referenced values
	static boolean references(Row slave, ForeignKeyDefinition fk, Row master) {
		List<String> local = fk.getFkColumns();
		List<String> ref = fk.getFkRefColumns();
		for (int i = 0; i < local.size(); i++) {
			Object v = slave.get(local.get(i));
			if (v == null || !same(v, master.get(ref.get(i)))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void deleteRows(String tableName, Criteria criteria) {
		for (Row r : new ArrayList<>(list(tableName))) {
			if (matches(r, criteria)) {
				deleteRow(r);
			}
		}
	}

	@Override
	public Row findRow(Row row) {
		for (Row r : list(row.getTableName())) {
			if (r == row) {
				return r;
			}
		}
		for (Row r : list(row.getTableName())) {
			if (r.sameKey(row)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public Row getRow(String tableName) {
		List<Row> l = list(tableName);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	@Override
	public Row getRow(String tableName, Criteria criteria) {
		Iterator<Row> it = getRows(tableName, criteria);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Row getRow(String tableName, Row related) {
		Iterator<Row> it = getRows(tableName, related);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<Row> getRows(String tableName) {
		return iterator(list(tableName));
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		List<Row> l = new ArrayList<>();
		for (Row r : list(tableName)) {
			if (criteria == null || matches(r, criteria)) {
				l.add(r);
			}
		}
		return iterator(l);
	}

	@Override
	public Iterator<Row> getRows(String tableName, Row related) {
		List<Row> l = new ArrayList<>();
		List<Row> candidates = list(tableName);
		if (!candidates.isEmpty()) {
			String table = candidates.get(0).getOriginalTableName();
			String relatedTable = related.getOriginalTableName();
			List<ForeignKeyDefinition> down = MetaDataUtil.getForeignKeys(relatedTable, table);
			List<ForeignKeyDefinition> up = MetaDataUtil.getForeignKeys(table, relatedTable);
			for (Row r : candidates) {
				boolean linked = false;
				if (down != null) {
					for (ForeignKeyDefinition fk : down) {
						linked |= references(r, fk, related);
					}
				}
				if (up != null) {
					for (ForeignKeyDefinition fk : up) {
						linked |= references(related, fk, r);
					}
				}
				if (linked) {
					l.add(r);
				}
			}
		}
		return iterator(l);
	}

	private Iterator<Row> iterator(List<Row> snapshot) {
		List<Row> l = new ArrayList<>(snapshot);
		return new Iterator<Row>() {
			private int next;
			private Row last;

			@Override
			public boolean hasNext() {
				return next < l.size();
			}

			@Override
			public Row next() {
				if (next >= l.size()) {
					throw new NoSuchElementException();
				}
				last = l.get(next++);
				return last;
			}

			@Override
			public void remove() {
				if (last == null) {
					throw new IllegalStateException();
				}
				deleteRow(last);
				last = null;
			}
		};
	}

	@Override
	public DataObject getDataObject(String tableName, Criteria criteria) {
		WritableDataObject d = new WritableDataObject();
		Iterator<Row> it = getRows(tableName, criteria);
		while (it.hasNext()) {
			Row r = it.next().copy();
			r.originals = r.values.clone();
			d.addStoredRow(r);
		}
		return d;
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) {
		Row r = getRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	@Override
	public Object getFirstValue(String tableName, int columnIndex) {
		Row r = getRow(tableName);
		return r == null ? null : r.get(columnIndex);
	}

	@Override
	public boolean containsTable(String tableName) {
		return !list(tableName).isEmpty();
	}

	/** No rows and no pending deletes. */
	@Override
	public boolean isEmpty() {
		return rows.isEmpty() && deleted.isEmpty();
	}

	@Override
	public int size(String tableName) {
		return list(tableName).size();
	}

	@Override
	public List<String> getTableNames() {
		List<String> names = new ArrayList<>();
		for (List<Row> l : rows.values()) {
			names.add(l.get(0).getTableName());
		}
		return names;
	}

	/**
	 * Adds the other object's rows with their pending operations. A row with the same key as one
	 * held already gives its values and operation to that row.
	 */
	@Override
	public void merge(DataObject other) {
		checkMutable();
		WritableDataObject o = (WritableDataObject) other;
		for (Row r : o.allRows()) {
			String state = o.states.get(r);
			Row own = findRow(r);
			if (own == null) {
				addStoredRow(r);
				if (state != null) {
					states.put(r, state);
				}
			} else if (state != null && own != r) {
				own.values = r.values.clone();
				if (states.get(own) == null) {
					states.put(own, UPDATE);
					action(UPDATE, own.getTableName());
				}
			}
		}
		for (Row r : o.allDeletedRows()) {
			Row own = findRow(r);
			if (own != null) {
				delete(own, false);
			} else {
				deleted.computeIfAbsent(key(r.getTableName()), k -> new ArrayList<>()).add(r);
			}
		}
		for (Map.Entry<String, Set<String>> e : o.actions.entrySet()) {
			actions.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
		}
	}

	/** A deep copy, with the same pending operations. */
	@Override
	public Object clone() {
		WritableDataObject d = new WritableDataObject();
		for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
			List<Row> l = new ArrayList<>();
			for (Row r : e.getValue()) {
				Row c = r.copy();
				l.add(c);
				if (states.containsKey(r)) {
					d.states.put(c, states.get(r));
				}
			}
			d.rows.put(e.getKey(), l);
		}
		for (Map.Entry<String, List<Row>> e : deleted.entrySet()) {
			List<Row> l = new ArrayList<>();
			for (Row r : e.getValue()) {
				l.add(r.copy());
			}
			d.deleted.put(e.getKey(), l);
		}
		for (Map.Entry<String, Set<String>> e : actions.entrySet()) {
			d.actions.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
		}
		return d;
	}

	public void makeImmutable() {
		immutable = true;
	}

	/** Every row becomes as stored: no pending operation, its values its original values. */
	public void clearOperations() {
		states.clear();
		deleted.clear();
		actions.clear();
		for (Row r : allRows()) {
			r.originals = r.values.clone();
		}
	}

	/** The tables with pending operations. */
	public List<String> getModifiedTables() {
		Set<String> names = new LinkedHashSet<>();
		for (Set<String> s : actions.values()) {
			names.addAll(s);
		}
		return new ArrayList<>(names);
	}

	/** The live set of tables with pending operations of a kind ("insert", "update", "delete"), or null. */
	public Collection<String> getActionsFor(String operation) {
		return actions.get(operation);
	}

	public Iterator<Row> getAddedRows(String tableName) {
		return rowsInState(tableName, INSERT);
	}

	public Iterator<Row> getUpdatedRows(String tableName) {
		return rowsInState(tableName, UPDATE);
	}

	public Iterator<Row> getDeletedRows(String tableName) {
		List<Row> l = deleted.get(key(tableName));
		return new ArrayList<>(l == null ? new ArrayList<Row>() : l).iterator();
	}

	private Iterator<Row> rowsInState(String tableName, String state) {
		List<Row> l = new ArrayList<>();
		for (Row r : list(tableName)) {
			if (state.equals(states.get(r))) {
				l.add(r);
			}
		}
		return l.iterator();
	}

	/** The real table of the rows kept under a name (an alias or the table itself). */
	public String getOrigTableName(String tableName) {
		List<Row> l = rows.get(key(tableName));
		if (l == null || l.isEmpty()) {
			l = deleted.get(key(tableName));
		}
		return l == null || l.isEmpty() ? tableName : l.get(0).getOriginalTableName();
	}

	/** Replaces saved key placeholders by their values in every row. */
	void resolvePlaceholders() {
		for (Row r : allRows()) {
			r.resolvePlaceholders();
		}
		for (Row r : allDeletedRows()) {
			r.resolvePlaceholders();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DataObject");
		for (List<Row> l : rows.values()) {
			for (Row r : l) {
				sb.append("\n  ").append(states.containsKey(r) ? states.get(r) + " " : "").append(r);
			}
		}
		for (Row r : allDeletedRows()) {
			sb.append("\n  delete ").append(r);
		}
		return sb.toString();
	}

	// ---- criteria evaluated on rows in memory, with SQL's treatment of null

	static boolean matches(Row row, Criteria c) {
		if (c == null) {
			return true;
		}
		boolean result;
		if (c.getLeftCriteria() != null) {
			boolean l = matches(row, c.getLeftCriteria());
			result = " AND ".equals(c.getOperator()) ? l && matches(row, c.getRightCriteria()) : l || matches(row, c.getRightCriteria());
		} else {
			result = leaf(row, c);
		}
		return c.isNegate() != result;
	}

	private static boolean leaf(Row row, Criteria c) {
		Object a = row.get(c.getColumn().getColumnName());
		Object b = c.getValue();
		if (b != null && JSONObject.NULL.equals(b)) {
			b = null;
		}
		if (b instanceof Column) {
			b = row.get(((Column) b).getColumnName());
		}
		b = Row.unwrap(b);
		boolean ci = !c.isCaseSensitive();
		int cmp = c.getComparator();
		List<Object> list = asList(b);
		switch (cmp) {
			case 0:
			case 8:
				if (b == null) {
					return a == null;
				}
				return a != null && (list != null ? contains(list, a, ci) : equal(a, b, ci));
			case 1:
			case 9:
				if (b == null) {
					return a != null;
				}
				return a != null && !(list != null ? contains(list, a, ci) : equal(a, b, ci));
			case 4: return a != null && b != null && compare(a, b) >= 0;
			case 5: return a != null && b != null && compare(a, b) > 0;
			case 6: return a != null && b != null && compare(a, b) <= 0;
			case 7: return a != null && b != null && compare(a, b) < 0;
			case 14:
			case 15:
				if (a == null || list == null || list.size() < 2) {
					return false;
				}
				boolean in = compare(a, list.get(0)) >= 0 && compare(a, list.get(1)) <= 0;
				return cmp == 14 ? in : !in;
			case 2: case 12: return a != null && b != null && like(a.toString(), b.toString());
			case 3: case 13: return a != null && b != null && !like(a.toString(), b.toString());
			case 20: return a != null && b != null && low(a).startsWith(low(b));
			case 21: return a != null && b != null && low(a).endsWith(low(b));
			case 22: return a != null && b != null && low(a).contains(low(b));
			case 23: return a != null && b != null && !low(a).contains(low(b));
			default: throw new IllegalArgumentException("Unknown comparator " + cmp);
		}
	}

	private static String low(Object o) {
		return o.toString().toLowerCase(Locale.ROOT);
	}

	private static boolean like(String s, String pattern) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (ch == '\\' && i + 1 < pattern.length() && (pattern.charAt(i + 1) == '*' || pattern.charAt(i + 1) == '?')) {
				re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (ch == '*' || ch == '%') {
				re.append(".*");
			} else if (ch == '?' || ch == '_') {
				re.append('.');
			} else {
				re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
			}
		}
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(s).matches();
	}

	private static List<Object> asList(Object v) {
		if (v instanceof Collection) {
			return new ArrayList<>((Collection<?>) v);
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < Array.getLength(v); i++) {
				l.add(Array.get(v, i));
			}
			return l;
		}
		return null;
	}

	private static boolean contains(List<Object> list, Object a, boolean ci) {
		for (Object o : list) {
			if (o != null && equal(a, Row.unwrap(o), ci)) {
				return true;
			}
		}
		return false;
	}

	private static boolean equal(Object a, Object b, boolean ci) {
		if (ci && a instanceof String && b instanceof String) {
			return ((String) a).equalsIgnoreCase((String) b);
		}
		return same(a, b);
	}

	/** Equality of stored values: numbers by value, an unsaved key placeholder by identity. */
	static boolean same(Object a, Object b) {
		a = Row.unwrap(a);
		b = Row.unwrap(b);
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a instanceof UniqueValueHolder || b instanceof UniqueValueHolder) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
			return a.toString().equals(b.toString());
		}
		return a.equals(b);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b) {
		a = Row.unwrap(a);
		b = Row.unwrap(b);
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
