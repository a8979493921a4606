/*
 * Decides whether a field takes part in export and which label it gets there. The enable and
 * partial flags are worked out from the field on first use and cached, and the protected setters
 * override them. The display key falls back to the field's own key when no override is set.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public class FieldExportConfig {

    private final Field field;
    private Boolean enable;
    private Boolean partialField;
    private String displayKey;

    protected FieldExportConfig(Field field) {
        this.field = field;
    }

    /**
     * The computed flag is cached, but the reference check in the return runs on every call: a
     * field whose referenced entity has export disabled returns false even when the cached flag is
     * true. Group and dynamic fields also depend on their holder field's setting.
     */
    public boolean isEnable() {
        if (enable == null) {
            boolean enable = !field.isInternal();
            if (enable && !field.isGroupHolder() && !field.isUDFFieldHolder()) {
                enable = FieldType.isExportSupported(field.getFieldType()) && field.getTableName() != null;
                if (enable && field.getGroup() != null) {
                    enable = EntityFields.getFieldByName(field.getEntity(), field.getGroup()).getExportConfig().isEnable();
                }
                if (enable && field.isDynamicField()) {
                    enable = ((DynamicField) field).getUdfHolder().getExportConfig().isEnable();
                }
            }
            this.enable = enable;
        }
        return enable && (field.getRefEntityName() == null || field.getRefEntity() == null || field.getRefEntity().getExportConfig().getEnabled());
    }

    protected FieldExportConfig setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * The cached flag counts only while the field is export-enabled.
     */
    public boolean isPartialField() {
        if (partialField == null) {
            partialField = field.isPartialField();
        }
        return partialField && isEnable();
    }

    protected FieldExportConfig setPartialField(boolean partialField) {
        this.partialField = partialField;
        return this;
    }

    public FieldExportConfig setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
        return this;
    }

    public String getDisplayKey() {
        if (displayKey == null) {
            return field.getDisplayKey();
        }
        return displayKey;
    }

    /**
     * With an override key, the label comes from the i18n lookup of that key instead of the field.
     */
    public String getDisplayValue() {
        if (displayKey == null) {
            return field.getDisplayValue();
        }
        return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayKey);
    }
}
