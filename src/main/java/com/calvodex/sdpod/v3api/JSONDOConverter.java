/*
 * Converts API input beans into persistence DataObjects, and query results or DataObjects back
 * into beans. convertToDO builds a fresh DataObject for an add, and updateDOForEdit patches a
 * loaded one for an edit. Both walk the entity's fields plus the UDF and translation fields, write
 * one column per field into parent or linked child rows, queue related records as sub-requests on
 * the APIRequest, and evaluate formula fields last. convertToJSON, converToJSONArray and
 * converToMetricsJSONArray go the other way, using the entity's transformer. FieldInfo parses each
 * result column alias so fillData knows where a value goes.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.formula.util.FormulaUtil;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DateUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.utils.QueryOptimizationUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.EntityOperation.ADD;
import static com.calvodex.sdpod.v3api.EntityOperation.DELETE;
import static com.calvodex.sdpod.v3api.EntityOperation.GET;
import static com.calvodex.sdpod.v3api.EntityOperation.UPDATE;

/**
 * All members are static; the only field is the logger, so conversions keep their state in the
 * arguments they pass along.
 */
public class JSONDOConverter {

	private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());

	/**
	 * Builds the DataObject for an add from the request's current bean, which must be non-null.
	 * Each stored field becomes a column in the parent row or in a child row linked to it.
	 * Relation-entity fields and add-ref fields do not become rows here; they are queued as
	 * sub-requests on apiRequest. Formula fields are evaluated after every other field, and a
	 * parent from navigation info is notified with the new id.
	 */
	public static DataObject convertToDO(APIRequest apiRequest) throws Exception {
		Entity entity = apiRequest.entity;
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		EntityTransformer transformer = entity.getTransformer();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		String personalityName = entity.getPersonalityName();

		DataObject dobj = null;
		// Copied so the translation and UDF fields appended below go into this list and not into
		// the one EntityFields returns.
		List<Field> entityFields = new ArrayList<>(EntityFields.getFields(entity));
		List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
		List<Field> translationHolderFields = EntityFields.getTranslationHolderFields(entity);

		// Translation fields are appended before UDF fields, so they are converted in that order
		// after the entity's own fields.
		for (Field holder : translationHolderFields) {
			Map<String, Field> dfs = APIFrameworkUtil.getTranslationFields(holder);
			entityFields.addAll(dfs.values());
		}
		for (Field holder : udfHolders) {
			Map<String, Field> dfs = UDFValueHandler.getDynamicFields(holder);
			entityFields.addAll(dfs.values());
		}
		Iterator<Field> iter = entityFields.iterator();
		// The identifier's table is the parent table; child rows take their referring column from
		// the identifier value in the parent row.
		Field identifierField = EntityFields.getIdentifierField(entity);
		String parentTable = identifierField.getTableName();
		Row idRow = null;
		List<Field> evalFields = new ArrayList<Field>();
		// A personality entity gets a DataObject already shaped by SDPersonalityUtil, and its
		// parent row is that object's first row. Otherwise an empty DataObject gets the handler's
		// prerequisite rows first.
		if (personalityName != null) {
			dobj = SDPersonalityUtil.getNewDOForPersonality(personalityName);
			idRow = dobj.getFirstRow(parentTable);
		} else {
			dobj = DataAccessUtil.getInstance().constructDataObject();
			addPreRows(dobj, parentTable, entity);
			// addPreRows may already have added the parent table, and then that row is reused so
			// the object never holds two parent rows.
			if (!dobj.containsTable(parentTable)) {
				idRow = new Row(parentTable);
				PersistenceUtil.addChildRowIntoDO(dobj, idRow);
			} else {
				idRow = dobj.getRow(parentTable);
			}
		}
		while (iter.hasNext()) {
			Field field = iter.next();
			Entity refEntity = field.getRefEntity();
			// A plain identifier field is never written from the input here; only identifiers that
			// refer to another entity go on.
			if (field.isIdentifier() && refEntity == null) {
				continue;
			}
			String tableName = field.getTableName();
			String colName = field.getColumnName();
			
			// A field with no table has no column in this DataObject. The only work for it is to
			// queue the records of a relation entity as a sub-request, and only for a
			// non-standalone collection or an add-ref field of mode "after". An empty array queues
			// nothing.
			if(field.getTableName() == null) {
				if (refEntity != null && refEntity.isRelationEntity()) {
					if ((field.isCollection() && !field.isStandaloneCRUD()) || ((field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")))) {
						if (inputJSON.has(field)) {
							JSONArray refEntityArray = inputJSON.getJSONArray(field);
							if (refEntityArray.length() > 0) {
								InputData refEntityData = new InputData(refEntityArray, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
								apiRequest.addSubRequest(field, refEntityData, false);
							}
						}
					}
				}
				continue;
			}
			Object inputValue = null;
			// A JSON null is treated like an absent key, so inputValue stays null in both cases.
			if (inputJSON.has(field) && !inputJSON.isNull(field)) {
				// HTML kept as an attachment stores the value from getInputValueForHtmlField. Any
				// failure there stores an empty string, so the add goes on instead of failing.
				if (field.isHtml() && field.saveAsAttachment()) {
					try {
						inputValue = getInputValueForHtmlField(field, (String) inputJSON.opt(field));
					} catch (Exception ex) {
						inputValue = "";
					}
				} else {
					inputValue = inputJSON.opt(field);
				}
			}
			Object valueToSet = inputValue;
			// Add-ref "after" fields are handed to handleAddRefEntityAfter and no column is
			// written in this branch. The refer-entity hook at the end of the loop still runs when
			// the input value is non-null.
			if (refEntity != null && field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")) {
				handleAddRefEntityAfter(dobj, apiRequest, inputJSON, inputValue, field, null);
			} else if (field.isCollection() && !field.isStandaloneCRUD()) {
				// A non-standalone collection writes one row per array element. For a dynamic
				// field, a row whose column is still null is filled before a new row is made, so
				// dynamic fields sharing a table share rows. For example, A=[1,2] makes rows
				// r1(A=1) and r2(A=2), and then B=[3] finds r1 with B null and sets B=3 there.
				if (valueToSet != null) {
					JSONArray arr = (JSONArray) valueToSet;
					int len = arr.length();

					for (int i = 0; i < len; i++) {
						// valueToSet is overwritten per element, so after the loop it holds the
						// last element's stored value, which is what the refer-entity check at the
						// end of this iteration tests.
						valueToSet = arr.get(i);
						if (refEntity != null) {
							Object refObj = arr.opt(i);
							// A null element stores a null column. Otherwise the referenced bean
							// is replaced by its id.
							if (refObj != null && refObj != JSONObject.NULL) {
								Long refEntityId = ((EntityBeanObject) refObj).getId();
								valueToSet = refEntityId;
							} else {
								valueToSet = null;
							}
							// For add-ref "before", the referenced record is saved first. Its id
							// comes from a unique-value search when searching is enabled, else
							// from the bean, and the id that handleAddRefEntityBefore returns is
							// what gets stored.
							if (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before")) {
								Long refEntityId = field.isAddRefEntitySearchRequired()
										? APIFrameworkUtil.getIDForUniqueValue(refEntity, arr.optJSONObject(i)) : null;
								EntityBeanObject refBean = (EntityBeanObject) refObj;
								if (refEntityId == null && refBean != null) {
									refEntityId = refBean.getId();
								}
								refEntityId = handleAddRefEntityBefore(refBean, field, refEntity, refEntityId, apiRequest);
								valueToSet = refEntityId;
							}
						} else if (field.getType() != null) {
							valueToSet = transformer.getValueToStore(field, valueToSet);
						}
						Row row = null;
						if (field.isDynamicField() && dobj.containsTable(tableName)) {
							row = dobj.getRow(tableName, new Criteria(Column.getColumn(tableName, colName), null, QueryConstants.EQUAL));
						}
						if (row == null) {
							addPreRows(dobj, tableName, entity);
							row = new Row(tableName);
							addChildRowIntoDO(entity, identifierField, field, dobj, dobj.getRow(identifierField.getTableName()), row);
						}
						row.set(colName, valueToSet);
						setAdditionalValue(row, field);
						dobj.updateRow(row);
					}
				}
			} else if (!field.isStandaloneCRUD()) {
				// An overridden sequence field stores the raw input read by field name, without
				// transformation. Otherwise a value is stored only on import, and the sequence
				// moves past it: an imported 41 is stored as 41 and the next sequence value
				// becomes 42. Outside import, or with no value, the field is skipped entirely,
				// including the refer-entity hook.
				if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
					Object valueInJson = transformer.getValueToStore(field, valueToSet);
					if (field.isSequenceOverrided()) {
						valueToSet = inputJSON.get(field.getName());
					} else {
						if (valueInJson == null || !apiRequest.requestPolicy.isImport) {
							continue;
						}
						// The transformed value must be a Long here, because the cast unboxes it.
						long currentValue = (long) valueInJson;
						long nextValue = currentValue + 1;

                                                APIFrameworkUtil.updateNextSequenceValue(field, nextValue);
						valueToSet = currentValue;
                                        }
				} else {
					// Formula fields write nothing in this pass. They are gathered and evaluated
					// after the loop by evaluateFormulaFields.
					if (field.isEval()) {
						evalFields.add(field);
						continue;
					} else if (refEntity != null) {
						// Only a JSONObject value is replaced by the referenced id; any other
						// non-null value is passed on unchanged.
						if (valueToSet != null && valueToSet instanceof JSONObject) {
							if (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before")) {
								Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, inputJSON.optJSONObject(field)) : null;
								EntityBeanObject refBean = (EntityBeanObject) inputJSON.opt(field);
								if (refEntityId == null && refBean != null) {
									refEntityId = refBean.getId();
								}
								refEntityId = handleAddRefEntityBefore(refBean, field, refEntity, refEntityId, apiRequest);
								valueToSet = refEntityId;
							} else {
								Long refEntityId = ((EntityBeanObject) valueToSet).getId();
								valueToSet = refEntityId;
							}
						}
					} else if (field.getType() != null) {
						valueToSet = transformer.getValueToStore(field, valueToSet);
					}
				}
				// Writes the single value into the table's existing row, or into a new row linked
				// to the parent.
				convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
			}
			// The referenced entity's handler is told of the new value, with null as the old one,
			// since this is an add.
			if (field.getRefEntity() != null && !field.isStandaloneCRUD() && valueToSet != null && valueToSet != JSONObject.NULL) {
				modifyReferEntityData(field,null,inputValue,dobj);
			}
		}
		if (!evalFields.isEmpty()) {
			evaluateFormulaFields(evalFields, entity, inputJSON, null, dobj, apiRequest, identifierField);
		}
		// When the record is created under a parent through a non-collection field, the mapping
		// rows already stored for the parent id are loaded and merged in. The parent is then
		// notified with the identifier value in the parent row.
		if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
			if (!navigationInfo.getRefField().isCollection()) {
				Field parentId = navigationInfo.getParentEntity().getIdentifierField();
				String mappingTable = navigationInfo.getRefField().getTableName();
				String parentCol = SDPMetaDataUtil.getReferringColumnName(parentId.getTableName(), mappingTable, navigationInfo.getParentEntity());
				Criteria crit = new Criteria(Column.getColumn(mappingTable, parentCol), navigationInfo.getParentId(), QueryConstants.EQUAL);
				DataObject parentMappingDO = DataAccessUtil.getInstance().get(mappingTable, crit);
				if (parentMappingDO.containsTable(mappingTable)) {
					dobj.merge(parentMappingDO);
				}

			}


			navigationInfo.notifyParent(dobj, entity, idRow.get(identifierField.getColumnName()), EntityOperation.ADD);
		}
		return dobj;
	}

	/**
	 * Writes one single-valued field. A non-collection field reuses the table's single row, while
	 * a collection always starts a new row. A new row is made only when the input has the field or
	 * there is a value to store. A row for a table other than the parent table is linked to the
	 * parent through addChildRowIntoDO, and with a personality, empty rows for that table's
	 * personality child tables are linked too.
	 */
	private static void convertToDOHelper(Entity entity, DataObject dobj, EntityBeanObject inputJSON, Object valueToSet, Field field, Field identifierField, String tableName, String colName, String personalityName) throws Exception {
		Row row = null;
		if (!field.isCollection()) {
			row = dobj.getRow(tableName);
		}
		// With no existing row, no key in the input and a null value, nothing is created.
		if (row == null && (inputJSON.has(field) || valueToSet != null)) {
			row = new Row(tableName);
			checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
			if (!tableName.equals(identifierField.getTableName())) {
				addChildRowIntoDO(entity, identifierField, field, dobj, dobj.getRow(identifierField.getTableName()), row);
				checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
				if(personalityName!=null){
					List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity,personalityName);
					List<String> childTables = SDPersonalityUtil.getChildTables(tableName,tablesInPersonality);
					for(String childTable:childTables){
						Row row1 = new Row(childTable);
						addChildRowIntoDO(entity, identifierField, field, dobj, dobj.getRow(identifierField.getTableName()), row1);


					}
				}
			}
		}
		else{
			checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
			if(row != null){
				dobj.updateRow(row);
			}
		}
		if (row != null) {
			setAdditionalValue(row, field);
		}
	}

	/**
	 * Adds an empty row for each prerequisite table the entity's PreDefaultEntityHandler names for
	 * childTableName. Blank names and tables already present are skipped. A child of EscalateToN
	 * always gets an EscalateToMediator row when there is none.
	 */
	private static void addPreRows(DataObject dobj, String childTableName, Entity entity) throws Exception {
		EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			List<String> preRequisiteTables = ((PreDefaultEntityHandler) handler).getPreRequisiteTables(childTableName);
			for (String tableName : preRequisiteTables) {
				if (tableName.trim().isEmpty() || dobj.containsTable(tableName)) {
					continue;
				}
				Row row = new Row(tableName);
				PersistenceUtil.addChildRowIntoDO(dobj, row);
			}
		}
		if ("EscalateToN".equals(childTableName) && !dobj.containsTable("EscalateToMediator")) {
			Row row = new Row("EscalateToMediator");
			PersistenceUtil.addChildRowIntoDO(dobj, row);
		}
	}
	/**
	 * The to, cc and bcc fields share one table and are told apart by the TO_CC_BCC column: field
	 * "cc" sets it to "CC". getAdditionalCriteria uses the same values when reading and deleting.
	 * The entity's handler may then set more columns on the row.
	 */
	public static void setAdditionalValue(Row row, Field field) throws SDPAPIException {
		if (!field.isDynamicField() && (field.getName().equals("to") || field.getName().equals("cc") || field.getName().equals("bcc")) && row.getColumns().contains("TO_CC_BCC")) {
			row.set("TO_CC_BCC", field.getName().toUpperCase());
		}
		APIHandler handler = field.getEntity().getHandlerInstance();
		if (handler instanceof AbstractEntityHandler) {
			((AbstractEntityHandler) handler).setAdditionalValuesInRow(row, field);
		}
	}
	/**
	 * A null is written only when the input explicitly holds the field, so a client can clear a
	 * column by sending null, while an absent field leaves the column untouched.
	 */
	private static void checkAndSetValueInRow(Row row, String colName, Object valueToSet, Field fieldName, EntityBeanObject inputJSON) throws Exception {
		if (valueToSet == null && inputJSON.has(fieldName)) {
			row.set(colName, valueToSet);
		} else if (valueToSet != null) {
			row.set(colName, valueToSet);
		}
	}

	/**
	 * Links a newly created child to its navigation parent. This happens only when the referring
	 * field is a real column and the child entity has no field pointing back to the parent,
	 * because then the mapping table needs a row with the parent id and the child id. With no
	 * referring field it throws 4007.
	 */
	public static void addMappingRowInMappingTable(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue) throws Exception {
		Entity parentEntity = navigationInfo.getParentEntity();
		Long parentEntityId = navigationInfo.getParentId();
		String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();
		Field referringField = navigationInfo.getRefField();
		if (referringField != null) {
			if (!referringField.isDummyColumn()) {
				Field relationshipField = EntityFields.getRelationshipField(entity, parentEntity);
				if (relationshipField == null) {
					Table referringTable = referringField.getTable();
					String tableName = referringTable.getTableName();
					Row row = null;
					// The mapping table keeps at most one row in this DataObject: if one exists,
					// its first row is overwritten instead of adding another.
					if (!entityDO.containsTable(tableName)) {
						row = new Row(tableName, referringTable.getTableAlias());
						setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
						row.set(referringField.getColumnName(), idValue);
						entityDO.addRow(row);
					} else {
						row = entityDO.getFirstRow(tableName);
						setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
						row.set(referringField.getColumnName(), idValue);
						entityDO.updateRow(row);
					}
				} else {
					LOGGER.info("One to many relationship - Column already present in child entity");
				}
			} else {
				LOGGER.info("no relation ship is there with child entity");
			}
		} else {
			LOGGER.log(Level.INFO, "Parent entity does not have a Collection field of type : {0}", entity);
			throw new SDPAPIException(4007);
		}
	}

	/**
	 * Fills the child row's columns that point to the parent. It uses the local columns of the
	 * first foreign key from parentTable to childTable and sets each of them to parentId. Without
	 * foreign-key metadata, the referring field's entity handler names the column. A meta id
	 * column, when defined, receives the referring field's id.
	 */
	private static void setIDValuesInRow(String parentTable, String childTable, Long parentId, Row childRow, Field referringField) throws Exception {
		List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);
		if (foreignKeys != null) {
			Iterator iter = foreignKeys.iterator();
			if (iter.hasNext()) {
				ForeignKeyDefinition fkdef = (ForeignKeyDefinition) iter.next();
				List<ForeignKeyColumnDefinition> fkcolDefList = fkdef.getForeignKeyColumns();
				iter = fkcolDefList.iterator();
				while (iter.hasNext()) {
					ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
					ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
					String localColName = localCol.getColumnName();
					childRow.set(localColName, parentId);
				}
			}
		} else {
			Entity parentEntity = referringField.getEntity();
			APIHandler handler = parentEntity.getHandlerInstance();
			String localColumName = ((PreDefaultEntityHandler) handler).getReferringColumnName(referringField);
			childRow.set(localColumName, parentId);
		}
		String metaIdColumn = referringField.getMetaIdColumn();
		if (metaIdColumn != null) {
			childRow.set(metaIdColumn, referringField.getId());
		}
	}

	/**
	 * Removes the stored values of a collection that are missing from arr. Values are compared as
	 * strings, and referenced objects by their "id". With stored rows 5 and 8 and arr [{"id":5}],
	 * the row with 8 goes. For a dynamic field the column is set to null instead, since the row
	 * may hold other dynamic columns, and only rows where the column is non-null are examined.
	 */
	public static void handleDelete(JSONArray arr, Field field, DataObject dobj) throws Exception {

		int len = arr.length();
		HashSet<String> newValues = new HashSet<String>();

		for (int i = 0; i < len; i++) {
			Object value = arr.get(i);

			if (field.getRefEntity() != null) {
				Object obj = arr.get(i);

				if (obj != JSONObject.NULL) {
					JSONObject obj1 = arr.getJSONObject(i);
					// An element without "id" counts as "null", so it keeps only rows whose column
					// is null. An id that does not parse as a number throws.
					value = obj1 != null && obj1.has("id") ? Long.valueOf(obj1.optString("id")) : null;
				} else {
					value = obj;
				}
			}

			newValues.add(String.valueOf(value));
		}

		// For to, cc and bcc, only rows of that kind are candidates, so editing "to" never removes
		// "cc" rows.
		Criteria criteria = getAdditionalCriteria(field);
		if (field.isDynamicField()) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, QueryConstants.NOT_EQUAL));
		}
		Iterator iter = dobj.getRows(field.getTableName(), criteria);

		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Object valueInDB = row.get(field.getColumnName());
			if (!newValues.contains(String.valueOf(valueInDB))) {
				if (field.isDynamicField()) {
					row.set(field.getColumnName(), null);
					dobj.updateRow(row);
				} else {
					// The row is removed through the iterator, which takes it out of this
					// DataObject.
					iter.remove();
				}
			}

		}
	}

	/**
	 * Flattens the input's keys into the names of the fields being edited. UDF, translation and
	 * group holders are replaced by their inner keys, recursively, so {"subject":…,
	 * "udf_fields":{"udf_a":1}} gives ["subject","udf_a"]. A holder sent as null is kept under its
	 * own name, and keys with no field are kept too.
	 */
	private static List<String> getFieldsEdited(Map<String, Field> fieldMap, JSONObject inputJSON) {
		List<String> keys = new ArrayList<>();
		Iterator iter = inputJSON.keys();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Field field = fieldMap.get(fieldName);
			if (field != null && (field.isUDFFieldHolder() || field.isTranslationHolder() || field.isGroupHolder()) && !inputJSON.isNull(fieldName)) {
				keys.addAll(getFieldsEdited(fieldMap, inputJSON.getJSONObject(fieldName)));
			} else {
				keys.add(fieldName);
			}
		}
		return keys;
	}

	/**
	 * Applies an edit to dobj, which holds the stored record. Only fields named in the input are
	 * visited, plus all formula fields. Single values that are unchanged from the stored column
	 * are skipped. Collections are synced by adding missing rows and removing extra ones. Relation
	 * and add-ref fields become delete, add and update sub-requests, and formulas run last using
	 * the old-versus-new diff.
	 */
	public static void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Entity entity = apiRequest.entity;
		EntityTransformer transformer = entity.getTransformer();
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		// With no current bean there is nothing to apply, and dobj is left as it is.
		if (inputJSON == null) {
			return;
		}
		Long entityId = apiRequest.inputData.getCurrentEntityID();
		Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
		List<String> udfCollectionFieldTables = new ArrayList<>();
		Field identifierField = EntityFields.getIdentifierField(entity);
		String parentTable = identifierField.getTableName();
		dobj.getFirstRow(parentTable);
		String personalityName = entity.getPersonalityName();
		List<String> fieldsEdited=getFieldsEdited(fieldMap,inputJSON);
		List<Field> entityFields = new ArrayList<>(EntityFields.getFields(entity));
		List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
		for (Field holder : udfHolders) {
			Map<String, Field> dfs = UDFValueHandler.getDynamicFields(holder);
			entityFields.addAll(dfs.values());
		}
		List<Field> translationHolders = EntityFields.getTranslationHolderFields(entity);
		for (Field holder : translationHolders) {
			Map<String, Field> translatedFields = APIFrameworkUtil.getTranslationFields(holder);
			entityFields.addAll(translatedFields.values());
		}
		Iterator<Field> iter = entityFields.iterator();
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		// The diff between the old bean kept in authInfo and the input is keyed by field name. It
		// decides add-ref handling, formula re-evaluation and the refer-entity hook.
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, inputJSON);
		List<Field> evalFields = new ArrayList<Field>();
		while (iter.hasNext()) {
			Field field = iter.next();
			if (!(fieldsEdited.contains(field.getName()) || field.isEval())) {
				continue;
			}
			Entity refEntity = field.getRefEntity();
			if (field.isIdentifier()) {
				continue;
			}
			if(field.getTableName() == null){
				if (refEntity != null && refEntity.isRelationEntity()) {
					if ((field.isCollection() && !field.isStandaloneCRUD()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) {

						if (inputJSON.has(field)) {
							JSONArray refEntityArray = inputJSON.getJSONArray(field);
							// Stored relationship records are matched to the input by their unique
							// values. Stored-only records are deleted, input-only records are
							// added and matching records are updated, and the three sub-requests
							// are queued in that order.
							HashMap<String, JSONArray> tempMap = getRelationshipArrForUpdateOperation(entity, refEntity, field, refEntityArray, entityId);
							JSONArray toDelete = tempMap.get("delete");
							JSONArray toAdd = tempMap.get("add");
							JSONArray toUpdate = tempMap.get("update");
							if (toDelete != null && toDelete.length() > 0) {
								InputData refEntityData = new InputData(toDelete, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
								apiRequest.addSubRequest(field, refEntityData, false).operation = DELETE;
							}
							if (toAdd != null && toAdd.length() > 0) {
								InputData refEntityData = new InputData(toAdd, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
								apiRequest.addSubRequest(field, refEntityData, false).operation = ADD;
							}
							if (toUpdate != null && toUpdate.length() > 0) {
								InputData refEntityData = new InputData(toUpdate, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
								apiRequest.addSubRequest(field, refEntityData, false).operation = UPDATE;
							}
						}
					}
				}
				continue;
			}
			// Read-only and internal fields are skipped only when the user sent them; values put
			// in the bean by server code are still written.
			if (field.isReadOnly() || field.isInternal()) {
				if(inputJSON.isUserGivenField(field.getName())){
					continue;
				}
			}
			String tableName = field.getTableName();
			String colName = field.getColumnName();
			Object inputValue = null;
			if (inputJSON.has(field) && !inputJSON.isNull(field)) {
				if (field.isHtml() && field.saveAsAttachment()) {
					// Unlike the add path, an exception from HTML extraction propagates out of
					// this method.
					inputValue = getInputValueForHtmlField(field, inputJSON.optString(field));
				} else {
					inputValue = inputJSON.opt(field);
				}
			}
			Object valueToSet = inputValue;
			// getAddRefEntity may return null, so the comparison is written from the literal's
			// side.
			boolean isAddRefEntityBefore = "before".equals(field.getAddRefEntity());
			boolean singleChildUpdate = false;
			// Add-ref fields other than "before" are handled by handleAddRefEntityAfter, and only
			// when a value is given and the user gave the field or it differs from the old bean. A
			// single-valued field that the user sets to null deletes the record it referenced. The
			// loop then moves to the next field.
			if (refEntity != null && field.isAddRefEntityEnabled() && !isAddRefEntityBefore) {
				if(inputValue != null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName()))) {
					handleAddRefEntityAfter(dobj, apiRequest, inputJSON, inputValue, field, diff);
				}else if(!field.isCollection() && inputValue == null && inputJSON.isUserGivenField(field.getName()) && diff.containsKey(field.getName())){
					Long oldValue = oldBean.getEntityBeanObject(field).getId();
					InputData refEntityDeleteData = new InputData(null,refEntity,oldValue);
					APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, false,field.isDeletePriorityHighest());
					subRequest.operation = DELETE;
				}
				if (!singleChildUpdate) {
					continue;
				}
			}
			// Syncs a collection with its rows. Each input value whose row is missing gets a new
			// row, with a dynamic field first reusing a row whose column is null; then
			// handleDelete drops the rest. With stored rows 5 and 8 and input [5,9], row 9 is
			// added, row 8 removed and row 5 left alone.
			if (field.isCollection() && !field.isStandaloneCRUD()) {
				// Tables of dynamic collections are remembered so that, after the loop, their rows
				// with null dynamic columns can be deleted.
				if (field.isDynamicField() && !udfCollectionFieldTables.contains(tableName)) {
					udfCollectionFieldTables.add(tableName);
				}
				JSONArray arr = inputJSON.getJSONArray(field);
				int len = arr.length();
				// The copy receives the ids of records created by handleAddRefEntityBefore.
				// handleDelete compares rows against it, so the rows just added for those records
				// are kept.
				JSONArray tempArr = new JSONArray(arr.toString());
				for (int i = 0; i < len; i++) {
					valueToSet = arr.get(i);
					if (refEntity != null) {
						Object refEntityObj = arr.opt(i);
						Long refEntityId = null;
						if (refEntityObj != null && refEntityObj != JSONObject.NULL) {
							refEntityId = ((EntityBeanObject) arr.opt(i)).getId();
						} else {
							refEntityId = null;
						}
						// The referenced record is created or updated only when a value is present
						// and the field was either sent by the user or changed from the old bean.
						if (isAddRefEntityBefore && inputValue!=null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName()))) {
							refEntityId = handleAddRefEntityBefore((JSONObject) valueToSet, field, refEntity, refEntityId, apiRequest);
							tempArr.getJSONObject(i).put(refEntity.getIdentifierField().getName(), refEntityId);
						}
						valueToSet = refEntityId;
					} else if (field.getType() != null) {
						valueToSet = transformer.getValueToStore(field, valueToSet);
					}
					// The lookup adds the to/cc/bcc condition, so an equal value stored under
					// another kind does not count as present.
					Column col = Column.getColumn(tableName, colName);
					Criteria crit = new Criteria(col, valueToSet, QueryConstants.EQUAL);
					Criteria addCrit = getAdditionalCriteria(field);
					if (addCrit != null && crit != null) {
						crit = crit.and(addCrit);
					}
					Row row = dobj.getRow(tableName, crit);
					if (row == null) {
						if (field.isDynamicField()) {
							row = dobj.getRow(tableName, new Criteria(col, null, QueryConstants.EQUAL));
							if (row == null) {
								row = new Row(tableName);
								addChildRowIntoDO(entity, identifierField, field, dobj, dobj.getRow(identifierField.getTableName()), row);
							}
						} else {
							row = new Row(tableName);
							addChildRowIntoDO(entity, identifierField, field, dobj, dobj.getRow(identifierField.getTableName()), row);
						}
						row.set(colName, valueToSet);
						setAdditionalValue(row, field);
						dobj.updateRow(row);
					}
				}
				handleDelete(tempArr, field, dobj);
			} else if (!field.isStandaloneCRUD()) {
				// Single values are compared with the stored column as strings: a stored 12 and an
				// input "12" count as equal. An unchanged value, or null on both sides, skips the
				// write and the refer-entity hook.
				Object currentValueInDB = null;
				if (dobj != null && dobj.containsTable(field.getTableName())) {
					currentValueInDB = dobj.getFirstValue(field.getTableName(), field.getColumnName());
				}
				// For a referenced entity, a JSONObject value becomes its id. Formula fields are
				// only deferred in the branch for non-reference fields.
				if ((refEntity != null)) {
					if (valueToSet instanceof JSONObject) {
						Long refEntityId = ((EntityBeanObject) valueToSet).getId();
						if (isAddRefEntityBefore && inputValue !=null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName()))) {
							refEntityId = handleAddRefEntityBefore((JSONObject) valueToSet, field, refEntity, refEntityId, apiRequest);
						}
						valueToSet = refEntityId;
					}
				} else {
					if(field.isEval()) {
						evalFields.add(field);
						continue;
					}
					if (field.getType() != null) {
						valueToSet = transformer.getValueToStore(field, valueToSet);
					}
				}
				if (valueToSet == null && currentValueInDB == null) {
					continue;
				} else if (String.valueOf(valueToSet).equals(String.valueOf(currentValueInDB))) {
					continue;
				}
				// With a personality, a missing table is added together with its personality child
				// tables, all through PersistenceUtil, so these rows get no referring column set
				// here.
				if (personalityName != null && valueToSet!=null && !field.isCollection()) {
					List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity,personalityName);
					if (!dobj.containsTable(tableName)){
						Row row = new Row(tableName);
						PersistenceUtil.addChildRowIntoDO(dobj, row);
						List<String> childTables = SDPersonalityUtil.getChildTables(tableName,tablesInPersonality);
						for(String childTable:childTables){
							Row row1 = new Row(childTable);
							PersistenceUtil.addChildRowIntoDO(dobj, row1);
						}
					}
				}
				// An existing table has its first row updated. A missing table other than the
				// parent table gets a new row linked to the parent. If the parent table itself is
				// missing, nothing is written.
				Row row = null;
				if (dobj.containsTable(tableName)) {
					row = dobj.getFirstRow(tableName);
					row.set(colName, valueToSet);
					dobj.updateRow(row);
				}
				else if(!tableName.equals(parentTable)) {
					row = new Row(tableName);
					addChildRowIntoDO(entity, identifierField, field, dobj, dobj.getRow(identifierField.getTableName()), row);
					row.set(colName, valueToSet);
				}
			}
			// The referenced entity's handler sees the old and new values from the diff, and only
			// for fields that actually changed.
			if (field.getRefEntity() != null && !field.isStandaloneCRUD() && diff.containsKey(field.getName())) {
				FieldDiff fieldDiff = diff.get(field.getName());
				modifyReferEntityData(field,fieldDiff.getOldValue(),fieldDiff.getNewValue(),dobj);
			}
		}
		// For each remembered dynamic-collection table, one condition is built per foreign key
		// whose first column maps to a dynamic field, requiring that column to be null. The
		// conditions are merged with APIFrameworkUtil.mergeCriteria, and the matching rows are
		// deleted.
		for (String tableName : udfCollectionFieldTables) {
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			List<ForeignKeyDefinition> foreignKeyDefinitionList = tableDefinition.getForeignKeyList();
			Criteria criteria = null;
			for (ForeignKeyDefinition foreignKeyDefinition : foreignKeyDefinitionList) {
				String columnName = (String) foreignKeyDefinition.getFkColumns().get(0);
				Field field = EntityFields.getFieldByColumnName(apiRequest.entity, columnName);
				if (field != null && field.isDynamicField()) {
					criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL));
				}
			}
			if(criteria != null) {
				dobj.deleteRows(tableName, criteria);
			}
		}
		if(!evalFields.isEmpty()) {
			evaluateFormulaFields(evalFields, entity, inputJSON, diff, dobj, apiRequest, identifierField);
		}
	}

	/**
	 * Writes computed values for formula fields, unless the experimental flag disables them for
	 * this entity. On an add every formula is evaluated. On an edit a formula runs only when one
	 * of its implied-on fields is in the diff: implied on ["price","qty"] with "qty" changed means
	 * it runs. With no diff or no implied-on list, an edit skips it. The value goes into the
	 * table's first row or a new linked row.
	 */
	private static void evaluateFormulaFields(List<Field> evalFields, Entity entity, EntityBeanObject ebo, Map<String, FieldDiff> diff, DataObject dObj, APIRequest apiRequest, Field idField) throws Exception {
		if(ExperimentalFeature.DISABLE_FORMULA_EVALUATION.isEnabledForEntity(entity)) {
			LOGGER.log(Level.INFO, "Evaluation disabled for SYSTEM Formula Fields", new String[]{entity.getName()});
			return ;
		}
		
		for(Field field : evalFields) {
			boolean shouldEvaluate = false;
			JSONArray impliedOnFields = field.getImpliedOnFields();
			if(EntityOperation.ADD.equals(apiRequest.operation)) {
				shouldEvaluate = true;
			}else if(impliedOnFields!=null && diff!=null) {
				for(Object name: impliedOnFields) {
					String fieldName = (String) name;
					if(diff.containsKey(fieldName)) {
						shouldEvaluate = true;
						break;
					}
				}
			}
			if(!shouldEvaluate) {
				continue;
			}
			String tableName = field.getTableName();
			String columnName= field.getColumnName();
			Row row;
			if(dObj.containsTable(tableName)) {
				row = dObj.getFirstRow(tableName);
			}
			else {
				row = new Row(tableName);
				addChildRowIntoDO(entity, idField, field, dObj, dObj.getRow(idField.getTableName()),row);
			}
			Object value = FormulaUtil.evaluateFormula(field,ebo,diff);
			row.set(columnName, value);
			setAdditionalValue(row, field);
			dObj.updateRow(row);
		}
	}

	/**
	 * Handles reference fields whose records are saved after the parent, collecting add, edit and
	 * delete data for sub-requests. A collection child without an id is added. With an id, a child
	 * is edited on update; on an add it is mapped directly and then edited. On an update without
	 * appendOnEdit, mapped ids missing from the input are deleted. A single reference is added,
	 * edited after a check that no other record uses it, or mapped directly. A null inputValue
	 * does nothing.
	 */
	public static void handleAddRefEntityAfter(DataObject dataObject, APIRequest apiRequest, EntityBeanObject inputBean, Object inputValue, Field field, Map<String, FieldDiff> diff) throws Exception {
		EntityOperation operation = apiRequest.operation;
		Entity entity = field.getEntity();
		Long entityId = inputBean.getId();
		Field identifierField = entity.getIdentifierField();
		String personalityName = entity.getPersonalityName();
		Entity refEntity = field.getRefEntity();
		String tableName = field.getOrigTableName();
		String columnName = field.getColumnName();
		// Ids held by the old bean; empty when there is no old bean or no value.
		List<Long> oldValues = getEntityIds(apiRequest, field);
		if (inputValue != null) {
			InputData refEntityAddData = null;
			InputData refEntityEditData = null;
			InputData refEntityDeleteData = null;
			if (field.isCollection()) {
				JSONArray addArray = new JSONArray();
				JSONArray editArray = new JSONArray();
				JSONArray childArray = (JSONArray) inputValue;
				List<Long> idsToEdit = new ArrayList<>(childArray.length());
				for (int index = 0; index < childArray.length(); index++) {
					EntityBeanObject child = (EntityBeanObject) childArray.get(index);
					Long childId = child.getId();
					if (operation == ADD) {
						// On an add, the child's own id is ignored: an id comes only from the
						// unique-value search, or stays null when search is off.
						childId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, child) : null;
					}
					if(childId == null) {
						addArray.put(child);
					} else if (operation == UPDATE) {
						editArray.put(child);
						idsToEdit.add(childId);
						if(!oldValues.contains(child.getId())){
							LOGGER.log(Level.INFO, "A new value with id has arrived for collection field {0} for entity {1} on edit", new Object[] {field.getName(),entity.getName()});
						}
					} else {
						// An existing record matched on an add is mapped through a column write at
						// once, and still gets an edit sub-request with the found id set on the
						// bean.
						convertToDOHelper(entity, dataObject, inputBean, childId, field, identifierField, tableName, columnName, personalityName);
						child.setId(childId);
						editArray.put(child);
					}
				}
				if (!addArray.isEmpty()) {
					refEntityAddData = new InputData(addArray, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
				}
				if (!editArray.isEmpty()) {
					// Only ids collected in the update branch go into the edit data; children
					// matched on an add carry their id in the bean instead.
					refEntityEditData = new InputData(editArray, refEntity, idsToEdit.toArray(new Long[0]), apiRequest.requestPolicy.trackInputKeys);
				}
				// Without appendOnEdit, the input replaces the collection, so mapped records that
				// were not edited are deleted.
				if(operation == UPDATE && !field.appendOnEdit()) {
					Long[] idsToDelete = getRefEntityIdsToDelete(entity,entityId,refEntity,field,idsToEdit);
					if(idsToDelete.length > 0) {
						refEntityDeleteData = new InputData(null,refEntity,idsToDelete);
					}
				}
			} else {
				EntityBeanObject refBean = (EntityBeanObject) inputValue;
				Long refEntityId = refBean.getId();
				// On an add, the bean's id is always replaced by the search result, which may be
				// null. On an update, searching happens only when the bean has no id.
				if (refEntityId == null || operation == ADD) {
					refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, refBean) : null;
				}
				if(refEntityId == null) {
					if (operation == ADD) {
						refEntityAddData = new InputData(refBean, refEntity, refEntityId, apiRequest.requestPolicy.trackInputKeys);
					} else {
						refEntityAddData = new InputData(refBean, null, refEntity, refEntityId, apiRequest.requestPolicy.trackInputKeys);
					}
					// When an update swaps a single reference for a new record, the previously
					// referenced record is deleted, but only if the field changed and an old id
					// exists.
					if(operation == UPDATE && diff!=null && diff.containsKey(field.getName()) && !oldValues.isEmpty()) {
						Long oldValue = oldValues.get(0);
						refEntityDeleteData = new InputData(null,refEntity,oldValue);
					}
				}else if(operation == UPDATE){
					// Counts mapping rows that hold the same referenced id under a different
					// parent id. If record 10 is edited to point at 77 while record 11 already
					// maps to 77, the count is 1 and error 4022 is thrown.
					SelectQuery selQuery = new SelectQueryImpl(Table.getTable(field.getTableName()));
					Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), refEntityId, QueryConstants.EQUAL);
					String parentCol = SDPMetaDataUtil.getReferringColumnName(identifierField.getTableName(), field.getTableName(), entity);
					crit = crit.and(new Criteria(Column.getColumn(field.getTableName(), parentCol), entityId, QueryConstants.NOT_EQUAL));
					selQuery.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).count());
					selQuery.setCriteria(crit);
					long cnt = DButilities.getInstance().executeAndGetCountFromDB(selQuery,1);
					if(cnt > 0) {
						throw new SDPAPIException(4022,field.getName());
					}
					refEntityEditData = new InputData(refBean, null, refEntity, refEntityId, apiRequest.requestPolicy.trackInputKeys);
					if(!oldValues.contains(refEntityId)) {
						LOGGER.log(Level.INFO, "A new value with id has arrived for reference field {0} for entity {1} on edit", new Object[] {field.getName(),entity.getName()});
					}
				}else{
					convertToDOHelper(entity, dataObject, inputBean, refEntityId, field,identifierField, tableName, columnName, personalityName);
				}
			}
			// Sub-requests are queued delete first, using the field's delete priority, then add,
			// then update.
			if(refEntityDeleteData!=null){
				APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, false,field.isDeletePriorityHighest());
				subRequest.operation = DELETE;
			}
			if (refEntityAddData != null) {
				APIRequest subRequest = apiRequest.addSubRequest(field, refEntityAddData, false);
				subRequest.operation = ADD;
			}
			if(refEntityEditData != null) {
				APIRequest subRequest = apiRequest.addSubRequest(field, refEntityEditData, false);
				subRequest.operation = UPDATE;
			}
		}
	}

	/**
	 * Reads the referenced ids from authInfo.oldBean: every child id for a collection, or a single
	 * id otherwise. The empty and singleton lists returned are immutable, so callers only read
	 * them.
	 */
	private static List<Long> getEntityIds(APIRequest apiRequest,Field refField) {
		List<Long> ids = Collections.emptyList();
		AuthInfo authInfo = apiRequest.authInfo;
		if (authInfo != null && authInfo.oldBean != null) {
			EntityBeanObject bean = authInfo.oldBean;
			Object fieldValue = bean.opt(refField);
			if (refField.getRefEntity() != null && fieldValue!=null && fieldValue != JSONObject.NULL) {
				if (refField.isCollection()) {
					JSONArray childArray = (JSONArray) fieldValue;
					ids = new ArrayList<>(childArray.length());
					for (int index = 0; index < childArray.length(); index++) {
						EntityBeanObject child = (EntityBeanObject) childArray.get(index);
						ids.add(child.getId());
					}
				} else {
					EntityBeanObject refBean = (EntityBeanObject) fieldValue;
					ids = Collections.singletonList(refBean.getId());
				}
			}
		}
		return ids;
	}

	/**
	 * Splits the relationship input into delete, add and update arrays by comparing unique-value
	 * keys with the stored records of this parent. Input beans without the relational field are
	 * given one pointing to relEntityID, so their keys match stored ones. Stored keys {"3_","4_"}
	 * against input {"4_","5_"} give update 4 from the input, delete 3 from the stored list and
	 * add 5 from the input.
	 */
	private static HashMap<String, JSONArray> getRelationshipArrForUpdateOperation(Entity entity,Entity relationship,Field refField,JSONArray input,Long relEntityID) throws Exception{

		JSONArray arrFromDB = getChildRelationshipList(relationship, entity, relEntityID);
		// The relational field comes from the reference field, else from the relationship's link
		// to the entity, else, for a dynamic entity, from its template entity.
		Field relField = refField.getRelationalField();
		if(relField == null){

			relField = EntityFields.getRelationshipField(relationship, entity);
			if(relField == null && entity.isDynamicEntity()){
				relField = EntityFields.getRelationshipField(relationship, ((DynamicEntity) entity).getTemplateEntity());
			}
		}
		for(Object bean:input){
			EntityBeanObject beanObj = (EntityBeanObject) bean;
			if(!beanObj.has(relField)){

				beanObj.put(relField,EntityBeanObject.getNewBeanObject(entity).put("id",relEntityID));
			}
		}

		TreeSet<String> inDB = getUniqueValueList((ManyToManyRelationship) relationship,arrFromDB);
		TreeSet<String> curr = getUniqueValueList((ManyToManyRelationship) relationship,input);
		// removeAll changes the sets, so the intersection is computed on copies before inDB and
		// curr become the stored-only and input-only keys.
		TreeSet<String> inDBClone =new TreeSet<>(inDB);
		TreeSet<String> currClone =new TreeSet<>(curr);
		TreeSet<String> temp = new TreeSet<>(inDBClone);
		temp.retainAll(currClone);
		JSONArray toUpdate = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship,input,temp);
		inDB.removeAll(curr);
		curr.removeAll(inDBClone);

		JSONArray toDelete = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship,arrFromDB,inDB);
		JSONArray toAdd = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship,input,curr);
		HashMap<String,JSONArray> toRet = new HashMap<>();
		toRet.put("delete",toDelete);
		toRet.put("add",toAdd);
		toRet.put("update",toUpdate);
		return toRet;
	}

	/**
	 * Returns copies, as plain JSONObjects made through a string round trip, of the elements whose
	 * key is in set. Every element sharing a key is included.
	 */
	private static JSONArray getRelationshipArrForUpdateOperationHelper(ManyToManyRelationship relationship, JSONArray input, TreeSet<String> set) {

		JSONArray toRet = new JSONArray();
		int len = input.length();
		for(int i=0;i<len;i++){
			JSONObject obj = input.optJSONObject(i);
			String str = getUniqueValueString(relationship,obj);
			if(set.contains(str)){
				toRet.put(new JSONObject(obj.toString()));
			}
		}
		return toRet;
	}

	/**
	 * A TreeSet keeps each key once, so elements with equal unique values collapse into one key.
	 */
	private static TreeSet<String> getUniqueValueList(ManyToManyRelationship relationship, JSONArray input) {

		TreeSet<String> toRet = new TreeSet<>();
		int len = input.length();
		for(int i=0;i<len;i++){
			JSONObject obj = input.optJSONObject(i);
			toRet.add(getUniqueValueString(relationship,obj));
		}
		return toRet;
	}

	/**
	 * Joins the values of the combined unique fields, each followed by "_". A missing or null
	 * value adds only the "_". A reference adds its identifier value, read with optLong, and a
	 * collection of references adds each id with no separator between them. A user id of 12 and a
	 * role "admin" give "12_admin_".
	 */
	private static String getUniqueValueString(ManyToManyRelationship relationship, JSONObject obj) {
		StringBuilder builder = new StringBuilder();
		List<Field> uniqueFields = relationship.getCombinedUniqueFields();
		for(Field field:uniqueFields){
			String fieldName = field.getName();
			Entity refEntity = field.getRefEntity();
			if(obj.has(fieldName) && !obj.isNull(fieldName)) {
				if (refEntity != null) {
					if (field.isCollection()) {
						JSONArray arr = obj.optJSONArray(fieldName);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject refObj = arr.optJSONObject(i);
							String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
							builder.append(String.valueOf(refObj.optLong(idFieldName)));
						}
					} else {
						JSONObject refObj = obj.optJSONObject(fieldName);
						String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
						builder.append(String.valueOf(refObj.optLong(idFieldName)));
					}
				} else {
					builder.append(String.valueOf(obj.opt(fieldName)));
				}
			}
			builder.append("_");
		}
		return builder.toString();
	}

	/**
	 * Finds referenced ids mapped to this entity record that are not in idsPresent. An empty or
	 * null idsPresent means all mapped ids, narrowed by the referenced entity's inactive-field
	 * criteria when it has an inactive field. A left join to the referenced table is added when a
	 * foreign key exists and the query lacks that table. The handler's delete scope is applied,
	 * and the ids are read from the mapping rows.
	 */
	public static Long[] getRefEntityIdsToDelete(Entity entity,Long entityId, Entity refEntity, Field referringField, List<Long> idsPresent) throws Exception{
		String mappingTable = referringField.getTableName();
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler)entity.getHandlerInstance();
		String thisEntityReferringCol = handler.getReferringColumnName(referringField);
		String refEntityReferringCol = referringField.getColumnName();
		Criteria crit1 = new Criteria(Column.getColumn(mappingTable,thisEntityReferringCol), entityId, QueryConstants.EQUAL);
		Criteria crit2 = null;
		if(idsPresent != null && !idsPresent.isEmpty()) {
			crit2 = new Criteria(Column.getColumn(mappingTable,refEntityReferringCol), idsPresent.toArray(new Long[0]), QueryConstants.NOT_IN);
		}
		Criteria crit3 = null;
		Field deleted = APIFrameworkUtil.getInactiveField(refEntity);
		PreDefaultEntityHandler refEntityHandler =  (PreDefaultEntityHandler)refEntity.getHandlerInstance();
		if(deleted!=null) {
			crit3 = refEntityHandler.getInActiveFieldCriteria(deleted);
			crit2 = APIFrameworkUtil.mergeCriteria(crit2, crit3);
		}
		Field refEntityIdField = refEntity.getIdentifierField();
		SelectQuery query = QueryConstructor.get(mappingTable, APIFrameworkUtil.mergeCriteria(crit1, crit2));
		ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(mappingTable, refEntityIdField.getTableName(), false);
		if (fkDefn != null && !query.getTableList().stream().map(Table::getTableName).collect(Collectors.toList()).contains(refEntityIdField.getTableName())) {
			Join join = new Join(mappingTable, refEntityIdField.getTableName(), new String[] { refEntityReferringCol }, new String[] { refEntityIdField.getColumnName() }, QueryConstants.LEFT_JOIN);
			query.addJoin(join);
		}
		refEntityHandler.applyEntityScopeForReferEntityDelete(query);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Long> idsToDelete = new ArrayList<Long>();
		Iterator<Row> iter = dobj.getRows(mappingTable);
		while(iter.hasNext()) {
			Row row = iter.next();
			idsToDelete.add((Long)row.get(refEntityReferringCol));
		}
		return idsToDelete.toArray(new Long[0]);
	}

	/**
	 * Collects every child record through GET calls of 100 rows each. start_index goes 1, 101, 201
	 * and so on while list_info reports has_more_rows. A failed call stops the loop and returns
	 * what was gathered, which is empty if the first call fails. A listInfo passed in gets its
	 * start_index and row_count overwritten.
	 */
	public static JSONArray getChildEntityList(Entity refEntity, NavigationInfo ninfo, JSONObject listInfo) throws Exception {
		APIHandler handler = refEntity.getHandlerInstance();
		JSONObject info = listInfo != null ? listInfo : new JSONObject();
		info.put("start_index", 1);
		info.put("row_count", 100);
		JSONArray toRet = new JSONArray();
		JSONArray resultArr = null;
		boolean fetchMore = false;
		do {
			InputData data = new InputData(refEntity, info);
			APIRequest req = APIRequest.getInstance(data, ninfo, true, GET);
			req.operation = EntityOperation.GET;
			handler.handleAPICall(req);
			if (req.er.getFinalStatus() == MessageType.SUCCESS) {
				JSONObject resultObj = req.result.er.getResultJSON(req.operation);
				resultArr = resultObj.getJSONArray(req.result.er.entityOrRelationshipName);
			} else {
				break;
			}
			fetchMore = req.result.er.getResultJSON(req.operation).getJSONObject("list_info").optBoolean("has_more_rows");
			int len = resultArr.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = resultArr.optJSONObject(i);
				toRet.put(obj);
			}
			if (fetchMore) {
				int next = info.getInt("start_index") + 100;
				info.put("start_index", next);
			}
		} while (fetchMore);
		return toRet;
	}

	/**
	 * Fetches one child through a GET call; returns null when the call does not succeed.
	 */
	public static EntityBeanObject getChildEntityBean(Entity childEntity, Long childId, NavigationInfo navigationInfo) throws Exception {
		EntityBeanObject childBean = null;
		APIHandler handler = childEntity.getHandlerInstance();
		InputData data = new InputData(null, childEntity, childId);
		APIRequest req = APIRequest.getInstance(data, navigationInfo, true, GET);
		handler.handleAPICall(req);
		if (req.er.getFinalStatus() == MessageType.SUCCESS) {
			JSONObject resultObj = req.result.er.getResultJSON(req.operation);
			childBean = (EntityBeanObject) resultObj.getJSONObject(req.result.er.entityOrRelationshipName);
		}
		return childBean;
	}
	/**
	 * Fetches the relationship records of one parent through navigation info built from the
	 * parent's collection field. Only the first page of 100 rows is read, and a failed call yields
	 * an empty array.
	 */
	public static JSONArray getChildRelationshipList(Entity relationship,Entity parentEntity, Long parentId) throws Exception{

		APIHandler handler = relationship.getHandlerInstance();
		JSONObject info = new JSONObject("{\"start_index\":\"1\", \"row_count\": \"100\"}");
		InputData data = new InputData(relationship, info);
		Field field = EntityFields.getCollectionFieldFromParentEntity(relationship,parentEntity);
		NavigationInfo navInfo =  new NavigationInfo(parentEntity,parentId,field,null);
		APIRequest req = APIRequest.getInstance(data, navInfo,true,GET);
		req.operation = EntityOperation.GET;
		handler.handleAPICall(req);
		if(req.er.getFinalStatus() == MessageType.SUCCESS) {
			JSONObject obj = req.result.er.getResultJSON(req.operation);
			return obj.getJSONArray(req.result.er.entityOrRelationshipName);
		}
		return new JSONArray();

	}
	/**
	 * Builds a bean from a DataObject holding one record. Each field is read from its table:
	 * reference collections become id arrays, single references become ids, standalone add-ref
	 * fields and relation entities are fetched by separate GET calls, and plain fields go through
	 * the transformer. The whole bean is then transformed once at the end.
	 */
	public static EntityBeanObject convertToJSON(DataObject dobj, Entity entity,APIRequest apiRequest) throws Exception  {
		LOGGER.log(Level.FINE, "Data Object for entity {0} - {1, e}", new Object[] {entity.getName(), dobj});
		EntityBeanObject entityJSON = EntityBeanObject.getNewBeanObject(entity, apiRequest==null ? null:apiRequest.navigationInfo);
		EntityTransformer transformer = entity.getTransformer();
		Field idField = EntityFields.getIdentifierField(entity);
		Object idVal = dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
		Long id=null;
		// The identifier may come back as a String and is then parsed; otherwise it is cast, and a
		// missing value stays null.
		if(idVal instanceof String) {
			id=Long.parseLong((String)idVal);
		}
		else {
			id=(Long) idVal;
		}
		List<Field> fields = new ArrayList<>(EntityFields.getFields(entity));
		List<Field> udfHolderList = EntityFields.getUDFHolderFields(entity);
		for (Field udfHolder : udfHolderList) {
			fields.addAll(UDFValueHandler.getDynamicFields(udfHolder).values());
		}
		List<Field> translationHolderFields = EntityFields.getTranslationHolderFields(entity);
		for (Field holder : translationHolderFields) {
			Map<String, Field> dfs = APIFrameworkUtil.getTranslationFields(holder);
			fields.addAll(dfs.values());
		}
		// Exclusions are field names; a dynamic field also matches its "holder.field" form.
		List<String> excludedFields = apiRequest != null && apiRequest.inputData.getExcludedFields() != null ? apiRequest.inputData.getExcludedFields() : new ArrayList<>();
		for(Field field : fields) {
			boolean isExcludedField = excludedFields.contains(field.getName());
			if (field.isDynamicField() && !isExcludedField) {
				if(((DynamicField) field).getUdfHolder() != null) {
					isExcludedField = excludedFields.contains(((DynamicField) field).getUdfHolder().getName() + "." + field.getName());
				}
			}
			Entity refEntity = field.getRefEntity();
			boolean isCollection = field.isCollection();

			// A field with no table is filled only when it is a non-standalone collection of a
			// relation entity that is not excluded; other such fields are left out of the bean.
			if(field.getTableName() == null){
				if(refEntity != null && isCollection && !field.isStandaloneCRUD() && refEntity.isRelationEntity() && !isExcludedField) {
					JSONArray childArr = getChildRelationshipList(refEntity,entity,id);
					entityJSON.put(field,childArr);
				}
				continue;
			}

			// Exclusion skips collections and standalone add-ref lookups; excluded single-valued
			// fields that live in the DataObject are still filled.
			if(isCollection && isExcludedField) {
				continue;
			}

			if(refEntity!=null) {
				// Ids are gathered from every row of the field's table, with nulls skipped; no
				// rows, or only null ids, give an empty array.
				if(isCollection && !field.isStandaloneCRUD()) {
					Iterator iter = dobj.getRows(field.getTableName());
					if(iter.hasNext()) {
						List<Long> ids = new ArrayList<>();
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							Long refEntityId = (Long) row.get(field.getColumnName());
							if (refEntityId != null) {
								ids.add(refEntityId);
							}
						}
						if(!ids.isEmpty()){
							transformer.putInJSONArray(entityJSON,field,ids,null);

						}else{
							entityJSON.put(field,new JSONArray());
						}
					}
					else{
						entityJSON.put(field, new JSONArray());
					}


				}
				else if(!field.isStandaloneCRUD()){
					if(!dobj.containsTable(field.getTableName())){
						transformer.putInJSONObject(entityJSON,field,null,null);
					}
					else {
						Long refEntityId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
						transformer.putInJSONObject(entityJSON,field,refEntityId,null);
					}
				}
				else if(field.isAddRefEntityEnabled() && !isExcludedField){
					NavigationInfo info = apiRequest!=null ? apiRequest.navigationInfo : null;
					info = new NavigationInfo(entity,id,field,info);
					if(isCollection){
						JSONArray childarr = getChildEntityList(refEntity,info,null);
						entityJSON.put(field,childarr);
					}
					else{
						if(!dobj.containsTable(field.getTableName()) || dobj.getFirstValue(field.getTableName(), field.getColumnName()) == null){

							transformer.putInJSONObject(entityJSON,field,null,null);
						}
						else{
							Long childId = (Long)dobj.getFirstValue(field.getTableName(), field.getColumnName());
							EntityBeanObject childBean = getChildEntityBean(refEntity,childId,info);
							entityJSON.put(field,childBean);
						}
					}

				}
			}
			else {
				// The stored HTML is returned as is when a request is given that does not ask for
				// filled HTML; with no request, or one that asks, putHTMLDescription builds the
				// value.
				if (field.isHtml() && field.saveAsAttachment()) {
					String dbHtmlContent = null;
					if (dobj.containsTable(field.getTableName())) {
						dbHtmlContent = (String) dobj.getFirstValue(field.getTableName(), field.getColumnName());
					}
					if (apiRequest != null && !apiRequest.isFillHtml()) {
						transformer.putInJSONObject(entityJSON, field, dbHtmlContent, null);
					} else{
						transformer.putHTMLDescription(dobj, entityJSON, field, id, dbHtmlContent);
					}
				}else if (field.isCollection() && !field.isStandaloneCRUD()) {
					Iterator iter = dobj.getRows(field.getTableName(), getAdditionalCriteria(field));
					if (iter.hasNext()) {
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							transformer.putInJSONArray(entityJSON, field, row.get(field.getColumnName()), null);
						}
					} else {
						entityJSON.put(field, new JSONArray());
					}
				} else if(!field.isStandaloneCRUD()){
					// Null values are put too, so each stored single field ends up in the bean.
					Object value = transformer.getValueFromDOForField(field, dobj);
					if(value != null) {
						transformer.putInJSONObject(entityJSON,field,value,null);
					}
					else{
						transformer.putInJSONObject(entityJSON,field,null,null);
					}
				}
			}
		}
		NavigationInfo navInfo = null;
		if (apiRequest != null) {
			navInfo = apiRequest.navigationInfo;
		}
		LOGGER.log(Level.FINE, "Bean constructed from DO to transform - {0, e}", new Object[] {entityJSON.toString(2)});
		transformer.transformEntityJSON(entityJSON, null, null, navInfo);
		return entityJSON;
	}

	private static Criteria getAdditionalCriteria(Field field) {
		Criteria addCri = null;
		if (!field.isDynamicField() && (field.getName().equals("to") || field.getName().equals("cc") || field.getName().equals("bcc"))) {
			addCri = new Criteria(Column.getColumn(field.getTableName(), "TO_CC_BCC"), field.getName().toUpperCase(), QueryConstants.EQUAL);
		}
		return addCri;
	}
	/**
	 * Runs a list query and turns each result row into a bean. A get-list request runs an
	 * optimized query keyed by primary key, falling back to the original query on any exception;
	 * other requests read a plain list. The first entry of either result holds the column aliases.
	 * Query or argument errors whose message mentions an improper or illegal value become 4001,
	 * and every other failure becomes 4004.
	 */
	public static JSONArray converToJSONArray(Query query, Entity entity, ListInfo listInfo, APIRequest apiRequest) throws Exception {
		JSONArray list = null;
		try {
			EntityTransformer transformer = entity.getTransformer();
			Map<String, Map> udfHolderVsFields = new HashMap();
			Iterator it = null;
			Object[] headers;
			// The keyed, optimized path is used only for get-list requests without a GROUP BY.
			boolean isGetList = apiRequest != null && apiRequest.authInfo != null && apiRequest.authInfo.isGetList && ((SelectQuery) query).getGroupByClause() == null;
			if (isGetList) {
				String pkColumn = entity.getIdentifierField().getName();
				Map<Long, Object[]> resultObj = null;
				try {
					Query optimizedQuery = QueryOptimizationUtil.optimizeQuery(query, entity);
					LOGGER.log(Level.FINE, "Query : {0, e}", DButilities.getInstance().getSelectQueryAsString(optimizedQuery));
					resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) optimizedQuery, pkColumn);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception while executing optimized query.", ex);
					LOGGER.log(Level.FINE, "Query : {0, e}", DButilities.getInstance().getSelectQueryAsString(query));
					resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) query, pkColumn);
				}
				// The transformer receives a read-only view of the result map; the header entry
				// under key 0 is removed from that same map right after.
				transformer.initListRendering(apiRequest, Collections.unmodifiableMap(resultObj));
				headers = resultObj.remove(0L);
				it = resultObj.entrySet().iterator();
			} else {
				List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) query, true);
				headers = resultObj.remove(0);
				it = resultObj.iterator();
			}
			list = new JSONArray();
			List<FieldInfo> fieldDetails = new ArrayList<>(headers.length);
			int idIndex = -1;
			for (int i = 0; i < headers.length; i++) {
				Object header = headers[i];
				FieldInfo fieldInfo = FieldInfo.constructFieldInfo(entity, (String)header, udfHolderVsFields, apiRequest == null ? null : apiRequest.navigationInfo);
				// Only an identifier field named "id" is found here; it is filled before the other
				// columns, and -1 means every column is filled in order.
				if (fieldInfo.field != null && fieldInfo.field.isIdentifier() && "id".equalsIgnoreCase(fieldInfo.field.getName())) {
					idIndex = i;
				}
				fieldDetails.add(fieldInfo);
			}
			while (it.hasNext()) {
				Object resultSet = it.next();
				Object[] result = isGetList ? (Object[]) ((Map.Entry)resultSet).getValue() : (Object[]) resultSet;
				Map additionalInfo = new HashMap();
				EntityBeanObject row = EntityBeanObject.getNewBeanObject(entity, apiRequest == null ? null : apiRequest.navigationInfo);
				int colCount = result.length;
				if (idIndex != -1) {
					fillData(entity, fieldDetails.get(idIndex), row, result[idIndex], transformer, listInfo, additionalInfo);
				}
				for (int i = 0; i < colCount; i++) {
					if (i != idIndex) {
						fillData(entity, fieldDetails.get(i), row, result[i], transformer, listInfo, additionalInfo);
					}
				}
				// With no request a row is only partial; requests that are not from the client, a
				// report or an export also mark it as not filled. Client, report and export rows
				// get neither flag.
				if (apiRequest == null) {
					row.setPartialObject(true);
				} else if (!apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.fromReport && !apiRequest.requestPolicy.export && !"export".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
					row.setNotFilled(true);
					row.setPartialObject(true);
				}
				if (apiRequest != null) {
					// additionalInfo holds values of columns that match no field; fillData
					// collects them, and they are passed to the transformer only when present.
					if (!(additionalInfo == null || additionalInfo.isEmpty())) {
						transformer.transformEntityJSON(row, listInfo, additionalInfo, apiRequest.navigationInfo);
					} else {
						transformer.transformEntityJSON(row, listInfo, null, apiRequest.navigationInfo);
					}
				}
				list.put(row);
			}
			return list;
		} catch (QueryConstructionException|IllegalArgumentException qex) {
			LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
			String message = qex.getMessage();
			if (!message.contains("Improper value") && !message.contains("Illegal value")) {
				throw new SDPAPIException(4004);
			}
			throw new SDPAPIException(4001);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Converts an aggregate query into metrics output. The first row holds the aliases and is
	 * removed once the FieldInfos are built. With more than one column, rows are nested by
	 * addValues under the last column's alias; with one column, each row becomes a flat bean. Only
	 * a QueryConstructionException mentioning "Improper value" becomes 4001; every other failure
	 * becomes 4004.
	 */
	public static JSONArray converToMetricsJSONArray(Query query, Entity entity, AggregateInfo aggregateInfo, APIRequest apiRequest) throws Exception {
		JSONArray list = new JSONArray();
		try {
			LOGGER.log(Level.FINE, "Query : {0, e}", DButilities.getInstance().getSelectQueryAsString(query));
			EntityTransformer transformer = entity.getTransformer();
			Map<String, Map> udfHolderVsFields = new HashMap();
			List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) query, true);
			Object[] headers = resultObj.get(0);
			List<FieldInfo> fieldDetails = new ArrayList<>(headers.length);
			for (Object header : headers) {
				FieldInfo fieldInfo = FieldInfo.constructFieldInfo(entity, (String)header, udfHolderVsFields, apiRequest == null ? null : apiRequest.navigationInfo);
				fieldDetails.add(fieldInfo);
			}
			resultObj.remove(0);
			aggregateInfo.setMetricsResponse(aggregateInfo, resultObj,query);
			JSONArray nestedJSON = new JSONArray();
			// The last column is the outermost group, so nesting starts at index headers.length -
			// 1.
			if (headers.length > 1) {
				for (Object[] result : resultObj) {
					addValues(entity, fieldDetails, aggregateInfo, nestedJSON, result, headers.length - 1, headers, apiRequest);
				}
				JSONObject json = new JSONObject();
				json.put((String) headers[headers.length - 1], nestedJSON);
				list.put(json);
			} else {
				for (Object[] result : resultObj) {
					EntityBeanObject row = entity.getNewBeanObject();
					fillData(entity, fieldDetails.get(0), row, result[0], transformer, aggregateInfo, null);
					list.put(row);
				}
			}
			return list;
		} catch (QueryConstructionException qex) {
			LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
			if (qex.getMessage().contains("Improper value")) {
				throw new SDPAPIException(4001);
			}
			throw new SDPAPIException(4004);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Same flags as the list path, without the export checks.
	 */
	private static void setRowFlags(APIRequest apiRequest, EntityBeanObject row) {
		if (apiRequest == null) {
			row.setPartialObject(true);
		} else if (!apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.fromReport) {
			row.setNotFilled(true);
			row.setPartialObject(true);
		}
	}

	/**
	 * Places one result row into the nested metrics tree. At each level index, it reuses an object
	 * in currentLevel whose key matches array[index] (both null, equal, or equal as strings), or
	 * makes one with an empty array under the next header. It then recurses with index - 1. At
	 * index 1 it adds a leaf holding column 0. For [4, "Open", "A"], the object for site "A" gets
	 * a status entry for "Open" whose metric display name is 4.
	 */
	private static void addValues(Entity entity, List<FieldInfo> fieldDetails, AggregateInfo aggregateInfo, JSONArray currentLevel, Object[] array, int index, Object[] headers, APIRequest apiRequest) throws Exception {
		EntityBeanObject row = entity.getNewBeanObject();
		JSONObject jsonObj = null;
		if (index > 1) {
			String key = fieldDetails.get(index).key;
			int j = 0;
			while (j < currentLevel.length()) {
			    JSONObject existingRow = (JSONObject) currentLevel.get(j);
			    boolean isMatchingRow = false;

			    if ((array[index] == null && existingRow.has((String) headers[index]) && existingRow.get((String) headers[index]) == JSONObject.NULL) ||
			        (existingRow.has(key) && existingRow.get(key).equals(array[index])) ||
			        (existingRow.has(key) && existingRow.get(key).equals(String.valueOf(array[index])))) {
			        isMatchingRow = true;
			    }

			    if (isMatchingRow) {
			        jsonObj = existingRow;
			        break;
			    }

			    j++;
			}
			if (jsonObj == null) {
				jsonObj = getJSONObject(entity, fieldDetails, aggregateInfo, array, index, row, apiRequest);
				jsonObj.put((String) headers[index - 1], new JSONArray());
			}
			addValues(entity, fieldDetails, aggregateInfo, (JSONArray) jsonObj.get((String) headers[index - 1]), array, index - 1, headers, apiRequest);
			// row is filled only when a new group object was made, so an object found in
			// currentLevel is not appended a second time.
			if (!row.isEmpty()) {
				currentLevel.put(jsonObj);
			}
			return;
		}
		jsonObj = getJSONObject(entity, fieldDetails, aggregateInfo, array, index, row, apiRequest);
		FieldInfo fieldInfo = fieldDetails.get(index - 1);
		jsonObj.put(fieldInfo.displayName, array[index - 1] != null ? fieldInfo.field.getFieldType().getValueToDisplay(array[index - 1], fieldInfo.field) : array[index - 1]);
		currentLevel.put(jsonObj);
	}

	/**
	 * Fills a new row with one grouped column and returns the object used as the group node. A
	 * dynamic field's key is the holder part before the dot. A non-null value caches fieldInfo.key
	 * once for all later rows, and returns the nested object when the value is one, else the row.
	 * A null enum value gets null "value" and "display_value".
	 */
	private static JSONObject getJSONObject(Entity entity, List<FieldInfo> fieldDetails, AggregateInfo aggregateInfo, Object[] array, int index, EntityBeanObject row, APIRequest apiRequest) throws Exception {
		FieldInfo fieldInfo = fieldDetails.get(index);
		fillData(entity, fieldInfo, row, array[index], entity.getTransformer(), aggregateInfo, null);
		setRowFlags(apiRequest, row);
		String key = fieldInfo.field.isDynamicField() ? fieldInfo.fieldName.substring(0, fieldInfo.fieldName.indexOf(".")) : fieldInfo.fieldName;
		if(row.get(key) != JSONObject.NULL){
			if (fieldInfo.key == null) {
				setFieldInfoKey(fieldInfo, row, key);
			}
			if (row.get(key) instanceof JSONObject) {
				return (JSONObject) row.get(key);
			}
			return row;
		}else {
			if(FieldType.ENUM.equals(fieldInfo.field.getFieldType())){
				row.put("value", JSONObject.NULL);
				row.put("display_value",JSONObject.NULL);
			}
			return row;
		}
	}

	/**
	 * Chooses the key addValues matches groups on: "id" for referenced objects, the function name
	 * for dates, the inner name for dynamic fields and the field name for plain values. Any other
	 * object value leaves the key null.
	 */
	private static void setFieldInfoKey(FieldInfo fieldInfo, EntityBeanObject row, String key) {
		if (row.get(key) instanceof JSONObject) {
			if (((JSONObject) row.get(key)).has("id")) {
				fieldInfo.key = "id";
			} else if (FieldType.isDate(fieldInfo.field.getFieldType())) {
				fieldInfo.key = fieldInfo.functionName;
			} else {
				if (fieldInfo.field.isDynamicField()) {
					fieldInfo.key = fieldInfo.fieldName.substring(fieldInfo.fieldName.indexOf(".") + 1, fieldInfo.fieldName.length());
				}
			}
		} else {
			fieldInfo.key = fieldInfo.fieldName;
		}
	}

	/**
	 * Writes settings input into dobj with one row per table. An unknown key throws 4011 naming
	 * it. Fields with no table and read-only fields are skipped. References are checked and turned
	 * into ids, typed values go through FieldTypes.valueOf, and the first row of a table is
	 * updated or a new row added, without any parent linking.
	 */
	public static DataObject convertToSettingsDO(DataObject dobj, JSONObject inputJSON, SettingsEntity entity) throws Exception {
		Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
		Iterator iter = inputJSON.keys();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Field field = fieldMap.get(fieldName);
			if (field == null) {
				throw new SDPAPIException(4011, fieldName);
			}
			String tableName = field.getTableName();
			String colName = field.getColumnName();
			if (tableName != null) {
				if (field.isReadOnly()) {
					continue;
				}
				Object valueToSet = inputJSON.opt(fieldName);
				Entity refEntity = field.getRefEntity();
				if (refEntity != null) {
					Long refEntityId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, null, inputJSON.optJSONObject(fieldName), null);
					valueToSet = refEntityId;
				} else if (field.getType() != null) {
					valueToSet = FieldTypes.valueOf(field, valueToSet);
				}
				Row row = null;
				if (dobj.containsTable(tableName)) {
					row = dobj.getFirstRow(tableName);
					row.set(colName, valueToSet);
					dobj.updateRow(row);
				} else {
					row = new Row(tableName);
					row.set(colName, valueToSet);
					dobj.addRow(row);
				}
			}
		}
		return dobj;
	}
	/**
	 * Puts every field that has a table, with null for a missing table, then transforms the bean
	 * once.
	 */
	public static EntityBeanObject convertToSettingsJSON(DataObject dobj, SettingsEntity entity) throws Exception {
		List<Field> fields = EntityFields.getFields(entity);
		EntityBeanObject entityJSON = entity.getNewBeanObject();
		EntityTransformer transformer = entity.getTransformer();
		for (Field field : fields) {
			if(field.getTableName() == null){
				continue;
			}
			if(dobj.containsTable(field.getTableName())){
				Object value = transformer.getValueFromDOForField(field, dobj);
				if(value != null) {
					transformer.putInJSONObject(entityJSON,field,value,null);
				}
				else{
					transformer.putInJSONObject(entityJSON,field,null,null);
				}
			}
			else{
				transformer.putInJSONObject(entityJSON,field,null,null);
			}
		}
		transformer.transformEntityJSON(entityJSON, null, null, null);
		return entityJSON;
	}
        /**
         * Puts one result value into the bean according to how its alias was parsed. Parent fields
         * go into a nested parent bean, recursively. Functions are stored under their display
         * name, and in metrics a date function becomes an object from convertMetricFormat.
         * Reference columns go to the reference helpers, and plain fields go through the
         * transformer. Dotted paths are walked to their final field, and columns with no field go
         * into additionalInfo.
         */
        private static void fillData(Entity entity, FieldInfo fieldInfo, EntityBeanObject row, Object value, EntityTransformer transformer, ListInfo listInfo, Map<String,Object> additionalInfo) throws Exception {
            if (fieldInfo.parentField != null) {
                Entity parentEntity = fieldInfo.parentField.getParentEntity();
                EntityBeanObject beanObject = (EntityBeanObject)row.getParentObject(parentEntity.getName());
                if (beanObject == null) {
                    beanObject = EntityBeanObject.getNewBeanObject(parentEntity);
                    row.setParents(parentEntity.getName(), beanObject);
                }
                fillData(parentEntity, fieldInfo.childInfo, beanObject, value, parentEntity.getTransformer(), listInfo, additionalInfo);
                
            }else if (fieldInfo.isFunction) {
                Field field = fieldInfo.field;
                switch (field.getFieldType()) {
                    case DATETIME:
                    case DATE: {
                        if (listInfo instanceof AggregateInfo) {
                            JSONObject jsonObject = JSONDOConverter.convertMetricFormat(value, (AggregateInfo)listInfo, field.getName());
                            row.put(fieldInfo.field, jsonObject);
                            break;
                        }
                        row.put(fieldInfo.displayName, value);
                        break;
                    }
                    default: {
                        if ("count".equals(fieldInfo.functionName) || "day".equals(fieldInfo.functionName) || field.getFieldType() == FieldType.DATE) {
                            if (fieldInfo.aliasName.contains(":")) {
                                row.put(fieldInfo.displayName, value != null ? String.valueOf(value) : value);
                                break;
                            }
                            row.put(fieldInfo.displayName, value != null ? field.getFieldType().getValueToDisplay(value, field) : value);
                            break;
                        }
                        row.put(fieldInfo.displayName, transformer.getTransformedValue(field, value, listInfo));
                    }
                }
            } else if (fieldInfo.isRefEntityField) {
                if (fieldInfo.childInfo == null) {
                    JSONDOConverter.handleRefEntityData(row, entity, value, listInfo, fieldInfo.field, fieldInfo.refEntityField);
                } else {
                    JSONDOConverter.handleNestedRefEntityData(row, value, listInfo, fieldInfo.field, fieldInfo.childInfo, additionalInfo);
                }
            } else if (fieldInfo.isPrimitiveField) {
                transformer.putInJSONObject(row, fieldInfo.field, value, listInfo);
            } else {
                Field f = fieldInfo.field;
                if (f != null) {
                    if (f.isDynamicField()) {
                        transformer.putInJSONObject(row, f, value, listInfo);
                    } else {
                        Entity childEnt = f.getRefEntity();
                        String[] fNames = fieldInfo.subCols;
                        // Walks the dotted path through referenced entities: for
                        // "requester.department.name", the requester's entity gives department,
                        // its entity gives name, and that entity's transformer formats the value.
                        // The result is stored as a string under the full alias.
                        for (int sub = 1; sub < fNames.length; ++sub) {
                            childEnt = f != null ? f.getRefEntity() : childEnt;
                            f = EntityFields.getFieldByName(childEnt, fNames[sub]);
                        }
                        if (childEnt != null && f != null) {
                            JSONDOConverter.putInJSONObject(row, fieldInfo.aliasName, childEnt.getTransformer().getTransformedValue(f, value, listInfo));
                        }
                    }
                } else {
                    additionalInfo.put(fieldInfo.aliasName, value);
                }
            }
        }

	/**
	 * Returns {function: value, "value": date as a long}. When the aggregate field's format
	 * differs from its time unit's, the value is converted first. value must be non-null, since
	 * its string form is parsed.
	 */
	private static JSONObject convertMetricFormat(Object value, AggregateInfo aggregateInfo, String fieldName) throws Exception {
		JSONObject jsonObject = new JSONObject();
		AggregateInfo.AggregateField aggregateField = aggregateInfo.getFieldNameMap().get(fieldName);
		String function = aggregateField.getFunction();
		AggregateInfo.TimeUnit timeUnit = aggregateField.getTimeUnit();
		if (!timeUnit.getUnitFormat().equals(aggregateField.getUnitFormat())) {
			value = timeUnit.formatConverstion(aggregateField.getUnitFormat(), value);
		}
		jsonObject.put(function, value);
		jsonObject.put("value", DateUtil.dateInLong(value.toString(), aggregateField.getUnitFormat()));
		return jsonObject;
	}

	/**
	 * Caches each holder's dynamic fields in the caller's map, so each holder's UDF fields are
	 * looked up once per conversion call.
	 */
	private static Field getDynamicFieldFromMap(Map<String, Map> udfFieldHolderMap, Field udfHolder, String fieldName) throws Exception {
		Map<String, Field> udfFields = null;
		if (udfFieldHolderMap.containsKey(udfHolder.getName())) {
			udfFields = udfFieldHolderMap.get(udfHolder.getName());
		} else {
			udfFields = UDFValueHandler.getDynamicFields(udfHolder);
			udfFieldHolderMap.put(udfHolder.getName(), udfFields);
		}
		return udfFields != null ? udfFields.get(fieldName) : null;
	}

	private static void handleRefEntityData(EntityBeanObject entityJSON, Entity entity, Object value, ListInfo listInfo, Field field, Field refEntityField) throws Exception {
		Entity refEntity = field.getRefEntity();
		entity.getTransformer().putRefObjectForListView(entityJSON, field, refEntity, refEntityField, value, listInfo);
	}

	/**
	 * Makes sure the field holds a bean, then walks the childInfo chain and fills the value at the
	 * last level. If the field holds something other than a bean, nothing is filled.
	 */
	private static void handleNestedRefEntityData(EntityBeanObject entityJSON, Object value, ListInfo listInfo, Field field, FieldInfo childInfo, Map additionalInfo) throws Exception {
		Entity refEntity = field.getRefEntity();
		if(!entityJSON.has(field)) {
			entityJSON.put(field,EntityBeanObject.getNewBeanObject(refEntity));
		}
		EntityBeanObject refEntityJSON = entityJSON.getEntityBeanObject(field);
		if (refEntityJSON == null) {
			return;
		}
		if (childInfo.childInfo == null) {
			fillData(refEntity, childInfo, refEntityJSON, value, refEntity.getTransformer(), listInfo, additionalInfo);
		} else {
			handleNestedRefEntityData(refEntityJSON, value, listInfo, childInfo.field, childInfo.childInfo, additionalInfo);
		}
	}

   /**
    * indexOf(35) finds the character '#'; a name without it makes substring throw.
    */
   private static Field getRefField(Entity entity, String colName) {
		int hashIndex = colName.indexOf(35);
		String fieldName = colName.substring(0, hashIndex);
		return EntityFields.getFieldByName(entity, fieldName);
	}

	/**
	 * Values are stored as strings, and null as JSONObject.NULL, so the key is always present.
	 */
	private static void putInJSONObject(JSONObject obj, String key, Object val) throws JSONException {
		if (val != null) {
			obj.put(key, val.toString());
		} else {
			obj.put(key, JSONObject.NULL);
		}
	}
	
	/**
	 * Each not-nullable field is set to its type's default, overwriting any value the input
	 * already had.
	 */
	public static JSONObject fillNonNullableFields(JSONObject inputJSON,Entity entity) throws Exception{
		List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);
		for(Field field : nonNullableFields){
			inputJSON.put(field.getName(), FieldTypes.getDefaultValue(field.getType()));
		}
		return inputJSON;
	}

    /**
     * Returns "" for null. When trimLength is positive and the HTML is longer than it, the text
     * extracted from the HTML is cut to trimLength characters. Otherwise the original HTML is
     * returned unchanged. With trimLength 100, a 250-character HTML and 180 characters of text
     * give the first 100 characters of text, while an 80-character HTML is returned as is.
     */
    public static String getInputValueForHtmlField(Field field,String htmlValue) throws Exception{
		if(htmlValue == null){
			return "";
		}
		String inputValue =  ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(htmlValue);
		int trimLength = field.getTrimLength();
		if(trimLength > 0 && htmlValue.length() > trimLength ){
			inputValue = inputValue.substring(0,Math.min(trimLength,inputValue.length()));
		}
		else{
			inputValue = htmlValue;
		}
    	return inputValue;
	}
	
	/**
	 * Parsed form of one result column alias, telling fillData which kind of value it holds and
	 * where to put it.
	 */
	private static class FieldInfo {

		private String aliasName;

		private String fieldName;

		/**
		 * The part of the alias after ":", such as a grouping or aggregate function.
		 */
		private String functionName;

		/**
		 * Key the value is stored under in function output, such as "sum(cost)" or
		 * "created_time:month".
		 */
		private String displayName;

		/**
		 * The alias split on dots, used by fillData to walk referenced entities.
		 */
		private String[] subCols;

		private boolean isFunction = false;

		private boolean isRefEntityField = false;

		private boolean isPrimitiveField = false;

		private Field field;

		private Field refEntityField;

		private ParentField parentField;

		/**
		 * Parsed remainder of the alias, resolved against a parent or referenced entity.
		 */
		private FieldInfo childInfo;

		/**
		 * Group-matching key cached on first use by getJSONObject and read by addValues.
		 */
		private String key;

		/**
		 * Strips each "~Name#" prefix in turn, resolving each name against the entity reached so
		 * far, and returns the last ParentField. An unknown name throws 4001.
		 */
		private static ParentField getParentField(String fieldName, Entity entity) throws SDPAPIException {
			ParentField parentField = null;
			Entity cEntity = entity;
			while (fieldName.startsWith("~")) {
				String[] tokens = fieldName.split("#", 2);
				parentField = ParentField.getParentField(cEntity, tokens[0]);
				if (parentField == null) {
					throw new SDPAPIException(4001);
				}
				fieldName = tokens[1];
				cEntity = parentField.getParentEntity();
			}
			return parentField;
		}

		/**
		 * Parses one alias. "field:func" or "holder.field:func" gives a function column,
		 * "~Parent#rest" a parent column, and a plain field name a primitive. "field#refField"
		 * gives a reference column, nested when refField is not a direct field. A dotted name
		 * gives a holder field or a reference path. "created_time:month" gives fieldName
		 * "created_time", functionName "month" and displayName "created_time:month".
		 */
		public static FieldInfo constructFieldInfo(Entity entity, String aliasName, Map<String, Map> udfHolderVsFields, NavigationInfo info) throws Exception {
			FieldInfo fieldInfo = new FieldInfo();
			fieldInfo.aliasName = aliasName;
			fieldInfo.fieldName = aliasName;
			// The current request comes from APIContext; its convenienceOperationName decides
			// metrics naming below.
			APIRequest apiRequest = APIContext.getAPIRequest();
			int idx = fieldInfo.fieldName.indexOf(":");
			if (idx > -1) {
				fieldInfo.functionName = fieldInfo.fieldName.substring(idx + 1);
				fieldInfo.fieldName = fieldInfo.fieldName.substring(0, idx);
				int index = fieldInfo.fieldName.indexOf(".");
				if (index > -1) {
					String temp = fieldInfo.fieldName.substring(index + 1);
					fieldInfo.fieldName = fieldInfo.fieldName.substring(0, index);
					fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
					if (fieldInfo.field.isGroupHolder()) {
						fieldInfo.field = EntityFields.getFieldFromGroup(entity, fieldInfo.field, temp);
					} else if (fieldInfo.field.isUDFFieldHolder()) {
						fieldInfo.field = JSONDOConverter.getDynamicFieldFromMap(udfHolderVsFields, fieldInfo.field, temp);
						// For a UDF, fieldName goes back to "holder.field", so getJSONObject can
						// split the holder off.
						fieldInfo.fieldName = fieldInfo.aliasName.substring(0, idx);
					}
				} else {
					fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
				}
				fieldInfo.displayName = fieldInfo.field.getName();
				if (fieldInfo.field.getGroup() != null) {
					fieldInfo.displayName = fieldInfo.field.getGroup() + "." + fieldInfo.field.getName();
				} else if (fieldInfo.field.isDynamicField() && ((DynamicField) fieldInfo.field).getUdfHolder() != null) {
					fieldInfo.displayName = ((DynamicField) fieldInfo.field).getUdfHolder().getName() + "." + fieldInfo.field.getName();
				} else if ("metrics".equals(apiRequest.convenienceOperationName) && fieldInfo.functionName != null) {
					if (!("count".equals(fieldInfo.functionName) || "sum".equals(fieldInfo.functionName) || "avg".equals(fieldInfo.functionName) || "min".equals(fieldInfo.functionName) || "max".equals(fieldInfo.functionName))) {
						fieldInfo.displayName += ":" + fieldInfo.functionName;
					} else {
						fieldInfo.displayName = String.format("%s(%s)", new Object[]{fieldInfo.functionName, fieldInfo.field.getName()});
					}
					fieldInfo.isFunction = true;
					return fieldInfo;
				}
				fieldInfo.displayName += ":" + fieldInfo.functionName;
				fieldInfo.isFunction = true;
				return fieldInfo;
			} else if (fieldInfo.aliasName.startsWith("~")) {
				fieldInfo.parentField = getParentField(fieldInfo.aliasName, entity);
				if (fieldInfo.parentField == null) {
					throw new SDPAPIException(4001);
				}
				// The child info is built for the rest of the alias, after the resolved parent
				// entity's "~Name#" prefix, against that entity.
				String[] tokens = fieldInfo.aliasName.split("~" + fieldInfo.parentField.getParentEntity().getName() + "#", 2);
				fieldInfo.childInfo = constructFieldInfo(fieldInfo.parentField.getParentEntity(), tokens[1], new HashMap(), info);
				return fieldInfo;
			} else {
				fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
				if (fieldInfo.field != null) {
					fieldInfo.isPrimitiveField = true;
					return fieldInfo;
				} else if (aliasName.contains("#")) {
					int hashIndex = aliasName.indexOf(35);
					String fieldName = aliasName.substring(0, hashIndex);
					String refEntityFieldName = aliasName.substring(hashIndex + 1);
					fieldInfo.field = EntityFields.getFieldByName(entity, fieldName);
					if (fieldInfo.field == null) {
						int holderPos = fieldName.indexOf(".");
						Field f = EntityFields.getFieldByName(entity, fieldName.substring(0, holderPos));
						if (f != null) {
							if (f.isUDFFieldHolder()) {
								fieldInfo.field = JSONDOConverter.getDynamicFieldFromMap(udfHolderVsFields, f, fieldName.substring(holderPos + 1));
							} else if (f.isGroupHolder()) {
								fieldInfo.field = EntityFields.getFieldFromGroup(entity, f, fieldName.substring(holderPos + 1));
							}
						}
					}
					fieldInfo.refEntityField = EntityFields.getFieldByName(fieldInfo.field.getRefEntity(), refEntityFieldName);
					if (fieldInfo.refEntityField == null) {
						fieldInfo.childInfo = constructFieldInfo(fieldInfo.field.getRefEntity(), refEntityFieldName, new HashMap(), info);
					}
					fieldInfo.isRefEntityField = true;
					return fieldInfo;
				} else {
					// A dotted alias with neither ":" nor "#" names a UDF field, a group field or
					// a path through references. When the first part names no field, the FieldInfo
					// has no field and fillData puts the value into additionalInfo.
					fieldInfo.subCols = aliasName.split("\\.");
					Field f = EntityFields.getFieldByName(entity, fieldInfo.subCols[0]);
					if (f != null) {
						if (f.isUDFFieldHolder()) {
							Field udfField = JSONDOConverter.getDynamicFieldFromMap(udfHolderVsFields, f, fieldInfo.subCols[1]);
							fieldInfo.field = udfField;
							return fieldInfo;
						} else if (f.isGroupHolder()) {
							Field groupField = EntityFields.getFieldFromGroup(entity, f, fieldInfo.subCols[1]);
							fieldInfo.field = groupField;
							fieldInfo.isPrimitiveField = true;
							return fieldInfo;
						} else {
							fieldInfo.field = f;
							return fieldInfo;
						}
					}
					return fieldInfo;

				}
			}
		}

	}
	/**
	 * Saves the referenced record before the parent, inside the parent's transaction. The request
	 * starts as an add and becomes an update when an id is known; the handler may skip updates,
	 * and the known id is then returned. On success, the id is read from the result, where optLong
	 * gives 0 when it is missing. On failure it throws 4001 with the field name, plus the
	 * sub-request errors when the parent's handler asks for them.
	 */
	private static Long handleAddRefEntityBefore(JSONObject input,Field field,Entity refEntity,Long refEntityId,APIRequest apiRequest) throws Exception {
		InputData refEntityData = new InputData(input, null, refEntity, refEntityId,true);
		APIRequest req = APIRequest.getInstance(refEntityData, null, apiRequest.requestPolicy.skipBasicValidation, ADD, apiRequest.requestPolicy.isImport,apiRequest.userId);
		if(refEntityId != null) {
			req.operation = UPDATE;
		}
		req.beginNewTxn = false;
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
		req.appendTransientValuesFrom(apiRequest);
		if(req.operation == UPDATE && !handler.isUpdateOperationNeededForAddRefEntityBefore()) {
			return refEntityId;
		}
		handler.handleAPICall(req);
		if (req.er.getFinalStatus() == MessageType.SUCCESS) {
			JSONObject obj = req.result.er.getResultJSON(req.operation);
			return obj.getJSONObject(req.result.er.entityOrRelationshipName).optLong(EntityFields.getIdentifierField(refEntity).getName());
		}
		if(((PreDefaultEntityHandler)apiRequest.entity.getHandlerInstance()).isSubReqErrorMsgNeeded()){
			throw  new SDPAPIException(4001,field.getName(),req.er.getResultJSON(req.operation));
		}

		throw new SDPAPIException(4001, field.getName());
	}
	private static Long getIDFromJSON(Object obj,Field idField) {
		if(obj instanceof JSONObject && idField!=null && ((JSONObject)obj).has(idField.getName())) {
			return ((JSONObject)obj).optLong(idField.getName());
		}
		return null;
	}
	/**
	 * Adds the row, then sets the handler's referring column from the parent row's identifier
	 * unless the row already has a value there. When the entity has a handler, it must be a
	 * PreDefaultEntityHandler, and idRow must be non-null whenever a referring column exists.
	 */
	private static void addChildRowIntoDO(Entity entity,Field identifierField, Field field, DataObject dobj, Row idRow, Row row) throws Exception{
		SDPersonalityUtil.addChildRowIntoDO(dobj,row);
		if(entity.getHandler() != null) {
			if(((PreDefaultEntityHandler) entity.getHandlerInstance()).getReferringColumnName(field) != null) {
				String referringColumnName = ((PreDefaultEntityHandler) entity.getHandlerInstance()).getReferringColumnName(field);
				if (row.get(referringColumnName) == null) {
					row.set(referringColumnName, idRow.get(identifierField.getColumnName()));
				}
			}
		}
	}

	/**
	 * Replaces each SDPUniqueValueHolder placeholder in the rows of modified tables with the
	 * field's next sequence value; dobj must be a WritableDataObject.
	 */
	public static void generateSDPUVHValues(DataObject dobj) throws Exception{
		List tableNames =((WritableDataObject) dobj).getModifiedTables();
		if(tableNames!=null)
		{
			for(int i=0; i<tableNames.size(); i++)
			{
				String tableName = (String)tableNames.get(i);
				Iterator iterator = dobj.getRows(tableName); // iterator for having particular Entity's record
				while (iterator.hasNext())
				{
					Row thisRow = (Row) iterator.next();
					generateValues(thisRow);
				}
			}
		}
	}

	private static void generateValues(Row row) throws Exception{
		// Row columns are indexed from 1, so the loop runs through size inclusive.
		for (int i=1;i<=row.getColumns().size();i++)
		{
			Object holderObj = row.get(i);
			if(holderObj instanceof SDPUniqueValueHolder)
			{
				SDPUniqueValueHolder holder = (SDPUniqueValueHolder) holderObj;
				Object value= APIFrameworkUtil.getNextSequenceValue(holder.getField()) ;      // function call to get unique value
				row.set(i,value);
			}
		}
	}
	
	/**
	 * The referenced entity's handler must be an AbstractEntityHandler, since the call is cast to
	 * it.
	 */
	public static void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) throws Exception{
		APIHandler handler = field.getRefEntity().getHandlerInstance();
		((AbstractEntityHandler) handler).modifyReferEntityData(field, oldValue, newValue, dataObject);
	}
}
