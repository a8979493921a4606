/*
 * Turns a parsed formula into query objects: comparisons and logical calls become Criteria,
 * arithmetic, field references and other calls become Column expressions, and literals stay plain
 * values. Conversion is a depth-first visit, and each field reference adds its fields and tables
 * to sets kept on the instance, which callers read afterwards to add joins. The sets only grow, so
 * one instance serves one formula.
 */
package com.calvodex.sdpod.v3api.formula.visitor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.formula.constants.FunctionConstants;
import com.calvodex.sdpod.v3api.formula.expression.Binary;
import com.calvodex.sdpod.v3api.formula.expression.Call;
import com.calvodex.sdpod.v3api.formula.expression.Expression;
import com.calvodex.sdpod.v3api.formula.expression.FieldExp;
import com.calvodex.sdpod.v3api.formula.expression.FunctionExpr;
import com.calvodex.sdpod.v3api.formula.expression.Grouping;
import com.calvodex.sdpod.v3api.formula.expression.Literal;
import com.calvodex.sdpod.v3api.formula.expression.Unary;
import com.calvodex.sdpod.v3api.formula.parser.TokenType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ColumnConvertor implements Visitor<Object> {
    /**
     * Filled during conversion and never cleared; the getters return these same sets, not copies.
     */
    private final Set<String> tablesInvolved;
    private final Set<Field> fieldsInvolved;
    /**
     * Upper-case names that a string argument must match exactly to become a TimeUnit; each entry
     * needs a TimeUnit constant of the same name.
     */
    private static final Set<String> TIME_UNITS = Set.of("DAY", "HOUR", "MINUTE", "SECOND", "WEEK", "MONTH", "YEAR");

    public ColumnConvertor() {
        this.tablesInvolved = new HashSet<>();
        this.fieldsInvolved = new HashSet<>();
    }

    public Set<String> getTablesInvolved() {
        return tablesInvolved;
    }

    public Set<Field> getFieldsInvolved() {
        return fieldsInvolved;
    }

    public Object convert(Expression expr) {
        return expr.accept(this);
    }

    @Override
    public Object visitBinaryExpr(Binary expr) {
        Object left = convert(expr.getLeft());
        Object right = convert(expr.getRight());
        // Comparisons become criteria with numeric comparator codes; arithmetic becomes column operations
        switch (expr.getOperator().getType()) {
            case BANG_EQUAL:
                return new Criteria((Column) left, right, QueryConstants.NOT_EQUAL);
            case EQUAL_EQUAL:
                return new Criteria((Column) left, right, QueryConstants.EQUAL);
            case GREATER:
                return new Criteria((Column) left, right, 5);
            case GREATER_EQUAL:
                return new Criteria((Column) left, right, 4);
            case LESS:
                return new Criteria((Column) left, right, 7);
            case LESS_EQUAL:
                return new Criteria((Column) left, right, 6);
            case MINUS:
                return Column.createOperation(Operation.operationType.SUBTRACT, left, right);
            case PLUS:
                return Column.createOperation(Operation.operationType.ADD, left, right);
            case DIVIDE:
                return Column.createOperation(Operation.operationType.DIVIDE, left, right);
            case TIMES:
                return Column.createOperation(Operation.operationType.MULTIPLY, left, right);
            case POWER:
                // Power has no arithmetic operation type here, so it becomes a column function
                // named after the token type.
                return Column.createFunction(TokenType.POWER.name(), new Object[]{left, right});
            case REMAINDER:
                return Column.createOperation(Operation.operationType.MODULO, left, right);
        }
        return null;
    }

    @Override
    public Object visitCallExpr(Call expr) {
        String callName = ((FunctionExpr) expr.getCallee()).getName().getLexeme();
        List<Object> args = new ArrayList<>();
        FunctionConstants function = FunctionConstants.fromName(callName);
        if(FunctionConstants.AGGREGATE_FUNCTIONS.contains(function)) {
            int argCount = expr.getArguments().size();
            if(function.equals(FunctionConstants.COUNT)) {
                FieldExp collectionField = (FieldExp) expr.getArguments().get(0);
                fieldsInvolved.addAll(collectionField.getFieldsInvolved());
                Column fieldColumn = visitFieldExpr(collectionField);
                if(argCount == 1) {
                    return Column.createFunction(function.name(), new Object[] {fieldColumn});
                }
                Expression condition = expr.getArguments().get(1);
                Object criteria = convert(condition);
                return Column.createFunction(function.name(), new Object[] {fieldColumn, criteria});
            }
            FieldExp collectionField = (FieldExp) expr.getArguments().get(0);
            // Unlike in COUNT, this collection field is not converted, so it adds to the field set
            // but records no tables.
            fieldsInvolved.addAll(collectionField.getFieldsInvolved());
            if(argCount == 2) {
                FieldExp valueField = (FieldExp) expr.getArguments().get(1);
                Column valueColumn = (Column) convert(valueField);
                return Column.createFunction(function.name(), new Object[] {valueColumn});
            }
            Expression condition = expr.getArguments().get(1);
            FieldExp valueField = (FieldExp) expr.getArguments().get(2);
            Object criteria = convert(condition);
            Column valueColumn = (Column) convert(valueField);
            return Column.createFunction(function.name(), new Object[] {valueColumn, criteria});
        }
        for(Expression argument : expr.getArguments()) {
            Object arg = convert(argument);
            // A literal DAY becomes TimeUnit.DAY, while lower-case day is not in the set and stays
            // a string.
            if(arg instanceof String && TIME_UNITS.contains(arg)) {
                arg = TimeUnit.valueOf((String) arg);
            }
            args.add(arg);
        }
        switch (function) {
            // AND and OR read only the first two arguments and NOT only the first, each of which
            // must already be a Criteria.
            case AND:
                return ((Criteria) args.get(0)).and((Criteria) args.get(1));
            case OR:
                return ((Criteria) args.get(0)).or((Criteria) args.get(1));
            case NOT:
                return ((Criteria) args.get(0)).negate();
            case EQUAL:
                return new Criteria((Column) args.get(0), args.get(1), QueryConstants.EQUAL);
            default:
                // Any other function becomes a column function named after the enum constant, with
                // the converted arguments in their original order.
                return Column.createFunction(function.name(), args.toArray());
        }
    }

    @Override
    public Object visitGroupingExpr(Grouping expr) {
        return convert(expr.getExpression());
    }

    @Override
    public Object visitLiteralExpr(Literal expr) {
        return expr.getValue().orElse(null);
    }

    @Override
    public Object visitUnaryExpr(Unary expr) {
        // Minus needs a BigDecimal operand, a numeric literal, and folds it into a negated
        // constant rather than a column operation; any other unary operator returns its operand as
        // converted.
        Object right = convert(expr.getRight());
        switch (expr.getOperator().getType()) {
            case MINUS:
                return Validator.negate((BigDecimal) right);
            default:
                return right;
        }
    }

    @Override
    public Object visitFunctionExpr(FunctionExpr expr) {
        // A bare function name has no column form; visitCallExpr reads the name directly instead
        // of visiting it.
        return null;
    }

    @Override
    public Column visitFieldExpr(FieldExp expr) {
        Field field = expr.getField();
        String tableName = field.getTableName();
        String columnName = field.getColumnName();
        fieldsInvolved.addAll(expr.getFieldsInvolved());
        tablesInvolved.addAll(expr.getTablesInvolved());
        FieldType fieldType = field.getFieldType();
        if(fieldType.equals(FieldType.DATETIME)) {
            // Date-time columns hold milliseconds; convert to seconds for FROM_UNIXTIME
            return Column.createFunction("FROM_UNIXTIME", new Object[] {Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn(tableName, columnName, field.getName()), 1000)});
        }
        return Column.getColumn(tableName, columnName, field.getName());
    }

    /**
     * Names must match TIME_UNITS, since visitCallExpr converts through valueOf, which throws for
     * a name with no constant.
     */
    public enum TimeUnit {
        DAY,
        HOUR,
        MINUTE,
        SECOND,
        WEEK,
        MONTH,
        YEAR
    }
}
