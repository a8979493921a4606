/*
 * Shared parsing for binary rule operators: it reads the field name and value from a JSON rule,
 * optionally checks them with a RuleValidator, pushes the operator onto the parse stack, and
 * stores the left Variable and the right operand that subclasses evaluate.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConditionalOperator extends Operation {

    public ConditionalOperator(String symbol) {
        super(symbol);

    }

    @Override
    public void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException {
        parse(rule, stack, null);
    }

    @Override
    public void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
        leftOperand = new Variable(rule.getString("field"));
        Field field = null;
        Object right = getValueFromRule(rule);
        // Checks run in a fixed order: variable, then operator, then value. Each failure throws
        // before the push below, so the stack is left unchanged.
        if(validator != null) {
        	if(validator.getEntity()!=null) {
            	field = APIFrameworkUtil.getFieldForXPath(validator.getEntity(), ((Variable)leftOperand).getName());
            }
        	
        	if(!validator.isVariableValid((Variable) leftOperand)) {
    			throw new RuleParserException(401);
    		}
        	if(!validator.isOperatorValid(leftOperand, this)) {
    			throw new RuleParserException(400);
    		}
    		if(!validator.isValueValid((Variable) leftOperand, right)) {
    			throw new RuleParserException(404);
    		}
        }
        
        stack.push(this);
        // A missing value becomes a BaseType holding null, which BaseType.isNull treats as empty.
        if(right == null ){
        	rightOperand = BaseType.getBaseType(null,null);
        }
        else if (right instanceof JSONArray) {
        	// getBaseType collapses a one-element array into its single element, so a lone
        	// variable or placeholder string comes back wrapped and is unwrapped here to become
        	// the operand itself.
        	BaseType<?> bt = BaseType.getBaseType(right,null);
        	if(bt.getValue() instanceof Variable) {
        		rightOperand = (Variable) bt.getValue();
        	}
        	else if(bt.getValue() instanceof PlaceHolderType) {
        		rightOperand = (PlaceHolderType) bt.getValue();
        	}
        	else {
        		rightOperand = bt;
        	}
        }
        else {
        	String rightStr = right.toString();
        	if (APIFrameworkUtil.isVariableRepresentation(rightStr)) {
            	rightOperand = new Variable(rightStr);
            } else if (APIFrameworkUtil.isPlaceHolderRepresentation(rightStr)) {
            	rightOperand = new PlaceHolderType(rightStr,null);
            } else {
            	// With no field given, numeric text becomes a Long or a Double depending on
            	// whether it contains a dot, e.g. "5" gives 5L and "5.0" gives 5.0.
            	BaseType<?> bt = BaseType.getBaseType(right,null);
            	if(bt.getValue() instanceof Variable) {
            		rightOperand = (Variable) bt.getValue();
            	}
            	else if(bt.getValue() instanceof PlaceHolderType) {
            		rightOperand = (PlaceHolderType) bt.getValue();
            	}
            	else {
            		rightOperand = bt;
            	}
            }
        }
       
    }

}
