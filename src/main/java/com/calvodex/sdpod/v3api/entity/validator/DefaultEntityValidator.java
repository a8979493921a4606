/*
 * Validates an entity bean and prepares it before it is stored. validateAndPreProcess first fills
 * values into the new bean: reference data and unique-value markers on ADD, then UDF defaults,
 * placeholders, reference IDs and custom fields. After that it diffs the old and new beans, runs
 * validate and preProcess. Validation sends each relevant field through validateField, whose
 * checks throw SDPAPIException with a numeric code. The request comes from APIContext, so several
 * checks assume a request is set there.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPUniqueValueHolder;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.SettingsDefaultHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.EntityOperation.ADD;
import static com.calvodex.sdpod.v3api.EntityOperation.UPDATE;
import static com.calvodex.sdpod.v3api.entity.FieldType.CRITERIA;
import static com.calvodex.sdpod.v3api.entity.FieldType.SEQUENCE_NUMBER;

public class DefaultEntityValidator implements EntityValidator {
  private static final Logger LOGGER = Logger.getLogger(DefaultEntityValidator.class.getName());
  
  /**
   * Supplies the fields and handler that most fill and check methods read; set only by the
   * constructor.
   */
  protected Entity entity;
  public DefaultEntityValidator(Entity entity) {
    this.entity = entity;
  }

  @Override
  public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    APIRequest apiRequest = APIContext.getAPIRequest();
    // Navigation-info data and unique-value markers are only added on ADD; the later fill steps
    // run for every operation.
    if(apiRequest.operation.equals(ADD)) {
    	EntityBeanUtil.fillRefEntityDataFromNavigationInfo(entity, newBean, apiRequest.navigationInfo);
    	fillUVHValues(newBean);
    	fillSDPUVHValues(apiRequest, newBean);
    }
    fillUdfDefaultValues(newBean);
    fillPlaceHolders(oldBean, newBean, apiRequest);
    checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
    checkAndUpdateCustomFields(oldBean, newBean, apiRequest);
    // The diff is taken after all fill steps, so defaults, placeholders and filled IDs count as
    // changes and are validated on UPDATE.
    Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
    // validate as written returns true or throws, so this 4001 is reached only when an override
    // returns false.
    if (!validate(diff, newBean, apiRequest)) {
      throw new SDPAPIException(4001);
    }
    preProcess(diff, newBean);
  }

  /**
   * Allows every field by default; validateField ignores the returned value, so an override that
   * wants to reject a field has to throw.
   */
  protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    return true;
  }
  
  /**
   * Reads the sequence-number fields of the request's entity rather than of this.entity, and sets
   * "added_SDPUVH" on the request once any overridden sequence field gets a fresh holder.
   */
  protected void fillSDPUVHValues(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
	if(apiRequest != null && bean != null) {
		List<Field> sequenceFields = EntityFields.getFieldsByType(apiRequest.entity, SEQUENCE_NUMBER);
		for(Field sequenceField : sequenceFields) {
			if(sequenceField.isSequenceOverrided()) {
				bean.put(sequenceField, SDPUniqueValueHolder.getNewSDPUniqueValueHolder(sequenceField));
				apiRequest.setTransientValue("added_SDPUVH", true);
			}
		}
	}
  }
  
  /**
   * On ADD, every sequence-number dynamic field under a UDF holder gets the marker "UVH@" plus the
   * hash of its key, for example key "a" gives "UVH@97". The holder object is written back even
   * when nothing was added, so an absent holder becomes an empty object.
   */
  public void fillUVHValues(EntityBeanObject bean) throws Exception {
    List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
    APIRequest apiRequest = APIContext.getAPIRequest();
    for (Field udfHolder : udfHolders) {
      Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
      if(udfFields != null && !udfFields.isEmpty()) {
        JSONObject eob = bean.has(udfHolder.getName()) ? bean.optJSONObject(udfHolder.getName()) : new JSONObject();
        for (Map.Entry<String, Field> entry : udfFields.entrySet()) {
          String key = entry.getKey();
          DynamicField field = (DynamicField) entry.getValue();
          if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
            if (ADD.equals(apiRequest.operation)) {
              eob.put(key, "UVH@" + key.hashCode());
            }
          }
        }
        bean.put(udfHolder.getName(), eob);
      }
    }
  }

  
  /**
   * Applies dynamic-field defaults inside each UDF holder. A '$' placeholder default is resolved
   * for any operation the interface reports a value for. Other defaults are applied only on ADD: a
   * cost default is converted to its display form, a selectable reference default becomes a
   * temporary object for that numeric ID, and anything else is stored as the raw string.
   */
  public void fillUdfDefaultValues(EntityBeanObject bean) throws Exception{
    APIRequest apiRequest = APIContext.getAPIRequest();
    List<Field> entityFields = EntityFields.getUDFHolderFields(entity);
    EntityOperation op = apiRequest.operation;
    for (Field temp : entityFields) {
      JSONObject inputJSON = bean.optJSONObject(temp);
      if (inputJSON == null) {
        inputJSON =  new JSONObject();
      }
      Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(temp);
      if(udfFields != null && udfFields.size() != 0) {
        for (Map.Entry<String, Field> entry : udfFields.entrySet()) {
          String key = entry.getKey();
          DynamicField field = (DynamicField) entry.getValue();
          String defaultValue = field.getDefaultValue();
          String fieldName = temp.getName() + "." + key;
          // A key is skipped only when the user supplied it or it has no default; a key present
          // but not user-given is overwritten by its default.
          if ((inputJSON.has(key) && bean.isUserGivenField(fieldName)) || !StringUtils.isNotEmpty(defaultValue)) {
            continue;
          }
          // charAt(0) cannot fail here because an empty default was skipped above.
          if (defaultValue.charAt(0) == '$' && ApiInterfaceUtil.getApiInterfaceImpl().hasValueForOperation(defaultValue, op)) {
            inputJSON.put(key, ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(defaultValue, field, op));
          } else if (ADD.equals(op)) {
            if (FieldType.COST.equals(field.getFieldType())) {
              inputJSON.put(key, field.getFieldType().getValueToDisplay(defaultValue, field));
            } else if (field.isSelectable() && field.getRefEntity() != null) {
              // The default must be a numeric ID; a non-numeric default makes parseLong throw
              // NumberFormatException.
              inputJSON.put(key, EntityBeanUtil.getTempObject(field.getRefEntity(), Long.parseLong(defaultValue)));
            } else {
              inputJSON.put(key, defaultValue);
            }
          }
        }
        // Written back even when no key changed, so a missing holder becomes an empty object.
        bean.put(temp, inputJSON);
      }
    }
  }

  public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception{
    EntityBeanUtil.fillPlaceHolderValues(newBean, apiRequest.operation, oldBean);
  }


  public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
    EntityBeanUtil.checkAndFillRefEntityIDs(newBean, entity, apiRequest.operation, apiRequest.navigationInfo, oldBean);
    EntityBeanUtil.validateAddRefEntityBeforeFields(entity, newBean, oldBean);
  }

  public void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
    ApiInterfaceUtil.getApiInterfaceImpl().checkAndUpdateCustomFields(oldBean, newBean, apiRequest, entity);
  }

  public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    // With skipBasicValidation set, no entity or field check runs at all and the method still
    // returns true.
    if(!apiRequest.requestPolicy.skipBasicValidation) {
      doEntityValidation(currentBean, apiRequest);
      doFieldValidation(diff, apiRequest, currentBean);
    }
    return true;
  }

  /**
   * Runs only for criteria fields whose bean value is a non-empty array.
   */
  private void doCriteriaModification(EntityBeanObject currentBean) {
    List<Field> fields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
    for (Field field : fields) {
      JSONArray criterias = currentBean.optJSONArray(field.getName());
      if(criterias != null && criterias != JSONObject.NULL && criterias.length() > 0) {
        modifyCriteria(criterias);
      }
    }
  }

  /**
   * Normalizes criteria in place, recursing into "children" before handling the criterion's own
   * values. In "values", a string that starts with "{" is parsed into a JSONObject and kept as a
   * string if parsing fails, and a blank string becomes JSONObject.NULL. For example, the values
   * "{\"id\":5}", "  " and "x" become an object with id 5, null and "x".
   */
  private void modifyCriteria(JSONArray criterias) {
    for (int i = 0; i < criterias.length(); i++) {
      JSONObject criteria = criterias.optJSONObject(i);
      if(criteria != null && criteria != JSONObject.NULL) {
        if(criteria.has("children")) {
          modifyCriteria(criteria.getJSONArray("children"));
        }
        JSONArray values = criteria.optJSONArray("values");
        if(values != null && values != JSONObject.NULL && values.length() > 0) {
          JSONArray newValues = new JSONArray();
          for (int j = 0; j < values.length(); j++) {
            Object value = values.opt(j);
            if(value instanceof String && String.valueOf(value).startsWith("{")) {
              try {
                newValues.put(j, new JSONObject(value.toString()));
              } catch (Exception e) {
                newValues.put(j, value);
              }
            } else if(value instanceof String && value.toString().trim().isEmpty()) {
              newValues.put(j, JSONObject.NULL);                        
            } else {
              newValues.put(j, value);
            }
          }
          criteria.put("values", newValues);
        } else if(criteria.has("value")) {
          Object value = criteria.opt("value");
          if(value != null && value instanceof String && String.valueOf(value).startsWith("{")) {
            criteria.put("value", new JSONObject(value.toString()));
          }
        }
      }
    }
  }

  protected void doEntityValidation(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
    if(!apiRequest.requestPolicy.skipBasicValidation) {
      EntityBeanUtil.evaluateValidationRulesForEntity(entity, currentBean, apiRequest.operation);
    }
  }

  public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    EntityBeanUtil.evaluateValidationRules(entity, currentBean, diff, apiRequest.operation);
    List<Field> fields = new ArrayList<>();
    // On UPDATE only the changed fields are checked. A diff key naming a dynamic field maps to its
    // UDF holder, and contains keeps each holder in the list once.
    if (apiRequest.operation == EntityOperation.UPDATE) {
      if(diff!=null) {
        for (Map.Entry<String, FieldDiff> entry : diff.entrySet()) {
          Field field = EntityFields.getFieldByName(entity, entry.getKey());
          FieldDiff fDiff = entry.getValue();
          if(field == null && fDiff.getUDFHolder() != null) {
            field = EntityFields.getFieldByName(entity, fDiff.getUDFHolder());
          }
          if(!fields.contains(field)) {
          	 fields.add(field);
          }
        }
      }
    } else {
      // ADD and every other operation check all fields of the entity, changed or not.
      fields = EntityFields.getFields(entity);
    }

    for (Field field : fields) {
      // Identifiers and sequence-overridden fields skip every per-field check. UDF holders
      // additionally have their dynamic fields checked.
      if (!field.isIdentifier()) {
        if(!field.isSequenceOverrided()) {
          validateField(field, diff, apiRequest, currentBean);
          if (field.isUDFFieldHolder()) {
            fetchAndValidateDynamicFields(field, apiRequest, diff, currentBean);
          }
        }
      }
    }
    // These two checks run once per bean, after the per-field loop. The boolean from the combined
    // unique check is ignored.
    doCriteriaFieldValidation(currentBean);
    doCombinedUniqueCheck(diff, currentBean);
    return true;
  }

  /**
   * Runs the checks in a fixed order: nullable, internal, read-only, individual unique,
   * non-editable, then value checks, and authorization last, so the first failing check decides
   * the error code.
   */
  private void validateField(Field field, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception{
    doNullableCheck(field, apiRequest.operation, currentBean);
    doInternalFieldCheck(field, apiRequest.operation, currentBean);
    doReadOnlyFieldCheck(field, apiRequest.operation, apiRequest.requestPolicy.isImport, currentBean);
    doIndividualUniqueCheck(field, apiRequest.operation, diff, currentBean);
    doNonEditableCheck(field, apiRequest.operation, diff, currentBean);

    // The diff null check guards diff.containsKey for non-ADD operations.
    if (apiRequest.operation == ADD || diff != null) {
      if (currentBean.has(field) && !currentBean.isNull(field)) {
        // Value constraints run only for values that are new on ADD or changed on UPDATE. A
        // dynamic field is first validated against its old stored value from the diff, which is
        // null on ADD.
        if(apiRequest.operation == ADD || diff.containsKey(field.getName())) {
          if (field.isDynamicField()) {
            DynamicField dynamicField = (DynamicField) field;
            Object val = currentBean.get(dynamicField);
            String fieldKey = dynamicField.getName();
            Object currentValueInDB = diff != null && diff.containsKey(fieldKey)
            ? diff.get(fieldKey).getOldValue() : null;
            ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue(dynamicField, val, currentValueInDB);
          }
          doFieldConstraintsCheck(field, currentBean.get(field));
        }
        // The tuple limit is checked for any present, non-null value, even an unchanged one.
        checkTupleLimit(apiRequest, field, currentBean);
      }
    }
    doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest);
  }

  /**
   * For embedded collections with tuple properties, each property whose rule matches, or that has
   * no rule, compares the array length with its limit. A bean holding 12 entries passes count 12,
   * and a value that is not an array counts as 0. The i18n error key, when present, gets the count
   * as its argument.
   */
  protected void checkTupleLimit(APIRequest apiRequest, Field field, EntityBeanObject currentBean) throws Exception {
    if (field.isCollection() && !field.isStandaloneCRUD() && field.getTuplePropertyList() != null) {
      JSONArray values = currentBean.optJSONArray(field.getName());
      List<TupleProperty> tuplePropertyList = field.getTuplePropertyList();
      for (TupleProperty tupleProperty : tuplePropertyList) {
        boolean isRuleMatched = true;
        if (tupleProperty.getRule() != null) {
          Rule rule = tupleProperty.getRule();
          EntityDOHolder holder = new EntityDOHolder(entity, null, currentBean);
          isRuleMatched = rule.eval(holder);
        }
        if (isRuleMatched) {
          long count = values != null ? values.length() : 0;
          if (tupleProperty.isLimitExceeded(count, null, field)) {
            if (tupleProperty.getI18ErrorKey() != null) {
              throw new SDPAPIException(tupleProperty.getI18ErrorKey(), new Object[]{count}, 4018, field.getName());
            } else {
              throw new SDPAPIException(4018, field.getName());
            }
          }
        }
      }
    }
  }

  /**
   * Parses each criteria field's object or array value with a rule validator from the handler, so
   * an invalid rule is rejected before the bean is saved. The parse failure is logged and reported
   * as 4001 with the field name. Values of any other type are not parsed.
   */
  private void doCriteriaFieldValidation(EntityBeanObject currentBean) throws SDPAPIException{
    List<Field> fields = EntityFields.getFieldsByType(entity, CRITERIA);
    if (fields == null || fields.isEmpty()) {
      return;
    }
    APIHandler handler = entity.getHandlerInstance();
    if (handler instanceof PreDefaultEntityHandler || handler instanceof SettingsDefaultHandler) {
      for (Field field : fields) {
        RuleValidator validator = ((PreDefaultEntityHandler) handler).getRuleValidatorInstance(entity, field, currentBean);
        Object val = currentBean.opt(field);
        try {
          if (val instanceof JSONObject) {
            RuleParser.getRule((JSONObject) val, validator);
          } else if (val instanceof JSONArray) {
            RuleParser.getRule((JSONArray) val, validator);
          }
        } catch (RuleParserException ex) {
          LOGGER.severe(ex.getMessage());
          throw new SDPAPIException(4001, field.getName());
        }
      }
    }
  }

  /**
   * Builds an EntityRuleValidator for the entity referred to by the bean, taken from the handler.
   * Any other handler type yields null.
   */
  public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
      APIHandler handler = entityForRule.getHandlerInstance();
      if (handler instanceof PreDefaultEntityHandler) {
        return new EntityRuleValidator(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean);
      } else if (handler instanceof SettingsDefaultHandler) {
        return new EntityRuleValidator(((SettingsDefaultHandler) handler).getRefferedEntity(currentBean), currentBean);
      }
      return null;
  }

  /**
   * Does nothing when no request is set in the context.
   */
  protected void doCustomFieldValidation(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
    APIRequest apiRequest = APIContext.getAPIRequest();
    if (apiRequest != null) {
      fetchAndValidateDynamicFields(field, apiRequest, diff, currentBean);
    }
  }

  /**
   * Rejects input keys that are not defined dynamic fields of the holder. For example, holder
   * "udf_fields" with input keys a and z, where only a is defined, fails with 4011 listing
   * "udf_fields.z". Each defined dynamic field then goes through validateField. SDPAPIException
   * passes through unchanged so its specific code survives, while any other exception becomes 4012
   * with the holder name.
   */
  private void fetchAndValidateDynamicFields(Field field, APIRequest apiRequest, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
    try {
      if ((field.isUDFFieldHolder() && apiRequest.operation == ADD) || !diff.isEmpty()) {
        Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
        JSONObject udfJSON = currentBean.optJSONObject(field);
        if (udfJSON != null) {
          Set<String> inputUDFFields = new HashSet<>(udfJSON.keySet());
          Set<String> holderFields = dynamicFields.keySet();
          inputUDFFields.removeAll(holderFields);
          if (inputUDFFields.size() > 0) {
            List<String> invalidFields = inputUDFFields.stream().map(f -> field.getName() + "." + f).collect(Collectors.toList());
            throw new SDPAPIException(4011, invalidFields);
          }
          for (Map.Entry<String, Field> fieldEntry : dynamicFields.entrySet()) {
            DynamicField dynamicField = (DynamicField) fieldEntry.getValue();
            validateField(dynamicField, diff, apiRequest, currentBean);
          }
        }
      }
    } catch (SDPAPIException sdpex) {
      throw sdpex;
    } catch (Exception e) {
      throw new SDPAPIException(4012, field.getName());
    }
  }

  protected void doFieldConstraintsCheck(Field field, Object value) throws SDPAPIException {
    EntityBeanUtil.doFieldConstraintsCheck(field, value);
  }

  protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
    String fieldName = field.getName();
    // Non-nullable fields are always checked on ADD, but on UPDATE only when the bean contains
    // them, so a partial update that omits a field passes.
    boolean canCheckNullable = !field.isNullable() && ((oper.equals(UPDATE) && currentBean.has(field)) || oper.equals(ADD));
    if (canCheckNullable) {
      if (!EntityBeanUtil.doNullableCheck(field, currentBean)) {
        throw new SDPAPIException(4012, fieldName);
      }
    }
    return true;
  }

  /**
   * Applies only to ADD requests that are not imports; a failure is reported as 4010.
   */
  protected boolean doInternalFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
    if (oper.equals(ADD)) {
      if (!isImport) {
        if (!EntityBeanUtil.doInternalFieldCheck(field, currentBean)) {
          throw new SDPAPIException(4010, field.getName());
        }
      }
    }
    return true;
  }

  protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
    APIRequest apiRequest = APIContext.getAPIRequest();
    // Reads the import flag from the request in APIContext.
    return doInternalFieldCheck(field, oper, apiRequest.requestPolicy.isImport, currentBean);
  }

  /**
   * Applies only to ADD requests that are not imports; a failure is reported as 4014.
   */
  protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
    if (oper.equals(ADD)) {
      if (!isImport) {
        if (!EntityBeanUtil.doReadOnlyCheck(field, currentBean)) {
          throw new SDPAPIException(4014, field.getName());
        }
      }
    }
    return true;
  }

  protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
    // Always treats the request as not an import; validateField calls the four-argument form with
    // the request's own flag instead.
    return doReadOnlyFieldCheck(field, oper, false, currentBean);
  }

  protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
    // EntityBeanUtil receives the diff, and a clash is reported as 4008 with the field name.
    if (!EntityBeanUtil.doIndividualUniqueCheck(entity, field, currentBean, diff)) {
      throw new SDPAPIException(4008, field.getName());
    }
    return true;
  }

  protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff);
  }

  /**
   * Applies only to UPDATE requests that are not imports; a failure is reported as 4009.
   */
  protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception {
    if (oper.equals(UPDATE)) {
      if (!isImport) {
        if (!EntityBeanUtil.doNonEditableCheck(field, currentBean, diff)) {
          throw new SDPAPIException(4009, field.getName());
        }
      }
    }
    return true;
  }

  protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    APIRequest apiRequest = APIContext.getAPIRequest();
    return doNonEditableCheck(field, oper, diff, apiRequest.requestPolicy.isImport, currentBean);
  }

  /**
   * Runs after validate, so doCriteriaFieldValidation sees criteria strings before they are parsed
   * into objects. The diff is not used.
   */
  public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception{
    if (ExperimentalFeature.DO_CRITERIA_MODIFICATION.isEnabledForEntity(entity)) {
      doCriteriaModification(currentBean);
    }
  }
}
