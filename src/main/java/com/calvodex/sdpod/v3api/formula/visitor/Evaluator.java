/*
 * Walks a parsed formula tree and computes its value: each visit method evaluates its child nodes
 * through eval and then combines the results. Field values come from one of three sources, picked
 * by the constructor used: a bean fetched by entity id, a bean passed in, or a data object. If the
 * diff has an entry for the field, that entry is used before any of these sources. Values read
 * from the sources are cached per Field and never cleared. Missing operands raise EvaluatorError
 * with an unavailability code instead of letting null flow on. Function calls are looked up in the
 * registry first and then in a built-in switch.
 */
package com.calvodex.sdpod.v3api.formula.visitor;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.formula.constants.ErrorConstants;
import com.calvodex.sdpod.v3api.formula.constants.Function;
import com.calvodex.sdpod.v3api.formula.constants.FunctionConstants;
import com.calvodex.sdpod.v3api.formula.constants.FunctionRegistry;
import com.calvodex.sdpod.v3api.formula.expression.Binary;
import com.calvodex.sdpod.v3api.formula.expression.Call;
import com.calvodex.sdpod.v3api.formula.expression.Expression;
import com.calvodex.sdpod.v3api.formula.expression.FieldExp;
import com.calvodex.sdpod.v3api.formula.expression.FunctionExpr;
import com.calvodex.sdpod.v3api.formula.expression.Grouping;
import com.calvodex.sdpod.v3api.formula.expression.Literal;
import com.calvodex.sdpod.v3api.formula.expression.Unary;
import com.calvodex.sdpod.v3api.formula.util.DateUtil;
import com.calvodex.sdpod.v3api.formula.util.EvaluatorUtil;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.xpath.XPath;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Evaluator implementation that evaluates the expression based on visitor pattern.
 */
public class Evaluator implements Visitor<Object> {
    private static final Logger LOGGER = Logger.getLogger(Evaluator.class.getName());

    /**
     * The entity id. For which this evaluator is operating.
     */
    private Long entityId;

    /**
     * The entity for this evaluator.
     */
    private Entity entity;

    /**
     * The entity bean object for this evaluator.
     */
    private EntityBeanObject entitybeanObject;

	/**
	 * The data object for this evaluator.
	 */
	private DataObject dataObject;

    /**
     * The differences that are present in new values and existing values of fields.
     */
    Map<String, FieldDiff> diff;

    /**
     * A cache of fields and their values.
     */
    private final Map<Field, Object> fieldCache;

    /**
     * Builds an evaluator for a stored record. The record is fetched during construction, so a
     * fetch failure surfaces here as EvaluatorError. If the fetch does not succeed, no bean is set
     * and diff stays null, so every field read yields null.
     */
    public Evaluator(Entity entity, Long entityId) {
        fieldCache = new HashMap<>();
        this.entityId = entityId;
        this.entity = entity;
        // Must come after entity and entityId are assigned, because fillEbo reads both.
        fillEbo();
    }

    /**
     * Uses the given bean. diff may be null, in which case every field value comes from the bean.
     */
    public Evaluator(EntityBeanObject entitybeanObject, Map<String, FieldDiff> diff) {
        if (entitybeanObject == null) {
            throw new IllegalArgumentException();
        }
        fieldCache = new HashMap<>();
        this.entitybeanObject = entitybeanObject;
        this.diff = diff;
    }

	/**
	 * Uses the given data object. Each field is read by its table and column name, and only the
	 * first value is taken.
	 */
	public Evaluator(DataObject dataObject, Map<String, FieldDiff> diff) {
		if (dataObject == null) {
			throw new IllegalArgumentException();
		}
		fieldCache = new HashMap<>();
		this.dataObject = dataObject;
		this.diff = diff;
	}

    /**
     * Every recursive step passes through here and is dispatched to the visit method for the
     * node's concrete type.
     */
    public Object eval(Expression expr) {
        return expr.accept(this);
    }

    /**
     * This method perform the actual operations of binary expression.
     *
     * @param expr The binary expression.
     * @return The result of evaluating the given binary expression.
     */
    @Override
    public Object visitBinaryExpr(Binary expr) {
        Object left  = eval(expr.getLeft());
        Object right = eval(expr.getRight());
        // Both sides are always evaluated before this check, with no short-circuit. A null on
        // either side, such as an empty field, aborts the whole formula instead of yielding null.
        if(left == null || right == null){
            throw new EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA,expr.toString());
        }
        switch (expr.getOperator().getType()) {
            case GREATER:
                return EvaluatorUtil.compare(left, right, (l, r) -> l.compareTo(r) > 0);
            case GREATER_EQUAL:
                return EvaluatorUtil.compare(left, right, (l, r) -> l.compareTo(r) >= 0);
            case LESS:
                return EvaluatorUtil.compare(left, right, (l, r) -> l.compareTo(r) < 0);
            case LESS_EQUAL:
                return EvaluatorUtil.compare(left, right, (l, r) -> l.compareTo(r) <= 0);
            case MINUS:
                return EvaluatorUtil.performArithmeticOperation(left, right, BigDecimal::subtract, false);
            case PLUS:
                return EvaluatorUtil.performArithmeticOperation(left, right, BigDecimal::add, false);
            // Division keeps 10 decimal places with HALF_UP rounding, so 1 / 3 gives 0.3333333333.
            // The last argument is true only for DIVIDE and REMAINDER, the two operators that take
            // a divisor.
            case DIVIDE:
                return EvaluatorUtil.performArithmeticOperation(left, right,
                    (l, r) -> l.divide(r, 10, RoundingMode.HALF_UP), true);
            case TIMES:
                return EvaluatorUtil.performArithmeticOperation(left, right, BigDecimal::multiply, false);
            case POWER:
                // Power goes through double, so BigDecimal precision is lost. For example, 2 ^ 0.5
                // gives 1.4142135623730951. A NaN or infinite result makes BigDecimal.valueOf
                // throw NumberFormatException.
                return EvaluatorUtil.performArithmeticOperation(left, right,
                    (l, r) -> BigDecimal.valueOf(Math.pow(l.doubleValue(), r.doubleValue())), false);
            case REMAINDER:
                return EvaluatorUtil.performArithmeticOperation(left, right, BigDecimal::remainder, true);
            case BANG_EQUAL:
                // Negates the same compareTo-equals-zero predicate that EQUAL_EQUAL uses.
                return !EvaluatorUtil.compare(left, right, (l, r) -> l.compareTo(r) == 0);
            case EQUAL_EQUAL:
                return EvaluatorUtil.compare(left, right, (l, r) -> l.compareTo(r) == 0);
            default:
                // Operator types not listed here give null, which an enclosing binary node or call
                // then reports as unavailable data.
                return null;
        }
    }

    /**
     * This method perform the actual operations of Call expression.
     *
     * @param expr The call expression.
     * @return The result of evaluating the given call expression.
     */
    @Override
    public Object visitCallExpr(Call expr) {
        // Only a call whose callee is a function-name node can be evaluated.
        if (!(expr.getCallee() instanceof FunctionExpr)) {
            throw new EvaluatorError(ErrorConstants.GENERIC_ERROR, "Invalid function call");
        }
        String funcName = ((FunctionExpr) expr.getCallee()).getName().getLexeme();
        // The registry is checked before the built-ins, so a registered name shadows a built-in of
        // the same name. Any exception inside, including the unavailability error for a null
        // argument, is rewrapped as GENERIC_ERROR carrying the inner message.
        if (FunctionRegistry.hasFunction(funcName)) {
            try {
                Function function = FunctionRegistry.getFunction(funcName);

                List<Object> args = new ArrayList<>();
                for(Expression argument: expr.getArguments()){
                    Object argValue = eval(argument);
                    if(argValue == null){
                        throw new EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, function.getName());
                    }
                    args.add(argValue);
                }
                return function.execute(args.toArray());
            } catch (Exception e) {
                throw new EvaluatorError(ErrorConstants.GENERIC_ERROR, e.getMessage());
            }
        }

        FunctionConstants fc = FunctionConstants.fromName(funcName);

        // IF evaluates only the chosen branch, so the other branch may reference unavailable
        // fields without causing an error. It reads arguments 0 to 2. A non-Boolean condition is
        // not rejected here; control goes on to the general argument evaluation below.
        if (fc.equals(FunctionConstants.IF)) {
            Object condition = eval(expr.getArguments().get(0));
            if (condition == null) {
                throw new EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, expr.toString());
            }
            if (condition instanceof Boolean) {
                if ((Boolean) condition) {
                    return eval(expr.getArguments().get(1));
                }
                return eval(expr.getArguments().get(2));
            }
        }

        // Aggregate functions are rejected before any of their arguments are evaluated.
        if(FunctionConstants.AGGREGATE_FUNCTIONS.contains(fc)){
            throw new EvaluatorError(ErrorConstants.NOT_SUPPORTED, fc.getName());
        }

        List<Object> args = new ArrayList<>();
        for(int i=0; i<expr.getArguments().size(); i++){
            Expression argument = expr.getArguments().get(i);
            Object argValue = eval(argument);
            // Every argument must be non-null, except for NEW_DATETIME, where arguments at index 3
            // and later may be null. For example, NEW_DATETIME(y, m, d, null) passes the null on.
            if(argValue == null && (!fc.equals(FunctionConstants.NEW_DATETIME) || i < 3)){
                throw new EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, fc.getName());
            }
            args.add(argValue);
        }
        // Each case casts its arguments to the expected type. A mismatched type throws
        // ClassCastException, which is not wrapped here, unlike on the registry path.
        switch (fc) {
            case ABS:
                return ((BigDecimal) args.get(0)).abs();
            case CEIL:
                // setScale(0, ...) drops all decimals. For -1.5, CEIL gives -1 and FLOOR gives -2.
                return ((BigDecimal) args.get(0)).setScale(0, RoundingMode.CEILING);
            case FLOOR:
                return ((BigDecimal) args.get(0)).setScale(0, RoundingMode.FLOOR);
            case ROUND:
                // The scale comes from the second argument, so ROUND(2.345, 2) gives 2.35. A
                // negative scale rounds to the left of the decimal point.
                return ((BigDecimal) args.get(0)).setScale(((BigDecimal) args.get(1)).intValue(), RoundingMode.HALF_UP);
            case DATETIME_ADD:
                // Date arithmetic uses the user's zone from EvaluatorUtil. The unit argument is
                // turned into a string with String.valueOf.
                return DateUtil.dateAdd(args.get(0), (Number) args.get(1), String.valueOf(args.get(2)), EvaluatorUtil.getUserZoneId());
            case DATETIME_SUB:
                return DateUtil.dateSub(args.get(0), (Number) args.get(1), String.valueOf(args.get(2)), EvaluatorUtil.getUserZoneId());
            case DATETIME_BETWEEN:
                return new BigDecimal(DateUtil.dateDiff(args.get(0), args.get(1), String.valueOf(args.get(2)), EvaluatorUtil.getUserZoneId()));
            case DATE_FORMAT:
                return DateUtil.formatDateTime(args.get(0), String.valueOf(args.get(1)), EvaluatorUtil.getUserZoneId());
            case NEW_DATETIME:
                // Arguments 3 to 6 are passed as null when absent, so this case reads at most
                // seven arguments.
                return DateUtil.newDateTime(args.get(0), args.get(1), args.get(2), args.size() > 3 ? args.get(3) : null, args.size() > 4 ? args.get(4) : null, args.size() > 5 ? args.get(5) : null, args.size() > 6 ? args.get(6) : null, EvaluatorUtil.getUserZoneId());
            case NOW:
                // Uses the system default zone, whereas the other date cases pass the user's zone.
                return ZonedDateTime.now();
            case CONCAT:
                // Only the first two arguments are joined; any further arguments are ignored.
                return ((String) args.get(0)).concat((String) args.get(1));
            case LENGTH:
                // Returns a BigDecimal so the length can be used in arithmetic.
                return new BigDecimal(((String) args.get(0)).length());
            case LOWER:
                return ((String) args.get(0)).toLowerCase();
            case UPPER:
                return ((String) args.get(0)).toUpperCase();
            case REPLACE:
                return ((String) args.get(0)).replace((String) args.get(1), (String) args.get(2));
            case REVERSE:
                return new StringBuilder().append(((String) args.get(0))).reverse().toString();
            case EQUAL:
                // Uses Object.equals, which for BigDecimal also compares scale, so 1.0 and 1.00
                // are unequal here.
                return args.get(0).equals(args.get(1));
            case SUBSTRING:
                // Indexes are zero-based, with the start included and the end excluded:
                // SUBSTRING("formula", 0, 4) gives "form". Out-of-range indexes throw
                // StringIndexOutOfBoundsException.
                return ((String) args.get(0)).substring(((BigDecimal) args.get(1)).intValue(), ((BigDecimal) args.get(2)).intValue());
            case TRIM:
                return ((String) args.get(0)).trim();
            case AND:
                // Both operands were already evaluated above, so AND and OR do not skip evaluating
                // the second argument.
                return (boolean) args.get(0) && (boolean) args.get(1);
            case OR:
                return (boolean) args.get(0) || (boolean) args.get(1);
            case NOT:
                return !(boolean) args.get(0);
            default:
                return null;
        }
    }

    /**
     * This method perform the actual operations of Grouping expression.
     *
     * @param expr The grouping expression.
     * @return The result of evaluating the given grouping expression.
     */
    @Override
    public Object visitGroupingExpr(Grouping expr) {
        // Parentheses only shape the tree, so the inner value is returned as is.
        return eval(expr.getExpression());
    }

    /**
     * This method perform the actual operations of Literal expression.
     *
     * @param expr The literal expression.
     * @return The result of evaluating the given literal expression(returns itself).
     */
    @Override
    public Object visitLiteralExpr(Literal expr) {
        // An empty literal becomes null, which the operators then treat as unavailable data.
        return expr.getValue().orElse(null);
    }

    /**
     * This method perform the actual operation of Unary expression.
     *
     * @param expr The unary expression.
     * @return The result of evaluating the given unary expression.
     */
    @Override
    public Object visitUnaryExpr(Unary expr) {
        Object  right = eval(expr.getRight());
        if(right == null){
            throw new EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA,expr.toString());
        }
        // The operand is converted before the operator is examined.
        BigDecimal val = EvaluatorUtil.toBigDecimal(right);
        switch (expr.getOperator().getType()) {
            case MINUS:
                return val.negate();
            case PLUS:
                return val;
            default:
                // Any unary operator other than + and - is rejected.
                throw new EvaluatorError(ErrorConstants.GENERIC_ERROR, expr.getOperator().toString());
        }
    }

    @Override
    public Object visitFunctionExpr(FunctionExpr expr) {
        // A function-name node has no value of its own; visitCallExpr reads it through getCallee.
        return null;
    }

    /**
     * This method perform the actual operation of Field expression.
     *
     * @param expr The field expression.
     * @return The result of evaluating the given field expression.
     */
    @Override
    public Object visitFieldExpr(FieldExp expr) {
        Object result = null;
        try {
            XPath xPath = expr.getXPath();
            Field field = expr.getField();
            // The cache is checked first, and containsKey also matches a cached null, so a missing
            // field is looked up only once.
            if (fieldCache.containsKey(field)) {
                return fieldCache.get(field);
            }
            if (diff != null && diff.containsKey(field.getName())) {
                FieldDiff fieldDiff = diff.get(field.getName());
                result = fieldDiff.getNewValue();
                // A diff value is converted by FieldTypes.valueOf and returned directly. It is not
                // cached and skips the BigDecimal normalisation below, so it is converted again on
                // every visit.
                return FieldTypes.valueOf(field, result);
            }
            if (entitybeanObject != null) {
                result = EvaluatorUtil.handleXpathResult(xPath.read(entitybeanObject), field);
            }
            else if (dataObject != null) {
                result = dataObject.getFirstValue(field.getTableName() , field.getColumnName());
            }		
            // Other number types are converted through toString. Long 42 becomes 42, and Double
            // 0.1 becomes exactly 0.1 rather than its binary expansion.
            if (result instanceof Number && !(result instanceof BigDecimal)) {
                result = new BigDecimal(result.toString());
            }
            fieldCache.put(field, result);
            return result;
        } catch (Exception e) {
            // Any failure while reading a field is logged and then reported as unavailable data.
            LOGGER.log(Level.WARNING,"Exception in Evaluator:",e);
            throw new EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, e.toString());
        }
    }

    /**
     * This method fetch the EBO of the current entity for which this evaluator is operating.
     */
    public void fillEbo() {
        try {
            InputData inputData = new InputData(null, entity, entityId);
            APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
            APIHandler handler = entity.getHandlerInstance();
            handler.handleAPICall(apiRequest);
            APIResult result = apiRequest.result;
            // The bean is set only on SUCCESS; any other status leaves it null without raising an
            // error.
            if(result.er.getFinalStatus().equals(MessageType.SUCCESS)){
                this.entitybeanObject = (EntityBeanObject) result.er.getResultJSON(EntityOperation.GET).getJSONObject(entity.getName());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"Exception in Evaluator:",e);
            throw new EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA,e.toString());
        }
    }

    /**
     * Error occurred when evaluating the constraint.
     */
    public static class EvaluatorError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The message and the expression are kept as separate fields, in addition to the combined
         * exception message.
         */
        public String errorMsg;
        public String expression;

        public EvaluatorError(String errorMsg, String expression) {
            // The combined message has the form "message : expression".
            super(String.format("%s : %s", errorMsg, expression));
            this.errorMsg = errorMsg;
            this.expression = expression;
        }

        public EvaluatorError(ErrorConstants error, String expression) {
            super(String.format("%s : %s", error.getMessage(), expression));
            this.errorMsg = error.getMessage();
            this.expression = expression;
        }
    }
}
