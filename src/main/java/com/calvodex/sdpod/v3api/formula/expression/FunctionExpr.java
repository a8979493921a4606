/*
 * Node holding only the token that names a function. Visitors read the name's lexeme through
 * getName when handling the callee of a Call.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.formula.parser.Token;
import com.calvodex.sdpod.v3api.formula.visitor.Visitor;

/**
 * The name of a built-in function; the token's lexeme is the name.
 */
public class FunctionExpr extends Expression {

    private final Token name;

    public FunctionExpr(Token name) {
        this.name = name;
    }

    public Token getName() {
        return name;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visitFunctionExpr(this);
    }
}
