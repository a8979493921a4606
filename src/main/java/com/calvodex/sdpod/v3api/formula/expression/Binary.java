/*
 * Immutable expression-tree node for an infix operation, holding the left operand, the operator
 * token and the right operand. accept routes to visitBinaryExpr, so each visitor decides how to
 * evaluate or render the node without any change here.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.formula.parser.Token;
import com.calvodex.sdpod.v3api.formula.visitor.Visitor;

public class Binary extends Expression {

    private final Expression left;
    private final Token operator;
    private final Expression right;

    public Binary(Expression left, Token operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Token getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visitBinaryExpr(this);
    }
}
