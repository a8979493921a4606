/*
 * Rule operator for strict greater-than, or with the boolean constructor flag less-than, evaluated
 * through BaseType or converted to a query Criteria.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class GreaterThan extends ConditionalOperator {

    boolean negateresult = false;

    public GreaterThan() {
        super(">");
    }

    public GreaterThan(boolean negate) {
        this();
        negateresult = negate;
        if (negateresult) {
            symbol = "lt";
        }
    }

    @Override
    public GreaterThan copy() {
        return new GreaterThan(negateresult);
    }

    @Override
    public String toString() {
        return "(" + leftOperand + (negateresult ? " less" : "greater") + " than( " + rightOperand + " ) )";
    }
    
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc)  {
        return crc.getCriteria((Variable) leftOperand , negateresult ? 7 : 5 ,rightOperand);
    }
    

    @Override
    public boolean interpret(VariableHolder bindings) {
        BaseType<?> left = getLeft(bindings);
        BaseType<?> right = getRight(bindings);
        // For date fields with a two-element right array, > tests the second element and < the
        // first; a non-Comparable left compares as 0, which makes both false.
        if (negateresult) {
            return left.lessThan(right);
        } else {
            return left.greaterThan(right);
        }
    }

}
