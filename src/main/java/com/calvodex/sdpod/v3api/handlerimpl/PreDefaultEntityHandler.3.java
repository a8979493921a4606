package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AggregateInfo;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{
	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

	/*
	 * for nested aggregate /metrics
	 */
	private void handleGroupbyClause(SelectQuery query, AggregateInfo aggregateInfo) throws Exception{

		Map<String, AggregateInfo.AggregateField> aggregateFields = aggregateInfo.getAggregateFields();
		Map<String, AggregateInfo.AggregateField> fieldNameMap = aggregateInfo.getFieldNameMap();

		List<String> joinedTables = new ArrayList<>();
		List<Table> tableList = query.getTableList();
		for(Table table : tableList){
			String tableAlias = table.getTableAlias(); 
			joinedTables.add(tableAlias);
		}

		if(aggregateFields != null){

			List<Column> gcols = new java.util.ArrayList<>(aggregateFields.size());
			for(Map.Entry<String,AggregateInfo.AggregateField> entry : aggregateFields.entrySet()){
				String gfs = entry.getKey();
				AggregateInfo.AggregateField aggregateField = entry.getValue();

				String[] gf = gfs.split("\\.");
				Entity par_entity = entity;
				Field gfield = null;
				Field udfGrpbyField = null;
				String func = null;
				

				// Walks a dotted path one segment at a time. Each segment is looked up on
				// par_entity, which moves to the referenced entity after a reference field and
				// stays put after a UDF holder.
				for(String groupbyColumn : gf){
					if(aggregateField.isTimeSeries()){
						func = aggregateField.getFunction();
					}
					if(gfield != null && gfield.getRefEntity() != null){

						Entity refEntity = gfield.getRefEntity();
						Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
						String[] baseCols = new String[]{ gfield.getColumnName() };
						String[] childCols = new String[]{ refEntityIdField.getColumnName() };
						String refEntityTable = refEntityIdField.getTableName();
						// joinedTables starts with the query's existing tables, so each referenced
						// table is joined at most once even when several group paths cross it.
						if(!joinedTables.contains(refEntityTable)) {
							Join join = new Join(gfield.getTableName(), refEntityTable, baseCols, childCols, 1);	
							query.addJoin(join);
							joinedTables.add(refEntityTable);
						}
						par_entity = refEntity;
					}
					else if(gfield != null && gfield.isUDFFieldHolder()){
						udfGrpbyField = UDFValueHandler.getDynamicField(gfield, groupbyColumn);
						if(udfGrpbyField == null) {
							throw new SDPAPIException(4001, (gfield.getName() + "." + groupbyColumn)); 
						}
						String refTableName = udfGrpbyField.getTableName();
						// The dynamic field's table is joined on the holder entity's identifier.
						// It uses the template PK column when one is set, otherwise the current
						// entity's identifier column.
						if(!joinedTables.contains(refTableName) && !query.getTableList().contains(Table.getTable(refTableName))) {
							String baseTableName = EntityFields.getIdentifierField(gfield.getEntity()).getTableName();
							String baseColumn = EntityFields.getIdentifierField(gfield.getEntity()).getColumnName();
							String refColumn = gfield.getUdfTemplateTablePK() == null ? par_entity.getIdentifierField().getColumnName() : gfield.getUdfTemplateTablePK();
							Join join = new Join(baseTableName, refTableName, new String[] {baseColumn}, new String[] {refColumn}, 1);
							query.addJoin(join);
							joinedTables.add(refTableName);
						}
					}
					gfield = EntityFields.getFieldByName(par_entity,groupbyColumn);
					if(gfield != null){
						// Fields of this entity are joined by this handler. Fields of a referenced
						// entity are joined by that entity's handler, which must also be a
						// PreDefaultEntityHandler.
						if(par_entity.equals(this.entity)){
							addJoinToQuery(query, gfield);
						}
						else{
							PreDefaultEntityHandler handler = (PreDefaultEntityHandler)par_entity.getHandlerInstance();
							handler.addJoinToQuery(query,gfield);
						}
					}
					else if(udfGrpbyField != null){
						gfield = udfGrpbyField;
					}
				}

				// Dummy, virtual and collection fields are skipped without error and are left out
				// of the group-by.
				if(gfield == null || gfield.isDummyColumn() || gfield.getTableName() == null || gfield.isCollection()){
					//no tablename means a virtual column
					continue;
				}

				if(!checkValidity(gfield,aggregateField)){
					// Field is invalid					
					throw new SDPAPIException(4001,"Given field cannot be grouped ");
				}

				fieldNameMap.put(gfield.getName(), aggregateField);
				// Time-series fields are selected through their function column. Other fields are
				// aliased with the full dotted path, so the result key matches the requested name.
				Column column = func != null ? getFunctionalColumn(gfield, func) :
						Column.getColumn(gfield.getTableName(), gfield.getColumnName(), gfs);
				gcols.add(column);

				query.addSelectColumn(column);
				if(aggregateField.isTimeSeries()) {
					setTimeSpanCriteria(query,aggregateField,gfield);
				}
			}

			// The group-by is set even when every field was skipped, which leaves gcols empty.
			query.setGroupByClause(new GroupByClause(gcols));
		}
	}

	public void setTimeSpanCriteria(SelectQuery query,AggregateInfo.AggregateField aggregateField,Field field) {
		FieldType fieldType = field.getFieldType();
		// Only date fields get from/to bounds; for any other type the query is left unchanged. The
		// bounds are ANDed onto any existing criteria.
		if(FieldType.isDate(fieldType)) {
			long fromTime = aggregateField.getFrom();
			long toTime = aggregateField.getTo();
			Criteria fromTimecrt = new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),fromTime,4);
			Criteria toTimecrt = new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),toTime,6);
			Criteria origCriteria = query.getCriteria();
			if(origCriteria == null){
				origCriteria =  fromTimecrt.and(toTimecrt);
			}
			else {
				origCriteria = origCriteria.and(fromTimecrt.and(toTimecrt));
			}
			query.setCriteria(origCriteria);
		}
	}

	/**
	 * Encrypted fields never group, and date fields group only in time series; this date rule is
	 * checked before the enum rule. Dynamic fields group when they have single-choice allowed
	 * values, a single reference, or a date or boolean type. All other fields defer to
	 * isAggregatable.
	 */
	public boolean checkValidity(Field gfield,AggregateInfo.AggregateField aggregateField){
		if(gfield.isEncrypted()){
			return false;
		}
		if(FieldType.isDate(gfield.getFieldType()) && !aggregateField.isTimeSeries()){
			return false;
		}
		if(FieldType.ENUM.equals(gfield.getFieldType())) {
			return true;
		}
		if(gfield.isDynamicField()){
			if(gfield.hasAllowedValues() && ! FieldType.MULTI_SELECT.equals(gfield.getFieldType())) {
				return true;
			}
			else if(gfield.getRefEntity() != null && ! gfield.isCollection()){
				return true;
			}
			else {
				if((!FieldType.isDate(gfield.getFieldType()) && !FieldType.BOOLEAN.equals(gfield.getFieldType()))){
					return false;
				}
				else{
					return true;
				}
			}

		}
		return gfield.isAggregatable();
	}

	public ListResponse getMetrics(ListInfo input,APIRequest apiRequest){
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		try{
			SelectQuery query = getSelectQueryForMetrics(input,navigationInfo);

			//drop the default select columns; only the requested ones are selected
			List<Column> cols = query.getSelectColumns();
			for(Iterator<Column> iterator = cols.iterator(); iterator.hasNext();){
				Column column = iterator.next();
				query.removeSelectColumn(column);
			}

			handleGroupByClause(query,input);

			List<String> neededFields = input.getRequiredFields();
			if(neededFields != null)
			{
				Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
				for(int i=0,len=neededFields.size(); i<len; i++){
					String colName = neededFields.get(i);   
					String[] fNames = colName.split("\\.");
					String fun = null;
					// A required field may be written as "path:function"; the path is split again
					// once the function suffix is removed.
					int idx = colName.indexOf(":");	 
					if(idx > -1){
						fun = colName.substring(idx+1);
						colName = colName.substring(0,idx);
						fNames = colName.split("\\.");
					}
					colName = fNames[0];	 
					Field field = fieldMap.get(colName);
					String holderName = null;
					// A group or UDF holder followed by exactly one sub-name resolves to that
					// sub-field; longer paths stay on the holder.
					if(field != null && (field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length == 2) {
						if(field.isGroupHolder()) {
							holderName = field.getName();
							field = fieldMap.get(fNames[1]);
						}
						else if(field.isUDFFieldHolder()) {
							holderName = field.getName();
							field = UDFValueHandler.getDynamicField(field,fNames[1]);
						}
					}
					if(field == null)
					{
						// Unknown fields fail with code 4001, naming the first path segment.
						throw new SDPAPIException(4001, colName); 
					}
					if(field.isDynamicField()) {
						addJoinToQuery(query, field);
					}
					if(!field.isDummyColumn()) {
						query.addSelectColumn(getFunctionalColumn(field, fun));
						addJoinToQuery(query, field);
					}
				}   
			}
			else
			{
				// With no requested fields, only the identifier count is selected.
				addDefaultMetricColumns(query);
			}

			Range range = getRangeForMetrics(input,true);
			if(range != null){
				query.setRange(range);
			}
			handleSortField(input, query);
			addMissingJoins(query);
			JSONArray array = JSONDOConverter.converToJSONArray(query, entity, input,apiRequest);
			boolean hasMoreRows = hasMoreRowsForMetrics(range,array);
			response = new ListResponse(this.getPluralName(navigationInfo),array,input, messages,array.length(),hasMoreRows);
		}
		catch(Exception ex){
			response = new ListResponse(this.getPluralName(navigationInfo), new JSONArray(), input, messages,0,false);
			messages.addFailure(ex);
		}
		return response;
	}

	public ListResponse getMetrics(AggregateInfo aggregateInfo,APIRequest apiRequest) throws SDPAPIException {
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		try{
			SelectQuery query = getSelectQueryForMetrics(aggregateInfo,navigationInfo);
			List<Column> cols = query.getSelectColumns();
			for(Column column: cols){
				query.removeSelectColumn(column);
			}

			// Order matters here: the count column must be selected before it can be the default
			// sort. Grouping adds columns and joins before addMissingJoins runs.
			addDefaultMetricColumns(query);
			sortDefaultMetricColumns(query,aggregateInfo);
			handleGroupbyClause(query,aggregateInfo);
			handleSortField(aggregateInfo, query);
			addMissingJoins(query);
			setRangeForQuery(query,aggregateInfo);
			JSONArray array = JSONDOConverter.converToMetricsJSONArray(query, entity,aggregateInfo,apiRequest);
			response = new ListResponse(this.getPluralName(navigationInfo),array,aggregateInfo, messages,aggregateInfo.getRowCount(),aggregateInfo.getHashMoreRows());
		}
		catch(Exception ex){
			response = new ListResponse(this.getPluralName(navigationInfo), new JSONArray(), aggregateInfo, messages,0,false);
			// Failures are logged and returned as an empty list carrying the failure message, not
			// thrown.
			LOGGER.log(Level.SEVERE, "Exception While performing metrics operation",ex);
			messages.addFailure(ex);
		}

		return response;
	}

	private void setRangeForQuery(SelectQuery query, AggregateInfo aggregateInfo) {
		int range = aggregateInfo.getRowCount();
		// One row beyond the requested row count is fetched, so a row count of 10 gives Range(0,
		// 11), and an eleventh row shows that a further page exists.
		Range rangeObj = new Range(0,range+1);
		query.setRange(rangeObj);
	}

	private boolean hasMoreRowsForMetrics(Range range,JSONArray array) {
		if(range != null){
			int listLength = array.length();
			int limit = range.getNumberOfObjects();
			// The limit already includes the extra row, so a full array means more rows exist.
			// With row_count 10 the limit is 11; if 11 rows come back, the last is dropped and 10
			// are returned with hasMoreRows true.
			if(listLength == limit){
				array.remove(listLength-1);
				return true;
			}
		}
		return false;
	}

	private Range getRangeForMetrics(ListInfo listInput,boolean oneMoreRowRequired){
		JSONObject listInpObj = listInput.getListInfo();

		// When row_count is absent, no range is returned and the metrics query is not limited.
		if(listInpObj.has("row_count")
				&& (listInpObj.get("row_count") != null 
				|| listInpObj.getInt("row_count") != 0)){

			// When oneMoreRowRequired is set, the limit is row_count plus one, so a row_count of
			// 25 gives a limit of 26 starting at the start index.
			int limit = oneMoreRowRequired ? listInpObj.getInt("row_count") + 1 : listInpObj.getInt("row_count");
			return new Range(listInput.getStartIndex(), limit);

		}
		return null;
	}

	protected void addDefaultMetricColumns(SelectQuery query){
		query.addSelectColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity),"count"));
	}

	protected void sortDefaultMetricColumns(SelectQuery query,AggregateInfo aggregateInfo){
		if(aggregateInfo.getSortFields() == null){
			// When no sort fields are given, rows are ordered by the identifier count.
			query.addSortColumn(new SortColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity),"count"), false));			
		}
	}

	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		navigationInfo = modifyNavigationInfo(null, navigationInfo);
		ListInfo modifiedListInfo = this.modifyListInfo(input, apiRequest, this.entity.getName());
		ListInfo originalListInfo = apiRequest.inputData.listInfoObj; 
		// The modified list info is used while this request runs; the finally block puts the
		// original back on the query path.
		apiRequest.inputData.listInfoObj = modifiedListInfo;

		if(APIFrameworkUtil.isRedirectRequired(apiRequest)){
			APIFrameworkUtil.redirectRequest(apiRequest);
			return (ListResponse) apiRequest.er;
		}

		AuthInfo authInfo = new AuthInfo(entity,EntityOperation.GET);
		authInfo.isGetList=true;
		authInfo.parentInfo=apiRequest.navigationInfo;
		authInfo.referringField= (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
		apiRequest.authInfo=authInfo;

		// Authorization is skipped for sub-requests, for policies that skip authorization or basic
		// validation, and for allowed-values lookups.
		if(! apiRequest.isSubRequest() && ! apiRequest.requestPolicy.skipAuthorization &&  ! apiRequest.requestPolicy.skipBasicValidation && modifiedListInfo.getAllowedValuesInfo() == null && ! isAuthorized(authInfo,null,null,apiRequest)){
			throw new SDPAPIException(4002);
		}

		// Any group-by field turns the list call into a metrics call.
		if(modifiedListInfo.getGroupByFields() != null){
			apiRequest.convenienceOperationName = "metrics";
			ListResponse resp = getMetrics(modifiedListInfo, apiRequest);
			apiRequest.er = resp;
			return resp;
		}

		EntityMessages messages = new EntityMessages();
		ListResponse response = null;
		try{
			SelectQuery query = getSelectQueryForGetList(modifiedListInfo, navigationInfo, apiRequest);
			JSONArray array = converToJSONArray(apiRequest, query,modifiedListInfo);
			// The page token is computed from the array before the extra row is removed.
			String nextPageToken = getNextPageToken(array,modifiedListInfo);

			//will be used to determine with max rows are returned by DB server
			Range range = query.getRange();
			int listLength = array.length();
			boolean hasMoreRows = false;
			if(range != null){
				int limit = range.getNumberOfObjects();
				// Same extra-row rule as metrics: the range fetched one more row than asked, and
				// that row is removed before the count is reported.
				if(listLength == limit){
					hasMoreRows = true;
					array.remove(listLength-1);
					--listLength;
				}
			}

			response = new ListResponse(this.getPluralName(navigationInfo),array,input, messages,listLength,hasMoreRows);

			if(modifiedListInfo.getTotalCount()) {
				// The total count runs as a separate query built from the list query.
				long total = getTotalCount(query);
				response.setTotalCount(total);
			}
			response.setPageToken(nextPageToken);

			// Allowed-values lookups do not store their response on the request.
			if(modifiedListInfo.getAllowedValuesInfo() == null){
				apiRequest.er = response;
			}

			if(apiRequest.inputData.isHateoasNeeded()) {
				JSONArray links = getLinks(null, apiRequest, (JSONObject)null, true, null);
				response.setLinks(links);
			}
			HashMap<String,Object> additionalData = getAdditionalData(apiRequest.inputData.getInclude());
			if(additionalData != null) {
				additionalData.forEach((key,value)->{apiRequest.er.addAdditionalData(key, value);});
			}

		}catch(Exception ex){
			response = new ListResponse(this.getPluralName(navigationInfo), new JSONArray(), input, messages,0,false);
			messages.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
		} finally {
			apiRequest.inputData.listInfoObj = originalListInfo;
		}
		return  response;
	}

	public final SelectQuery getSelectQueryForGetList(ListInfo modifiedListInfo, NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception{
		boolean isForExport = apiRequest.requestPolicy.export;
		SelectQuery query = null;
		Criteria filterCriteria = null;
		if(modifiedListInfo.getAllowedValuesInfo() != null) {
			ListInfo.AllowedValues allowedValueInfo = modifiedListInfo.getAllowedValuesInfo();
			query = getSelectQueryForAllowedValues(allowedValueInfo.getReferringEntity(), allowedValueInfo.getReferringField(), allowedValueInfo.getReferringEntityId(), null, allowedValueInfo.getCurrentValueInDB(), apiRequest);
			filterCriteria=getFilterCriteria(query,modifiedListInfo,navigationInfo);
		}
		else {
			if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)){
				query = getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(modifiedListInfo));
			}else {
				query = getSelectQueryWithoutSelectColumns();
			}
			applyScopingRulesForSelectQuery(query,apiRequest);
			filterCriteria = getFilterCriteria(query,modifiedListInfo,navigationInfo);
		}

		applyEntityScope(query);

		addSelectColumnsToSelectQuery(query,modifiedListInfo);

		Criteria origCriteria = query.getCriteria();

		origCriteria = mergeCriteria(origCriteria,filterCriteria);

		Criteria searchCriteria = getSearchCriteria(modifiedListInfo,query);
		origCriteria = mergeCriteria(origCriteria,searchCriteria);

		Criteria globalSearchCriteria = getGlobalSearchCriteria(modifiedListInfo, query);
		origCriteria = mergeCriteria(origCriteria,globalSearchCriteria);

		if(isTrashable()) {
			String filterName = modifiedListInfo.getFilterName();
			// Trashed rows are excluded unless the trash filter is requested.
			Criteria trashCriteria = getCriteriaForTrashEntities(filterName == null || !filterName.equals(getTrashFilterName()));
			origCriteria = mergeCriteria(origCriteria, trashCriteria);
		}

		if(isForExport) {
			//restrict exported rows using the page token
			origCriteria = mergeCriteria(origCriteria, getPageTokenCriteria (modifiedListInfo));
		}

		if(origCriteria != null)
		{
			query.setCriteria(origCriteria);
		}

		applySortColumn(modifiedListInfo, query);
		addMissingJoins(query);
		if(isForExport) {
			LOGGER.log(Level.FINE, "Export Select Query {0, e}", RelationalAPI.getInstance().getSelectSQL(query));
		}
		if(!apiRequest.requestPolicy.fromReport)			
			query = modifyListQuery(modifiedListInfo,query,apiRequest);

		// The range is set last, after modifyListQuery, so any range set earlier is replaced.
		query.setRange(getRangeForSQ(modifiedListInfo));
		return query;
	}

	private Range getRangeForSQ(ListInfo info) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Range range;
		if(apiRequest != null && apiRequest.requestPolicy.export) {
			// Export ignores the caller's row count and start index. It writes 3000 back into the
			// list info and fetches rows 0 to 3001, with the extra row used to detect more data.
			info.setRowCount(3000);
			range = new Range(0,info.getRowCount()+1);
		}
		else {
			range = getRange(info,true);
		}
		return range;
	}

	public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception{

		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, query);
		// The propagated criteria replace any criteria already on the query.
		query.setCriteria(crit);
		return query;
	}

}
