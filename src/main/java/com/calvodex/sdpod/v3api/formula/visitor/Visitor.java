/*
 * Declares one visit method for each formula expression node type, all returning T. Validator
 * implements it with Object, and each node's accept method picks the matching visit method.
 */
package com.calvodex.sdpod.v3api.formula.visitor;

import com.calvodex.sdpod.v3api.formula.expression.Binary;
import com.calvodex.sdpod.v3api.formula.expression.Call;
import com.calvodex.sdpod.v3api.formula.expression.FieldExp;
import com.calvodex.sdpod.v3api.formula.expression.FunctionExpr;
import com.calvodex.sdpod.v3api.formula.expression.Grouping;
import com.calvodex.sdpod.v3api.formula.expression.Literal;
import com.calvodex.sdpod.v3api.formula.expression.Unary;

public interface Visitor<T> {
    T visitBinaryExpr(Binary expr);
    T visitCallExpr(Call expr);
    T visitGroupingExpr(Grouping expr);
    T visitLiteralExpr(Literal expr);
    T visitUnaryExpr(Unary expr);
    T visitFunctionExpr(FunctionExpr expr);
    T visitFieldExpr(FieldExp expr);
}
