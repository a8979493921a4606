/*
 * Validates and prepares API entity beans, which are JSONObjects keyed by field, before they are
 * saved. Most check* methods take a field list from EntityFields, or the keys present in the bean,
 * and call a matching do*Check for each field; the first false becomes an SDPAPIException that
 * carries an error code and usually the field name. Calling a do* method directly gives the plain
 * boolean instead. The uniqueness checks build persistence criteria and query through
 * DataAccessUtil, and they read the current request's operation and navigation info from
 * APIContext. Other helpers resolve reference IDs, fill placeholder defaults and parent links into
 * the bean, read old values from a FieldDiff map or an old bean, and deep-copy beans through their
 * map form.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; its one static field is the logger.
 */
public class EntityBeanUtil{

	private static final Logger LOGGER = Logger.getLogger(EntityBeanUtil.class.getName());

	/**
	 * Builds a bean that carries only an ID and is flagged as partial and not filled, so it stands
	 * for a reference by ID rather than a loaded record.
	 */
	public static EntityBeanObject getTempObject(Entity entity,Long id) throws Exception {
		EntityBeanObject toRet = entity.getNewBeanObject();
		toRet.setPartialObject(true);
		toRet.setNotFilled(true);
		toRet.setId(id);
		return toRet;
	}

	public static EntityBeanObject getTempObject(String entity,Long id) throws Exception {
		return getTempObject(Entity.getByName(entity),id);
	}

	/**
	 * Checks every field that EntityFields reports as not nullable. The first failure throws 4012,
	 * so this method returns true or throws and never returns false.
	 */
	public static boolean checkNullableFields(Entity entity,EntityBeanObject inputJSON) throws SDPAPIException{
		List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);

		for(Field field: nonNullableFields){
			if(!doNullableCheck(field ,inputJSON)){
				throw new SDPAPIException(4012,field.getName());
			}
		}
		return true;
	}

	/**
	 * Returns false for a non-nullable field in three cases: its field type reports null, it is a
	 * collection with an empty array, or it is a date or datetime whose object has a "value" of 0
	 * or no "value" at all. Nullable fields always pass. For example, a required datetime sent as
	 * {"value":0} fails, and {"value":1} passes.
	 */
	public static boolean doNullableCheck(Field field ,EntityBeanObject inputJSON){
		if(!field.isNullable()){
			if(field.getFieldType().isNull(field, inputJSON)){
				return false;
			} else if(field.isCollection()) { // check collection size
				return (inputJSON.optJSONArray(field).length() == 0 ? false : true);
			} else if("date".equals(field.getType()) || "datetime".equals(field.getType())) {
					return (inputJSON.optJSONObject(field).optLong("value") == 0 ? false : true);
			}
		}
		return true;
	}


	/**
	 * Walks only the keys present in the bean, not a field list, so only submitted keys are
	 * checked. The first rejected key throws 4010.
	 */
	public static boolean checkInternalFields(Entity entity,EntityBeanObject inputJSON) throws SDPAPIException {
		JSONObject fields = inputJSON;
		Iterator keys = fields.keys();

		while(keys.hasNext()){
			String fieldName = (String)keys.next();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if(!doInternalFieldCheck(field ,inputJSON)){
				throw new SDPAPIException(4010,field.getName());
			}
		}
		return true;
	}

	/**
	 * Rejects a field that is internal or not permitted for edition, but only when the bean holds
	 * it and marks it as user-given. A value put into the bean without the user-given mark passes.
	 */
	public static boolean doInternalFieldCheck(Field field ,EntityBeanObject inputJSON){

		if(!(!field.isInternal() && field.isPermittedForEdition () ) && inputJSON.has(field) && inputJSON.isUserGivenField(field.getName())){
			return false;
		}
		return true;
	}


	/**
	 * Uses the same key walk as checkInternalFields, but error 4014 carries the raw key instead of
	 * field.getName().
	 */
	public static boolean checkReadOnlyFields(Entity entity, EntityBeanObject inputJSON) throws SDPAPIException {
		JSONObject fields = inputJSON;
		Iterator keys = fields.keys();
		while(keys.hasNext()){
			String fieldName = (String)keys.next();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if(!doReadOnlyCheck(field ,inputJSON)){
				throw new SDPAPIException(4014,fieldName);
			}
		}
		return true;
	}

	/**
	 * A read-only field fails only when it is present and user-given, so read-only values filled
	 * in by code pass.
	 */
	public static boolean doReadOnlyCheck(Field field ,EntityBeanObject inputJSON){
		String fieldName = field.getName ();
		if(inputJSON.has(field) && inputJSON.isUserGivenField (fieldName) && field.isReadOnly() ){
			return false;
		}
		return true;
	}

	/**
	 * With no diff, a reference field is never matched against its stored value, so every given
	 * value is looked up in the database.
	 */
	public static boolean checkUniqueFields(Entity entity, EntityBeanObject inputJSON) throws Exception {
		return checkUniqueFields (entity,inputJSON,null);
	}

	/**
	 * The combined-field query runs only after all individual unique fields pass. Failures usually
	 * throw, so the && mainly fixes the order of the queries.
	 */
	public static boolean checkUniqueFields(Entity entity, EntityBeanObject inputJSON,Map<String,FieldDiff> diff) throws Exception {
		return checkIndividualUniqueFields (entity,inputJSON,diff) && checkCombinedUniqueFields (entity,inputJSON,diff);
	}

	public static boolean checkIndividualUniqueFields(Entity entity, EntityBeanObject inputJSON) throws Exception {
		return checkIndividualUniqueFields (entity,inputJSON,null);
	}

	/**
	 * Throws 4001 for the first unique field whose value is already taken. The bean's ID lets an
	 * update exclude the record itself.
	 */
	public static boolean checkIndividualUniqueFields(Entity entity, EntityBeanObject inputJSON,Map<String,FieldDiff> diff) throws Exception {
		List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
		for(Field field: uniqueFields){
			if(!doIndividualUniqueCheck(entity, inputJSON.getId(),field ,inputJSON,diff)){
				throw new SDPAPIException(4001,field.getName());
			}
		}
		return true;
	}

	/**
	 * Returns true when the value is free and false when a row in scope already has it. For a
	 * reference field the compared value is the referenced bean's ID; other fields are converted
	 * by FieldTypes.valueOf. A null or JSONObject.NULL value always passes without a query.
	 */
	public static boolean doIndividualUniqueCheck(Entity entity,Long entityID,Field field ,EntityBeanObject inputJSON,Map<String,FieldDiff> diff) throws DataAccessException, Exception{


		Entity referencedEntity = field.getRefEntity();
		NavigationInfo navigationInfo = APIContext.getAPIRequest().navigationInfo;

		Criteria crit = null;
		Field identifierField = EntityFields.getIdentifierField(entity);


		Object fieldValue = inputJSON.opt(field);


		if(referencedEntity != null){ 

			Object currentValueForRefEntity = null;
			// With a diff, the stored ID of the reference is known, which lets an unchanged
			// reference skip the database lookup.
			if(diff != null)
				currentValueForRefEntity = getCurrentValueInDB(diff,referencedEntity,field);

			// The cast means a non-null reference value must already be an EntityBeanObject; any
			// other type throws ClassCastException.
			Long refEntityId = fieldValue != null && fieldValue != JSONObject.NULL ? ((EntityBeanObject)fieldValue).getId() : null;
			fieldValue = refEntityId;

			// Example: a stored reference ID of 5 with input 5 returns true with no query, while
			// input 6 goes on to look for other rows that hold 6.
			if(fieldValue != null && fieldValue.equals(currentValueForRefEntity)){

				return true;
			}
		}else{
			fieldValue = FieldTypes.valueOf(field, fieldValue); 

		}

		Column col = Column.getColumn(field.getTableName(), field.getColumnName());

		if(fieldValue != null && fieldValue != JSONObject.NULL) { 

			crit=new Criteria(col,fieldValue,QueryConstants.EQUAL,false);

			// On update the record's own ID is excluded, or it would match its own unchanged
			// value. On add, or when there is no ID, any matching row counts.
			if(entityID != null && APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)) {	// ID Added in Edit Only

				col = Column.getColumn(identifierField.getTableName(), identifierField.getColumnName());
				Criteria tempCrit = new Criteria(col, entityID, QueryConstants.NOT_EQUAL);
				crit = crit.and(tempCrit);
			}

			if(crit == null) {
				return true; 
			}
			SelectQuery sq = null;

			// Entities with a personality query through it. A dynamic field with a UDF holder that
			// is not a translation holder starts from the identifier table and joins its UDF
			// table, ANDing with any criteria the join added. Every other field queries its own
			// table.
			if(entity.getPersonalityName() != null) {
				sq = QueryConstructor.getForPersonality(entity.getPersonalityName(), crit);

			} else if(field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null && !field.isTranslationHolder()){
				sq = QueryConstructor.get(identifierField.getTableName(),new String[]{"*"});
				UDFValueHandler.appendTableToQuery( sq, ((DynamicField)field).getUdfHolder(),true); 

				crit=sq.getCriteria() != null ? sq.getCriteria().and(crit) : crit;
				sq.setCriteria(crit);

			} else {
				sq= QueryConstructor.get(field.getTableName(),crit);
			}

			// The cast requires the entity's handler to be a PreDefaultEntityHandler;
			// applyEntityScope then lets that handler restrict the query before it runs.
			PreDefaultEntityHandler hdlr = (PreDefaultEntityHandler)entity.getHandlerInstance();
			hdlr.applyEntityScope(sq);


			// For a request nested under a parent record, the handler's relationship criteria
			// limit the check to rows tied to that parent, merged with the criteria already on the
			// query.
			if(navigationInfo != null){


				Entity referringEntity = navigationInfo.getParentEntity();
				Long referringEntityId = navigationInfo.getParentId();
				crit = hdlr.getCriteriaForRelationship(sq,referringEntity,referringEntityId,navigationInfo.getRefField());
				sq.setCriteria(APIFrameworkUtil.mergeCriteria(sq.getCriteria(),crit));
			}

			// Any returned row means the value is already used.
			DataObject dobj = DataAccessUtil.getInstance ().get(sq);
			if(!dobj.isEmpty()){
				return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * Returns true for non-unique fields, so callers can pass any field; the record ID comes from
	 * the bean.
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Field field ,EntityBeanObject inputJSON,Map<String,FieldDiff> diff) throws DataAccessException, Exception{
		if(!field.isUnique()){
			return true;
		}
		return doIndividualUniqueCheck (entity,inputJSON.getId(),field,inputJSON,diff);
	}

	/**
	 * Passes no diff, so reference fields are queried even when their value has not changed.
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Field field ,EntityBeanObject inputJSON) throws DataAccessException, Exception{
		return doIndividualUniqueCheck(entity, inputJSON.getId(), field, inputJSON,null);
	}

	/**
	 * Uses the entity's declared combined unique set without the inactive filter. Because a match
	 * throws, this method returns false only when the 4001 path in checkCombinedUniqueFields does.
	 */
	public static boolean doCombinedUniqueCheck(Entity entity, EntityBeanObject inputJSON) throws Exception{
		if(!checkCombinedUniqueFields (entity,inputJSON,null)){
			return false;
		}
		return true;
	}


	/**
	 * Checks the entity's declared combined set with appendInactiveValueCriteria false, so
	 * inactive records also count as duplicates.
	 */
	public static boolean checkCombinedUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String,FieldDiff> diff) throws Exception {
		return checkCombinedUniqueFields (entity, inputJSON, diff, entity.getCombinedUniqueFields(), false);
	}

	/**
	 * Checks whether the combined values of the given unique fields are already present in DB
	 */
	public static boolean checkCombinedUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String,FieldDiff> diff, List<Field> uniqueFields, boolean appendInactiveValueCriteria) throws Exception {

		// ANDs one condition per field the user may edit into a single criteria and queries once.
		// A match throws the entity's "unique" error code with the names of the compared fields. A
		// null field list returns true with no query, and skipped fields are left out of the name
		// list.
		Long entityId = inputJSON.getId();
		List<String> tables = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		EntityTransformer transformer = entity.getTransformer();

		if(uniqueFields!=null)
		{
			Criteria crit = null;
			Field idField = EntityFields.getIdentifierField(entity);
			// A relationship has no identifier field; its rows are in the table of its references.
			String baseTable = idField != null ? idField.getTableName() : uniqueFields.get(0).getTableName();
			// tables collects the distinct tables involved; later it decides between a plain
			// single-table get and the entity's list-view query.
			tables.add( baseTable);

			SelectQuery sq = null;
			for(Field field : uniqueFields)
			{
				if(!field.isPermittedForEdition()) {
					continue;
				}

				fields.add(field.getName());
				if(!tables.contains(field.getTableName())) {
					tables.add(field.getTableName());
				}
				Entity referencedEntity = field.getRefEntity();
				Criteria tmpCrit=null;
				if(referencedEntity != null){

					Long refEntityId = null;
					Object currentValueForRefEntity = null;
					if(diff != null) {
						currentValueForRefEntity = getCurrentValueInDB(diff,referencedEntity,field);
					}
					// A reference that arrives with an "id" uses it directly. Otherwise the ID is
					// resolved by APIFrameworkUtil.checkAllowedValueAndGetId, which is given the
					// stored reference ID from the diff when one exists.
					try {
						JSONObject refEntityJSON = inputJSON.optJSONObject(field);
						if(refEntityJSON != null && refEntityJSON.opt("id") != null) {
							refEntityId = refEntityJSON.getLong("id");
						}
						else {
							refEntityId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, entityId,refEntityJSON,currentValueForRefEntity == null ? null : Long.valueOf(currentValueForRefEntity.toString()));
						}
					} catch (Exception ex) {

						// An SDPAPIException with code 4001 raised while resolving the reference
						// ends the whole check with false and no query; every other exception
						// propagates.
						if(ex instanceof SDPAPIException && ((SDPAPIException) ex).getErrorCode() == 4001) {

							return false;
						}
						throw ex;
					}

					Column col = Column.getColumn(field.getTableName(), field.getColumnName());
					tmpCrit=new Criteria(col,refEntityId,QueryConstants.EQUAL,false);
				}else{


					Object fieldValue;
					String fieldType = field.getType();

					// Typed fields are compared in the form the transformer stores. Untyped fields
					// are cast to String, so a non-string value there throws ClassCastException.
					if(fieldType != null) {
						fieldValue = transformer.getValueToStore(field, inputJSON.opt(field));
					}
					else {
						fieldValue = (String)inputJSON.opt(field);
					}

					Column col = Column.getColumn(field.getTableName(), field.getColumnName());
					tmpCrit=new Criteria(col,fieldValue,QueryConstants.EQUAL,false);
				}

				// The first dynamic field creates the query on the identifier table, selecting all
				// its columns; each later dynamic field only adds its UDF table to it.
				if(field.isDynamicField()){ // UDF tables are appended to the query
					if(sq==null){
						sq = new SelectQueryImpl(Table.getTable(idField.getTableName()));
						sq.addSelectColumn(Column.getColumn(idField.getTableName(), "*")); 
					}

					UDFValueHandler.appendTableToQuery(sq,((DynamicField)field).getUdfHolder(),true); 
				}

				// The first condition starts the chain and later ones are ANDed. For example,
				// fields name and site give name = x AND site = 7.
				if(crit==null){
					crit =tmpCrit;
					continue;
				}
				crit = crit.and(tmpCrit);
			}

			// Excludes the record being edited, so saving it unchanged does not count as a
			// duplicate of itself.
			if(entityId != null) {
				Column col = Column.getColumn(idField.getTableName(), idField.getColumnName());
				crit = crit.and(new Criteria(col, entityId, QueryConstants.NOT_EQUAL));
			}
			if (appendInactiveValueCriteria) {
				// Only compare against records that are not marked inactive
				Field deleted = APIFrameworkUtil.getInactiveField(entity);
				if (deleted != null) {
					// getDeletedFieldColumnValue yields a boolean, and the column must equal its
					// negation.
					crit = crit.and(new Criteria(
							Column.getColumn(deleted.getTableName(), deleted.getColumnName()),
							!APIFrameworkUtil.getDeletedFieldColumnValue(deleted),
							QueryConstants.EQUAL));
				}
			}
			DataObject dobj ;

			// The personality path takes precedence and uses only crit, ignoring sq and tables.
			// Next comes the UDF-joined query, then a single-table get when every field sits in
			// the base table, and otherwise the list-view query across all of the entity's tables.
			if(entity.getPersonalityName() != null) {
				dobj = DataAccessUtil.getInstance ().getForPersonality(entity.getPersonalityName(), crit);
			}
			else if(sq != null){ 
				sq.setCriteria(crit);
				dobj = DataAccessUtil.getInstance ().get(sq);
			}
			else if(tables.size() == 1) {
				dobj = DataAccessUtil.getInstance ().get(baseTable, crit);
			}
			else {


				sq = SDPMetaDataUtil.getSelectQueryWithSelectColumns(entity, entity.getAllTablesForListView(), crit);
				dobj = DataAccessUtil.getInstance ().get(sq);
			}

			// A match throws rather than returning false.
			if(!dobj.isEmpty()){

				throw new SDPAPIException(entity.getErrorCode("unique").intValue(),fields); 
			}
		}
		return true;
	}

	/**
	 * Applies only when a diff exists, as on update; with a null diff every field passes.
	 */
	public static boolean checkNonEditableFields(Entity entity, EntityBeanObject inputJSON,Map<String,FieldDiff> diff, EntityOperation op) throws Exception {
		if(diff == null){
			return true;
		}
		List<Field> nonEditableFields = EntityFields.getNonEditableFields(entity);


		for(Field field: nonEditableFields){
			if(!doNonEditableCheck(field, inputJSON,diff)){
				throw new SDPAPIException(4009,field.getName());
			}
		}
		return true;
	}

	/**
	 * A non-editable field fails only when the user sent it and the field has an entry in the
	 * diff. For example, resending a value that produced no diff entry passes.
	 */
	public static boolean doNonEditableCheck(Field field, EntityBeanObject inputJSON,Map<String,FieldDiff> diff) throws Exception{
		if(diff == null){
			return true;
		}
		String fieldName = field.getName();
		boolean nonEditable = !field.isEditable();
		boolean valueChanged = inputJSON.isUserGivenField(fieldName) && diff.containsKey(fieldName);

		if(nonEditable && valueChanged){
			return false;
		}
		return true;
	}

	/**
	 * Evaluates each field's rules for the operation and throws that field's own validation error
	 * code on the first failure. Absent or null values are skipped, which leaves them to the
	 * nullable check. One EntityDOHolder wraps the input for every rule.
	 */
	public static boolean evaluateValidationRules(Entity entity, EntityBeanObject inputJSON,Map<String,FieldDiff> diff, EntityOperation op) throws Exception {
		List<Field> fieldsToValidate = EntityFields.getFieldsToValidate(entity);

		if(fieldsToValidate != null){
			EntityDOHolder holder = new EntityDOHolder(entity,null,inputJSON);
			for(Field field : fieldsToValidate){
				String fieldName = field.getName();

				if(!inputJSON.has(field) || inputJSON.isNull(field)){

					continue;
				}
				Map<String,List<com.calvodex.sdpod.v3api.rule.Rule>> rules = field.getRules();
				if(rules != null){
					if(!evaluateForEvent(rules, diff, field, holder, op)){

						throw new SDPAPIException(field.getValidationRuleErrorCode(),fieldName);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Entity-wide rules are evaluated with no field and no diff, so an update uses the "edit" key
	 * and never "edit_with_diff". A failure throws 4001 without a field name.
	 */
	public static boolean evaluateValidationRulesForEntity(Entity entity, EntityBeanObject inputJSON,EntityOperation op) throws Exception {
		Map<String,List<com.calvodex.sdpod.v3api.rule.Rule>> rules = entity.getValidationRules();
		EntityDOHolder holder = new EntityDOHolder(entity,null,inputJSON);

		if(rules != null){
			if(!evaluateForEvent(rules, null, null, holder, op)){
				throw new SDPAPIException(4001); 
			}
		}
		return true;
	}

	/**
	 * Chooses the key "add" or "edit", or "edit_with_diff" when the field has a diff entry; the
	 * key stays null for other operations. If the chosen key maps to no list, "default" is used.
	 * For example, an update with a diff but no "edit_with_diff" list falls to "default", not to
	 * "edit".
	 */
	private static boolean evaluateForEvent(Map<String,List<com.calvodex.sdpod.v3api.rule.Rule>> ruleMap,Map<String,FieldDiff> diff,Field field, EntityDOHolder holder, EntityOperation op){

		String key = null;
		if(op.equals(EntityOperation.ADD)){
			key = "add";
		}else if(op.equals(EntityOperation.UPDATE)){
			key = "edit";
			if(field != null && diff != null && diff.containsKey(field.getName())){
				key = "edit_with_diff";
			}
		}

		List<Rule> rules = ruleMap.get(key);
		if(rules == null){
			rules = ruleMap.get("default");
		}
		boolean valid = true;
		if(rules != null){
			// Results are ANDed, so after the first failure && stops later rules from being
			// evaluated. A missing list counts as valid.
			for(Rule rule : rules){
				valid = valid && rule.eval(holder);
			}
		}

		return valid;
	}

	/**
	 * When a request is nested under a parent record, links the bean to that parent if its
	 * relation field lacks the parent's ID. The relation field comes from the navigation's ref
	 * field, or else from the entity's relationship to the parent entity. Nothing changes without
	 * a parent entity, a relation field or a parent ID, and an ID the user already gave is kept.
	 */
	public static void fillRefEntityDataFromNavigationInfo(Entity entity,EntityBeanObject inputJSON,NavigationInfo info) throws Exception{


		if(info == null) {
			return;
		}

		Entity parentEntity = info.getParentEntity();
		Field refField = info.getRefField();

		if(parentEntity == null) {
			return;
		}
		Long parentID = info.getParentId();
		Field relField = null;
		if(refField != null) {
			relField = refField.getRelationalField();
		}
		if(relField == null) {
			relField = EntityFields.getRelationshipField(entity, parentEntity);
		}

		if(relField != null) {
			Field refIDField = relField.getRefEntity().getIdentifierField(); 
			if(parentID != null && (!inputJSON.has(relField) || inputJSON.isNull(relField) || !inputJSON.getJSONObject(relField).has(refIDField.getName()) || inputJSON.getJSONObject(relField).isNull(refIDField.getName()))) {
				// The parent is referenced by a temp bean holding only its ID.
				EntityBeanObject refEntityBean = getTempObject(parentEntity, parentID);
				inputJSON.put(relField,refEntityBean);
			}
		}
	}

	/**
	 * Builds a minimal body holding only "id".
	 */
	public static JSONObject constructInputJSONForID(Long id){
		JSONObject toRet = new JSONObject();
		toRet.put("id", id); 
		return toRet;
	}


	/**
	 * The shorter overloads default op to null, the old bean to null and isImport to false.
	 */
	public static void fillPlaceHolderValues(EntityBeanObject inputJSON) throws Exception {
		fillPlaceHolderValues(inputJSON,null);
	}

	public static void fillPlaceHolderValues(EntityBeanObject inputJSON,EntityOperation op) throws Exception {
		fillPlaceHolderValues(inputJSON,op,null);
	}

	public static void fillPlaceHolderValues(EntityBeanObject inputJSON,EntityOperation op,EntityBeanObject oldBean) throws Exception {
		fillPlaceHolderValues(inputJSON,op,oldBean,Boolean.FALSE);
	}

	/**
	 * Each auto-fill field's default value is a placeholder string that the API interface
	 * implementation resolves. A field is filled when it has no non-null value, or on update when
	 * its placeholder starts with '$', which replaces a given value. In both cases
	 * hasValueForOperation must also agree.
	 */
	public static void fillPlaceHolderValues(EntityBeanObject inputJSON, EntityOperation op, EntityBeanObject oldBean, Boolean isImport) throws Exception {
		Entity entity = Entity.getByName(inputJSON.getEntityOrRelationName());
		List<Field> autoFillFields = EntityFields.getAutoFillFields(entity);
		for(Field field : autoFillFields) {
			String placeHolderString = field.getDefaultValue();			
			boolean hasValidValue = inputJSON.has (field) && !inputJSON.isNull(field);
			boolean isPlaceHolderUpdate = (placeHolderString.charAt(0) == '$' && EntityOperation.UPDATE.equals(op));
			
			// Fill only when no valid value is given, or when a '$' placeholder is applied on update.
			if((!hasValidValue || isPlaceHolderUpdate) && ApiInterfaceUtil.getApiInterfaceImpl().hasValueForOperation(placeHolderString,op,inputJSON.opt(field))) {
				Object replaceVal = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString, field, op); 
				inputJSON.put(field,replaceVal);
			}
		}
	}


	/**
	 * Passes no old bean, so no stored reference values are offered for comparison.
	 */
	public static void checkAndFillRefEntityIDs(EntityBeanObject inputJSON,Entity entity,EntityOperation op,NavigationInfo info) throws Exception {
		checkAndFillRefEntityIDs(inputJSON,entity,op,info,null);
	}

	/**
	 * Resolves reference fields, including reference UDFs, to IDs in place. A field is processed
	 * only when it is not standalone CRUD, has a table, and is present and non-null. It also needs
	 * no add-ref-entity mode, unless the entity is a settings entity. Collections are replaced by
	 * the array from checkAllowedValuesAndGetIDs; a single reference gets its resolved ID set on
	 * the same bean.
	 */
	public static void checkAndFillRefEntityIDs(EntityBeanObject inputJSON,Entity entity,EntityOperation op,NavigationInfo info,EntityBeanObject oldBean) throws Exception {
		// Copying into a new ArrayList keeps the addAll from changing the list EntityFields
		// returned.
		List<Field> refEntityFields = new ArrayList<Field> (EntityFields.getRefEntityFields(entity));
		refEntityFields.addAll(UDFValueHandler.getReferEntityUDFFields(entity)); 

		for(Field field : refEntityFields){

			boolean isCollection = field.isCollection();
			EntityBeanObject refEntityJSON = null;

			if(!isCollection) {
				refEntityJSON = inputJSON.getEntityBeanObject(field);
			}
			// A read-only reference is still resolved when no bean or no ID was given for it.
			if(!field.isStandaloneCRUD() && (!field.isReadOnly() || refEntityJSON == null || refEntityJSON.getId() == null) && field.getTableName() != null){

				if(field.getAddRefEntity() == null || (entity.getEntityType() == Entity.EntityType.SETTINGS)) { 

					if(inputJSON.has(field) && !inputJSON.isNull(field)){

						if(isCollection) {
							JSONArray arr = inputJSON.optJSONArray(field);
							ArrayList<Long> refEntityCurrentValues = new ArrayList<Long>();
							int len = arr.length();

							if(len > 0) {
								for(int i = 0; i < len; i++) {
									EntityBeanObject entityBeanObject = (EntityBeanObject)arr.opt(i);

									// Gathers IDs that appear both in the input and in the old
									// bean, and passes them as current values. For example, input
									// IDs [3,9] and old IDs [3,4] give [3].
									if(entityBeanObject != null && (entityBeanObject.getId() != null && oldBean!=null && oldBean.optJSONArray(field)!=null)){
										JSONArray jsonArray = oldBean.optJSONArray(field);
										for(int j=0;j<jsonArray.length();j++)
										{
											JSONObject jsonObject = jsonArray.optJSONObject(j);
											// The old ID is read as a string and parsed, so a
											// numeric or string "id" both work.
											Long id=(jsonObject!=null && jsonObject.has("id"))?Long.valueOf(jsonObject.optString("id")):null;
											if(entityBeanObject.getId().equals(id)){

												refEntityCurrentValues.add((id));
												break;
											}
										}

									}
								}
								JSONArray jsonArray = APIFrameworkUtil.checkAllowedValuesAndGetIDs(entity, field, inputJSON.getId(), arr,refEntityCurrentValues);
								inputJSON.put(field, jsonArray);
							}
						} else {

							// A single reference must have at least one key with a non-blank
							// value; {} or {"name":" "} throws 4001.
							boolean isNotBlank = false;
							Iterator<String> keys = refEntityJSON.keys();

							while(keys.hasNext()) {
								String key = keys.next();

								if(!refEntityJSON.isNull(key) && !refEntityJSON.optString(key).trim().isEmpty()) {
									isNotBlank = true;
								}
							}

							if(!isNotBlank){
								throw new SDPAPIException(4001,field.getName());
							}
							// Here the stored reference ID comes from the old bean, not from a
							// diff.
							Object currentValueInDB = getCurrentValueInDB(oldBean, entity, field);


							Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, inputJSON.getId(), refEntityJSON,currentValueInDB == null ? null : Long.valueOf(currentValueInDB.toString()));

							if(refEntityJSON != null) {
								refEntityJSON.setId(id);


								// Marks a user-sent reference bean as partial and not filled, as
								// getTempObject does. A bean that is already partial keeps its
								// flags.
								if(!refEntityJSON.isPartialObject()){
									refEntityJSON.setPartialObject(Boolean.TRUE);
									refEntityJSON.setNotFilled(Boolean.TRUE);

								}
								inputJSON.put(field,refEntityJSON);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For collection reference fields in "before" mode, items with an "id" are checked together
	 * and items without one are resolved one at a time. The field is rewritten with the checked
	 * existing items first and the new items after them, so the input order is not kept.
	 */
	public static void validateAddRefEntityBeforeFields(Entity entity,EntityBeanObject newBean,EntityBeanObject oldBean) throws Exception{
		List<Field> fields = EntityFields.getRefEntityFields(entity);

		for(Field field : fields){
			if("before".equals(field.getAddRefEntity()) && field.isCollection()){
				JSONArray inputData = newBean.optJSONArray (field);
				if(inputData == null || inputData.isEmpty()){
					continue;
				}
				// Stored IDs are taken from the old bean's array; with no old bean the list is
				// empty.
				JSONArray oldData = oldBean == null ? new JSONArray() : oldBean.getJSONArray(field);
				ArrayList<Long> currentValuesInDB = new ArrayList<Long>();
				JSONArray validatedData = new JSONArray();
				int len = oldData.length();
				for(int i=0; i<len;i++) {
					currentValuesInDB.add(Long.valueOf(oldData.getJSONObject(i).getLong("id")));
				}

				len = inputData.length();
				JSONArray existingData = new JSONArray();
				JSONArray newData = new JSONArray();
				JSONObject data;

				for(int i=0; i<len;i++) {
					data = inputData.getJSONObject(i);
					if(data.opt("id") != null){
						existingData.put(data); 
					}else{
						try {
							JSONArray ids = APIFrameworkUtil.checkAllowedValuesAndGetIDs(entity, field, newBean.getId(), new JSONArray().put(data),currentValuesInDB);
							for(int j=0; j < ids.length();j++){
								newData.put(ids.getJSONObject(j));
							}
						} catch(SDPAPIException e) {
							// A 4001 keeps the raw item among the new data instead of failing; any
							// other error propagates.
							if(e.getErrorCode() == 4001) {
								newData.put(data);
							} else {
								throw e;
							}
						}
					}
				}

				existingData = APIFrameworkUtil.checkAllowedValuesAndGetIDs(entity, field, newBean.getId(), existingData,currentValuesInDB);

				for(int i=0; i<existingData.length();i++) {
					validatedData.put(existingData.getJSONObject(i));
				}
				for(int i=0; i<newData.length();i++) {
					validatedData.put(newData.getJSONObject(i));
				}
				newBean.put(field,validatedData);
			}
		}
	}

	public static Map<String,FieldDiff> getDiff(EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
		return FieldDiff.getDiff(oldBean, newBean);
	}


	/**
	 * Gives the record's own stored ID from the diff entry of its identifier field.
	 */
	public static Object getCurrentValueInDB(Map<String,FieldDiff> diff,Entity entity) throws Exception {

		return getCurrentValueInDB(diff,entity,EntityFields.getIdentifierField(entity));
	}

	/**
	 * Returns null when the old bean is null or lacks the field or holds null there. Plain and
	 * collection fields return the raw value; a single reference returns the referenced bean's ID.
	 */
	public static Object getCurrentValueInDB(EntityBeanObject oldBean, Entity entity ,Field field) throws Exception {

		if(oldBean == null || !oldBean.has(field) || oldBean.isNull(field)) {
			return null;
		}
		if(field.getRefEntity() == null || field.isCollection()) {
			return oldBean.opt(field);
		}

		EntityBeanObject ebj = oldBean.getEntityBeanObject(field);
		return ebj != null ? ebj.getId() : null;
	}


	/**
	 * Returns null when the diff is null or has no entry for the field. For reference fields the
	 * old value is reduced to its ID, whether it is a bean or plain JSON, so it can be compared
	 * with an input ID. For example, {"id":5,"name":"x"} gives 5.
	 */
	public static Object getCurrentValueInDB(Map<String,FieldDiff> diff,Entity entity ,Field field) throws Exception {
		if(diff == null) {
			return null;
		}
		String fieldName = field.getName();

		if(diff.containsKey(fieldName)){
			FieldDiff fieldDiff = diff.get(fieldName);


			if(fieldDiff != null){
				Object toRet = fieldDiff.getOldValue();
				if(field.getRefEntity() != null ){
					if(toRet instanceof EntityBeanObject) {
						return ((EntityBeanObject)toRet).getId();
					}
					else if(toRet instanceof JSONObject ){ 
						return ((JSONObject)toRet).opt("id"); 
					}
				}
				return toRet;
			}
		}

		return null;
	}

	/**
	 * Removes the identifier field from the bean in place; a bean without it is left unchanged.
	 */
	public static void snipIdFromEbo(EntityBeanObject ebo){
		Field idField = EntityFields.getIdentifierField(Entity.getByName(ebo.getEntityOrRelationName()));
		if(ebo.has(idField)){
			ebo.remove(idField);

		}
	}

	/**
	 * Runs in order: a custom validator for the field type if one is registered (4001 when it
	 * returns false), a conversion check that skips null and encrypted values (4001), and the
	 * conversion again to get the formatted value (4004; encrypted values pass through raw).
	 * Interface-level formatting follows, and a blank formatted value ends the check before any
	 * constraint runs.
	 */
	public static void doFieldConstraintsCheck(Field field, Object value) throws SDPAPIException{

		boolean isValid = false;
		APIFieldCustomValidator fieldValidator = ApiInterfaceUtil.getFieldCustomValidatorInstance(field.getType());

		if(fieldValidator != null){
			isValid = fieldValidator.validate(field, value);
			if(!isValid){

				throw new SDPAPIException(4001, field.getName());
			}

		}

		try{
			if(value != null && !field.isEncrypted()){
				field.getFieldType().valueOf(field,value);
			}
		}catch(Exception ex){

			throw new SDPAPIException(4001,field.getName());
		}

		Object formattedValue = null;

		try{
			// This second conversion also runs for a null value, so a failure there throws 4004
			// rather than 4001.
			formattedValue = field.isEncrypted() ? value : field.getFieldType().valueOf(field,value);
		}catch(Exception ex){

			throw new SDPAPIException(4004);
		}

		formattedValue = ApiInterfaceUtil.getApiInterfaceImpl().getFormattedValueForValidation(field,value,formattedValue);

		if(formattedValue == null || formattedValue == JSONObject.NULL || formattedValue.toString().trim().equals("")) {
			return;
		}

		doFieldConstraintsCheck(field.getConstraints(), value, formattedValue, field);
	}

	public static void doFieldConstraintsCheck(Map<String, Constraint> constraints, Object value, Object formattedValue, Field field ) throws SDPAPIException {
		doFieldConstraintsCheck(constraints, value, formattedValue, field, false);
	}

	/**
	 * Runs every constraint whose value is non-null, passing both the raw and the formatted value.
	 * Each Constraint object has its atomic flag set to bulkValued before it validates, and the
	 * flag stays set afterwards.
	 */
	public static void doFieldConstraintsCheck(Map<String, Constraint> constraints, Object value, Object formattedValue, Field field, boolean bulkValued ) throws SDPAPIException {

		if(formattedValue == null || formattedValue == JSONObject.NULL || formattedValue.toString().trim().equals("")) {
			return;
		}

		if(constraints != null) {

			Iterator<Map.Entry<String, Constraint>> constraintsIterator = constraints.entrySet().iterator();
			while(constraintsIterator.hasNext()) {
				Map.Entry<String, Constraint> fieldEntry = constraintsIterator.next();
				Constraint constraint = fieldEntry.getValue();

				if(constraint.getValue() != null && constraint.getValue()!= JSONObject.NULL){
					Constraint.FieldConstraint fieldConstraint = constraint.getFieldConstraint();
					constraint.setAtomic( bulkValued );
					fieldConstraint.validate(field, constraint, value, formattedValue);
				}
			}
		}
	}



	/**
	 * Collects the entity IDs of messages in apiRequest.er whose final status is SUCCESS; with no
	 * messages the list is empty.
	 */
	public static List<Long> getSuccessIdsFromResponse(APIRequest apiRequest) {

		List<Long> successfullyExecutedIdsList = new ArrayList<Long>(1);

		List<EntityMessages> messages = apiRequest.er.getMessages();

		if( messages != null) {

			for(EntityMessages em : messages) {

				if(em.getFinalStatus().equals(MessageType.SUCCESS)){

					successfullyExecutedIdsList.add(em.getEntityId());
				}
			}
		}
		return successfullyExecutedIdsList;
	}

	/**
	 * Creates a copy of the EBO as a bean of the given entity.
	 * Nested values are rebuilt, so writes to the copy do not reflect in the original.
	 */
	public static EntityBeanObject clone(EntityBeanObject entityBeanObject, String entityOrRelationName) throws Exception {

		// Copies through toMap and rebuilds each value against the target entity's fields. Nested
		// maps of reference fields become new beans of the referenced entity, and other maps
		// become plain JSONObjects.
		Map<String, Object> objMap   = entityBeanObject.toMap();
		Entity              entity   = Entity.getByName(entityOrRelationName);
		return (EntityBeanObject) mapToObject(objMap, entity, entity.getNewBeanObject());
	}

	/**
	 * Populates the given object with the values of the map.
	 */
	private static Object mapToObject( Map<String, Object> fieldMap, Entity entity, Object valueObject) throws Exception {

		// A null map leaves the target unchanged, and a null key throws. Values put straight into
		// a bean are wrapped with fromBean true; values put into a plain JSONObject use false.
		if (fieldMap != null) {
			Iterator itr = fieldMap.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Object> e =  (Map.Entry) itr.next();
				if (e.getKey() == null) {

					throw new NullPointerException("Null key.");
				}
				Object value = e.getValue();
				if (valueObject instanceof EntityBeanObject) {
					((EntityBeanObject) valueObject).put(String.valueOf(e.getKey()), valueWrapper(String.valueOf(e.getKey()), value,entity,true));
				}
				else {
					((JSONObject) valueObject).put(String.valueOf(e.getKey()), valueWrapper(String.valueOf(e.getKey()), value,entity,false));
				}
			}
		}
		return valueObject;
	}

	/**
	 * Converts a map value into its JSON / bean form.
	 */
	private static Object valueWrapper(String fieldName,Object value,Entity entity,Boolean fromBean) {
		// null becomes JSONObject.NULL. Arrays and collections become JSONArrays, and maps
		// recurse. A number put straight into a bean becomes a string; elsewhere it stays a
		// number. For example, 42 becomes "42" in a bean and stays 42 inside a list. Any exception
		// is logged at INFO and gives null.
		try {

			if (value == null) {
				return JSONObject.NULL;
			}
			else if ((value instanceof Collection) || value.getClass().isArray()) {

				Collection<Object> collectionValue = null;

				if(value.getClass().isArray()){
					List<Object> list = Arrays.asList((Object[])value);
					collectionValue = list;
				}
				else{

					collectionValue = (Collection)value;
				}

				return getJSONArrayFromCollection(fieldName,collectionValue,entity);
			}
			else if ((value instanceof Map<?, ?>)) {
				Field field = EntityFields.getFieldByName(entity, fieldName);
				Boolean isBean =  (field != null && field.getRefEntity() != null);
				Map<String,Object> valueMap = (Map) value;
				if (isBean) {
					// From here on, nested keys are looked up in the referenced entity; a plain
					// map keeps the parent entity.
					entity =field.getRefEntity();
					return mapToObject(valueMap,entity, entity.getNewBeanObject());
				}
				else {
					return mapToObject(valueMap,entity, new  JSONObject());
				}
			}
			else if (value instanceof Number && fromBean ) {
				value = value.toString();
			}
			return value;
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in valueWrapper() method, cause of :", e.getMessage());
			return null;
		}
	}

	/**
	 * converts collection to JSON array
	 */
	private static JSONArray getJSONArrayFromCollection( String fieldName,Collection<?> collection,Entity entity) {

		// Elements are wrapped with fromBean false, so numbers inside arrays stay numeric. A null
		// collection gives an empty array.
		ArrayList<Object> myArrayList = new ArrayList<Object>();
		if(collection != null) {
			myArrayList = new ArrayList<Object>(collection.size());
			Iterator iterator = collection.iterator();


			while (iterator.hasNext()) {
				Object o = iterator.next();
				myArrayList.add(valueWrapper(fieldName,o,entity,false));
			}
		}
		return new JSONArray(myArrayList);
	}

}
