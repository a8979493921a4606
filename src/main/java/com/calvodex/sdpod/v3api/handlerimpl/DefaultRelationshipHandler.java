/*
 * Serves the rows of a ManyToManyRelationship's mapping table. add builds a row from each input
 * bean, edit and delete find rows by the combined unique fields, and getList pages through rows
 * ordered by those fields. getParentCriteria narrows every query to the parent's rows when the
 * request comes through a navigation. getValueToStore turns referenced beans into ids before they
 * reach a column. Each bean gets its own transaction and message set, so one failing bean does not
 * stop the others in a bulk request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.MtoNRelationshipHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler for many-to-many relationships: a record is one row of the mapping table, holding
 * the ids of the records it links. Under a parent only the parent's rows are seen, and the
 * parent's side of a new row comes from the navigation. Each record runs in its own transaction.
 */
public class DefaultRelationshipHandler extends MtoNRelationshipHandler {

	protected static final Logger LOGGER = Logger.getLogger(DefaultRelationshipHandler.class.getName());

	public DefaultRelationshipHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public void add(APIRequest apiRequest) {
		for (EntityBeanObject bean : getBeans(apiRequest)) {
			EntityMessages messages = new EntityMessages();
			try {
				if (bean == null) {
					// A null bean fails only its own entry, and the loop goes on with the next
					// bean.
					throw new SDPAPIException(4012, entity.getName());
				}
				// Set for each bean in turn, so it always points at the bean being processed.
				apiRequest.inputData.setCurrentBeanObject(bean);
				// Fills the parent's side from the navigation, and checks that both records exist and
				// that the link is new.
				EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, bean);
				// Validation runs before beginTxn, so a bean it rejects fails without writing
				// anything. endTxn in finally still runs for every bean.
				apiRequest.beginTxn();
				Row row = new Row(relationship.getTableName());
				// withKeys true, because a new row needs both references as well as the other
				// mapped fields.
				setValues(row, bean, true);
				DataObject dobj = new WritableDataObject();
				dobj.addRow(row);
				// The row is committed before the response is filled. A failure while converting
				// it for the response is therefore reported after the row is already saved.
				DataAccessUtil.getInstance().update(dobj);
				apiRequest.commitTxn();
				if (!apiRequest.isSubRequest()) {
					// Only a top-level request puts the stored row back into the response,
					// converted without list options.
					apiRequest.er.setData(convertToJSON(row, null));
				}
			} catch (Exception ex) {
				// Any failure is logged and recorded against this bean only; commitTxn is not
				// reached for it.
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				messages.addFailure(ex);
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}

	/**
	 * The references identify the row; only the other mapped fields can change.
	 */
	@Override
	public void edit(APIRequest apiRequest) {
		for (EntityBeanObject bean : getBeans(apiRequest)) {
			EntityMessages messages = new EntityMessages();
			try {
				// The lookup happens before the transaction starts. It fails with 4012 when the
				// bean or any key value is missing.
				DataObject dobj = getMappingDO(bean, apiRequest.navigationInfo);
				apiRequest.beginTxn();
				Iterator<Row> rows = dobj.getRows(relationship.getTableName());
				while (rows.hasNext()) {
					Row row = rows.next();
					// withKeys false: the references stay as stored, since they are what located
					// this row.
					setValues(row, bean, false);
					// Rows are only marked updated here, and the single update after the loop
					// writes them all. When no row matches, the loop is empty and this code
					// records no failure.
					dobj.updateRow(row);
				}
				DataAccessUtil.getInstance().update(dobj);
				apiRequest.commitTxn();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				messages.addFailure(ex);
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}

	@Override
	public APIResult delete(APIRequest apiRequest) {
		for (EntityBeanObject bean : getBeans(apiRequest)) {
			EntityMessages messages = new EntityMessages();
			try {
				DataObject dobj = getMappingDO(bean, apiRequest.navigationInfo);
				apiRequest.beginTxn();
				Iterator<Row> rows = dobj.getRows(relationship.getTableName());
				while (rows.hasNext()) {
					// Deletions are marked on the loaded DataObject and persisted by the one
					// update call below.
					dobj.deleteRow(rows.next());
				}
				DataAccessUtil.getInstance().update(dobj);
				apiRequest.commitTxn();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				messages.addFailure(ex);
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
		// The result wraps the same response that collected each bean's messages.
		return new APIResult(apiRequest.er);
	}

	@Override
	public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		EntityMessages messages = new EntityMessages();
		JSONArray rows = new JSONArray();
		boolean hasMoreRows = false;
		try {
			// Without a parent the criteria is null and the whole table is read.
			SelectQuery query = QueryConstructor.get(relationship.getTableName(), getParentCriteria(navigationInfo));
			// Ordered by the references, so that pages neither overlap nor skip rows.
			for (Field field : relationship.getCombinedUniqueFields()) {
				query.addSortColumn(new SortColumn(Column.getColumn(field.getTableName(), field.getColumnName()), true));
			}
			query.setRange(getRange(listInfo, true));
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			Iterator<Row> iter = dobj.getRows(relationship.getTableName());
			while (iter.hasNext()) {
				Row row = iter.next();
				// The range asked for one row more than the page, to tell whether more follow.
				if (rows.length() == listInfo.getRowCount()) {
					hasMoreRows = true;
					break;
				}
				rows.put(convertToJSON(row, listInfo));
			}
		} catch (Exception ex) {
			// A failed query still yields a response, holding the rows gathered so far and the
			// failure in its messages.
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			messages.addFailure(ex);
		}
		// The count passed is this page's size, not a total over all rows.
		return new ListResponse(getPluralName(navigationInfo), rows, listInfo, messages, rows.length(), hasMoreRows);
	}

	@Override
	public JSONObject get(APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		throw new UnsupportedOperationException("Not supported yet");
	}

	/**
	 * Relationship rows are never trashed, so isTrashable and isTrashedInstance always report
	 * false.
	 */
	@Override
	protected boolean isTrashable() {
		return false;
	}

	@Override
	public boolean isTrashedInstance(EntityBeanObject obj) {
		return false;
	}

	@Override
	protected void moveToTrash(APIRequest request) {
		throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	protected void restoreFromTrash(APIRequest request) {
		throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	protected Criteria getCriteriaForTrashEntities(boolean forTrashEntities) {
		return null;
	}

	/**
	 * Bulk requests supply the array from the input. Otherwise the single input bean, null
	 * included, is wrapped, and the callers fail a null element with 4012.
	 */
	private EntityBeanObject[] getBeans(APIRequest apiRequest) {
		if (apiRequest.isBulkOperation()) {
			return apiRequest.inputData.getBeanObjectArrayInInput();
		}
		return new EntityBeanObject[] { apiRequest.inputData.getBeanObjectInInput() };
	}

	/**
	 * Sets the bean's values of the fields mapped to the mapping table, the references as the ids
	 * of the referenced records; withKeys false leaves the combined unique fields alone.
	 */
	private void setValues(Row row, EntityBeanObject bean, boolean withKeys) throws Exception {
		EntityTransformer transformer = entity.getTransformer();
		for (Field field : EntityFields.getFields(entity)) {
			// A field is skipped when it lives in another table or the bean lacks it, and on edit
			// also when it is a key. A field present with a null value is stored as null.
			if (!relationship.getTableName().equals(field.getTableName()) || !bean.has(field) || (!withKeys && relationship.getCombinedUniqueFields().contains(field))) {
				continue;
			}
			row.set(field.getColumnName(), getValueToStore(transformer, field, bean.opt(field)));
		}
	}

	private Object getValueToStore(EntityTransformer transformer, Field field, Object value) throws Exception {
		// Both Java null and JSON null become a null column, so an explicit null in the input
		// clears the value.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// The transformer converts first. For a reference field it must yield an EntityBeanObject,
		// whose id becomes the column value.
		value = transformer.getValueToStore(field, value);
		if (field.getRefEntity() != null) {
			return ((EntityBeanObject) value).getId();
		}
		return value;
	}

	/**
	 * The stored rows matching the bean's combined unique fields, within the parent's rows.
	 */
	private DataObject getMappingDO(EntityBeanObject bean, NavigationInfo navigationInfo) throws Exception {
		if (bean == null) {
			throw new SDPAPIException(4012, entity.getName());
		}
		// The parent's side is filled from the navigation before the keys are read, so under
		// /parent/5/... the input need not repeat the parent id.
		EntityBeanUtil.fillRefEntityDataFromNavigationInfo(entity, bean, navigationInfo);
		Criteria criteria = getParentCriteria(navigationInfo);
		EntityTransformer transformer = entity.getTransformer();
		for (Field field : relationship.getCombinedUniqueFields()) {
			Object value = getValueToStore(transformer, field, bean.opt(field));
			if (value == null) {
				// Every key must be present, so edit and delete never match on a partial key; a
				// missing one fails with 4012 naming that field.
				throw new SDPAPIException(4012, field.getName());
			}
			Criteria fieldCriteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL);
			// Conditions are ANDed onto the parent criteria. For example, parent 5 with keys owner
			// 5 and tag 9 gives parent = 5 AND owner = 5 AND tag = 9.
			criteria = criteria != null ? criteria.and(fieldCriteria) : fieldCriteria;
		}
		return DataAccessUtil.getInstance().get(relationship.getTableName(), criteria);
	}

	/**
	 * Under a parent, the rows whose reference back to the parent holds the parent's id; else null.
	 */
	private Criteria getParentCriteria(NavigationInfo navigationInfo) {
		if (navigationInfo == null || navigationInfo.getParentId() == null) {
			return null;
		}
		// The followed field's relational field names the mapping column that points back to the
		// parent. Without one, the entity's relationship field towards the parent entity is used.
		Field relField = navigationInfo.getRefField() != null ? navigationInfo.getRefField().getRelationalField() : null;
		if (relField == null) {
			relField = EntityFields.getRelationshipField(entity, navigationInfo.getParentEntity());
		}
		return new Criteria(Column.getColumn(relField.getTableName(), relField.getColumnName()), navigationInfo.getParentId(), QueryConstants.EQUAL);
	}

	private EntityBeanObject convertToJSON(Row row, ListInfo listInfo) throws Exception {
		EntityTransformer transformer = entity.getTransformer();
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		// Only fields stored in the mapping table are copied. The transformer gets the raw column
		// value and listInfo, which is null when called from add.
		for (Field field : EntityFields.getFields(entity)) {
			if (relationship.getTableName().equals(field.getTableName())) {
				transformer.putInJSONObject(bean, field, row.get(field.getColumnName()), listInfo);
			}
		}
		return bean;
	}
}
