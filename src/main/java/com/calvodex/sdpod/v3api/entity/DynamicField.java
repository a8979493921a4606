/*
 * Models a field whose definition comes from JSON data rather than from code. Each full
 * constructor hands the JSON to Field and then initDynamicField copies optional keys into the
 * extra fields below, parsing some of them from JSON text. The boolean flags nullable, unique,
 * internal, readonly, editable and collection are looked up in the field's own constraint map
 * first and fall back to Field's answer when no value is set there. getMetaInfo starts from
 * Field's metadata and overwrites type, href and lookup details based on display type and
 * referenced entity. Equality and hashing add the holder field to what Field compares.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents udf_fields
 */
public class DynamicField extends Field {

	/**
	 * Key under which the criteria arrives as JSON text, parsed in initDynamicField.
	 */
	private static final String CRITERIA = "criteria";

	/**
	 * Set only by the holder-based constructor and null for the others; it takes part in equals
	 * and hashCode and supplies the name in allowed-value hrefs in getMetaInfo.
	 */
	private Field udfHolder = null;
	private String description = null;

	/**
	 * Holds a JSONObject or a JSONArray, depending on the shape of the criteria text, or null when
	 * the key is absent.
	 */
	private Object criteria = null;
	/**
	 * Stays true unless additional_attributes carries a non-empty sort_order; any value other than
	 * "asc" then makes it false.
	 */
	private boolean isAscending = true;

	/**
	 * Parsed from a string value, so the source JSON stores these attributes as JSON text rather
	 * than as a nested object.
	 */
	private JSONObject additionalAttributes = null;
	private Long referFieldId = null;
	private String fieldGroup = null;
	private JSONObject optionsAdditionalAttributeConfig = null;
	private boolean optionContainsImage = false;
	private JSONObject additionalInfo;
	private String status;

	public DynamicField(Field udfHolder, JSONObject fieldJSON, Long id) {
		// The entity comes from the holder field, so a holder is required here, and the id goes to
		// Field's id-based constructor.
		super(udfHolder.getEntity(), fieldJSON, id);

		this.udfHolder = udfHolder;
		
		initDynamicField(fieldJSON);
	}

	public DynamicField(Entity entity, JSONObject fieldJSON, Scope scope) {
		super(entity, fieldJSON, scope);

		initDynamicField(fieldJSON);
	}
	
	public DynamicField(Entity entity, JSONObject fieldJSON) {
		// The cast picks the Scope overload; a bare null would match both this and the Long id
		// constructor and would not compile.
		super(entity, fieldJSON, (Scope) null);

		initDynamicField(fieldJSON);
	}
	
	private void initDynamicField(JSONObject fieldJSON){
		// Flag inherited from Field that marks this instance as dynamic; it is set before any
		// optional key is read.
		isDynamicField = true;

		// optString yields an empty string, not null, when the key is missing.
		description = fieldJSON.optString("description");
		
		if (fieldJSON.has("additional_attributes")) {
			additionalAttributes = new JSONObject(fieldJSON.getString("additional_attributes"));
			// For example sort_order "desc" gives false, "asc" gives true, and a missing or empty
			// sort_order keeps the default true.
			if (!additionalAttributes.optString("sort_order").isEmpty()) {
				isAscending = additionalAttributes.getString("sort_order").equals("asc");
			}
		}
		if (fieldJSON.has(CRITERIA)) {
			String criteriaString = fieldJSON.getString(CRITERIA);

			// Text wrapped in braces becomes a JSONObject; anything else is parsed as a JSONArray,
			// which throws if the text is not an array.
			if (criteriaString.startsWith("{") && criteriaString.endsWith("}")) {
				criteria = new JSONObject(criteriaString);
			}
			else {
				criteria = new JSONArray(criteriaString);
			}
		}

		if (fieldJSON.has("refer_field_id")) {
			referFieldId = fieldJSON.getLong("refer_field_id");
		}

		if (fieldJSON.has("field_group")) {
			this.fieldGroup = fieldJSON.getString("field_group");
		}

		if (fieldJSON.has("options_additional_attribute_config")) {
			optionsAdditionalAttributeConfig = fieldJSON.getJSONObject("options_additional_attribute_config");
		}

		if (fieldJSON.has("options_has_image")) {
			optionContainsImage = fieldJSON.getBoolean("options_has_image");
		}

		// Must be a nested JSON object, since getJSONObject throws for any other value type.
		if (fieldJSON.has(EntityFieldConstants.ADDITIONAL_INFO)) {
			additionalInfo = fieldJSON.getJSONObject(EntityFieldConstants.ADDITIONAL_INFO);
		}
		if(fieldJSON.has("status")){
			status = fieldJSON.getString("status");
		}
	}
	
	@Deprecated
	public DynamicField(JSONObject fieldJSON) {
		super(fieldJSON);
		
		isDynamicField = true;
	}
	

	public Field getUdfHolder() {
		return udfHolder;
	}
	
	public JSONObject getAdditionalAttributes() {
		return additionalAttributes;
	}

	public Long getReferFieldId() {
		return referFieldId;
	}
	
	public String getDescription() {
		return description;
	}

	@Deprecated
	public String getFieldGroup() {
		// The raw group value is resolved by the API interface implementation and returned as
		// text, or null when that yields nothing.
		Object fieldGroupValue = ApiInterfaceUtil.getApiInterfaceImpl().getFieldGroupValue(this, fieldGroup);
		return (fieldGroupValue == null) ? null : fieldGroupValue.toString();
	}
	
	public JSONObject getFieldGroupObject() {
		// Same lookup as getFieldGroup; the implementation must return a JSONObject or null here,
		// otherwise the cast fails.
		return (JSONObject) ApiInterfaceUtil.getApiInterfaceImpl().getFieldGroupValue(this, fieldGroup);
	}
	
	public JSONObject getOptionsAdditionalAttributeConfig() {
		return optionsAdditionalAttributeConfig;
	}

	public boolean isOptionContainsImage() {
		return optionContainsImage;
	}

	public String getStatus() {
		return status;
	}
	
	@Override
	public JSONObject getMetaInfo(String apiReqFieldPath, String forString) throws Exception {

		// Ensures exactly one trailing slash, e.g. "fields" becomes "fields/" while "fields/" is
		// kept as is.
		String prefix = apiReqFieldPath.endsWith("/") ? apiReqFieldPath : (apiReqFieldPath + "/");
		JSONObject udf = super.getMetaInfo(prefix, forString);
		
		if (getId() != null) { // To handle non-existing new ones
			udf.put("id", getId().toString());
		}
		udf.put("name", getDisplayValue());
		udf.put("description", getDescription());
		udf.put("type", getType());
		udf.put("display_type", getDisplayType());
		// Publishes the resolved group value, not the raw string read from the JSON.
		udf.put("field_group", ApiInterfaceUtil.getApiInterfaceImpl().getFieldGroupValue(this, fieldGroup));

		JSONObject constraints = getConstraintsForMetaInfo();
		if(constraints != null && constraints.length()>0)
			udf.put(EntityFieldConstants.CONSTRAINTS, constraints);
	 
		getDefaultValue();
		udf.put("is_encrypted", isEncrypted());

		Entity refEntity = getRefEntity();
		
		// Selectable fields report as strings with an href of prefix plus field name, e.g.
		// "fields/" and "color" give "fields/color".
		if (isSelectable()) {
			udf.put("type", "string");
			udf.put("href", prefix + getName());
		}
		// HTML fields get a toolbar name when inline images are unsupported and an images_api flag
		// when they are; attachments get an upload href instead.
		if ("Html".equals(getDisplayType()) && !ApiInterfaceUtil.getApiInterfaceImpl().isInlineImageSupported(this)) {
			udf.put("toolbar", "generalToolbar");
		}
		else if("Html".equals(getDisplayType()) && ApiInterfaceUtil.getApiInterfaceImpl().isInlineImageSupported(this)){
			udf.put("images_api", true);
		}
		else if("Attachment".equals(getDisplayType()))
		{
			udf.put(EntityFieldConstants.HREF, prefix + "upload/"+getName());
		}
		// JSONObject.put replaces earlier values, so within this block the last matching branch
		// decides the final "type" and "href".
		if (refEntity != null) {
			if(refEntity.isrelationEntity)
			{
				udf.put("type", "association");
				udf.put("association_entity", refEntity.getName());
			}
			else if (isStandaloneCRUD()){
				udf.put("type", getFieldType().equals(FieldType.SUB_FORM) ? "sub_form" : "sub_crud");
				udf.put("sub_entity", refEntity.getName());
			}
			else {
				udf.put("type", "lookup");
				udf.put("lookup_entity", getRefEntityName());
				String reference_field = getReferenceField();
				reference_field = reference_field!= null ? reference_field : "name";
				udf.put("lookup_field", reference_field);
				if (isCollection()) {
					udf.put("multiple", "true");
				}
				putInMetaInfo(udf, "options_has_image", isOptionContainsImage(), false);

				JSONObject optionsAdditionalAttributeConfig = getOptionsAdditionalAttributeConfig();
				if(optionsAdditionalAttributeConfig != null){
					// Publish a copy without the internal column names
					optionsAdditionalAttributeConfig = new JSONObject(optionsAdditionalAttributeConfig.toMap());
					// toMap followed by new JSONObject rebuilds nested objects, so removing keys
					// here leaves the field's own config untouched; each value must be a JSON
					// object or getJSONObject throws.
					Iterator<String> iterator = optionsAdditionalAttributeConfig.keys();
					while(iterator.hasNext()){
						String key = iterator.next();
						JSONObject attributeObj = optionsAdditionalAttributeConfig.getJSONObject(key);
						attributeObj.remove("column_name");
					}
					udf.put("options_additional_attribute_config", optionsAdditionalAttributeConfig);
				}
			}
			
			// Overrides any association, sub-form or lookup type set above; this branch reads the
			// holder's name, so these fields need a holder.
			if (hasAllowedValues()) {
				udf.put("type", "string");
				if (!getEntity().isDynamicEntity() && !getEntity().isUdfNameInEndpoint()) {
					// For an entity that is neither dynamic nor marked for names in endpoints, the
					// href ends in the numeric id, otherwise in the field name.
					udf.put("href", prefix + getUdfHolder().getName() + "/" + getId());
				}
				else{
					udf.put("href", prefix + getUdfHolder().getName() + "/" + getName());
				}
			}
			
			if(FieldType.SEQUENCE_NUMBER.equals(getFieldType())) {
				udf.put("read_only", true);
			}

			if (getReferFieldId() != null) {
				udf.put("refer_field", getReferFieldId());
			}
			// Inside this block the reference entity is set, so the second clause holds for any
			// single-valued field.
			if ((hasAllowedValues() && !FieldType.MULTI_SELECT.equals(getFieldType())) 
					|| (getRefEntity() != null && !isCollection()) 
					|| FieldType.BOOLEAN.equals(getFieldType()) 
					|| FieldType.isDate(getFieldType())) {
				udf.put(EntityFieldConstants.AGGREGATABLE, true);
			}
		}
		
		return udf;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Comparing runtime classes keeps a DynamicField from equaling a subclass instance even
		// when Field's state and the holder match.
		if (getClass() != obj.getClass())
			return false;
		DynamicField other = (DynamicField) obj;
		if (udfHolder == null) {
			if (other.udfHolder != null)
				return false;
		} else if (!udfHolder.equals(other.udfHolder))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the holder's hash in with the usual 31 multiplier, so fields that are equal under
		// equals also hash alike.
		result = prime * result + ((udfHolder == null) ? 0 : udfHolder.hashCode());
		return result;
	}
	public Object getCriteria() {
		return criteria;
	}

	public boolean isAscending() {
		return isAscending;
	}

	/**
	 * Returns null when the constraint map is absent, lacks the named constraint, or the
	 * constraint has no value; callers then fall back to Field's answer.
	 */
	private Object getFieldConstraintValue(Constraint.FieldConstraint fieldConstraint){
		Map<String, Constraint> constraints = this.getConstraints();
		if(constraints != null){
			Constraint constraint = constraints.get(fieldConstraint.getName());
			if(constraint != null && constraint.getValue() != null){
				return constraint.getValue();
			}
		}
		return null;
	}
	
	@Override
	public boolean isNullable() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.NULLABLE);
		if(constraintValue != null){
			// The unboxing cast requires the stored value to be a Boolean and throws for any other
			// type.
			return (boolean)constraintValue;
		}
		return super.isNullable();
	}

	@Override
	public boolean isUnique() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.UNIQUE);
		if(constraintValue != null){
			return (boolean)constraintValue;
		}
		return super.isUnique();
	}

	@Override
	public boolean isInternal() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.INTERNAL);
		if(constraintValue != null){
			return (boolean)constraintValue;
		}
		return super.isInternal();
	}
	
	@Override
	public boolean isReadOnly() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.READONLY);
		if(constraintValue != null){
			return (boolean)constraintValue;
		}
		return super.isReadOnly();
	}
	
	@Override
	public boolean isEditable() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.EDITABLE);
		if(constraintValue != null){
			return (boolean)constraintValue;
		}
		return super.isEditable();
	}

	@Override
	public boolean isSortableColumn() {
		// A field is sortable only when none of these hold: dummy, internal, a collection that is
		// also standalone CRUD, HTML, encrypted, colour type, or file.
		return (!isDummyColumn() && !isInternal() && !(isCollection() && isStandaloneCRUD()) && !isHtml() && !isEncrypted() && !getFieldType().equals(FieldType.COLOR) && !isFileField());
	}

	@Override
	public boolean isCollection() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.COLLECTION);
		if(constraintValue != null){
			return (boolean)constraintValue;
		}
		return super.isCollection();
	}

	@Override
	public JSONObject getConstraintsForMetaInfo() {
		JSONObject constraints = super.getConstraintsForMetaInfo();
	
		// Replaces max_values only when Field already produced it, with a limit the interface
		// computes from entity name and display type.
		if(constraints != null && constraints.has("max_values"))
		{
			constraints.put("max_values", ApiInterfaceUtil.getApiInterfaceImpl().getMaxOptionsAllowedToSelect(getEntity().getName(),getDisplayType()));
		}
		return constraints;
	}

	@Override
	public String getDisplayValue() {
		// Uses the framework's base entity for translation when one is set, otherwise this field's
		// own entity; without a translation the Field display value is used.
		String baseEntityForTranslation=APIFrameworkUtil.getBaseEntityForTranslation();
		if(baseEntityForTranslation==null){
			baseEntityForTranslation = getEntity().getName();
		}
		String translatedValue = ApiInterfaceUtil.getApiInterfaceImpl().getTranslatedValue(baseEntityForTranslation, this.getId());
		return translatedValue !=null ? translatedValue : super.getDisplayValue();
	}
}
