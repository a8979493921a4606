package com.calvodex.sdpod.v3api.formula.visitor;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.formula.expression.Binary;
import com.calvodex.sdpod.v3api.formula.expression.Call;
import com.calvodex.sdpod.v3api.formula.expression.Expression;
import com.calvodex.sdpod.v3api.formula.expression.FieldExp;
import com.calvodex.sdpod.v3api.formula.expression.FunctionExpr;
import com.calvodex.sdpod.v3api.formula.expression.Grouping;
import com.calvodex.sdpod.v3api.formula.expression.Literal;
import com.calvodex.sdpod.v3api.formula.expression.Unary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks the list of field that are involved in an expression.
 */
public class FieldCollector implements Visitor<Void> {
    /**
     * The list of field that are involved in an expression.
     */
    private final List<Field> fieldsInvolved;

    /**
     * The set of entities that are involved in an expression.
     */
    private final Set<Entity> entitiesInvolved;

    public FieldCollector() {
        this.fieldsInvolved = new ArrayList<>();
        this.entitiesInvolved = new HashSet<>();
    }

    /**
     * Returns the live internal list. Calling collect again on the same instance appends to the
     * earlier results.
     */
    public List<Field> collect(Expression expr) {
        expr.accept(this);
        return fieldsInvolved;
    }

    /**
     * Tracks the list of field that are involved in a binary expression.
     *
     * @param expr binary expression
     * @return null
     */
    @Override
    public Void visitBinaryExpr(Binary expr) {
        expr.getLeft().accept(this);
        expr.getRight().accept(this);
        return null;
    }

    @Override
    public Void visitCallExpr(Call expr) {
        // Only the arguments are visited, so a callee never contributes fields.
        for(Expression expression : expr.getArguments()){
            expression.accept(this);
        }
        return null;
    }

    @Override
    public Void visitGroupingExpr(Grouping expr) {
        expr.getExpression().accept(this);
        return null;
    }

    @Override
    public Void visitLiteralExpr(Literal expr) {
        return null;
    }

    @Override
    public Void visitUnaryExpr(Unary expr) {
        expr.getRight().accept(this);
        return null;
    }

    @Override
    public Void visitFunctionExpr(FunctionExpr expr) {
        return null;
    }

    /**
     * Tracks the list of field that are involved in an expression.
     *
     * @param expr field expression
     * @return null
     */
    @Override
    public Void visitFieldExpr(FieldExp expr) {
        // A field can contribute several fields and entities. The list keeps duplicates, so a
        // field that is used twice appears twice, while entities are deduplicated by the set.
        this.fieldsInvolved.addAll(expr.getFieldsInvolved());
        this.entitiesInvolved.addAll(expr.getEntitiesInvolved());
        return null;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this collector.
     */
    public List<Field> getFieldsInvolved() {
        return fieldsInvolved;
    }

    public Set<Entity> getEntitiesInvolved() {
        return entitiesInvolved;
    }
}
