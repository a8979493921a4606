/*
 * Builds pseudo-fields that link an entity to a parent entity that uses it as a standalone child.
 * The field's name is "~" followed by the parent's name, and getRefEntity returns the parent, so
 * navigation through the field leads to the parent. The factory methods return null when the
 * parent is not listed in the entity's getEntitiesThatUseMeAsStandalone.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

public class ParentField extends Field{
    public static final String PARENT_PREFIX="~";

    private Entity parentEntity;

    private ParentField(Entity entity, Entity parentEntity) {
        super(entity);
        this.parentEntity=parentEntity;
        isParentField=true;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    @Override
    public Entity getRefEntity() {
        return parentEntity;
    }

    /**
     * Returns null when either entity is null, the list is null, or the parent is not in it.
     */
    public static ParentField getParentField(Entity entity, Entity parentEntity) {
        if (entity != null && parentEntity!=null && entity.getEntitiesThatUseMeAsStandalone()!=null && entity.getEntitiesThatUseMeAsStandalone().contains(parentEntity)) {
            return new ParentField(entity, parentEntity);
        }
        return null;
    }

    public static boolean isParentField(String name){
        if(name!=null && name.startsWith(PARENT_PREFIX)){
            return true;
        }
        return false;
    }

    /**
     * "~request" is looked up as "request", and a name without the prefix is used as it is; a bare
     * "~" passes null to Entity.getByName.
     */
    public static ParentField getParentField(Entity entity, String parentName){
        String parentField=parentName;
        if(isParentField(parentName)){
            parentField=parentName.substring(1);
            parentField=parentField.isEmpty()?null:parentField;
        }
        return getParentField(entity,Entity.getByName(parentField));
    }

    public static ParentField getParentField(String entity, String parentName){
        return getParentField(Entity.getByName(entity),parentName);
    }

    @Override
    public String getActualName() {
        return getParentEntity().getName();
    }

    @Override
    public String getName() {
        return PARENT_PREFIX+getParentEntity().getName();
    }

    @Override
    public String toString(){
        return getEntity().getName()+":"+getName()+", partial:"+isPartialField()+", id:"+isIdentifier();
    }

    /**
     * During export requests the field is always in the list view; otherwise the normal Field rule
     * applies.
     */
    @Override
    public boolean isFieldForListView() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest!=null &&apiRequest.requestPolicy.export){
            return true;
        }
        return super.isFieldForListView();
    }
}
