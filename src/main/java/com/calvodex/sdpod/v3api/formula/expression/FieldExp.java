/*
 * Resolves a dotted field path into the fields it crosses and validates each step in the
 * constructor. Starting from the entity named by the first token, it looks up each later segment
 * through an EntityRuleValidator, expands UDF holders by using up the next segment, and moves to a
 * referenced entity when a field has one. It records the distinct fields with their tables and
 * entities, and it throws Validator.ValidatorError on an unknown field or an exceeded limit.
 */
package com.calvodex.sdpod.v3api.formula.expression;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.formula.constants.ErrorConstants;
import com.calvodex.sdpod.v3api.formula.visitor.Validator;
import com.calvodex.sdpod.v3api.formula.visitor.Visitor;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.xpath.XPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FieldExp extends Expression {

    XPath xPath;
    Field field;
    List<Field> fieldsInvolved = new ArrayList<>();
    List<String> tablesInvoled = new ArrayList<>();
    Set<Entity> entitiesInvolved = new HashSet<>();
    /**
     * Set to true once any resolved field is a collection or a standalone CRUD field, and never
     * reset.
     */
    Boolean hasFormulaCollection = false;
    Integer refEntityCount = 0;
    Integer totalFields = 0;

    public XPath getXPath() {
        return xPath;
    }

    public Field getField() {
        return field;
    }

    public List<Field> getFieldsInvolved() {
        return fieldsInvolved;
    }

    public Set<Entity> getEntitiesInvolved() {
        return entitiesInvolved;
    }

    public List<String> getTablesInvolved() {
        return tablesInvoled;
    }

    public Boolean hasFormulaCollection() {
        return hasFormulaCollection;
    }

    public FieldExp(XPath xPath) {
        this.xPath=xPath;
        String xPathField =xPath.getXPathString();
        Entity currentEntity = Entity.getByName(xPath.getXPathToken(0).getEntityOrFieldName());
        // The per-entity cap on the number of fields in one path, with 5 passed as the fallback
        // value.
        int fieldLimit = ExperimentalFeature.MAX_FIELDS_IN_FORMULA.getNumericValue(currentEntity, 5);
        EntityRuleValidator erv = new EntityRuleValidator(currentEntity,null);
        // Segment 0 is the entity name used above, so the loop starts at 1. For "A.b.c", b is
        // resolved on A, then c is resolved on b's referenced entity if b has one, otherwise on A.
        String[] xpathParts = xPathField.split("\\.");
        for (int i=1;i<xpathParts.length;i++){
            Field field = erv.getFieldForXPath(xpathParts[i]);
            if (field == null) {
                throw new Validator.ValidatorError(ErrorConstants.NOSUCH_FIELDLABEL, xpathParts[i]);
            }
            if (field.isUDFFieldHolder()) {
                if (i + 1 >= xpathParts.length) {
                    throw new Validator.ValidatorError(ErrorConstants.NOSUCH_FIELDLABEL, xpathParts[i]);
                }
                // The UDF holder takes the following segment as its dynamic field name, and i++
                // skips that segment so the loop does not resolve it again; errors after this
                // point report that segment.
                field = UDFValueHandler.getDynamicField(field,xpathParts[i+1]);
                i++;
                if(field == null)
                    throw new Validator.ValidatorError(ErrorConstants.NOSUCH_FIELDLABEL, xpathParts[i]);
            }

            if (field.isCollection() || field.isStandaloneCRUD()) {
                hasFormulaCollection = true;

            }
            // Counts every resolved field, repeats included, so the cap limits path length rather
            // than distinct fields: with a cap of 5, the sixth field throws.
            totalFields++;
            if (totalFields > fieldLimit) {
                throw new Validator.ValidatorError(ErrorConstants.NOT_SUPPORTED, xpathParts[i]);
            }
            // Tables and entities are added only for a field not yet seen, so tablesInvoled stays
            // index-aligned with fieldsInvolved.
            if (!fieldsInvolved.contains(field)) {
                fieldsInvolved.add(field);
                tablesInvoled.add(field.getTableName());
                entitiesInvolved.add(field.getEntity());
            }
            // The last assignment wins, so field ends up holding the path's final field.
            this.field = field;
            if (field.getRefEntity() != null) {
                // The pre-increment allows two reference hops; a third field with a reference
                // entity throws, even when it is the last segment.
                if (++refEntityCount > 2) {
                    throw new Validator.ValidatorError(ErrorConstants.NOT_SUPPORTED, xpathParts[i]);
                }
                currentEntity = field.getRefEntity();
                erv = new EntityRuleValidator(currentEntity,null);
            }
        }



    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visitFieldExpr(this);
    }
}
