/*
 * Stores and lists per-field change records (field name, previous and current value, encryption
 * flag) for a module record's history entries. The constructor builds one map per handler from
 * each entity field to a table and column, shared by every method here. A null table in that map
 * is resolved on each request to the history diff table of the grandparent navigation's parent
 * entity. On create, convertToDO fills one row per table and then fillHistoryDiffFKColumn links
 * the diff row to the navigation parent's id. On list, the select query joins the diff table,
 * history table and list tables, adds columns from the same map, is scoped to the module record,
 * and can be filtered by history ids.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DefaultHistoryDiffHandler handles the history diff entity.
 * This class is used for both create and list operation.
 */

public class DefaultHistoryDiffHandler extends PreDefaultEntityHandler
{
	public static final String COLUMNNAME = "COLUMNNAME"; 
	public static final String PREV_VALUE ="PREV_VALUE";
	public static final String CURRENT_VALUE = "CURRENT_VALUE";
	public static final String ISENCRYPTED = "ISENCRYPTED";
	/**
	 * Fallback column names keyed by API field name, used only for fields that lack their own
	 * table or column; the resulting table is then chosen per request.
	 */
	private static Map<String,String> defaultHistoryDiffFields;
	/**
	 * Field name to (table, column); a null table means the parent entity's history diff table.
	 * Fields with no mapping and no fallback are left out, so every method here skips them.
	 */
	private Map<String,Pair<String,String>> historyDiffFields = new HashMap<>();

	static {
		Map<String,String>map = new HashMap<>(4);
		map.put("id", "HISTORYDIFFID");
		map.put("history", "HISTORYID");
		map.put("field", COLUMNNAME);
		map.put("previous_value", PREV_VALUE);
		map.put("current_value",CURRENT_VALUE);
		map.put("is_encrypted", ISENCRYPTED);
		defaultHistoryDiffFields = Collections.unmodifiableMap(map);
	}
	
	public DefaultHistoryDiffHandler(Entity entity)
	{
		super(entity);
		// A field's own table and column are used only when both are set; otherwise a field named
		// previous_value becomes (null, PREV_VALUE) through the fallback map.
		for(Field field : EntityFields.getFields(this.entity)) {
			if(field.getTableName() != null && field.getColumnName() != null)  {
				historyDiffFields.put(field.getName(), Pair.of(field.getTableName(), field.getColumnName()));
			} else {
				if(defaultHistoryDiffFields.containsKey(field.getName())) {
					historyDiffFields.put(field.getName(), Pair.of(null, defaultHistoryDiffFields.get(field.getName())));
				}
			}
		}
	}
	
	/**
	 * Converts the input bean object of the request to DataObject.
	 * @param apiRequest
	 * @return
	 * @throws Exception
	 */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
    	DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
    	EntityBeanObject eObj = apiRequest.inputData.getCurrentBeanObject();
    	NavigationInfo navInfo = apiRequest.navigationInfo.getGrandParentInfo();
    	Entity parentEntity = navInfo.getParentEntity();
    	String historyDiffTable = parentEntity.getHistoryDiffTable();
		for(String key : eObj.keySet())
		{
			Field f = EntityFields.getFieldByName(entity, key);
			// Identifier values and unknown input keys are never written, so the stored id comes
			// from persistence, not from the request.
			if(f == null || f.isIdentifier()) {
				continue;
			}
			Object valToStore = entity.getTransformer().getValueToStore(f, eObj.opt(f.getName()));
			if(f.getRefEntity() != null)
			{
				// A reference value is reduced to the single id stored in the column; the key is
				// the identifier field name of this entity, and the cast assumes the transformer
				// returned a JSONObject.
				valToStore = ((JSONObject)valToStore).opt(EntityFields.getIdentifierField(entity).getName());
			}
			
			Pair<String, String> tableColumnName = historyDiffFields.get(f.getName());
			if(tableColumnName != null) {
				String tableName = tableColumnName.getLeft() == null ? historyDiffTable : tableColumnName.getLeft();
				// One row per table is reused, so several fields mapped to the same table land in
				// a single row.
				Row r = dObj.getRow(tableName);
				if(r == null ) {
					r = new Row(tableName);
					PersistenceUtil.addChildRowIntoDO(dObj, r);
				}
				r.set(tableColumnName.getRight(), valToStore);
				continue;
			}
		}
		// Runs after the loop because it writes into the history diff row created there; at least
		// one input field must map to that table or that row is absent.
		fillHistoryDiffFKColumn(dObj,apiRequest.navigationInfo);
		return dObj;
    }

    /**
     * Sets the diff row's history column, named by the parent entity's history field, to the
     * direct parent's id, which is the history record being diffed.
     */
    protected void fillHistoryDiffFKColumn(DataObject dObj, NavigationInfo navInfo) throws DataAccessException {
    	Entity parentEntity = navInfo.getGrandParentInfo().getParentEntity();
    	String historyColName = getHistoryDiffHistoryColumn(parentEntity);
		String historyDiffTable = parentEntity.getHistoryDiffTable();
		dObj.getRow(historyDiffTable).set(historyColName, navInfo.getParentId());
	}

	@Override
	protected Object getValue(DataObject dobj, Field field) throws DataAccessException
	{
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		// The identifier is read from the history diff table's own id column only when a
		// grandparent exists; otherwise the inherited lookup applies.
		if(navInfo != null && field.isIdentifier()) {
			navInfo = navInfo.getGrandParentInfo();
			if(navInfo != null) {
				return dobj.getFirstValue(navInfo.getParentEntity().getHistoryDiffTable(), getHistoryDiffIDColumn());
			}
		}
		return super.getValue(dobj,field);
	}
	/**
	 * Converts DataObject to JSONObject
	 * @param apiRequest
	 * @param dobj
	 * @return
     * @throws Exception
	 */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
    	// With navigation, each mapped field is read from the first row of its resolved table and
    	// converted with the transformer; without navigation the inherited conversion is used.
    	if(apiRequest.navigationInfo != null) {
    		EntityBeanObject eObj = entity.getNewBeanObject();
    		EntityTransformer et = entity.getTransformer();
    		Entity parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity();
    		String historyTable = parentEntity.getHistoryDiffTable();
    		for(Map.Entry<String,Pair<String,String>> entry : historyDiffFields.entrySet()) {
    			Pair<String,String> tableColumnPair = entry.getValue();
    			String table = tableColumnPair.getLeft() == null ? historyTable : tableColumnPair.getLeft();
    			Object val = dobj.getFirstRow(table).get(tableColumnPair.getRight());
    			Field field = EntityFields.getFieldByName(entity, entry.getKey());
    			eObj.put(field.getName(), et.getTransformedValue(field, val, null));
    		}
    		return eObj;
    	}
    	return super.convertToJSON(apiRequest, dobj);
    }
    
    /**
     * Returns a SelectQuery with tables joined based on the navigationInfo and list_tables defined in entity.
     * @return
     * @throws Exception
     */
    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception 
    {
    	NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
    	// The custom join applies only when the navigated reference field points at this entity;
    	// any other request uses the inherited query.
    	if(navInfo != null && 
    			navInfo.getRefField() != null && 
    			entity.equals(navInfo.getRefField().getRefEntity())
    			) {
    		NavigationInfo moduleEntityInfo = navInfo.getGrandParentInfo();
    		if(moduleEntityInfo != null) {
    			Entity parentEntity = moduleEntityInfo.getParentEntity();
    			String historyTable = parentEntity.getHistoryTable();
    			String historyDiffTable = parentEntity.getHistoryDiffTable();
    			// Insertion order keeps the diff table first and the history table second; list
    			// tables already present are dropped, so a history table listed again still
    			// appears once.
    			Set<String>tables = new LinkedHashSet<>();
    			tables.add(historyDiffTable);
    			tables.add(historyTable);
    			List<String> defListTables = entity.getAllTablesForListView();
    			if(defListTables != null && !defListTables.isEmpty()) {
    				tables.addAll(defListTables);
    			}
    			return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<String>(tables));
    		}
    	}
    	return super.getSelectQueryWithoutSelectColumns();
    }
    
    /**
     * Returns an IN criteria on the history column for the ids given in the filter.
     * @param sq
     * @param input
     * @param info
     */
    @Override
    protected Criteria getFilterCriteria(final SelectQuery sq, final ListInfo input, NavigationInfo info) throws SDPAPIException
    {
    	//Get IDS from input.
    	JSONArray filterBy = new JSONArray(input.getFilterBy());
    	// Each filter element must be an object holding a long under the identifier field's name,
    	// or getLong throws; for example [{x:5},{x:7}] with identifier x gives IN (5, 7).
    	Long[] idsArray = new Long[filterBy.length()];
    	Iterator itr = filterBy.iterator();
    	int index = 0;
    	while(itr.hasNext()) {
    		JSONObject historyRow = (JSONObject) itr.next();
    		Long historyID = historyRow.getLong(EntityFields.getIdentifierField(entity).getName());
    		idsArray[index++] = historyID;
    	}
    	Criteria filterCriteria = null;
    	// Without navigation no criteria is built and null is returned.
    	if(info != null) {
    		Entity parentEntity = info.getGrandParentInfo().getParentEntity();
    		Field historyField = info.getParentEntity().getFieldByName(parentEntity.getHistoryDiffField());
    		// The column is the history column of this entity's mapping, taken from the table of
    		// the parent's history diff field.
    		filterCriteria = new Criteria(Column.getColumn(historyField.getTableName(),getHistoryDiffHistoryColumn(parentEntity)), idsArray ,QueryConstants.IN);
    	}
        return filterCriteria;
    }
    
    protected String getHistoryDiffIDColumn () {
    	Field idField = EntityFields.getIdentifierField(entity);
		// Returns only the column name; the identifier field must have a mapping entry or this
		// lookup fails.
		return historyDiffFields.get(idField.getName()).getRight();
	}
    
    protected String getHistoryDiffHistoryColumn (Entity parentEntity) {
			// The parent entity's history field names a field of this entity, whose mapped column
			// holds the link to the history row.
			return historyDiffFields.get(parentEntity.getHistoryField()).getRight();
	}
    
    @Override
    public void applyScopingRulesForSelectQuery( SelectQuery query ,  APIRequest apiRequest) throws Exception
    {
    	NavigationInfo navInfo = apiRequest.navigationInfo;
		if(navInfo != null ) {
			NavigationInfo moduleEntityInfo = navInfo.getGrandParentInfo();
			if( moduleEntityInfo != null ) {
				Entity parentEntity = moduleEntityInfo.getParentEntity();
				// Restricts rows to history entries whose foreign key equals the module record id
				// from the grandparent navigation, ANDed with any criteria already on the query.
				Criteria filterCriteria = new Criteria(Column.getColumn(parentEntity.getHistoryTable(), parentEntity.getHistoryFKCol()),
						moduleEntityInfo.getParentId(),
						QueryConstants.EQUAL);
				Criteria criteria = query.getCriteria();
				if(criteria == null) {
					criteria =  filterCriteria;
				} else {
					criteria = criteria.and(filterCriteria);
				}
				query.setCriteria(criteria);
			}
		}
    }
    
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
    {
    	NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		if(navInfo != null && navInfo.getGrandParentInfo() != null) {
			Entity parentEntity = navInfo.getGrandParentInfo().getParentEntity();
			String historyDiffTable = parentEntity.getHistoryDiffTable();
			for(Map.Entry<String,Pair<String,String>> entry : historyDiffFields.entrySet()) {
				Field f = EntityFields.getFieldByName(entity, entry.getKey());
				// Only fields shown by default in list view that are not collections become select
				// columns.
				if(f.isDefaultFieldInListView() && !f.isCollection()) {
					Pair<String,String> tableColumnPair = entry.getValue();
					String table = tableColumnPair.getLeft() == null ? historyDiffTable : tableColumnPair.getLeft();
					String alias = entry.getKey();
					if(f.getRefEntity() != null && f.getRefEntity().getCacheKey() == null) {
						// For a referenced entity without a cache key, the alias gets # and the
						// identifier name, so a field owner referring to an entity with identifier
						// x is selected as owner#x.
						alias += "#"+f.getRefEntity().getIdentifierField().getName();
					}
					query.addSelectColumn(Column.getColumn(table, tableColumnPair.getRight(), alias));
				}
			}
		} else {
			super.addSelectColumnsToSelectQuery(query, input);
		}
    }
    
    /**
     * Diff records do not push history entries to their parent.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc,final DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo)
			throws Exception {
    	//No op.
	}
    
    /**
     * Direct lookup by id is not supported; it returns null for any id.
     */
    @Override
	public EntityBeanObject get(Long id) throws Exception {
		//Not supported; always returns null.
		return null;
	}
    
}
