// Stand-in for the query library's SQL generation: turns the in-memory query objects into H2 SQL,
// with values passed as JDBC parameters (or written in, for the text that is only logged).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Identifiers are quoted. Table and column names are looked up in the metadata without regard to
 * case and written as the database stores them; table aliases are written in upper case; column
 * aliases (the result labels) are written exactly as given.
 */
public final class SQLBuilder {
	/** An SQL text and its parameter values in order. */
	public static final class Statement {
		public final String sql;
		public final List<Object> params;

		Statement(String sql, List<Object> params) {
			this.sql = sql;
			this.params = params;
		}

		public void bind(PreparedStatement ps) throws SQLException {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
		}

		@Override
		public String toString() {
			return sql + " " + params;
		}
	}

	private final boolean inline;
	private final StringBuilder sb = new StringBuilder();
	private final List<Object> params = new ArrayList<>();
	// upper-case alias -> table name, innermost query first
	private final Deque<Map<String, String>> scopes = new ArrayDeque<>();

	private SQLBuilder(boolean inline) {
		this.inline = inline;
	}

	private Statement statement() {
		return new Statement(sb.toString(), params);
	}

	/** The SELECT for a query, as RelationalAPI runs it. */
	public static Statement select(SelectQuery query) throws QueryConstructionException {
		SQLBuilder b = new SQLBuilder(false);
		b.writeSelect(query, null);
		return b.statement();
	}

	/**
	 * The SELECT for a query whose select list is replaced by the given table columns, each a pair
	 * {table alias, column name}; used to load rows into a data object.
	 */
	public static Statement select(SelectQuery query, List<String[]> columns) throws QueryConstructionException {
		SQLBuilder b = new SQLBuilder(false);
		b.writeSelect(query, columns);
		return b.statement();
	}

	/** The SQL text of a query with the values written in (for logs). */
	public static String selectText(SelectQuery query) throws QueryConstructionException {
		SQLBuilder b = new SQLBuilder(true);
		b.writeSelect(query, null);
		return b.sb.toString();
	}

	public static Statement update(UpdateQuery query) throws QueryConstructionException {
		SQLBuilder b = new SQLBuilder(false);
		String table = query.getTableName();
		Map<String, String> scope = new HashMap<>();
		scope.put(upper(table), table);
		b.scopes.push(scope);
		b.sb.append("UPDATE ").append(quote(tableName(table))).append(' ').append(quote(upper(table))).append(" SET ");
		boolean first = true;
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		for (Map.Entry<String, Object> e : query.getUpdateColumnsMap().entrySet()) {
			b.sb.append(first ? "" : ", ").append(quote(columnName(table, e.getKey()))).append(" = ");
			first = false;
			Object v = normalize(e.getValue());
			if (v instanceof Column) {
				b.expr((Column) v);
			} else {
				b.value(coerce(v, td == null ? null : td.getColumnDefinitionByName(e.getKey())));
			}
		}
		if (query.getCriteria() != null) {
			b.sb.append(" WHERE ");
			b.criteria(query.getCriteria());
		}
		return b.statement();
	}

	public static Statement delete(String table, Criteria criteria) throws QueryConstructionException {
		SQLBuilder b = new SQLBuilder(false);
		Map<String, String> scope = new HashMap<>();
		scope.put(upper(table), table);
		b.scopes.push(scope);
		b.sb.append("DELETE FROM ").append(quote(tableName(table))).append(' ').append(quote(upper(table)));
		if (criteria != null) {
			b.sb.append(" WHERE ");
			b.criteria(criteria);
		}
		return b.statement();
	}

	public static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	/** The table's name as stored, or the name in upper case for an unknown table. */
	public static String tableName(String name) {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(name);
		return td != null ? td.getTableName() : upper(name);
	}

	/** The column's name as stored, or the name in upper case when unknown. */
	public static String columnName(String table, String column) {
		TableDefinition td = table == null ? null : MetaDataUtil.getTableDefinitionByName(table);
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
		return cd != null ? cd.getColumnName() : upper(column);
	}

	private static String upper(String s) {
		return s.toUpperCase(Locale.ROOT);
	}

	// ---- select

	private void writeSelect(SelectQuery q, List<String[]> columns) throws QueryConstructionException {
		List<Table> tables = q.getTableList();
		Map<String, String> scope = new HashMap<>();
		for (Table t : tables) {
			scope.put(upper(t.getTableAlias()), t.getTableName());
		}
		for (Join j : q.getJoins()) {
			scope.put(upper(j.getBaseTableAlias()), j.getBaseTableName());
			scope.put(upper(j.getReferencedTableAlias()), j.getReferencedTableName());
		}
		scopes.push(scope);
		List<Column> groupBy = new ArrayList<>();
		if (q.getGroupByClause() != null) {
			groupBy.addAll(q.getGroupByClause().getGroupByColumns());
		}
		groupBy.addAll(q.getGroupByColumns());
		boolean lock = q.getLockStatus() && !q.isDistinct() && groupBy.isEmpty();

		sb.append("SELECT ");
		if (q.isDistinct()) {
			sb.append("DISTINCT ");
		}
		List<Column> selectColumns = q.getSelectColumns();
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				sb.append(i > 0 ? ", " : "");
				columnRef(columns.get(i)[0], columns.get(i)[1]);
			}
		} else if (selectColumns.isEmpty()) {
			sb.append('*');
		} else {
			for (int i = 0; i < selectColumns.size(); i++) {
				Column c = selectColumns.get(i);
				sb.append(i > 0 ? ", " : "");
				if (c.getFunction() == Column.DISTINCT) {
					if (i == 0 && !q.isDistinct()) {
						sb.append("DISTINCT ");
					}
					expr(c.getColumn());
				} else if (isAllColumns(c)) {
					sb.append(quote(upper(c.getTableAlias()))).append(".*");
					continue;
				} else {
					expr(c);
				}
				sb.append(" AS ").append(quote(label(c)));
			}
		}

		Table base = tables.get(0);
		sb.append(" FROM ");
		table(base);
		Set<String> present = new HashSet<>();
		present.add(upper(base.getTableAlias()));
		for (Join j : q.getJoins()) {
			join(j, present);
		}
		if (q.getCriteria() != null) {
			sb.append(" WHERE ");
			criteria(q.getCriteria());
		}
		if (!groupBy.isEmpty()) {
			sb.append(" GROUP BY ");
			for (int i = 0; i < groupBy.size(); i++) {
				sb.append(i > 0 ? ", " : "");
				Column c = groupBy.get(i);
				String label = columns == null ? selectedLabel(selectColumns, c) : null;
				if (label != null) {
					sb.append(quote(label));
				} else {
					expr(c);
				}
			}
		}
		List<SortColumn> sorts = new ArrayList<>();
		for (SortColumn s : q.getSortColumns()) {
			if (s != null && s.getColumn() != null) {
				sorts.add(s);
			}
		}
		if (!sorts.isEmpty()) {
			sb.append(" ORDER BY ");
			for (int i = 0; i < sorts.size(); i++) {
				sb.append(i > 0 ? ", " : "");
				Column c = sorts.get(i).getColumn();
				String label = columns == null ? selectedLabel(selectColumns, c) : null;
				if (label != null) {
					sb.append(quote(label));
				} else {
					expr(c.getFunction() == Column.DISTINCT ? c.getColumn() : c);
				}
				sb.append(sorts.get(i).isAscending() ? " ASC" : " DESC");
			}
		}
		Range range = q.getRange();
		if (range != null) {
			int offset = Math.max(range.getStartIndex() - 1, 0);
			if (offset > 0) {
				sb.append(" OFFSET ");
				value(offset);
				sb.append(" ROWS");
			}
			if (range.getNumberOfObjects() > 0) {
				sb.append(" FETCH FIRST ");
				value(range.getNumberOfObjects());
				sb.append(" ROWS ONLY");
			}
		}
		if (lock) {
			sb.append(" FOR UPDATE");
		}
		scopes.pop();
	}

	private static boolean isAllColumns(Column c) {
		return c.getClass() == Column.class && c.getFunction() == 0 && "*".equals(c.getColumnName());
	}

	private static String label(Column c) {
		if (c instanceof FunctionColumn || c instanceof Operation || c.getFunction() != 0) {
			return c.hasColumnAlias() ? c.getColumnAlias() : c.toString();
		}
		return c.getColumnAlias();
	}

	// an expression column that is also selected under an alias is grouped and sorted by that
	// alias: H2 does not see two copies of an expression with parameters as the same expression
	private static String selectedLabel(List<Column> selectColumns, Column c) {
		if (c.getClass() == Column.class && c.getFunction() == 0) {
			return null;
		}
		for (Column s : selectColumns) {
			if ((s == c || s.equals(c)) && s.hasColumnAlias()) {
				return s.getColumnAlias();
			}
		}
		return null;
	}

	private void table(Table t) {
		sb.append(quote(tableName(t.getTableName()))).append(' ').append(quote(upper(t.getTableAlias())));
	}

	private void join(Join j, Set<String> present) throws QueryConstructionException {
		String baseAlias = upper(j.getBaseTableAlias());
		String refAlias = upper(j.getReferencedTableAlias());
		Table joined = j.getReferencedTable();
		if (present.contains(refAlias)) {
			if (present.contains(baseAlias)) {
				return;
			}
			// the join is written from the other side when only its referenced table is in the query yet
			joined = j.getBaseTable();
		}
		present.add(upper(joined.getTableAlias()));
		sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ");
		table(joined);
		sb.append(" ON ");
		if (j.getCriteria() != null) {
			criteria(j.getCriteria());
			return;
		}
		String[] bc = j.getBaseTableColumns();
		String[] rc = j.getReferencedTableColumns();
		if (bc.length == 0) {
			sb.append("TRUE");
		}
		for (int i = 0; i < bc.length; i++) {
			sb.append(i > 0 ? " AND " : "");
			columnRef(j.getBaseTableAlias(), bc[i]);
			sb.append(" = ");
			columnRef(j.getReferencedTableAlias(), rc[i]);
		}
	}

	// ---- expressions

	private String tableOfAlias(String alias) {
		String key = upper(alias);
		for (Map<String, String> scope : scopes) {
			String t = scope.get(key);
			if (t != null) {
				return t;
			}
		}
		return alias;
	}

	private void columnRef(String alias, String column) {
		if (alias == null) {
			sb.append(quote(column));
			return;
		}
		sb.append(quote(upper(alias))).append('.');
		if ("*".equals(column)) {
			sb.append('*');
		} else {
			sb.append(quote(columnName(tableOfAlias(alias), column)));
		}
	}

	private ColumnDefinition definition(Column c) {
		if (c == null || c.getClass() != Column.class || c.getFunction() != 0 || c.getTableAlias() == null) {
			return null;
		}
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableOfAlias(c.getTableAlias()));
		return td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
	}

	private void expr(Column c) throws QueryConstructionException {
		if (c instanceof DerivedColumn) {
			sb.append('(');
			writeSelect((SelectQuery) ((DerivedColumn) c).getSubQuery(), null);
			sb.append(')');
		} else if (c instanceof FunctionColumn) {
			function((FunctionColumn) c);
		} else if (c instanceof Operation) {
			Operation o = (Operation) c;
			if (o.getOperationType() == Operation.operationType.MODULO) {
				sb.append("MOD(");
				operand(o.getLeftOperand());
				sb.append(", ");
				operand(o.getRightOperand());
				sb.append(')');
				return;
			}
			sb.append('(');
			operand(o.getLeftOperand());
			switch (o.getOperationType()) {
				case ADD: sb.append(" + "); break;
				case SUBTRACT: sb.append(" - "); break;
				case MULTIPLY: sb.append(" * "); break;
				default: sb.append(" / "); break;
			}
			operand(o.getRightOperand());
			sb.append(')');
		} else if (c.getFunction() != 0) {
			Column inner = c.getColumn();
			if (c.getFunction() == Column.DISTINCT) {
				expr(inner);
				return;
			}
			sb.append(aggregateName(c.getFunction())).append('(');
			if (inner.getFunction() == Column.DISTINCT) {
				sb.append("DISTINCT ");
				inner = inner.getColumn();
			}
			expr(inner);
			sb.append(')');
		} else {
			columnRef(c.getTableAlias(), c.getColumnName());
		}
	}

	private static String aggregateName(int function) {
		switch (function) {
			case Column.COUNT: return "COUNT";
			case Column.SUM: return "SUM";
			case Column.AVG: return "AVG";
			case Column.MAX: return "MAX";
			default: return "MIN";
		}
	}

	private void function(FunctionColumn f) throws QueryConstructionException {
		String name = upper(f.getFunctionName());
		List<Object> args = f.getArguments();
		switch (name) {
			case "COUNT":
			case "SUM":
			case "AVG":
			case "MAX":
			case "MIN":
				if (args.size() == 2 && args.get(1) instanceof Criteria) {
					// the aggregate over the rows that match the criteria
					sb.append(name).append("(CASE WHEN ");
					criteria((Criteria) args.get(1));
					sb.append(" THEN ");
					operand(args.get(0));
					sb.append(" END)");
					return;
				}
				break;
			case "DUMMY_COL":
				operand(args.get(0));
				return;
			case "IF":
				sb.append("(CASE WHEN ");
				condition(args.get(0));
				sb.append(" THEN ");
				operand(args.get(1));
				sb.append(" ELSE ");
				operand(args.size() > 2 ? args.get(2) : null);
				sb.append(" END)");
				return;
			default:
				break;
		}
		sb.append(name).append('(');
		for (int i = 0; i < args.size(); i++) {
			sb.append(i > 0 ? ", " : "");
			operand(args.get(i));
		}
		sb.append(')');
	}

	private void condition(Object o) throws QueryConstructionException {
		if (o instanceof Criteria) {
			criteria((Criteria) o);
		} else {
			operand(o);
		}
	}

	private void operand(Object o) throws QueryConstructionException {
		o = normalize(o);
		if (o instanceof Column) {
			expr((Column) o);
		} else if (o instanceof Criteria) {
			sb.append("(CASE WHEN ");
			criteria((Criteria) o);
			sb.append(" THEN TRUE ELSE FALSE END)");
		} else if (o instanceof Enum) {
			value(o.toString());
		} else {
			value(o);
		}
	}

	private void value(Object v) {
		if (!inline) {
			sb.append('?');
			params.add(v);
		} else if (v == null) {
			sb.append("NULL");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
		}
	}

	// ---- criteria

	private void criteria(Criteria c) throws QueryConstructionException {
		if (c.isNegate()) {
			sb.append("NOT ");
		}
		if (c.getLeftCriteria() != null) {
			sb.append('(');
			criteria(c.getLeftCriteria());
			sb.append(" AND ".equals(c.getOperator()) ? " AND " : " OR ");
			criteria(c.getRightCriteria());
			sb.append(')');
			return;
		}
		sb.append('(');
		leaf(c);
		sb.append(')');
	}

	private static final Set<Integer> NEGATIVE = Set.of(1, 3, 9, 13, 15, 23);

	private void leaf(Criteria c) throws QueryConstructionException {
		Column col = c.getColumn();
		int cmp = c.getComparator();
		Object v = normalize(c.getValue());
		ColumnDefinition cd = definition(col);
		if (v instanceof DerivedColumn) {
			expr(col);
			switch (cmp) {
				case 0: case 8: sb.append(" IN "); break;
				case 1: case 9: sb.append(" NOT IN "); break;
				default: sb.append(' ').append(operator(cmp)).append(' '); break;
			}
			expr((Column) v);
			return;
		}
		if (v instanceof Column) {
			expr(col);
			sb.append(' ').append(operator(cmp)).append(' ');
			expr((Column) v);
			return;
		}
		if (v == null) {
			expr(col);
			if (cmp == 0 || cmp == 8) {
				sb.append(" IS NULL");
			} else if (cmp == 1 || cmp == 9) {
				sb.append(" IS NOT NULL");
			} else {
				sb.append(' ').append(operator(cmp)).append(" NULL");
			}
			return;
		}
		List<Object> values = asList(v);
		if (values != null) {
			if (cmp == 14 || cmp == 15) {
				if (values.size() < 2) {
					throw new QueryConstructionException("Improper value for BETWEEN: " + values);
				}
				expr(col);
				sb.append(cmp == 15 ? " NOT BETWEEN " : " BETWEEN ");
				value(coerce(values.get(0), cd));
				sb.append(" AND ");
				value(coerce(values.get(1), cd));
				return;
			}
			if (cmp == 0 || cmp == 1 || cmp == 8 || cmp == 9) {
				boolean not = cmp == 1 || cmp == 9;
				if (values.isEmpty()) {
					sb.append(not ? "1=1" : "1=0");
					return;
				}
				boolean ci = !c.isCaseSensitive() && isCharacter(cd, values.get(0));
				boolean hasNull = values.remove(null);
				if (hasNull) {
					sb.append('(');
					expr(col);
					sb.append(not ? " IS NOT NULL" : " IS NULL").append(values.isEmpty() ? ")" : (not ? " AND " : " OR "));
					if (values.isEmpty()) {
						return;
					}
				}
				lhs(col, ci);
				sb.append(not ? " NOT IN (" : " IN (");
				for (int i = 0; i < values.size(); i++) {
					sb.append(i > 0 ? ", " : "");
					Object x = coerce(values.get(i), cd);
					value(ci && x instanceof String ? ((String) x).toLowerCase(Locale.ROOT) : x);
				}
				sb.append(')');
				if (hasNull) {
					sb.append(')');
				}
				return;
			}
			// any other comparator over several values: each value in turn
			if (values.isEmpty()) {
				sb.append("1=0");
				return;
			}
			String join = NEGATIVE.contains(cmp) ? " AND " : " OR ";
			for (int i = 0; i < values.size(); i++) {
				sb.append(i > 0 ? join : "").append('(');
				scalar(col, cmp, values.get(i), cd, c.isCaseSensitive());
				sb.append(')');
			}
			return;
		}
		scalar(col, cmp, v, cd, c.isCaseSensitive());
	}

	private void scalar(Column col, int cmp, Object v, ColumnDefinition cd, boolean caseSensitive) throws QueryConstructionException {
		switch (cmp) {
			case 2: case 3: case 12: case 13: {
				// * and ? are wildcards; \* and \? stand for themselves
				lhs(col, true);
				sb.append(cmp == 3 || cmp == 13 ? " NOT LIKE " : " LIKE ");
				value(wildcardPattern(String.valueOf(v)).toLowerCase(Locale.ROOT));
				sb.append(" ESCAPE '\\'");
				return;
			}
			case 20: case 21: case 22: case 23: {
				String s = escapeLike(String.valueOf(v)).toLowerCase(Locale.ROOT);
				lhs(col, true);
				sb.append(cmp == 23 ? " NOT LIKE " : " LIKE ");
				value(cmp == 20 ? s + "%" : cmp == 21 ? "%" + s : "%" + s + "%");
				sb.append(" ESCAPE '\\'");
				return;
			}
			default: {
				Object x = coerce(v, cd);
				boolean ci = !caseSensitive && isCharacter(cd, x);
				lhs(col, ci);
				sb.append(' ').append(operator(cmp)).append(' ');
				value(ci && x instanceof String ? ((String) x).toLowerCase(Locale.ROOT) : x);
			}
		}
	}

	private void lhs(Column col, boolean lower) throws QueryConstructionException {
		if (lower) {
			sb.append("LOWER(CAST(");
			expr(col);
			sb.append(" AS VARCHAR))");
		} else {
			expr(col);
		}
	}

	private static boolean isCharacter(ColumnDefinition cd, Object value) {
		return cd != null ? cd.isCharacter() : value instanceof String;
	}

	private static String operator(int cmp) throws QueryConstructionException {
		switch (cmp) {
			case 0: case 8: case 14: return "=";
			case 1: case 9: case 15: return "<>";
			case 4: return ">=";
			case 5: return ">";
			case 6: return "<=";
			case 7: return "<";
			case 2: case 12: case 20: case 21: case 22: return "LIKE";
			case 3: case 13: case 23: return "NOT LIKE";
			default: throw new QueryConstructionException("Unknown comparator " + cmp);
		}
	}

	private static String escapeLike(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private static String wildcardPattern(String s) {
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == '*' || s.charAt(i + 1) == '?')) {
				p.append(s.charAt(++i));
			} else if (ch == '*') {
				p.append('%');
			} else if (ch == '?') {
				p.append('_');
			} else if (ch == '%' || ch == '_' || ch == '\\') {
				p.append('\\').append(ch);
			} else {
				p.append(ch);
			}
		}
		return p.toString();
	}

	private static List<Object> asList(Object v) {
		if (v instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object o : (Collection<?>) v) {
				list.add(normalize(o));
			}
			return list;
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(normalize(Array.get(v, i)));
			}
			return list;
		}
		return null;
	}

	/** JSON null becomes null, a saved placeholder its value. */
	public static Object normalize(Object v) {
		if (v != null && JSONObject.NULL.equals(v)) {
			return null;
		}
		if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
			return ((UniqueValueHolder) v).getValue();
		}
		return v;
	}

	/**
	 * The value converted to the column's type; a value that cannot be converted gives
	 * QueryConstructionException("Improper value ...").
	 */
	public static Object coerce(Object v, ColumnDefinition cd) throws QueryConstructionException {
		v = normalize(v);
		if (v instanceof UniqueValueHolder) {
			throw new QueryConstructionException("A key placeholder has no value yet" + (cd == null ? "" : " for " + cd));
		}
		if (v instanceof Character || v instanceof Enum) {
			v = v.toString();
		}
		if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp) && !(v instanceof java.sql.Time)) {
			v = new Timestamp(((java.util.Date) v).getTime());
		}
		if (v == null || cd == null) {
			return v;
		}
		try {
			if (cd.isIntegral()) {
				if (v instanceof Boolean) {
					throw new NumberFormatException(v.toString());
				}
				// as the database gives it back: BIGINT as Long, the smaller types as Integer
				long l = new BigDecimal(v.toString().trim()).longValueExact();
				return cd.getSQLType() == Types.BIGINT ? (Object) l : (Object) Math.toIntExact(l);
			}
			if (cd.isDecimal()) {
				if (v instanceof String) {
					return new BigDecimal(((String) v).trim());
				}
				if (v instanceof Boolean) {
					throw new NumberFormatException(v.toString());
				}
				return v;
			}
			if (cd.isBoolean()) {
				if (v instanceof String) {
					String s = ((String) v).trim();
					if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
						return Boolean.valueOf(s);
					}
					throw new NumberFormatException(s);
				}
				if (v instanceof Number) {
					return ((Number) v).intValue() != 0;
				}
				return v;
			}
			if (cd.isCharacter()) {
				if (v instanceof BigDecimal) {
					return ((BigDecimal) v).toPlainString();
				}
				if (v instanceof Number || v instanceof Boolean) {
					return v.toString();
				}
			}
			return v;
		} catch (NumberFormatException | ArithmeticException e) {
			throw new QueryConstructionException("Improper value '" + v + "' for " + cd, e);
		}
	}
}
