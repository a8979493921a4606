/*
 * Node for a parenthesised subexpression. It holds only the inner expression and dispatches to
 * visitGroupingExpr, so the grouping shapes the tree without changing the value.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.formula.visitor.Visitor;

public class Grouping extends Expression {

    private final Expression expression;

    public Grouping(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visitGroupingExpr(this);
    }
}
