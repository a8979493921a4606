/*
 * Base of formula syntax-tree nodes: subclasses dispatch to a Visitor, and toString renders the
 * tree through ASTPrinter, returning an empty string if printing throws.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.formula.visitor.ASTPrinter;
import com.calvodex.sdpod.v3api.formula.visitor.Visitor;

public abstract class Expression {
    public abstract <T> T accept(Visitor<T> visitor);

    @Override
    public String toString() {
        try {
            return new ASTPrinter().print(this);
        } catch (Exception e) {
            return "";
        }
    }
}
