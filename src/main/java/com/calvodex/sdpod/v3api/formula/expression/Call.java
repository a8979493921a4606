/*
 * Immutable node for a function call, holding the callee expression and the argument expressions
 * in source order, dispatched to visitCallExpr.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.formula.visitor.Visitor;

import java.util.List;

/**
 * A function call. The callee is the FunctionExpr that names the function.
 */
public class Call extends Expression {

    private final Expression callee;
    private final List<Expression> arguments;

    public Call(Expression callee, List<Expression> arguments) {
        this.callee = callee;
        // The list is kept as passed, not copied, so changes made through the caller's list or
        // through getArguments show in this node.
        this.arguments = arguments;
    }

    public Expression getCallee() {
        return callee;
    }

    public List<Expression> getArguments() {
        return arguments;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visitCallExpr(this);
    }
}
