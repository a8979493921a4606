/*
 * Inclusive range rule operator, optionally negated, evaluated through BaseType.between or turned
 * into a query Criteria.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class Between extends ConditionalOperator {

    boolean negateresult = false;

    public Between() {
        super("between");
    }

    public Between(boolean negate) {
        this();
        negateresult = negate;
        if (negateresult) {
            symbol = "not between";
        }
    }

    @Override
    public Between copy() {
        return new Between(negateresult);
    }

    @Override
    public String toString() {
        return "(" + leftOperand + (negateresult ? " not" : "") + " between( " + rightOperand + " ) )";
    }
    
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc)  {
        // 14 is also the code BaseType.matches uses for a range match.
        return crc.getCriteria((Variable) leftOperand , negateresult ? 15 : 14 ,rightOperand);
    }
    

    @Override
    public boolean interpret(VariableHolder bindings) {
        BaseType<?> left = getLeft(bindings);
        BaseType<?> right = getRight(bindings);
        
        // With a two-element right array [a, b] this holds when a <= left <= b; a right value that
        // is not an array falls through to plain equality in BaseType.matches.
        if (negateresult) {
            return !left.between(right);
        } else {
            return left.between(right);
        }
    }

}
