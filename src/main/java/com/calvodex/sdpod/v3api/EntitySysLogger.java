/*
 * Builds "name: value" log messages from an entity bean and maps entity operations to the integer
 * codes ADD, UPDATE and DELETE. Both message builders walk the entity's partial field list in
 * order and read each value from the bean. The second builder also appends new values from a
 * field-diff map for names not already written, then strips the trailing comma.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntitySysLogger {

    public static final int ADD = 1, UPDATE = 2, DELETE = 3;
    /**
     * Keys are EntityOperation constants and values are the int codes above; the map is
     * unmodifiable, so any later put throws.
     */
    public static final Map<Object, Integer> OPERATION_MAP;

    static {
        Map<Object, Integer> tempMap = new HashMap<>();
        tempMap.put(EntityOperation.ADD, ADD);
        tempMap.put(EntityOperation.UPDATE, UPDATE);
        tempMap.put(EntityOperation.DELETE, DELETE);
        OPERATION_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Writes only fields that are present in the bean and permitted for edition; the separator
     * goes before every entry but the first, so a=1 and b=2 give "a: 1, b: 2", and no match gives
     * "".
     */
    public static String getDefaultMessageForLogging(Entity entity, EntityBeanObject entityJSON) {
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        int size = partialFields.size();
        String msg = "";
        for (int i = 0; i < size; i++) {
            Field field = partialFields.get(i);
            String fieldName = field.getName();
            if (entityJSON.has(fieldName)) {
                if (field.isPermittedForEdition()) {
                    if (!"".equals(msg)) {
                        msg += ", ";
                    }
                    msg += fieldName + ": " + entityJSON.optString(fieldName);
                }
            }
        }
        return msg;
    }

    /**
     * Unlike the overload above, this skips the edition-permission check, so every present partial
     * field is written. Diff entries are added only when their name was not already written, and
     * String.valueOf turns a null new value into "null".
     */
    public static String getDefaultMessageForLogging(Entity entity, EntityBeanObject entityJSON, Map<String, FieldDiff> fieldDiff) {
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        List<String> alreadyAddedFieldNames = new ArrayList<>();
        int size = partialFields.size();
        String msg = "";
        for (int i = 0; i < size; i++) {
            Field field = partialFields.get(i);
            String fieldName = field.getName();
            if (entityJSON.has(fieldName)) {
                msg = msg + fieldName + ": " + entityJSON.optString(fieldName) + ", ";
                alreadyAddedFieldNames.add(fieldName);
            }
        }
        size = fieldDiff.size();
        for (Iterator<String> iter = fieldDiff.keySet().iterator(); iter.hasNext(); ) {
            String key = iter.next();
            FieldDiff diff = fieldDiff.get(key);
            String fieldName = diff.getFieldOrColName();
            if (!alreadyAddedFieldNames.contains(fieldName)) {
                Object value = String.valueOf(diff.getNewValue());
                msg = msg + fieldName + ": " + value + ", ";
            }
        }
        // Every entry ends in ", ", so trimming first removes the final space, which lets the
        // check below cut the comma: "a: 1, " becomes "a: 1".
        msg = msg.trim();
        if (msg.endsWith(",")) {
            msg = msg.substring(0, msg.length() - 1);
        }
        return msg;
    }

}
