/*
 * Computes per-field differences between two beans of the same entity and converts those
 * differences to and from a protobuf form. getDiff walks the entity's fields, compares old and new
 * values through isValueDifferent, and records one FieldDiff per changed field. UDF holder fields
 * are expanded into one entry per dynamic field. Inline-addable references are compared by id and,
 * by recursing into getDiff, by content. getDiffProto serializes each diff's values with
 * getValueProtoPerObject, and the entity-based getDiff reverses this with getObjectForValueProto,
 * resolving fields by absolute name.
 */
package com.calvodex.sdpod.v3api;

import com.google.protobuf.ByteString;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.proto.FieldDiff.FieldDiffProto;
import com.calvodex.sdpod.v3api.serializers.SDPSerializerUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FieldDiff {

    private static final Logger LOGGER = Logger.getLogger(FieldDiff.class.getName());

    /**
     * udfHolder names the UDF holder field when this diff describes one of its dynamic fields, and
     * is null otherwise.
     */
    private String udfHolder, fieldOrColName;

    private Field field;

    private Object oldValue, newValue;

    /**
     * The shorter constructors chain into the five-argument one and leave the omitted field or
     * udfHolder as null.
     */
    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this(fieldOrColName, null, oldValue, newValue);
    }

    public FieldDiff(Field field, String fieldOrColName, Object oldValue, Object newValue) {
        this(field, fieldOrColName, null, oldValue, newValue);
    }

    public FieldDiff(String fieldOrColName, String udfholderName, Object oldValue, Object newValue) {
        this(null, fieldOrColName, udfholderName, oldValue, newValue);
    }

    public FieldDiff(Field field, String fieldOrColName, String udfholderName, Object oldValue, Object newValue) {
        this.field = field;
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.udfHolder = udfholderName;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public String getUDFHolder() {
        return udfHolder;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Field getField() {
        return field;
    }

    /**
     * Returns null when either bean is null or their entity/relation names differ. Otherwise keys
     * are field names, or dynamic-field names for UDFs. Only fields present in newBean are
     * compared, so a field missing from newBean is never reported even if oldBean has it.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<String> excludeFieldList = Arrays.asList(new String[]{"internal_name", "last_updated_time", "updated_time"});
        if (oldBean == null || newBean == null) {
            return null;
        }
        if (!oldBean.getEntityOrRelationName().equals(newBean.getEntityOrRelationName())) {
            return null;
        }
        Map<String, FieldDiff> diff = new HashMap<>();
        List<Field> fields = EntityFields.getFields(Entity.getByName(oldBean.getEntityOrRelationName()));
        for (Field field : fields) {
            // && binds tighter than ||, so this skips standalone-CRUD fields that lack add-ref,
            // group holders, and the excluded names.
            if (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled() || field.isGroupHolder() || excludeFieldList.contains(field.getName())) {
                continue;
            }

            if (newBean.has(field)) {
                Object oldVal = oldBean.opt(field);
                Object newVal = newBean.opt(field);
                // For a single, non-inline reference, values stored in the DB are replaced by
                // their current DB value through EntityBeanUtil, while non-DB references keep the
                // bean values.
                if (field.getRefEntity() != null && !field.isCollection() && !field.isAddRefEntityEnabled()) {
                    if (!field.isNonDBReference()) {
                        oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean, field.getEntity(), field);
                        newVal = EntityBeanUtil.getCurrentValueInDB(newBean, field.getEntity(), field);
                    } else {
                        oldVal = oldBean.opt(field);
                        newVal = newBean.opt(field);
                    }
                } else {
                    // newVal is cast to JSONObject, and any key that is not a known dynamic field
                    // of the holder raises SDPAPIException 4011 with that key. Every dynamic field
                    // is then compared, whether or not its key appears in the new JSON.
                    if (field.isUDFFieldHolder()) {
                        Map<String, Field> dfs = UDFValueHandler.getDynamicFields(field);
                        for (Iterator keys = ((JSONObject) newVal).keys(); keys.hasNext(); ) {
                            Object obj = keys.next();
                            if (!dfs.containsKey(obj)) {
                                throw new SDPAPIException(4011, String.valueOf(obj));
                            }
                        }
                        for (Map.Entry<String, Field> fieldEntry : dfs.entrySet()) {
                            DynamicField df = (DynamicField) fieldEntry.getValue();
                            if (df.getRefEntity() != null && !df.isCollection() && !df.isAddRefEntityEnabled()) {
                                oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean, df.getEntity(), df);
                                newVal = EntityBeanUtil.getCurrentValueInDB(newBean, df.getEntity(), df);
                            } else {
                                oldVal = oldBean.opt(df);
                                newVal = newBean.opt(df);
                            }

                            if (isValueDifferent(oldVal, newVal, df)) {
                                // The holder's own name is stored as udfHolder so the entity-based
                                // getDiff can restore it later.
                                FieldDiff udfFieldDiff = new FieldDiff(df, df.getName(), field.getName(), oldVal, newVal);
                                diff.put(df.getName(), udfFieldDiff);
                            }
                        }
                        // Skips the comparison below, so the holder field itself is never
                        // recorded.
                        continue;
                    } else {
                        oldVal = oldBean.opt(field);
                        newVal = newBean.opt(field);
                    }
                }

                if (isValueDifferent(oldVal, newVal, field)) {
                    diff.put(field.getName(), new FieldDiff(field, field.getName(), oldVal, newVal));
                }
            }
        }
        return diff;
    }

    /**
     * Reference fields pointing at a relation entity never differ. Non-reference scalars are
     * normalised through FieldType.valueOf before being compared. Every "different" case returns
     * early, so the isDifferent flag below stays false.
     */
    private static boolean isValueDifferent(Object oldVal, Object newVal, Field field) throws Exception {
        boolean isDifferent = false;
        if (field.getRefEntityName() != null) {
            Entity refEntity = field.getRefEntity();
            if (refEntity.isRelationEntity()) {
                return false;
            }

            if (field.isCollection()) {
                Map<Long, EntityBeanObject> newIdMap = getIdVsEboMap(newVal);
                Map<Long, EntityBeanObject> oldIdMap = getIdVsEboMap(oldVal);

                // Any id added or removed between the two collections counts as a change.
                if (!newIdMap.keySet().equals(oldIdMap.keySet())) {
                    return true;
                } else if (field.isAddRefEntityEnabled()) {
                    JSONArray array = null;
                    if (newVal != null && newVal != JSONObject.NULL) {
                        array = (JSONArray) newVal;
                        // Duplicate ids collapse to one map key: two beans with id 7 give a map
                        // size of 1 but an array length of 2, which counts as a change.
                        if (newIdMap.size() != array.length()) {
                            return true;
                        }
                    }

                    // The key sets are equal here, so oldIdMap.get(id) finds the matching old bean
                    // and each pair is compared in depth.
                    for (Long id : newIdMap.keySet()) {
                        if (isBeanDifferent(oldIdMap.get(id), newIdMap.get(id))) {
                            return true;
                        }
                    }
                }
            } else if (field.isAddRefEntityEnabled()) {
                // An empty MutablePair has null left and right, so a missing value behaves as id
                // null and bean null.
                MutablePair newPair = new MutablePair();
                if (newVal != null && newVal != JSONObject.NULL) {
                    EntityBeanObject newEbo = (EntityBeanObject) newVal;
                    newPair = new MutablePair(newEbo.getId(), newEbo);
                }

                MutablePair oldPair = new MutablePair();
                if (oldVal != null && oldVal != JSONObject.NULL) {
                    EntityBeanObject oldEbo = (EntityBeanObject) oldVal;
                    oldPair = new MutablePair(oldEbo.getId(), oldEbo);
                }

                // Old id 3 and new id 4 return true; when the new id is null this check is skipped
                // and the bean comparison decides.
                if (newPair.getLeft() != null && !((Long) newPair.getLeft()).equals(oldPair.getLeft())) {
                    return true;
                } else if (isBeanDifferent((EntityBeanObject) oldPair.getRight(), (EntityBeanObject) newPair.getRight())) {
                    return true;
                }
            } else if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                return true;
            }
        } else {
            if (!field.isCollection()) {
                oldVal = field.getFieldType().valueOf(field, oldVal);
                newVal = field.getFieldType().valueOf(field, newVal);
            }
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                return true;
            }
        }
        return isDifferent;
    }

    /**
     * A null or JSONObject.NULL input gives an empty map. JSON null elements are stored under a
     * null key, and a later bean with an id already seen overwrites the earlier one.
     */
    private static Map<Long, EntityBeanObject> getIdVsEboMap(Object arrayObject) {
        HashMap<Long, EntityBeanObject> idVsEboMap = new HashMap<>();
        if (arrayObject != null && arrayObject != JSONObject.NULL) {
            JSONArray array = (JSONArray) arrayObject;
            for (int i = 0; i < array.length(); i++) {
                if (array.get(i) == JSONObject.NULL) {
                    idVsEboMap.put(null, null);
                } else {
                    EntityBeanObject ebo = ((EntityBeanObject) array.get(i));
                    idVsEboMap.put(ebo.getId(), ebo);
                }
            }
            return idVsEboMap;
        }
        return idVsEboMap;
    }


    /**
     * Returns true when exactly one bean is null. When both are null, or the beans belong to
     * different entities, getDiff returns null and the result is false. Otherwise it is true only
     * when the recursive getDiff finds at least one changed field.
     */
    private static boolean isBeanDifferent(EntityBeanObject oldEbo, EntityBeanObject newEbo) throws Exception {
        if ((oldEbo == null && newEbo != null) || (oldEbo != null && newEbo == null)) {
            return true;
        } else {
            Map<String, FieldDiff> diff = getDiff(oldEbo, newEbo);
            if (diff != null && !diff.isEmpty()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Exceptions and a null result from getDiff are logged or absorbed into an empty map, so
     * callers never see an error here. Map keys carry over unchanged, and the field is stored by
     * absolute name so the entity-based getDiff can resolve it.
     */
    public static Map<String, FieldDiffProto> getDiffProto(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> fieldDiffMap = new HashMap<>();
        try {
            fieldDiffMap = FieldDiff.getDiff(oldBean, newBean);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to generate field diff for proto", e);
        }
        if (fieldDiffMap == null) {
            fieldDiffMap = new HashMap<>();
        }
        Map<String, FieldDiffProto> fieldDiffProtoMap = new HashMap<>();
        for (Map.Entry<String, FieldDiff> fieldDiffEntry : fieldDiffMap.entrySet()) {
            FieldDiff fieldDiff = fieldDiffEntry.getValue();
            Field field = fieldDiff.getField();
            FieldDiffProto.Builder builder = FieldDiffProto.newBuilder();
            builder.setField(EntityFields.getAbsoluteName(field));
            builder.setFieldOrColname(fieldDiff.getFieldOrColName());
            builder.setValue(getValueProtoPerObject(field, fieldDiff.getNewValue()));
            builder.setOldValue(getValueProtoPerObject(field, fieldDiff.getOldValue()));
            fieldDiffProtoMap.put(fieldDiffEntry.getKey(), builder.build());
        }
        return fieldDiffProtoMap;
    }

    /**
     * The order of checks matters: null maps to NULL, then any value whose string form trims to
     * empty maps to EMPTY, so " " comes back as "". JSONObject.NULL prints "null", so it reaches
     * its own check. Conversion errors are logged and the partly filled builder is still returned.
     */
    private static FieldDiffProto.Value getValueProtoPerObject(Field field, Object object) {
        FieldDiffProto.Value.Builder builder = FieldDiffProto.Value.newBuilder();
        try {
            if (object == null) {
                builder.setType(FieldDiffProto.ValueType.NULL);
            } else if (object.toString().trim().isEmpty()) {
                builder.setType(FieldDiffProto.ValueType.EMPTY);
            } else if (JSONObject.NULL == object) {
                builder.setType(FieldDiffProto.ValueType.JSON_OBJECT_NULL);
            } else if (field.isCollection()) {
                JSONArray arr = (JSONArray) object;
                for (int i = 0; i < arr.length(); i++) {
                    // Each collection element is converted separately so it can be rebuilt one by
                    // one in getObjectForValueProto.
                    builder.addCollectionValue(ByteString.copyFrom(FieldType.convertToBytes(field, arr.get(i))));
                }
            } else {
                byte[] data;
                if (field.getRefEntity() != null) {
                    // Reference values use SDPSerializerUtil rather than the FieldType conversion.
                    data = SDPSerializerUtil.getBytes(object);
                    builder.setValue(ByteString.copyFrom(data));
                } else {
                    data = FieldType.convertToBytes(field, object);
                    builder.setValue(ByteString.copyFrom(data));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while converting value to proto", e);
        }
        return builder.build();
    }

    /**
     * Mirrors getValueProtoPerObject. NULL gives null, EMPTY gives "", JSON_OBJECT_NULL gives
     * JSONObject.NULL, and collections are rebuilt as a JSONArray. Any exception, including a
     * failed Long parse of a reference, is logged and yields null.
     */
    private static Object getObjectForValueProto(Field field, FieldDiffProto.Value value) {
        try {
            FieldDiffProto.ValueType valueType = value.getType();
            if (valueType == FieldDiffProto.ValueType.NULL) {
                return null;
            } else if (valueType == FieldDiffProto.ValueType.EMPTY) {
                return "";
            } else if (valueType == FieldDiffProto.ValueType.JSON_OBJECT_NULL) {
                return JSONObject.NULL;
            } else if (field.isCollection()) {
                JSONArray arr = new JSONArray();
                List<ByteString> newByteList = value.getCollectionValueList();
                for (ByteString byteString : newByteList) {
                    Object object = FieldType.getObjectFromBytes(field, byteString.toByteArray());
                    arr.put(object);
                }
                return arr;
            } else {
                // no single value was set in the proto
                if (!value.hasField(FieldDiffProto.Value.getDescriptor().findFieldByNumber(FieldDiffProto.Value.VALUE_FIELD_NUMBER))) {
                    return null;
                }
                byte[] data = value.getValue().toByteArray();
                if (field.getRefEntity() != null) {
                    Object object = SDPSerializerUtil.fromBytes(Object.class.getName(), data);
                    // A reference value comes back as a Long parsed from the deserialized object's
                    // string form.
                    return Long.parseLong(object.toString());
                } else {
                    return FieldType.getObjectFromBytes(field, data);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while converting value to proto", e);
            return null;
        }
    }

    /**
     * Each proto is resolved by absolute field name against the given entity. For dynamic fields,
     * the holder's name is restored as udfHolder. The input map's keys are kept as they are.
     */
    public static Map<String, FieldDiff> getDiff(Entity entity, Map<String, FieldDiffProto> fieldDiffProtoMap) {
        Map<String, FieldDiff> fieldDiffMap = new HashMap<>();
        for (Map.Entry<String, FieldDiffProto> fieldDiffProtoEntry : fieldDiffProtoMap.entrySet()) {
            FieldDiffProto fieldDiffProto = fieldDiffProtoEntry.getValue();
            String fieldName = fieldDiffProto.getField();
            Field field = EntityFields.getFieldByAbsoluteName(entity, fieldName);
            String fieldOrColName = fieldDiffProto.getFieldOrColname();
            String udfHolder = null;
            if (field.isDynamicField()) {
                DynamicField df = (DynamicField) field;
                Field holderField = df.getUdfHolder();
                udfHolder = holderField.getName();
            }
            Object oldVal = getObjectForValueProto(field, fieldDiffProto.getOldValue());
            Object newVal = getObjectForValueProto(field, fieldDiffProto.getValue());

            fieldDiffMap.put(fieldDiffProtoEntry.getKey(), new FieldDiff(field, fieldOrColName, udfHolder, oldVal, newVal));
        }
        return fieldDiffMap;
    }
}
