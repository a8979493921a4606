/*
 * Rule operator for greater-or-equal, or with the boolean constructor flag less-or-equal,
 * evaluated through BaseType or converted to a query Criteria.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class GreaterEqual extends ConditionalOperator {

    boolean negateresult = false;

    public GreaterEqual() {
        super(">=");
    }

    public GreaterEqual(boolean negate) {
        this();
        negateresult = negate;
        if (negateresult) {
            symbol = "<=";
        }
    }

    @Override
    public GreaterEqual copy() {
        return new GreaterEqual(negateresult);
    }

    @Override
    public String toString() {
        return "(" + leftOperand + (negateresult ? " less equal" : "greater equal") + " than( " + rightOperand + " ) )";
    }
    
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc)  {
        return crc.getCriteria((Variable) leftOperand , negateresult ? 6 : 4 ,rightOperand);
    }
    
    
    @Override
    public boolean interpret(VariableHolder bindings) {
       
        BaseType<?> left = getLeft(bindings);
        BaseType<?> right = getRight(bindings);
        // A Double side is compared against the other value rounded to five decimals, e.g. 2.5 >=
        // 2 is true; a non-Comparable left compares as 0, so both >= and <= hold.
        if (negateresult) {
            return left.lessEqual(right);
        } else {
            return left.greaterEqual(right);
        }
    }

}
