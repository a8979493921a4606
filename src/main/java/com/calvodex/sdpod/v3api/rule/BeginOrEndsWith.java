/*
 * Rule operator that tests whether a field value begins with, or, when the boolean constructor
 * gets true, ends with the right operand, either by evaluating bindings through BaseType or by
 * building a query Criteria through the converter.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

import java.util.logging.Level;

public class BeginOrEndsWith extends ConditionalOperator {
    boolean endswith = false;

    public BeginOrEndsWith() {
        super("sw");
    }

    public BeginOrEndsWith(boolean negate) {
        this();
        endswith = negate;
        if (endswith) {
            symbol = "ew";
        }
    }

    @Override
    public BeginOrEndsWith copy() {
        return new BeginOrEndsWith(endswith);
    }

    @Override
    public String toString() {
        return "(" + leftOperand + (endswith ?  " ends with" : "starts with")  + "( " + rightOperand + " ) )";
    }
    
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc)  {
        // Passes 21 or 20, the same codes BaseType.matches uses for its suffix and prefix checks.
        return crc.getCriteria((Variable) leftOperand , endswith ? 21 : 20 ,rightOperand);
    }   

    @Override
    public boolean interpret(VariableHolder bindings) {
        LOGGER.log(Level.INFO, "Usage of BeginsOrEndsWith found: {0}", endswith ? "Ends With" : "Begins With"); 
        BaseType<?> left = getLeft(bindings);
        BaseType<?> right = getRight(bindings);
        // Both checks compare the toString forms of the values case-sensitively.
        if (endswith) {
            return left.endsWith(right);
        } else {
            return left.startsWith(right);
        }
    }

}
