/*
 * Node for a constant value, handed to visitLiteralExpr. The value is stored as given and exposed
 * through an Optional.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.formula.visitor.Visitor;

import java.util.Optional;

/**
 * A number (BigDecimal), boolean or string constant.
 */
public class Literal extends Expression {

    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    public Optional<Object> getValue() {
        // A null constant comes back as an empty Optional, so callers test for presence instead of
        // comparing with null.
        return Optional.ofNullable(value);
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visitLiteralExpr(this);
    }
}
