/*
 * Checks a parsed formula tree for type and arity errors without evaluating it. Each visit method
 * returns a sample value of the type its node would produce, such as an empty string,
 * BigDecimal.ONE, the current ZonedDateTime, a Boolean or an empty JSONArray. Parent nodes then
 * test these samples against operators and function parameter types. Every problem is reported by
 * throwing ValidatorError rather than by returning a status. During the walk the instance counts
 * function calls, caches one sample per field, records the fields and entities it meets and flags
 * aggregate use, and no method here clears that state.
 */
package com.calvodex.sdpod.v3api.formula.visitor;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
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
import com.calvodex.sdpod.v3api.formula.function.Parameter;
import com.calvodex.sdpod.v3api.formula.function.Type;
import com.calvodex.sdpod.v3api.formula.parser.TokenType;
import com.calvodex.sdpod.v3api.formula.util.DateUtil;
import com.calvodex.sdpod.v3api.formula.util.EvaluatorUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;

public class Validator implements Visitor<Object>
{


    private static final Logger LOGGER=Logger.getLogger(Validator.class.getName());

    private static final int MAX_FUNCTION_CALLS = 10; // Limit for function calls
    /**
     * Field types that validateDateExpression accepts when a date argument is a field rather than
     * a literal.
     */
    private static final Set<FieldType> DATE_FIELD_TYPES = Set.of
            (
                    FieldType.DATETIME, FieldType.DATE, FieldType.DATESTAMP
            );

    /**
     * Maps a function's declared return type to the sample that visitCallExpr returns. The
     * ZonedDateTime entry is fixed once, when the class loads. A return type missing from this map
     * yields null, which a later comparison or arithmetic check rejects.
     */
    private static final Map<Class<?>, Object> DEFAULT_RETURN_VALUES = Map.of
            (
                    String.class, "",
                    Double.class, 1.0,
                    Boolean.class, Boolean.FALSE,
                    ZonedDateTime.class, ZonedDateTime.now(),
                    Long.class, 1L,
                    JSONArray.class, new JSONArray()

    );

    /**
     * Incremented once for every Call node visited, nested ones included, and never decremented,
     * so it bounds the total number of calls in the expression.
     */
    private int callCount = 0; // Counter for recursive function calls

    /**
     * Set just before an aggregate function is rejected, so a caller that catches the error can
     * still tell why it failed.
     */
    private boolean isAggregate = false;

    /**
     * visitCallExpr throws as soon as callCount reaches this value, so a limit of 10 lets at most
     * 9 calls pass.
     */
    private final int maxFunctionCalls;

    public Validator()
    {
        // Default constructor, limit taken from the experimental feature or MAX_FUNCTION_CALLS
        this.maxFunctionCalls = getMaxFunctionCalls();
    }

    public Validator(int maxFunctionCalls)
    {
        this.maxFunctionCalls = maxFunctionCalls;
    }

    // If Experimental API is set, this will override the default value for max function calls mentioned above
    private static int getMaxFunctionCalls()
    {
        return ExperimentalFeature.MAX_FUNCTIONS_REACHED.getNumericValue(null, MAX_FUNCTION_CALLS);
    }

    /**
     * A field seen again returns its cached sample and skips the permission check and the
     * recording of involved fields and entities.
     */
    private final Map<Field, Object> fieldCache = new HashMap<>();

    private final List<Field> fieldsInvolved = new ArrayList<>();

    private final Set<Entity> entitiesInvolved = new HashSet<>();

    public boolean isAggregate() {
        return isAggregate;
    }

    /**
     * Returns the internal list itself, in the order fields were first visited.
     */
    public List<Field> getFieldsInvolved() {
        return fieldsInvolved;
    }

    public Set<Entity> getEntitiesInvolved() {
        return entitiesInvolved;
    }

    /**
     * Dispatches through the node's accept method to the matching visit method, and returns the
     * node's sample or throws ValidatorError.
     */
    public Object validate(Expression expr)
    {
        return expr.accept(this);
    }

    @Override
    public Object visitBinaryExpr(Binary expr)
    {
        // Both operands are validated first, left before right, so an error inside a subexpression
        // surfaces before any operator check.
        Object left = validate(expr.getLeft());
        Object right = validate(expr.getRight());
        TokenType op = expr.getOperator().getType();

        switch (op)
        {
            case GREATER:
            case GREATER_EQUAL:
            case LESS:
            case LESS_EQUAL:
            case BANG_EQUAL:
            case EQUAL_EQUAL:
            {
                // Comparisons produce Boolean.TRUE as their sample once the operand types are
                // compatible.
                return areCompatibleTypes(left, right, op.name());
            }
            case MINUS:
            case PLUS:
            case DIVIDE:
            case TIMES:
            case POWER:
            case REMAINDER:
            {
                return validateArithmeticOperation(left, right, op);
            }

            default:
            {
                // Any operator not listed above is rejected.
                throw new ValidatorError(ErrorConstants.GENERIC_ERROR, "Unsupported operator: " + op.name());
            }

        }
    }

    @Override
    public Object visitCallExpr(Call expr)
    {
        // Increment the call count
        if (++callCount >= maxFunctionCalls)
        {
            throw new ValidatorError(ErrorConstants.MAX_FUNCTION_CALLS_REACHED, String.valueOf(callCount));
        }

        // The callee is cast directly to FunctionExpr and is never visited, so visitFunctionExpr
        // plays no part here.
        FunctionExpr functionExpr = (FunctionExpr) expr.getCallee();
        String funcName = functionExpr.getName().getLexeme();

        Function function;
        // A registry function takes precedence over a built-in constant with the same name.
        if (FunctionRegistry.hasFunction(funcName))
        {
            function = FunctionRegistry.getFunction(funcName);
        }
        else
        {
            function = FunctionConstants.fromName(funcName);
        }

        // obtain and validate the function arguments.
        List<Object> args = expr.getArguments().stream()
                .map(this::validate)
                .collect(Collectors.toList());
        // The raw argument expressions are kept alongside their samples, because the rounding and
        // date checks inspect the literals themselves.
        List<Expression> exprArgs = expr.getArguments();
        // Functions that are not FunctionConstants skip every check below and return only their
        // return-type sample.
        if (function instanceof FunctionConstants fc)
        {
            if (FunctionConstants.AGGREGATE_FUNCTIONS.contains(fc))
            {
                // The arguments have already been validated at this point, so their fields are
                // recorded before the aggregate is rejected.
                isAggregate = true;
                throw new ValidatorError(ErrorConstants.NOT_SUPPORTED, fc.getName());
            }
            validateFunctionArgs(expr.getCallee(), args.toArray(), function);
            validateCollectionFieldsForFunction(exprArgs, fc);
            if (fc.equals(FunctionConstants.IF))
            {
                validateIfFunction(args, fc);
                // IF takes the sample of its third argument, which validateIfFunction has just
                // matched against the second, so IF carries the type of its branches.
                return args.get(2);
            }
            else if (FunctionConstants.NUMERIC_FUNCTIONS.contains((fc)))
            {
                validateRoundingArgument(exprArgs.get(0));
            }
            else if (FunctionConstants.DATE_FUNCTIONS.contains((fc)))
            {
                validateDateFunction(expr, fc);
            }
        }
        // Map.get returns null when the return type has no entry.
        return DEFAULT_RETURN_VALUES.get(function.getReturnType());
    }

    @Override
    public Object visitGroupingExpr(Grouping expr)
    {
        // A grouping is transparent and yields its inner expression's sample.
        return validate(expr.getExpression());
    }

    @Override
    public Object visitLiteralExpr(Literal expr)
    {
        if (expr.getValue().isPresent() && expr.getValue().get() instanceof String s)
        {
            return s;
        }
        // An empty literal yields null, which both the comparison check and the number check
        // reject.
        return expr.getValue().orElse(null);
    }

    @Override
    public Object visitUnaryExpr(Unary expr)
    {
        // The operand must be a Number or a numeric string, and it is converted to BigDecimal, so
        // the string "3" under unary minus becomes -3.
        Object right = validate(expr.getRight());
        isNumberOperand(right);
        BigDecimal val = EvaluatorUtil.toBigDecimal(right);
        switch (expr.getOperator().getType())
        {
            case MINUS:
            {
                // The real negated value is returned, so a later division still sees an actual
                // zero, as in 1 / -0.
                return negate(val);
            }
            case PLUS:
            {
                //no need to do any thing
                return val;
            }
            default:
            {
                throw new ValidatorError(ErrorConstants.GENERIC_ERROR, expr.getOperator().toString());
            }
        }
    }

    @Override
    public Boolean visitFunctionExpr(FunctionExpr expr)
    {
        // Returns null because call nodes read their callee's name directly rather than visiting
        // it.
        return null;
    }

    @Override
    public Object visitFieldExpr(FieldExp expr)
    {
        Field field = expr.getField();
        if (fieldCache.containsKey(field))
        {
            return fieldCache.get(field);
        }
        boolean allowed = false;

        // Dynamic fields that are not eval fields are allowed, as are fields with no referenced
        // entity and collection or standalone-CRUD fields. Any other field that references an
        // entity is rejected.
        if (field.isDynamicField() && !field.isEval())
        {
            allowed = true;
        }
        else if (field.getRefEntity() == null || field.isCollection() || field.isStandaloneCRUD())
        {
            allowed = true;
        }

        if (!allowed)
        {
            throw new ValidatorError(ErrorConstants.NOT_SUPPORTED, field.getName());
        }

        // Fields and entities are recorded only after the field passes the checks, so a rejected
        // field is never listed.
        fieldsInvolved.addAll(expr.getFieldsInvolved());
        entitiesInvolved.addAll(expr.getEntitiesInvolved());
        FieldType fieldType = field.getFieldType();
        Object result;
        // Numeric fields yield BigDecimal.ONE, so dividing by a field never trips the
        // division-by-zero check. Text-like fields yield an empty string.
        switch (fieldType)
        {
            case STRING:
            case EMAIL:
            case HTML:
            case COLOR:
                result = "";
                break;
            case BOOLEAN:
                result = Boolean.TRUE;
                break;
            case LONG:
            case INT:
            case SEQUENCE_NUMBER:
            case FLOAT:
            case DOUBLE:
            case COST:
                result = BigDecimal.ONE;
                break;

            case DATETIME:
            case DATE:
            case DATESTAMP:
                result = ZonedDateTime.now();
                break;

            case REFERED_FIELD:
                // Referred fields yield an empty JSONArray, the same sample used for functions
                // whose return type is JSONArray.
                result = new JSONArray();
                break;


            default:
                // Unsupported types throw before reaching the cache, so visiting the same field
                // again repeats the error.
                throw new ValidatorError(ErrorConstants.NOT_SUPPORTED, String.format("Type: %s Field: %s",field.getType() , field.getName()));

        }

        fieldCache.put(field, result);
        return result;
    }

    public static BigDecimal negate(BigDecimal value)
    {
        return value.negate();
    }

    private static void isNumberOperands(Object left, Object right)
    {
        isNumberOperand(left);
        isNumberOperand(right);
    }

    /**
     * Accepts any Number or any string that BigDecimal can parse. For example "12.5" passes, while
     * "12a" or null throws INCORRECT_DATA_TYPE_OF_PARAM with empty expression text.
     */
    private static void isNumberOperand(Object obj)
    {
        if (obj instanceof Number) return;

        if (obj instanceof String)
        {
            try
            {
                new BigDecimal((String) obj);
                return;
            }
            catch (NumberFormatException e)
            {
                // Not a valid number string
            }
        }

        throw new ValidatorError(ErrorConstants.INCORRECT_DATA_TYPE_OF_PARAM, "");

    }

    private boolean areCompatibleTypes(Object left, Object right, String op)
    {
        // A null sample, from an empty literal or an unmapped function return type, is reported as
        // an incorrect parameter.
        if (left == null || right == null)
        {
            throw new ValidatorError(ErrorConstants.INCORRECT_PARAM, op);
        }

        // Because && binds tighter than ||, the third clause is the whole date pair. Types match
        // when both share a runtime class, are both Numbers (a BigDecimal field against a Double
        // literal) or are both dates, and LocalDate and ZonedDateTime may be mixed. "a" == 1
        // fails.
        if (left.getClass().equals(right.getClass()) ||
                (left instanceof Number && right instanceof Number) ||
                (left instanceof LocalDate || left instanceof ZonedDateTime)
                        &&
                        (right instanceof LocalDate || right instanceof ZonedDateTime))
        {
            return Boolean.TRUE;
        }

        throw new ValidatorError(ErrorConstants.INCOMPATIBLE_COMPARISON_TYPES, op);
    }

    private Object validateArithmeticOperation(Object left, Object right, TokenType op)
    {

        // Only the right operand is converted, since it is needed solely for the zero test. 10 / 0
        // and 10 % 0 throw, while 10 / field passes.
        isNumberOperands(left, right);
        BigDecimal r = EvaluatorUtil.toBigDecimal(right);
        if ((op == TokenType.DIVIDE || op == TokenType.REMAINDER) && r.compareTo(BigDecimal.ZERO) == 0)
        {
            throw new ValidatorError(ErrorConstants.GENERIC_ERROR, "Division by zero");
        }

        // the result is numeric, so the left operand stands in for it
        return left;
    }

    // Method to validate a date expression
    private void validateDateExpression(Expression expr)
    {
        // Logic to validate the date expression
        if (expr instanceof Literal)
        {
            Object value = ((Literal) expr).getValue().orElse(null);
            try
            {
                // A literal date must parse in the user's zone, and an IllegalArgumentException
                // from parsing becomes INCORRECT_PARAM. Other expression kinds, such as nested
                // calls, are not checked here.
                DateUtil.parseDate(value, EvaluatorUtil.getUserZoneId());
            }
            catch (IllegalArgumentException e)
            {
                throw new ValidatorError(ErrorConstants.INCORRECT_PARAM, String.valueOf(value));
            }
        }
        else if (expr instanceof FieldExp fieldExpr)
            {
            // Logic to validate a field expression
            validateFieldType(fieldExpr, DATE_FIELD_TYPES);
        }
    }

    // Method to validate the date unit argument
    private void validateDateUnitArgument(Expression expr)
    {
        // Logic to validate the unit of time
        if (expr instanceof Literal)
        {
            Object unitValue = ((Literal) expr).getValue().orElse(null);
            // The unit must be a string literal that names a DateUtil.DateConstants constant
            // exactly, because enum valueOf is case-sensitive. A unit given as a non-literal
            // expression is not checked.
            if (!(unitValue instanceof String unit))
            {
                throw new ValidatorError(ErrorConstants.INCORRECT_PARAM, String.valueOf(unitValue));
            }
            // Check that 'unit' is a valid date unit
            try
            {
                DateUtil.DateConstants.valueOf(unit);
            }
            catch (IllegalArgumentException e)
            {
                throw new ValidatorError(ErrorConstants.INCORRECT_PARAM, unit);
            }
        }
    }

    // Method to validate 'IF' function arguments
    private void validateIfFunction(List<Object> args, FunctionConstants fc)
    {
        // Logic to validate the 'IF' function (condition check and compatibility of true/false values)
        validateArgumentType(args.get(0), Parameter.Boolean(), fc); // Validate condition
        // The branch samples must pass the same compatibility rule as comparison operands.
        areCompatibleTypes(args.get(1), args.get(2), fc.getName()); // Check if true/false values are of compatible types
    }

    // Method to validate the field types involved in the function
    private void validateCollectionFieldsForFunction(List<Expression> arguments, FunctionConstants fc)
    {
        // Aggregate functions involve collections
        if (FunctionConstants.AGGREGATE_FUNCTIONS.contains(fc))
        {
            return;
        }
        // Only arguments that are themselves FieldExp are inspected, so a collection field nested
        // deeper inside an argument is not caught here.
        for (Expression argument : arguments)
        {
            // For every argument for the function, if there are any
            // collection fields involved, we should not allow it!
            if (argument instanceof FieldExp && (((FieldExp) argument).hasFormulaCollection()))
            {
                throw new ValidatorError(ErrorConstants.INCORRECT_DATA_TYPE_OF_PARAM, fc.getName());
            }
        }
    }
    // Method to validate the type of an argument

    private void validateArgumentType(Object arg, Type expectedType, FunctionConstants fc)
    {
        // Logic to validate argument type
        if (!expectedType.check(arg))
        {
            throw new ValidatorError(ErrorConstants.INCORRECT_DATA_TYPE_OF_PARAM, fc.getName());
        }
    }

    // Method to validate the field type
    private void validateFieldType(FieldExp fieldExp, Set<FieldType> allowedTypes)
    {
        // Logic to validate the field type of a FieldExp

        Field field = fieldExp.getField();
        FieldType fieldType = field.getFieldType();
        // The check uses the field's FieldType, which must be in the allowed set.
        if (!allowedTypes.contains(fieldType))
        {
            throw new ValidatorError(ErrorConstants.INCORRECT_DATA_TYPE_OF_PARAM, field.getName());
        }
    }
    // Method to validate date format

    private void validateDateFormat(String pattern, FunctionConstants fc)
    {
        // Logic to validate the date format
        if (pattern == null || pattern.isEmpty())
        {
            throw new ValidatorError(ErrorConstants.INVALID_DATE_FORMAT, fc.getName());
        }
        try
        {
            // Try to parse the pattern to validate it
            DateTimeFormatter.ofPattern(pattern);
        }
        catch (IllegalArgumentException e)
        {
            LOGGER.log(Level.WARNING,"Exception in validator:", e);
            throw new ValidatorError(ErrorConstants.INVALID_DATE_FORMAT, fc.getName());
        }
    }
    // Method to validate function arguments

    private void validateFunctionArgs(Expression callee, Object[] arguments, Function func)
    {
        if (!(callee instanceof FunctionExpr))
        {
            return;
        }

        if ((func instanceof FunctionConstants) && FunctionConstants.AGGREGATE_FUNCTIONS.contains((FunctionConstants) func))
        {
            return;
        }
        // NEW_DATETIME accepts from 3 to 7 arguments, and every other function needs exactly its
        // arity. For example, a function of arity 2 called with 3 arguments throws
        // INCORRECT_NO_OF_PARAM.
        int requiredArity = func.getArity();
        int argumentsSize = arguments.length;
        if ((func instanceof FunctionConstants) && func.equals(FunctionConstants.NEW_DATETIME))
        {
            if (argumentsSize < 3)
            {
                throw new ValidatorError(ErrorConstants.INCORRECT_NO_OF_PARAM, func.getName());
            }
            if (argumentsSize > 7)
            {
                throw new ValidatorError(ErrorConstants.INCORRECT_NO_OF_PARAM, func.getName());
            }

        }
        else if (requiredArity != argumentsSize)
        {
            throw new ValidatorError(ErrorConstants.INCORRECT_NO_OF_PARAM, func.getName());
        }

        validateArgumentTypes(arguments, func);
    }

    private void validateArgumentTypes(Object[] arguments, Function func)
    {
        Type[] parameterTypes = func.getParametersType();
        // The loop stops at the shorter of the two arrays, so NEW_DATETIME arguments beyond the
        // declared parameter types go unchecked.
        for (int i = 0; i < arguments.length && i < parameterTypes.length; i++)
        {
            if (!parameterTypes[i].check(arguments[i]))
            {
                throw new ValidatorError(ErrorConstants.INCORRECT_DATA_TYPE_OF_PARAM, func.getName());
            }
        }
    }
    // Method to validate rounding argument

    private void validateRoundingArgument(Expression firstArgument)
    {
        // Only a literal Double is checked, and it must be whole and non-negative. 2.0 passes,
        // while 2.5 or -1.0 is rejected, and field or computed arguments pass unchecked.
        if (firstArgument instanceof Literal literalArgument)
        {
            if (literalArgument.getValue().isPresent() && (literalArgument.getValue().get() instanceof Double))
            {
                Double numberOfDecimalPlaces = (Double) literalArgument.getValue().get();

                if (numberOfDecimalPlaces % 1 > 0 || numberOfDecimalPlaces < 0.0)
                {
                    throw new ValidatorError(ErrorConstants.INCORRECT_PARAM, numberOfDecimalPlaces.toString());
                }
            }
        }
    }

    // Method to validate aggregate functions
    public void validateAggregateFunction(Call expr, FunctionConstants fc)
    {
        // COUNT takes 1 or 2 arguments and every other aggregate takes 2 or 3. The first argument
        // must be a field. A middle argument is validated, which also records its fields. For
        // non-COUNT functions the last argument must also be a field, so SUM(f, g) passes and
        // SUM(f, 5) fails.
        List<Expression> args = expr.getArguments();
        int count = args.size();
        boolean isCount = fc.equals(FunctionConstants.COUNT);


        if (isCount ? (count < 1 || count > 2) : (count < 2 || count > 3))
        {
            throw new ValidatorError(
                    ErrorConstants.INCORRECT_NO_OF_PARAM,
                    fc.getName()
            );
        }

        // validating the field to be aggregated
        if (!(args.get(0) instanceof FieldExp))
        {
            throw new ValidatorError(
                    ErrorConstants.INCORRECT_DATA_TYPE_OF_PARAM,
                    fc.getName()
            );
        }

        // middle argument
        if (count == 3)
        {
            validate(args.get(1));
        }

        if (count > 1 && !isCount && !(args.get(count - 1) instanceof FieldExp)) // last param a field.
        {
            throw new ValidatorError(
                    ErrorConstants.INCORRECT_DATA_TYPE_OF_PARAM,
                    fc.getName()
            );
        }
    }

    // Method to validate date functions
    private void validateDateFunction(Call expr, FunctionConstants fc)
    {
        List<Expression> args = expr.getArguments();

        // Arguments are read by index, which relies on the arity check in validateFunctionArgs
        // having run first. The first argument of every date function must be a parseable date
        // literal or a date field.
        validateDateExpression(args.get(0));
        if (fc.equals(FunctionConstants.DATE_FORMAT))
        {
            Expression patternExpr = args.get(1);
            // Only a literal pattern can be checked here, and it must be a string.
            if (patternExpr instanceof Literal)
            {
                Object pattern = ((Literal) patternExpr).getValue().orElse(null);
                if (!(pattern instanceof String))
                {
                    throw new ValidatorError(ErrorConstants.INCORRECT_PARAM, String.valueOf(pattern));
                }
                validateDateFormat((String) pattern, fc);
            }
        }
        else if (fc.equals(FunctionConstants.DATETIME_BETWEEN))
        {
            // DATETIME_BETWEEN takes two dates followed by a unit.
            validateDateExpression(args.get(1));
            validateDateUnitArgument(args.get(2));
        }
        else if (fc.equals(FunctionConstants.DATETIME_ADD) || fc.equals(FunctionConstants.DATETIME_SUB))
        {
            // For add and subtract the third argument is the unit, and the second is not checked
            // here.
            validateDateUnitArgument(args.get(2));
        }
    }

    /**
     * The message has the form "error : expression", and both parts stay readable through public
     * fields.
     */
    public static class ValidatorError extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public String errorMsg;
        public String expression;

        public ValidatorError(String errorMsg, String expression)
        {
            super(String.format("%s : %s", errorMsg, expression));
            this.errorMsg = errorMsg;
            this.expression = expression;
        }

        public ValidatorError(ErrorConstants error, String expression)
        {
            // The error text comes from the ErrorConstants entry's message.
            super(String.format("%s : %s", error.getMessage(), expression));
            this.errorMsg = error.getMessage();
            this.expression = expression;
        }
    }

}
