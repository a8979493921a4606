/*
 * Checks parsed rule parts against one entity's fields. A variable is valid when its name resolves
 * to a Field through APIFrameworkUtil.getFieldForXPath. An operator is valid when its symbol
 * appears in the list allowed for that field's type. Field lookups are cached per instance in
 * xPathFields. Any value is accepted.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class EntityRuleValidator implements RuleValidator {
	
	private static final Logger LOGGER=Logger.getLogger(EntityRuleValidator.class.getName());
	/**
	 * Held per instance. Each three-argument construction sets the value that getRuleContext
	 * returns for that validator only.
	 */
	private String ruleContext=null;
	private Entity entity = null;
	private EntityBeanObject beanObject = null;
	/**
	 * Per-instance cache from variable name to resolved Field, filled only by getFieldForXPath.
	 */
	private HashMap<String,Field> xPathFields = new HashMap<>();
	
	/**
	 * This constructor leaves ruleContext null, so getRuleContext returns null.
	 */
	@Deprecated
	public EntityRuleValidator(Entity entity,EntityBeanObject beanObject) {
		this.entity = entity;
		this.beanObject = beanObject;
	}

	public EntityRuleValidator(Entity entity,EntityBeanObject beanObject,String ruleContext) {
		this.entity = entity;
		this.beanObject = beanObject;
		this.ruleContext=ruleContext;
	}
	@Override
	public Entity getEntity() {
		return entity;
	}

	@Override
	public EntityBeanObject getBeanObject() {
		return beanObject;
	}
	
	public String getRuleContext() {
		return ruleContext;
	}
	

	@Override
	public boolean isVariableValid(Variable var) {

		String varName = var.getName();
		Field field = getFieldForXPath(varName);
		return field != null;
	}

	/**
	 * A hit returns the cached Field. A miss resolves the name and stores the result, even when it
	 * is null. A stored null reads as a miss, so unresolvable names are looked up again on every
	 * call.
	 */
	public Field getFieldForXPath(String varName) {
		Field prev = xPathFields.get(varName);
		if(prev != null) {
			return prev;
		}
		prev = APIFrameworkUtil.getFieldForXPath(entity, varName);
		xPathFields.put(varName, prev);
		return prev;
	}

	/**
	 * Symbols are compared exactly with Operation.getSymbol(), so case and spacing matter, as in
	 * "not between".
	 */
	protected static final List<String> NUMERIC_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "gt", "lt", "between", "not between", ">=", "<=");
	protected static final List<String> DATE_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "between", "not between", ">=", "<=", "lt", "gt");
	protected static final List<String> COLLECTION_SYMBOLS = Arrays.asList("=", "!=");
	protected static final List<String> TEXT_SYMBOLS = Arrays.asList("=", "!=", "like", "nl", "sw", "ew");
	protected static final List<String> BOOLEAN_SYMBOLS = Arrays.asList("=", "!=");
	protected static final List<String> REFERENCE_SYMBOLS = Arrays.asList("=", "!=");

	/**
	 * For a variable, the allowed list depends on its field type. For example, a STRING field
	 * accepts "like" but not ">". TIMEDIFF shares the date list, and any unlisted type allows only
	 * "=" and "!=". An unresolvable variable fails. For a nested Operation, only "and" or "or"
	 * pass, and any other expression kind is rejected.
	 */
	@Override
	public boolean isOperatorValid(Expression exp, Operation operator) {

		if (exp instanceof Variable) {
			Field field = getFieldForXPath(((Variable) exp).getName());
			if (field == null) {
				return false;
			}
			FieldType fieldType = field.getFieldType();

			String opSymbol = operator.getSymbol();
			switch (fieldType) {
				case INT:
				case FLOAT:
				case DOUBLE:
				case LONG:
				case SEQUENCE_NUMBER:
				case COST:
				case MEMORY:
				{
					return NUMERIC_SYMBOLS.contains(opSymbol);
				}
				case BOOLEAN:
				{
					return BOOLEAN_SYMBOLS.contains(opSymbol);
				}
				case I18N_STRING:
				case STRING:
				case EMAIL:
				case MULTI_SELECT:
				case COLOR:
				case HTML:
				case PASSWORD:
				case IP_ADDRESS:
				{
					return TEXT_SYMBOLS.contains(opSymbol);
				}
				case DATE:
				case DATETIME:
				case DATESTAMP:
				{
					return DATE_SYMBOLS.contains(opSymbol);
				}
				case TIMEDIFF:
				{
					return DATE_SYMBOLS.contains(opSymbol);
				}
				default:
				{
					return REFERENCE_SYMBOLS.contains(opSymbol);
				}
			}
		} else if (exp instanceof Operation) {
			String opSymbol = operator.getSymbol();
			return opSymbol.equals("and") || opSymbol.equals("or");
		}
		return false;
	}

	@Override
	public boolean isValueValid(Variable var, Object value) {
		return true;
	}

}
