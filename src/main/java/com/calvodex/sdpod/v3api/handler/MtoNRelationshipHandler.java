/*
 * Serves API calls on many-to-many mapping entities. handleAPICall validates the URL, checks
 * license limits and authorizes the request. It then binds the request to APIContext and
 * dispatches to a convenience operation, add, update, delete or, in every other case, a list. It
 * always unbinds the request in finally. License checks require every referenced entity's module
 * to be enabled before the inherited check runs. Filter criteria are built only for export
 * requests.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MtoNRelationshipHandler extends AbstractEntityHandler 
{
    protected ManyToManyRelationship relationship;
    
    /**
     * The same object is passed to super and also kept with its ManyToManyRelationship type, so
     * its reference fields can be walked in isApiAllowedForCurrentLicense.
     */
    public MtoNRelationshipHandler(ManyToManyRelationship entity) 
    {
        super(entity);
        this.relationship = entity;
    }
    
    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
    {
        // not supported for mapping tables;
    }

    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        throw new UnsupportedOperationException("Not supported yet");
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        throw new UnsupportedOperationException("Not supported yet");
    }
    
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB) throws Exception 
    {
        throw new UnsupportedOperationException("Not supported yet");
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // These checks run before the request is bound to APIContext.
        validateURL(request);
        checkLicenseRestrictions(request);
                
        ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
        // Binding lets transformers and getCriteriaForField read the request through
        // APIContext.getAPIRequest. The finally block removes it even on an exception, so later
        // work on the same thread does not see it.
        APIContext.setAPIrequest(request);
        try{
            APIResult result = null;
            // A convenience operation name takes priority over request.operation.
            if(request.convenienceOperationName != null)
            {
                result = handleOperation(request);
            }
            else if(request.operation == EntityOperation.ADD) // add
            {
                add(request);
                result = new APIResult(request.er);
            }
            else if(request.operation == EntityOperation.UPDATE) // update
            {
                edit(request);
                result = new APIResult(request.er);
            }
            else if(request.operation == EntityOperation.DELETE) // delete
            {
                delete(request);
                result = new APIResult(request.er);
            }
            else // get
            {
                // Any other operation value lists. A missing ListInfo is replaced with a default
                // one and stored back on the input, so later code sees the same object.
                ListInfo input = request.inputData.getListInfo();
                if(input == null)
                {
                    input = new ListInfo();
                    request.inputData.listInfoObj = input;
                }
                result = new APIResult(getList(input, request));
            }
            request.setResult(result);
        } finally {
            APIContext.removeAPIRequest();
        }
    }
    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest request) {
        // Each referenced entity's license is checked, and any disabled module rejects the call
        // before the inherited check runs.
        List<Field> fields = EntityFields.getRefEntityFields(relationship);
        for(Field refField : fields)
        {
            String licToCheck = refField.getRefEntity().getLicenseToCheck();
            if(licToCheck != null)
            {
                boolean enabled = ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
                if(!enabled)
                {
                    return false;
                }
            }
        }
        return super.isApiAllowedForCurrentLicense(request);
    }
    
    @Override
    public boolean isValidEntity(Long[] ids) {
        return false;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // Outside export requests this returns null. Dummy columns are rejected unless they are
        // parent fields.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.requestPolicy.export){
            if(field.isDummyColumn() && !field.isParentField()){
                throw new IllegalArgumentException(field +" is a dummy column");
            }
            // Fields belonging to another entity are delegated to that entity's handler.
            if(!field.getEntity().equals(entity))
            {
                return ((AbstractEntityHandler)field.getEntity().getHandlerInstance()).getCriteriaForField(field, val, comparator);
            }
            if(field.getRefEntityName()!=null){
                Entity refEntity= field.getRefEntity();
                Field refIdField= refEntity.getIdentifierField();
                // When the value is itself a Criteria on the referenced entity, it becomes a
                // subquery that selects matching referenced identifiers. The referenced handler
                // adds the joins it needs, and this field's column is compared against that
                // derived column using the given comparator.
                if(val instanceof Criteria) {
                    SelectQuery subQuery = new SelectQueryImpl(refIdField.getTable());
                    subQuery.addSelectColumn(Column.getColumn(refIdField.getTableName(), refIdField.getColumnName()));
                    subQuery.setCriteria((Criteria) val);
                    ((PreDefaultEntityHandler) refEntity.getHandlerInstance()).addMissingJoins(subQuery);
                    DerivedColumn derivedColumn = new DerivedColumn(refIdField.getColumnName(), subQuery);
                    return new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()), derivedColumn, comparator);
                }
            }
            // Other values compare the field's column against val directly.
            return new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()), val, comparator, false);
        }
        return null;
    }

}
