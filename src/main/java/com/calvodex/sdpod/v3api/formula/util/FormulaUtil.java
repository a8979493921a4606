/*
 * Parses formula text into an expression tree and then either validates it to learn its result
 * type, evaluates it against a record, or turns it into a query column. Validation returns the
 * type name from getDataType together with the Validator that walked the tree. The evaluateFormula
 * overloads differ only in the record source given to the Evaluator; each passes its result
 * through postProcessFormulaResult and turns any failure into a logged null. For queries,
 * addFormulaFieldInSelectQuery converts the tree with a fresh ColumnConvertor and adds the joins
 * it records, and getFunctionDefinitionsForClient describes the non-aggregate functions as JSON.
 */
package com.calvodex.sdpod.v3api.formula.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.formula.constants.ErrorConstants;
import com.calvodex.sdpod.v3api.formula.constants.FunctionConstants;
import com.calvodex.sdpod.v3api.formula.expression.Expression;
import com.calvodex.sdpod.v3api.formula.function.Type;
import com.calvodex.sdpod.v3api.formula.parser.Lexer;
import com.calvodex.sdpod.v3api.formula.parser.Parser;
import com.calvodex.sdpod.v3api.formula.visitor.ColumnConvertor;
import com.calvodex.sdpod.v3api.formula.visitor.Evaluator;
import com.calvodex.sdpod.v3api.formula.visitor.Validator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormulaUtil {
    private static final Logger LOGGER = Logger.getLogger(FormulaUtil.class.getName());
    /**
     * Type names returned by both getDataType and getFieldType, so a formula's result type can be
     * compared directly with a field's declared type.
     */
    private static final String STRING = "string";
    private static final String LONG = "long";
    private static final String DATE = "date";
    private static final String DOUBLE = "double";
    private static final String BOOLEAN = "boolean";

    /**
     * Parsing runs before the aggregate check, so a malformed formula fails with a lexer error
     * even when isAggregate is true; a well-formed aggregate formula is then rejected with
     * NOT_SUPPORTED.
     */
    public static Pair<String, Validator> validateFormula(String formula, boolean isAggregate) throws Lexer.LexerError, Validator.ValidatorError {
        Parser parser = new Parser(formula);
        Expression expression = parser.parse();
        Validator validator = new Validator();
        if(isAggregate) {
            throw new Validator.ValidatorError(ErrorConstants.NOT_SUPPORTED, "Aggregate");
        }
        return ImmutablePair.of(getDataType(validator.validate(expression)), validator);
    }

    /**
     * Returns null both when the formula yields null and when parsing or evaluation fails, so
     * callers cannot tell the two apart. A data-unavailable evaluator error is logged as a
     * warning; every other failure is logged as severe with its stack trace.
     */
    public static Object evaluateFormula(String formula, EntityBeanObject entityBeanObject, Map<String, FieldDiff> diff) {
        try {
            Expression expression = new Parser(formula).parse();
            Evaluator evaluator = new Evaluator(entityBeanObject, diff);
            return postProcessFormulaResult(evaluator.eval(expression));
        } catch (Evaluator.EvaluatorError ex) {
            if(ex.errorMsg != null && ex.errorMsg.equals(ErrorConstants.UNAVAILABILITY_OF_DATA.getMessage())) {
                LOGGER.log(Level.WARNING, "Formula evaluation warning: ", ex);
            }
            else {
                LOGGER.log(Level.SEVERE, "Error while evaluating formula: ", ex);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while evaluating formula: ", ex);
        }
        return null;
    }

    /**
     * Same flow as the bean overload, but the Evaluator reads values from a DataObject.
     */
    public static Object evaluateFormula(String formula, DataObject dataObject, Map<String, FieldDiff> diff) {
        try {
            Expression expression = new Parser(formula).parse();
            Evaluator evaluator = new Evaluator(dataObject, diff);
            return postProcessFormulaResult(evaluator.eval(expression));
        } catch (Evaluator.EvaluatorError ex) {
            if(ex.errorMsg != null && ex.errorMsg.equals(ErrorConstants.UNAVAILABILITY_OF_DATA.getMessage())) {
                LOGGER.log(Level.WARNING, "Formula evaluation warning: ", ex);
            }
            else {
                LOGGER.log(Level.SEVERE, "Error while evaluating formula: ", ex);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while evaluating formula: ", ex);
        }
        return null;
    }

    /**
     * Delegates with the field's eval expression as the formula text.
     */
    public static Object evaluateFormula(Field field, EntityBeanObject entityJSON, Map<String, FieldDiff> diff) {
        return evaluateFormula(field.getEval(), entityJSON, diff);
    }

    public static Object evaluateFormula(Field field, DataObject dataObject, Map<String, FieldDiff> diff) {
        return evaluateFormula(field.getEval(), dataObject, diff);
    }

    /**
     * The Evaluator is built from the entity and a record id rather than from an in-memory object;
     * error handling matches the other overloads.
     */
    public static Object evaluateFormula(Field field, Entity entity, Long id) {
        try {
            String formula = field.getEval();
            Expression expression = new Parser(formula).parse();
            Evaluator evaluator = new Evaluator(entity, id);
            return postProcessFormulaResult(evaluator.eval(expression));
        }
         catch (Evaluator.EvaluatorError ex) {
            if(ex.errorMsg != null && ex.errorMsg.equals(ErrorConstants.UNAVAILABILITY_OF_DATA.getMessage())) {
                LOGGER.log(Level.WARNING, "Formula evaluation warning: ", ex);
            }
            else {
                LOGGER.log(Level.SEVERE, "Error while evaluating formula: ", ex);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while evaluating formula: ", ex);
        }
        return null;
    }

    /**
     * Double is checked before the BigDecimal and general Number branches, so it always stays
     * double; other numbers are typed by value: a BigDecimal 5.00 strips to 5 with scale 0 and
     * gives long, while 5.50 strips to 5.5 with scale 1 and gives double. Any other type, such as
     * LocalDate, is rejected with INCORRECT_RETURN_TYPE.
     */
    public static String getDataType(Object response) throws Validator.ValidatorError {
        if(response instanceof String) {
            return STRING;
        }
        if(response instanceof Long) {
            return LONG;
        }
        if(response instanceof ZonedDateTime) {
            return DATE;
        }
        if(response instanceof Double) {
            return DOUBLE;
        }
        if(response instanceof BigDecimal bd) {
            // Stripping can make the scale negative, for example 1E+2 has scale -2, which still
            // counts as a whole number.
            if(bd.stripTrailingZeros().scale() <= 0) {
                return LONG;
            }
            return DOUBLE;
        }
        if(response instanceof Boolean) {
            return BOOLEAN;
        }
        if(response instanceof Number) {
            // Remaining Number types such as Integer or Float are typed through their decimal
            // text, so a Float 2.0 gives long while 2.5 gives double.
            BigDecimal bd = new BigDecimal(response.toString());
            if(bd.stripTrailingZeros().scale() <= 0) {
                return LONG;
            }
            return DOUBLE;
        }
        throw new Validator.ValidatorError(ErrorConstants.INCORRECT_RETURN_TYPE, response.getClass().getSimpleName());
    }

    /**
     * Matching is exact and upper case; any unlisted data type gives an empty string, which equals
     * no type name from getDataType.
     */
    public static String getFieldType(String dataType) {
        return switch (dataType) {
            case "CHAR" -> STRING;
            case "LONG" -> LONG;
            case "DATE" -> DATE;
            case "DOUBLE" -> DOUBLE;
            case "BOOLEAN" -> BOOLEAN;
            default -> "";
        };
    }

    /**
     * Dynamic fields keep their formula in the default value, others in eval. Conversion must run
     * before the joins are added, because it fills the field set the joins are built from. A
     * result that is neither Column nor Criteria, such as a bare literal, adds no select column.
     * Failures are logged as warnings with only their message, and the method returns normally.
     */
    public static void addFormulaFieldInSelectQuery(SelectQuery selectQuery, Entity entity, Field field) {
        try {
            String formula = field.isDynamicField() ? field.getDefaultValue() : field.getEval();
            Expression expression = new Parser(formula).parse();
            ColumnConvertor columnConvertor = new ColumnConvertor();

            Object result = columnConvertor.convert(expression);
            Column column = null;
            if(result instanceof Column) {
                column = (Column) result;
                column.setColumnAlias(field.getName());
            }
            else if(result instanceof Criteria criteria) {
                // A bare criteria is wrapped so it can be selected as a column
                column = Column.createFunction("DUMMY_COL", new Object[]{criteria});
                column.setColumnAlias(field.getName());
            }
            DynamicTableJoinUtil.addJoinToSelectQuery(selectQuery, entity, columnConvertor.getFieldsInvolved());
            if(column != null) {
                selectQuery.addSelectColumn(column);
            }
        }
        catch (Exception e) {
            Logger.getLogger(FormulaUtil.class.getName()).log(Level.WARNING, String.format("Error while adding formula field to select query: %s", e.getMessage()));
        }
    }

    /**
     * Builds but does not run a query on the identifier field's table, filtered to identifier
     * equal to id, with the formula column added. Because addFormulaFieldInSelectQuery swallows
     * its own errors, a returned query may lack that column; null comes back only when building
     * the base query fails.
     */
    public static SelectQuery evaluateFormulaInMickey(Field field, Entity entity, Long id) {
        try {
            Field identifierField = EntityFields.getIdentifierField(entity);
            String tableName = identifierField.getTableName();
            String columnName = identifierField.getColumnName();
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.setCriteria(criteria);
            addFormulaFieldInSelectQuery(selectQuery, entity, field);
            return selectQuery;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while evaluating formula: ", ex);
        }
        return null;
    }

    /**
     * Walks FunctionConstants in declaration order and keeps only constants declared up to and
     * including IF, so everything after IF, which determineCategory would label Aggregate, is left
     * out. Parameter positions are one-based: a two-parameter function lists positions 1 and 2.
     */
    public static JSONObject getFunctionDefinitionsForClient() {
        JSONObject response = new JSONObject();
        JSONArray functions = new JSONArray();

        for (FunctionConstants functionConstant : FunctionConstants.values()) {
            if (functionConstant.ordinal() <= FunctionConstants.IF.ordinal()) {
                JSONObject function = new JSONObject();
                function.put("name", functionConstant.getName());
                function.put("return_type", getTypeNameForClass(functionConstant.getReturnType()));
                function.put("args_required", functionConstant.getArity());

                JSONArray parameters = new JSONArray();
                Type[] paramTypes = functionConstant.getParametersType();
                for (int i = 0; i < paramTypes.length; i++) {
                    JSONObject param = new JSONObject();
                    param.put("position", i + 1);
                    param.put("type", paramTypes[i].getTypeName());
                    parameters.put(param);
                }
                function.put("parameters", parameters);

                String category = determineCategory(functionConstant);
                function.put("category", category);

                functions.put(function);
            }
        }

        response.put("functions", functions);
        return response;
    }

    /**
     * String is tested first; Number subclasses and the primitives int, long, double and float all
     * become NUMBER, LocalDate and ZonedDateTime are told apart as DATE and DATETIME, and any
     * unmatched class falls back to ANY.
     */
    private static String getTypeNameForClass(Class<?> clazz) {
        if (String.class.isAssignableFrom(clazz)) return "STRING";
        if (
                Number.class.isAssignableFrom(clazz) ||
                        clazz == int.class || clazz == long.class || clazz == double.class || clazz == float.class
        ) return "NUMBER";
        if (LocalDate.class.isAssignableFrom(clazz)) return "DATE";
        if (ZonedDateTime.class.isAssignableFrom(clazz)) return "DATETIME";
        if (Boolean.class.isAssignableFrom(clazz) || clazz == boolean.class) return "BOOLEAN";
        if (JSONArray.class.isAssignableFrom(clazz)) return "COLLECTION";
        return "ANY";
    }

    /**
     * The checks are cumulative ordinal bounds over FunctionConstants, so a constant gets the
     * first range it does not pass, and one declared after IF falls through to Aggregate. A new
     * function must be declared inside the right range, or it is reported under the wrong
     * category.
     */
    private static String determineCategory(FunctionConstants function) {
        if(function.ordinal() <= FunctionConstants.ROUND.ordinal()) return "Numeric";
        if(function.ordinal() <= FunctionConstants.NOW.ordinal()) return "DateTime";
        if(function.ordinal() <= FunctionConstants.TRIM.ordinal()) return "String";
        if(function.ordinal() <= FunctionConstants.IF.ordinal()) return "Logical";
        return "Aggregate";
    }

    /**
     * ZonedDateTime results become epoch milliseconds, which drops the zone; all other values,
     * including null, pass through unchanged.
     */
    private static Object postProcessFormulaResult(Object value) {
        if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).toInstant().toEpochMilli();
        }
        return value;
    }
}
