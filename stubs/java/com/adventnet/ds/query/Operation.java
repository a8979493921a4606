// Stand-in for the query library's arithmetic operation column (Column.createOperation), an in-memory query object.
package com.adventnet.ds.query;

import java.util.Objects;

public class Operation extends Column {
	private static final long serialVersionUID = 1L;

	public enum operationType {
		ADD, SUBTRACT, MULTIPLY, DIVIDE, MODULO
	}

	private final operationType type;
	private final Object left;
	private final Object right;

	Operation(operationType type, Object left, Object right) {
		super(FunctionColumn.firstTableAlias(new Object[] {left, right}), type.name());
		this.type = type;
		this.left = left;
		this.right = right;
	}

	public operationType getOperationType() {
		return type;
	}

	public Object getLeftOperand() {
		return left;
	}

	public Object getRightOperand() {
		return right;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && type == ((Operation) o).type && Objects.equals(left, ((Operation) o).left) && Objects.equals(right, ((Operation) o).right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, left, right);
	}

	@Override
	public String toString() {
		String op;
		switch (type) {
			case ADD: op = " + "; break;
			case SUBTRACT: op = " - "; break;
			case MULTIPLY: op = " * "; break;
			case DIVIDE: op = " / "; break;
			default: op = " % "; break;
		}
		return "(" + left + op + right + ")";
	}
}
