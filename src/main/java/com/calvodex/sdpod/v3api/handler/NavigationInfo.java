/*
 * Describes the chain of parent hops of a nested URL and carries it through the handlers. Each
 * instance holds one parent entity, id and followed field, plus a link to the hop before it.
 * notifyParent hands a newly built child to the parent's handler, and clone gives a shallow copy.
 * The two static methods convert the whole chain to and from a protobuf message, recursing through
 * the grand parent links in both directions.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * One hop of a nested URL: the parent entity and id, and the field of the parent that was
 * followed. For "/requests/5/notes" it is (request, 5, notes, null); every further hop links to
 * the one before it as its grand parent.
 */
public class NavigationInfo implements Cloneable {

    private Entity parentEntity;
    private Long parentId;
    private Field refField;
    private NavigationInfo grandParentInfo;
    /**
     * The constructor does not set parentBean, and a protobuf round trip leaves it null, so users
     * must cope with a missing bean.
     */
    private EntityBeanObject parentBean;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /**
     * The parent record, when it was already loaded (for example during authorization).
     */
    public EntityBeanObject getParentBean() {
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean) {
        this.parentBean = parentBean;
    }

    /**
     * Lets the parent's handler link a record just built under this hop.
     */
    public void notifyParent(DataObject dataObject, Entity childEntity, Object childId, EntityOperation operation) throws Exception {
        // A parent whose handler is not an EntityHandler gets no notification, and the call does
        // nothing.
        APIHandler handler = parentEntity.getHandlerInstance();
        if (handler instanceof EntityHandler) {
            ((EntityHandler) handler).addMappingRowsForSubEntity(this, childEntity, dataObject, childId, operation);
        }
    }

    /**
     * A shallow copy: the entities, the field, the grand parent chain and the parent bean are
     * shared.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone cannot throw here because the class implements Cloneable, so the
            // checked exception is turned into an error.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Grand parents print recursively. For two hops the output looks like {parent=note, id=7,
        // field=..., grandParent={parent=request, id=5, ...}}.
        return "{parent=" + (parentEntity != null ? parentEntity.getName() : null) + ", id=" + parentId + ", field=" + (refField != null ? refField.getName() : null) + ", grandParent=" + grandParentInfo + "}";
    }

    /**
     * The parent bean is not carried; the field travels by its absolute name so that dynamic
     * fields resolve again through their holder.
     */
    public static com.calvodex.sdpod.v3api.proto.NavigationInfo.NavigationInfoProto getNavigationInfoProto(NavigationInfo navigationInfo) {
        com.calvodex.sdpod.v3api.proto.NavigationInfo.NavigationInfoProto.Builder builder = com.calvodex.sdpod.v3api.proto.NavigationInfo.NavigationInfoProto.newBuilder();
        // Each part is set only when present, since protobuf builders reject null values. Absent
        // parts stay at the message defaults.
        if (navigationInfo.parentEntity != null) {
            builder.setParentEntity(navigationInfo.parentEntity.getName());
        }
        if (navigationInfo.parentId != null) {
            builder.setParentId(navigationInfo.parentId);
        }
        if (navigationInfo.refField != null) {
            builder.setRefField(EntityFields.getAbsoluteName(navigationInfo.refField));
        }
        if (navigationInfo.grandParentInfo != null) {
            // The recursion runs up to the top hop, so a chain of three hops becomes three nested
            // messages.
            builder.setGrandParentInfo(getNavigationInfoProto(navigationInfo.grandParentInfo));
        }
        return builder.build();
    }

    public static NavigationInfo getNavigationInfo(com.calvodex.sdpod.v3api.proto.NavigationInfo.NavigationInfoProto proto) {
        // An unset string field reads back empty, so emptiness is taken as absent. The id uses
        // hasParentId instead, since any number, zero included, is a real id.
        Entity parentEntity = proto.getParentEntity().isEmpty() ? null : Entity.getByName(proto.getParentEntity());
        Long parentId = proto.hasParentId() ? proto.getParentId() : null;
        // The field is looked up through the parent entity, so it is dropped when the entity is
        // missing. This reverses the getAbsoluteName used when serialising.
        Field refField = (parentEntity != null && !proto.getRefField().isEmpty()) ? EntityFields.getFieldByAbsoluteName(parentEntity, proto.getRefField()) : null;
        NavigationInfo grandParentInfo = proto.hasGrandParentInfo() ? getNavigationInfo(proto.getGrandParentInfo()) : null;
        return new NavigationInfo(parentEntity, parentId, refField, grandParentInfo);
    }
}
