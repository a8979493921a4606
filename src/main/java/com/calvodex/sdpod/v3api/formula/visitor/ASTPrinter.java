/*
 * Renders an expression tree as a parenthesised prefix string by visiting each node and nesting
 * the renderings of its children, so a binary 1 + 2 prints as (+ 1 2).
 */
package com.calvodex.sdpod.v3api.formula.visitor;

import com.calvodex.sdpod.v3api.formula.expression.Binary;
import com.calvodex.sdpod.v3api.formula.expression.Call;
import com.calvodex.sdpod.v3api.formula.expression.Expression;
import com.calvodex.sdpod.v3api.formula.expression.FieldExp;
import com.calvodex.sdpod.v3api.formula.expression.FunctionExpr;
import com.calvodex.sdpod.v3api.formula.expression.Grouping;
import com.calvodex.sdpod.v3api.formula.expression.Literal;
import com.calvodex.sdpod.v3api.formula.expression.Unary;

public class ASTPrinter implements Visitor<String>{

    public String print(Expression expr) {
        return expr.accept(this);
    }

    @Override
    public String visitBinaryExpr(Binary expr) {
        return format(expr.getOperator().getLexeme(), expr.getLeft(), expr.getRight());
    }

    @Override
    public String visitCallExpr(Call expr) {
        return format(expr.getCallee().toString() + expr.getArguments());
    }

    @Override
    public String visitGroupingExpr(Grouping expr) {
        return format("Group", expr.getExpression());
    }

    @Override
    public String visitLiteralExpr(Literal expr) {
        // An absent literal value prints as the word null.
        return expr.getValue().orElse("null").toString();
    }

    @Override
    public String visitUnaryExpr(Unary expr) {
        return format(expr.getOperator().getLexeme(), expr.getRight());
    }

    @Override
    public String visitFunctionExpr(FunctionExpr expr) {
        return "Function " + expr.getName().getLexeme() + "()";
    }

    @Override
    public String visitFieldExpr(FieldExp expr) {
        return "${" + expr.getXPath() + "}";
    }

    /**
     * Wraps the name and each child rendering in one pair of parentheses, separated by single
     * spaces; with no children the result is just (name).
     */
    public String format(String name, Expression... exprs) {
        StringBuilder builder = new StringBuilder().append("(").append(name);
        for (Expression expr : exprs) {
            builder.append(' ').append(expr.accept(this));
        }
        return builder.append(')').toString();
    }
}
