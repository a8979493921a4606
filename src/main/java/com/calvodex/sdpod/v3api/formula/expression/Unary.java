/*
 * Immutable node for a prefix operator applied to one operand. The operand follows the operator,
 * hence the name right. accept routes to visitUnaryExpr so each visitor handles it.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.formula.parser.Token;
import com.calvodex.sdpod.v3api.formula.visitor.Visitor;

public class Unary extends Expression {

    private final Token operator;
    private final Expression right;

    public Unary(Token operator, Expression right) {
        this.operator = operator;
        this.right = right;
    }

    public Token getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visitUnaryExpr(this);
    }
}
