// Stand-in for the query library's function column (Column.createFunction), an in-memory query object.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FunctionColumn extends Column {
	private static final long serialVersionUID = 1L;

	private final String functionName;
	private List<Object> arguments;

	FunctionColumn(String functionName, Object[] arguments) {
		super(firstTableAlias(arguments), functionName);
		this.functionName = functionName;
		this.arguments = arguments == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(arguments));
	}

	// so that a query keeps the joins a function column needs
	static String firstTableAlias(Object[] args) {
		if (args != null) {
			for (Object a : args) {
				if (a instanceof Column && ((Column) a).getTableAlias() != null) {
					return ((Column) a).getTableAlias();
				}
			}
		}
		return null;
	}

	public String getFunctionName() {
		return functionName;
	}

	public List<Object> getArguments() {
		return new ArrayList<>(arguments);
	}

	@Override
	public Object clone() {
		FunctionColumn c = (FunctionColumn) super.clone();
		c.arguments = new ArrayList<>(arguments);
		return c;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(functionName, ((FunctionColumn) o).functionName) && Objects.equals(arguments, ((FunctionColumn) o).arguments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(functionName, arguments);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(functionName).append('(');
		for (int i = 0; i < arguments.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(arguments.get(i));
		}
		return sb.append(')').toString();
	}
}
