/*
 * Equality rule operator; with the boolean constructor flag it instead requires both sides to
 * match as whole collections.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class Equals extends ConditionalOperator {

	boolean are = false;
	boolean caseSensitive = false;
    public Equals() {
        super("=");
    }

    public Equals(boolean are) {
        super("=");
        this.are = are;
    }

    @Override
    public Equals copy() {
        return new Equals(are);
    }

    @Override
    public String toString() {
        return "(" + leftOperand + " = " + rightOperand + ")";
    }
    
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc)  {
        // 0 is the plain equality code that BaseType.equals also uses.
        return crc.getCriteria((Variable) leftOperand , are ? 1000 : 0 ,rightOperand);
    }
   
    @Override
    public boolean interpret(VariableHolder bindings) {
      
        BaseType<?> left = getLeft(bindings);
        BaseType<?> right = getRight(bindings);
        if (are) {
        	left = setValAsBaseTypeArr(left);
        	right = setValAsBaseTypeArr(right);
            // equalsAll needs equal array lengths and each right element to match some left
            // element, e.g. [a, b] against [b, a] is true, while [a] against [a, b] is false.
            return left.equalsAll(right);
        }
        // caseSensitive starts false, so two String values compare ignoring case.
        return left.equals(right, caseSensitive);
    }
    
    private BaseType setValAsBaseTypeArr(BaseType baseType) {
    	// The one-element wrapper gets a null field.
    	if(are && !(baseType.getValue() instanceof BaseType[])) {
			BaseType baseTypeArr[] = new BaseType[1];
			baseTypeArr[0] = baseType;
			return new BaseType(baseTypeArr, BaseType.class, null);
		}
		return baseType;
    }
    

}
