/*
 * Works out per-entity export settings lazily and caches them in nullable Booleans. Enabled
 * defaults from whether the entity type supports export, and partial data defaults to true for
 * entities in the Admin group. The license check runs again on each read and is not cached.
 * Protected setters return this for chaining, so package code can override the defaults before or
 * after the first read.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public class EntityExportConfig {
    private final Entity entity;
    /**
     * Null means not yet decided; setEnabled(null) makes the next read derive it again.
     */
    private Boolean enabled;
    private Boolean partialDataEnabled;
    private String partitionDateFieldName;

    protected EntityExportConfig(Entity entity) {
        this.entity = entity;
    }

    public Boolean getEnabled() {
        if (enabled == null) {
            enabled = Entity.EntityType.isExportSupported(entity.getEntityType());
        }
        // An entity with no license to check counts as licensed; otherwise the module must be
        // enabled right now.
        return enabled && (entity.getLicenseToCheck() == null || ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(entity.getLicenseToCheck()));
    }

    protected EntityExportConfig setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Boolean getPartialDataEnabled() {
        if (partialDataEnabled == null) {
            // Matches the group name "Admin" in any letter case.
            partialDataEnabled = "Admin".equalsIgnoreCase(entity.getEntityGroup());
        }
        // Partial data is reported only while export itself is enabled and licensed.
        return partialDataEnabled && getEnabled();
    }

    protected EntityExportConfig setPartialDataEnabled(Boolean partialDataEnabled) {
        this.partialDataEnabled = partialDataEnabled;
        return this;
    }

    public Field getPartitionDateField() {
        if (partitionDateFieldName != null) {
            // Resolved by name on every call, so this returns null when no name has been set.
            return EntityFields.getFieldByName(entity, partitionDateFieldName);
        }
        return null;
    }

    protected EntityExportConfig setPartitionDateFieldName(String partitionDateFieldName) {
        this.partitionDateFieldName = partitionDateFieldName;
        return this;
    }
}
