package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every column choice and filter in the export and page-token methods below is repeated across
 * three methods. The sort order, the token criteria and the token keys must keep the same fields
 * in the same order.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{

	/**
	 * Returns the field itself when it maps to a table. Otherwise it returns the relation field,
	 * falling back to the relationship lookup between the two entities. It throws if no relation
	 * exists or the relation has no table.
	 */
	private Field getRefRelationFieldForJoin(Field field) throws Exception 
	{
		if (field.getTableName() != null) 
		{
			return field;
		}
		Field relationalField = field.getRelationalField();
		if(relationalField == null)
		{
			relationalField = EntityFields.getRelationshipField(field.getRefEntity(), field.getEntity());
		}
		if(relationalField == null)
		{
			throw new Exception("no relationship found for this nav info" + field);
		}
		if (relationalField.getTableName() == null) 
		{
			throw new Exception("no relationship found for this field in DB level" + field);
		}
		return relationalField;
	}
	
	private void applySortForExport(SelectQuery selectQuery, ListInfo info) throws Exception
	{
		// The identifier column always sorts first. Then come the collection reference fields
		// shown in list view, in the order getRequiredFieldsForSelectQuery returns them.
		List<SortColumn> sortColumns = new ArrayList<>(5);
		Field identifierField = entity.getIdentifierField();
		SortColumn sortColumn = new SortColumn(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), true);
		sortColumns.add(sortColumn);
		List<Field> fields = getRequiredFieldsForSelectQuery(info);
		if(fields != null)
		{
			for(Field field : fields)
			{
				if (field.isCollection() && field.getRefEntityName() != null && field.isFieldForListView()) 
				{
					Column column;
					Field refIdField = (field).getRefEntity().getIdentifierField();
					// A reference added "after" on the referenced entity's own table is read
					// through the alias "<fieldName>_<table>".
					if (Objects.equals(field.getTableName(), refIdField.getTableName()) && Objects.equals(field.getAddRefEntity(), "after")) 
					{
						String refAlias = field.getName() + "_" + refIdField.getTableName();
						String columnName = getReferringColumnName(field);
						column = Column.getColumn(refAlias, columnName);
					} 
					else 
					{
						column = Column.getColumn(field.getTableName(), field.getColumnName());
					}
					sortColumns.add(new SortColumn(column, true));
				}
			}
		}
		selectQuery.addSortColumns(sortColumns);
	}
	
	/**
	 * Both lists must be non-empty and of equal size, with values matched to columns by index. For
	 * two columns the result is (c0 op4 v0) AND ((c0 op5 v0) OR (c1 op5 v1)). Each extra column
	 * nests one level deeper. A null value goes into its criteria as null.
	 */
	private Criteria getTupleCriteriaForPageToken(List<Column> columns,List<Long> values) throws Exception
	{
		int length = columns.size();
		Criteria criteria = new Criteria(columns.get(length - 1), (Long)values.get(length - 1), 5);
		for(int i = length - 2; i >= 0; i--)
		{
			criteria = new Criteria(columns.get(i), (Long)values.get(i), 5).or(criteria);
			criteria = new Criteria(columns.get(i), (Long)values.get(i), 4).and(criteria);
		}
		return criteria;
	}
	
	private Criteria getPageTokenCriteria(ListInfo exportInfo) throws Exception
	{
		Criteria criteria = null;
		if(exportInfo.getPageToken() != null)
		{
			String pageToken = exportInfo.getPageToken();
			// The decrypted token is JSON keyed by the entity name and by each field's dotted
			// name. JSONObject.get throws when a key is absent.
			String idAsString = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(pageToken, null);
			JSONObject ids = new JSONObject(idAsString);
			Object idValue = ids.get(entity.getName());
			idValue = JSONObject.NULL.equals(idValue) ? null : idValue;
			Field idField = entity.getIdentifierField();
			List<Column> columns = new LinkedList<>();
			List<Long> values = new LinkedList<>();
			// The identifier goes first so the columns line up with applySortForExport.
			columns.add(0, Column.getColumn(idField.getTableName(), idField.getColumnName()));
			values.add(0, (Long)idValue);
			List<Field> fields = getRequiredFieldsForSelectQuery(exportInfo);
			if(fields != null)
			{
				for(Field field : fields)
				{
					if (field.isCollection() && field.getRefEntityName() != null && field.isFieldForListView()) 
					{
						Column column;
						Field refIdField = (field).getRefEntity().getIdentifierField();
						if (Objects.equals(field.getTableName(), refIdField.getTableName()) && Objects.equals(field.getAddRefEntity(), "after"))
						{
							String refAlias = field.getName() + "_" + refIdField.getTableName();
							String columnName = getReferringColumnName(field);
							column = Column.getColumn(refAlias, columnName);
						} 
						else 
						{
							column = Column.getColumn(field.getTableName(), field.getColumnName());
						}
						String fieldName = field.getName();
						// Key format is "[group.][udfHolder.]fieldName", matching the keys written
						// by getNextPageToken.
						fieldName = field.isUDFFieldHolder() ? ((DynamicField)field).getUdfHolder().getName() + "."+ fieldName: fieldName;
						fieldName = field.getGroup() != null ?  field.getGroup() + "." + fieldName : fieldName;
						idValue = ids.get(fieldName);
						idValue = JSONObject.NULL.equals(idValue) ? null : idValue;
						columns.add(column);
						values.add((Long)idValue);
					}
				}
			}
			criteria = getTupleCriteriaForPageToken(columns, values);
		}
		return criteria;
	}
	
	private String getNextPageToken(JSONArray rows, ListInfo exportInfo) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A next token is built only for export requests that returned more than the row count.
		// The row past the page is not part of the page, so the token is taken from the
		// second-to-last row.
		if(apiRequest != null && apiRequest.requestPolicy.export && rows.length() > exportInfo.getRowCount())
		{
			JSONObject ids = new JSONObject();
			EntityBeanObject lastBean = (EntityBeanObject) rows.get(rows.length() - 2);
			List<Field> fields = getRequiredFieldsForSelectQuery(exportInfo);
			if(fields != null)
			{
				for(Field field : fields)
				{
					if (field.isCollection() && field.getRefEntityName() != null && field.isFieldForListView()) 
					{
						
						JSONObject bean = lastBean;
						String fieldName = field.getName();
						if(field.isUDFFieldHolder())
						{
							fieldName = ((DynamicField)field).getUdfHolder().getName() + "." + fieldName;
							// A missing holder or group object gives null here, and then a null id
							// on the next lines.
							bean = bean.optJSONObject(((DynamicField)field).getUdfHolder().getName());
						}
						if(field.getGroup() != null)
						{
							fieldName = field.getGroup() + "." + fieldName;
							bean = bean.optJSONObject(field.getGroup());
						}
						bean = JSONObject.NULL.equals(bean) ? null : bean.optJSONObject(field.getName());
						ids.put(fieldName, JSONObject.NULL.equals(bean) ? null : ((EntityBeanObject)Objects.requireNonNull(bean)).getId());
					}
				}
			}
			ids.put(entity.getName(), lastBean.getId());
			return ApiInterfaceUtil.getApiInterfaceImpl().encrypt(ids.toString(), null);
		}
		// A null token means no further page.
		return null;
	}
	
	public void applyEntityScopeForReferEntityDelete(SelectQuery query) 
	{
		applyEntityScope(query);
	}
	
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException 
	{
		EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
		// The handler of entityForRule must be a PreDefaultEntityHandler, otherwise this cast
		// throws. The field argument is not used.
		return new EntityRuleValidator (((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean), currentBean, ruleContext);
	}
	
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException 
	{
		EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
		return new EntityRuleValidator (((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean), currentBean);
	}
	
	protected void handleError(APIRequest apiRequest, Exception exception)
	{
		// Only SDPAPIException reaches the typed overload; other exceptions are dropped.
		if(exception instanceof SDPAPIException) 
		{
			handleError(apiRequest, (SDPAPIException)exception);
		}
	}
	
	@Deprecated
	protected void handleError(APIRequest apiRequest, SDPAPIException exception)
	{}
	
	protected Column getTranslatedColumn(Entity entity, Field field) throws Exception 
	{
		return null;
	}
	
	protected Object getTranslatedValueForHistory(Field field,Object value) throws Exception
	{
		return null;
	}
	
	public Boolean isUpdateOperationNeededForAddRefEntityBefore()
	{
		return true;
	}

	public Field getFieldForJSONRuleConstruction(Entity entityFromURIParseResult, String param) throws Exception 
	{
		return null;
	}
	
	protected Column getCriteriaColumnForField(Field field) throws Exception
	{
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}
	
	protected Object getPartialDataOfDeletedRecord(Entity entityObj, Object entityId) throws Exception
	{
		return entityId;
	}
	
	protected Object getPartialDataForHistory(Field diffField, Object value, Object temp) throws Exception
	{
		// Only Long elements count as ids; other elements are skipped.
		if(value instanceof List)
		{
			List<Long> ids = new ArrayList<>();
			for(Object id : (List<?>) value)
			{
				if(id instanceof Long)
				{
					ids.add((Long) id);
				}
			}
			if(!ids.isEmpty())
			{
				JSONArray partialDataArr = temp instanceof JSONArray ? (JSONArray) temp : new JSONArray();
				// When the counts match, temp is returned as is without comparing ids.
				if(ids.size() == partialDataArr.length())
				{
					return temp;
				}
				else
				{
					JSONArray resultArr = new JSONArray();
					// A repeated "id" in temp keeps the later object. getLong throws for an entry
					// without "id".
					HashMap<Long, JSONObject> idToObject = new HashMap<>();
					for(int i=0; i<partialDataArr.length(); i++)
					{
						JSONObject partialData = partialDataArr.getJSONObject(i);
						idToObject.put(partialData.getLong("id"), partialData);
					}
					// Output follows the order of value. For value [1,2,3] with temp holding
					// objects for 1 and 3, the result is [obj1, deleted-record data for 2, obj3].
					for(Long id : ids)
					{
						JSONObject partialData = idToObject.get(id);
						if(partialData != null)
						{
							resultArr.put(partialData);
						}
						else
						{
							Entity refEntity = diffField.getRefEntity();
							Object partialDataObj = ((PreDefaultEntityHandler)refEntity.getHandlerInstance()).getPartialDataOfDeletedRecord(refEntity, id);
							resultArr.put(partialDataObj);
						}
					}
					return resultArr;
				}
			}
			else
			{
				return temp;
			}
		}
		else
		{
			// Here temp falls back to value. A referred field whose text is all digits is replaced
			// by the referenced handler's deleted-record data. The result is null only when both
			// inputs are null.
			if(temp==null && value!=null)
			{
				temp = value;
			}
			if(temp!=null)
			{
				if(FieldType.REFERED_FIELD.equals(diffField.getFieldType()) && temp.toString().matches("\\d+"))
				{
					Entity refEntity = diffField.getRefEntity();
					temp = ((PreDefaultEntityHandler)refEntity.getHandlerInstance()).getPartialDataOfDeletedRecord(refEntity, temp);
				}
				value = temp;
			}
		}
		return value;
	}
		
}
