/*
 * Builds the database side of user-defined (dynamic) fields: it fetches a holder field's dynamic
 * fields through the registered ApiInterface, left-joins their tables into a SelectQuery, can also
 * select their columns, lists those that reference other entities, and deletes their rows for one
 * record. appendTableToQuery and addJoinToQuery both get their joins from getJoinForDynamicField
 * and skip a table already in the query, so repeated calls add each table once. Request state read
 * from APIContext decides how collections are treated: list reads skip them, while export requests
 * join them with extra criteria. The per-field code casts each field to DynamicField.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDFValueHandler
{
	private static final Logger LOGGER = Logger.getLogger(UDFValueHandler.class.getName());
	
	/**
	 * Returns the named dynamic field under the holder. It returns null when the field is absent,
	 * and also when loading the holder's fields throws; that failure is logged rather than
	 * propagated.
	 */
	public static Field getDynamicField(Field holder,String fieldName)
	{
		try
		{
			Map<String,Field> fields = getDynamicFields(holder);
			if(fields.get(fieldName) == null)
			{
				return null;
			}
			return fields.get(fieldName);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "error while forming dynamic fields..", ex);
			return null;
		}
	}

	/**
	 * Joins the table of every dynamic field under the holder. A field with a referenced entity is
	 * passed on only when it is single-valued and either allows adding the referenced entity or is
	 * not standalone CRUD. Fields without a referenced entity always go to the per-field overload,
	 * which may still skip them.
	 */
	public static void appendTableToQuery(SelectQuery selQuery, Field holder, boolean includeInSelectColumns) throws Exception
	{
	    Map<String, Field> fields = getDynamicFields(holder);
	    for(Map.Entry<String, Field> fieldEntry : fields.entrySet())
	    {
	        Field udfField = fieldEntry.getValue();
	        if(udfField.getRefEntity() != null)
	        {
	            if(udfField.getRefEntity() != null && !udfField.isCollection() && (udfField.isAddRefEntityEnabled() || !udfField.isStandaloneCRUD()))
	            {
	                appendTableToQuery(selQuery, holder, fieldEntry.getValue(), includeInSelectColumns);
	            }
	            continue;
	        }
	        appendTableToQuery(selQuery, holder, fieldEntry.getValue(), includeInSelectColumns);
	    }
	}

	/**
	 * Joins one dynamic field's table when it is not in the query yet and, if asked, selects its
	 * columns. With no current request, the call is treated as a list read.
	 */
	public static void appendTableToQuery(SelectQuery selQuery, Field holder, Field dynamicField, boolean includeInSelectColumns) throws Exception
	{
		if(selQuery != null)
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			Boolean isGetList = (apiRequest != null)?isGetListOperation(apiRequest):true;
			if(dynamicField != null)
			{
				// Collection fields are left out of list reads, and REFERED_FIELD collections are
				// left out of every call.
				if(isGetList && dynamicField.isCollection())
				{
					return;
				}
				String tableName=dynamicField.getTableName();
				List selTableList = selQuery.getTableList();
				if((dynamicField.isCollection()) && (FieldType.REFERED_FIELD.equals(dynamicField.getFieldType())))
				{
					return;
				}
				
				if(tableName != null)
				{
					if(!selTableList.contains(Table.getTable(tableName)))
					{
						Join join=getJoinForDynamicField((DynamicField)dynamicField);
						selQuery.addJoin(join);
						if(includeInSelectColumns)
						{
							// When the table's first primary-key column differs from the join's
							// first referenced column, both columns are selected. For example, a
							// table keyed by ROW_ID and joined on OWNER_ID gets both columns; if
							// the two names match, the column is added only once.
							Column col=Column.getColumn(join.getReferencedTableName(), join.getReferencedTableColumn(0));
							String colName=(String)MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
							if(!colName.equals(col.getColumnName()))
							{
								selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(),colName));
							}
							selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(), join.getReferencedTableColumn(0)));
						}
					}
					if(includeInSelectColumns)
					{
						Entity refEntity = dynamicField.getRefEntity();
						if(refEntity != null)
						{
							// For list reads of a referenced entity whose data is not cached, the
							// owning entity's handler adds the referenced entity's partial
							// columns; that handler must be a PreDefaultEntityHandler. Otherwise
							// the field's own column is selected under the alias
							// holderName.fieldName.
							if(apiRequest != null && isGetListOperation(apiRequest) && !APIFrameworkUtil.isEntityDataCached(refEntity))
							{
								APIHandler handler = dynamicField.getEntity().getHandlerInstance();
								((PreDefaultEntityHandler)handler).addPartialDataColumnsForRefEntity(selQuery,refEntity,dynamicField);
							}
							else
							{
								selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(), dynamicField.getColumnName(), holder.getName()+"."+dynamicField.getName()));
							}
						}
						else if(dynamicField.getTableName() != null && dynamicField.getColumnName() != null)
						{
							selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(), dynamicField.getColumnName(), holder.getName()+"."+dynamicField.getName()));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a left join from the entity's identifier column to the dynamic field's table. The
	 * join column on the UDF side defaults to the identifier's column name. When the holder names
	 * a template-table PK, the field's own template PK takes precedence over the holder's.
	 */
	public static Join getJoinForDynamicField(DynamicField dynamicField)
	{
		Field udfHolder = dynamicField.getUdfHolder();
		Entity entity = dynamicField.getEntity();
		Field identifierField = EntityFields.getIdentifierField(entity);			
		String pkUDFPKColumn = identifierField.getColumnName();
		if((udfHolder != null) && (udfHolder.getUdfTemplateTablePK() != null ))
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			Boolean isFromExport = false;
			if(apiRequest != null && apiRequest.requestPolicy.export)
			{
				isFromExport = true;
			}
		    
		    if(dynamicField.getUdfTemplateTablePK() != null){
				pkUDFPKColumn = dynamicField.getUdfTemplateTablePK();
			} else if(udfHolder.getUdfTemplateTablePK() != null){
				pkUDFPKColumn = udfHolder.getUdfTemplateTablePK();
			}
					   
			// Only export requests join collection fields, using identifier/PK equality ANDed with
			// the handler's collection criteria; any failure there is rethrown unchecked. Other
			// calls fall through to the column-pair join below, which uses the column chosen
			// above.
			if(isFromExport){
				try{
					
					if(dynamicField.isCollection()) {
						
						Criteria collectionCriteria = ((PreDefaultEntityHandler)entity.getHandlerInstance()).getCriteriaForCollectionField(dynamicField, null);
						Criteria joinCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), Column.getColumn(dynamicField.getTableName(), pkUDFPKColumn),QueryConstants.EQUAL);
														
						if(collectionCriteria != null) {
							joinCriteria = joinCriteria.and(collectionCriteria);
						}
						return new Join(identifierField.getTable(), dynamicField.getTable(), joinCriteria, Join.LEFT_JOIN);
					}
					return new Join(identifierField.getTable(), dynamicField.getTable(),new String[] { identifierField.getColumnName() }, new String[] { pkUDFPKColumn }, Join.LEFT_JOIN);
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
				
		return new Join(identifierField.getTable(), dynamicField.getTable(),new String[] { identifierField.getColumnName() }, new String[] { pkUDFPKColumn }, Join.LEFT_JOIN);
	}

	/**
	 * Joins without adding select columns.
	 */
	public static void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception
	{
		addJoinToQuery(selectQuery, field, false);
	}

	/**
	 * Recurses from a holder into each of its dynamic fields. A leaf field is joined only when its
	 * table is not yet in the query.
	 */
	static void addJoinToQuery(SelectQuery selectQuery, Field field, boolean includeInSelectColumns) throws Exception
	{
		if(field.isUDFFieldHolder())
		{
			for(Field udfField : getDynamicFields(field).values())
			{
				addJoinToQuery(selectQuery, udfField, includeInSelectColumns);
			}
		}
		else
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
            Boolean isFromExport = false;	
		    
			if(apiRequest != null && apiRequest.requestPolicy.export)
			{
				isFromExport = true;
			}
			// Operator precedence makes this read as follows: standalone-CRUD fields are always
			// skipped, and collections with a referenced entity are skipped unless the request is
			// an export.
			if(field.isStandaloneCRUD() || field.isCollection() && ((field.getRefEntityName()) != null) && !isFromExport)
			{
				return;
			}
			if(selectQuery != null && !selectQuery.getTableList().contains(field.getTable()))
			{
				Join join=getJoinForDynamicField((DynamicField)field);
				selectQuery.addJoin(join);
				if(includeInSelectColumns)
				{
					selectQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(), join.getReferencedTableColumn(0)));
				}
			}
		}
	}

	/**
	 * A list read is a GET with no convenience operation and no entity id, so a GET of one record
	 * by id is not a list read.
	 */
	private static boolean isGetListOperation(APIRequest apiRequest)
	{
		return EntityOperation.GET.equals(apiRequest.operation)
				&& apiRequest.convenienceOperationName == null
				&& apiRequest.entityId == null;
	}

	/**
	 * Returns an empty map when no ApiInterface implementation is registered or when the lookup
	 * throws ClassNotFoundException. Any other exception propagates.
	 */
	public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		Map<String, Field> udfFieldMap = new HashMap<>();
		try{
			if(ApiInterfaceUtil.getApiInterfaceImpl() != null){
				udfFieldMap = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicFields(udfHolder);
			}
		} catch(ClassNotFoundException ex){
		}
		return udfFieldMap;
	}

	/**
	 * Collects the dynamic fields that reference another entity across all UDF holders of the
	 * entity. Holders are visited in list order, and each holder's fields in the returned map's
	 * iteration order.
	 */
	public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception
	{
		List<Field> referEntityFields = new ArrayList<>();
		List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
		for(Field udfHolder : udfHolders)
		{
			Map<String,Field> udfFieldsMap = getDynamicFields(udfHolder);
			for(Map.Entry<String,Field> map : udfFieldsMap.entrySet())
			{
				if(map.getValue().getRefEntity() != null)
				{
					referEntityFields.add(map.getValue());
				}
			}
		}
		return new ArrayList<>(referEntityFields);
	}
	
	/**
	 * Deletes one record's UDF rows, handling each distinct UDF table once; deletedTables tracks
	 * this by table name. Rows match the id on the field's template PK column, else the holder's,
	 * else the identifier column. Tables for which QueryConstructor finds a suitable foreign key
	 * from the identifier table are not deleted here.
	 */
	protected static void deleteUDFData(Entity entity, Long id) throws Exception 
	{
		 Field idField = EntityFields.getIdentifierField(entity);
		 Collection<String> deletedTables = new HashSet<>();
		 for(Field udfHolder : EntityFields.getUDFHolderFields(entity))
		 {
			 String pkUDFColumn = udfHolder.getUdfTemplateTablePK();
			 if(pkUDFColumn == null)
			 {
				 pkUDFColumn = idField.getColumnName();
			 }
			 for(Field udfField : getDynamicFields(udfHolder).values())
			 {
				 Table udfTable = udfField.getTable();
				 if( udfTable != null && deletedTables.add(udfTable.getTableName()))
				 {
					 String fieldPkUdfColumn = pkUDFColumn;
					 if(udfField.getUdfTemplateTablePK() != null)
					 {
						 fieldPkUdfColumn = udfField.getUdfTemplateTablePK();
					 }
					 if(QueryConstructor.getSuitableFK(idField.getTableName(), udfTable.getTableName()) == null)
					 {
						Criteria delCriti = new Criteria(
								Column.getColumn(udfTable.getTableName(), fieldPkUdfColumn),
								id, QueryConstants.EQUAL);
						DataAccessUtil.getInstance().delete(delCriti);
					 }
				 }
			 }
		 }
		
	}
}
