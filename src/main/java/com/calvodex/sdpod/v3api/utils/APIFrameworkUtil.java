/*
 * Static helpers for a REST-style API layer: they turn internal error codes into HTTP statuses and
 * write responses, build and parse resource paths through chains of NavigationInfo links (each
 * holding a parent entity, its id, the referring field and the next link), and walk those chains
 * to check ids and parent-child relationships. Other helpers build SelectQuery and Criteria
 * objects from table metadata to find parent associations, ids behind unique values and child ids.
 * Others delegate to entity handlers, mostly cast to PreDefaultEntityHandler, for partial data and
 * allowed-value checks. Some compare old and new field values, and some swap fields of a shared
 * APIRequest to redirect a call to another entity's handler, restoring them afterwards.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the only static state is a logger and two compiled regex patterns,
 * which are read-only and shared by all callers.
 */
public class APIFrameworkUtil
{

    private final static Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());

	/**
	 * Matches a whole variable reference such as "${owner.name}" or "${~owner.~name}":
	 * word-character segments joined by dots, each segment optionally prefixed by a tilde.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{~?\\w+(\\.~?\\w+)*}");
	/**
	 * Matches a placeholder such as "$(request.id)" with an optional dotted suffix after the
	 * closing parenthesis, for example "$(request.id).name"; only word characters and dots are
	 * allowed.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\(\\w+(\\.\\w+)*\\)(\\.\\w+(\\.\\w+)*)?");


    /**
     * Fixed lookup from framework error code to HTTP status; any code not listed falls through to
     * 400, so 4001 and every unknown code get the same status.
     */
    public static int getHttpStatusCode(int APIExceptionErrorCode)
    {
        if(APIExceptionErrorCode == 4004)//Internal Server Error
        {
            return 500;
        }
        if(APIExceptionErrorCode == 4002)//Access Forbidden
        {
            return 403;
        }
        if (APIExceptionErrorCode == 4007) //For EntityId not found
        {
            return 404;
        }
        if (APIExceptionErrorCode == 4001) //For invalid arguments
        {
            return 400;
        }
		else if (APIExceptionErrorCode == 4013) //For invalid media type
		{
			return 415;
		}
		else if (APIExceptionErrorCode == 4021) //For rate limit exceeded
		{
			return 429;
		}
        else if (APIExceptionErrorCode == 3303)
        {
            // Code 3303 is the only mapping here that yields a 3xx status rather than an error
            // status.
            return 303;
        }
        return 400;
    }

    /**
     * Content type, charset and status are all set before getWriter is called, because the servlet
     * API ignores setCharacterEncoding once the writer has been obtained. Write failures are
     * logged and swallowed, so callers cannot tell whether the body reached the client.
     */
    public static void writeResponse(HttpServletResponse response, String result, String contentType, int responseCode)
    {
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.setStatus(responseCode);
        PrintWriter pout = null;
        try
        {
            pout = response.getWriter();
            pout.print(result);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
        finally
        {
            // The writer is closed in finally so it is released even when print fails; a failure
            // while closing is also only logged.
            if(pout != null)
            {
                try
                {
                    pout.close();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE,e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Builds the path from the innermost entity outwards by prepending one segment per
     * NavigationInfo link and recursing up through getGrandParentInfo. Example: with a link
     * (parent entity whose path is "/a", parent id 5, ref field "b") and id 9, the first call
     * yields "b/9/". The recursion then has no link and prepends "/a/5/", giving "/a/5/b/9/". The
     * trailing slash is left for callers to strip.
     */
    public static String constructPath(NavigationInfo navInfo , Entity entity , Long id , String path, String firstTokenInPath, boolean includeAttachment)
    {
        if(navInfo == null)
        {
            String entityPath = entity.getPath();
            // firstTokenInPath matters only when the very first call has no NavigationInfo;
            // recursive calls pass an empty string, so a root entity without a configured path
            // then contributes just "/".
            if(entityPath == null || entityPath.trim().isEmpty())
            {
                entityPath = "/"+firstTokenInPath;
            }
            if(id != null)
            {
                path = entityPath + "/"+ id.toString() + "/" + path;
            }
            else
            {
                path = entityPath + "/" + path;
            }
            return path;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentEntityId = navInfo.getParentId();
        Field relField = navInfo.getRefField();
        // When the link carries no explicit referring field, it is derived from the parent-child
        // relationship between the two entities.
        if(relField == null)
        {
            relField = EntityFields.getRelationshipField(parentEntity,entity);
        }
        // The segment for this level, including its id, is dropped when there is no relationship
        // field. It is also dropped for attachments (an entity named "attachment" or an ATTACHMENT
        // field) unless includeAttachment is true. In that case only the ancestors' segments
        // remain.
        if(relField != null &&(includeAttachment || (!entity.getName().equals("attachment") && relField.getFieldType() != FieldType.ATTACHMENT)))
        {
            String relFieldName = relField.getName();
            // A dynamic field held inside a UDF holder is addressed through the holder, so the
            // segment becomes "holderName/fieldName".
            if(relField.isDynamicField() && ((DynamicField)relField).getUdfHolder() != null)
            {
                Field holder = ((DynamicField)relField).getUdfHolder();
                relFieldName = holder.getName()+"/"+relFieldName;
            }
            if(id != null)
            {
                path = relFieldName + "/" + id.toString() + "/" + path;
            }
            else
            {
                path = relFieldName + "/" + path;
            }
        }
        // Moves one level up: the parent entity and its id become the current entity and id for
        // the next step.
        return constructPath(navInfo.getGrandParentInfo(),parentEntity,parentEntityId,path, new String(),includeAttachment);
    }

    /**
     * Variant that leaves out attachment segments and has no first token, so a root entity without
     * a configured path yields a path starting with "/".
     */
    public static String getPath(NavigationInfo navInfo , Entity entity , Long id)
    {
        return constructPath(navInfo,entity,id,new String(), new String(),false);
    }

    /**
     * Variant that keeps attachment segments and uses firstTokenInPath when the root entity has no
     * configured path.
     */
    public static String getPath(NavigationInfo navInfo , Entity entity , Long id, String firstTokenInPath)
    {
        return constructPath(navInfo,entity,id,new String(), firstTokenInPath,true);
    }

    /**
     * Builds the request's path and appends the convenience operation as a final segment with
     * exactly one leading underscore, except for "allowed_values". Example: base "/a/5/" with
     * operation "close" becomes "/a/5/_close", and "_close" is kept as is. A trailing slash is
     * always removed at the end.
     */
    public static String getPath(APIRequest apiRequest)
    {
        String path = constructPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.entityId, new String(),apiRequest.firstTokenInPath,false);
        if(apiRequest.convenienceOperationName != null && !"allowed_values".equals(apiRequest.convenienceOperationName))
        {
            if(!path.endsWith("/"))
            {
                path+="/";
            }
            if(apiRequest.convenienceOperationName.startsWith("_"))
            {
                path = path + apiRequest.convenienceOperationName;
            }
            else
            {
                path = path + "_"+ apiRequest.convenienceOperationName;
            }
        }
        if(path.endsWith("/"))
        {
            path = path.substring(0,path.length() - 1);
        }
        return path;
    }

    /**
     * Assumes the referenced entity's handler is a PreDefaultEntityHandler; any other handler type
     * fails with ClassCastException.
     */
    public static JSONObject getRefEntityPartialData(Entity refEntity, Long refEntityId) throws Exception
    {
        APIHandler handler = refEntity.getHandlerInstance();
        return ((PreDefaultEntityHandler) handler).getPartialData(refEntityId);
    }

    public static JSONArray getRefEntityPartialData(Entity refEntity, Long[] ids) throws Exception
    {
        APIHandler handler = refEntity.getHandlerInstance();
        return ((PreDefaultEntityHandler) handler).getPartialData(ids);
    }


    /**
     * Returns a different type depending on the input. A Set of ids gives a Map from id to the
     * display field value, with ids that the handler returns no data for left out. A single Long
     * id gives the display value, or the id itself when no partial data or no such key is found.
     */
    public static Object getNameForReferEntityFromIds(Object value,Field field,String displayFieldName) throws Exception
    {
        if(value instanceof Set)
        {
            // Unchecked cast: the set's elements must be Long, otherwise the enhanced for loop
            // below fails with ClassCastException.
            Set<Long> idSet = (Set)value;
            Long[] ids = new Long[idSet.size()];
            int itr = 0;
            for(Long id :idSet)
            {
                ids[itr++] = id;
            }
            JSONArray partialData = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), ids);
            Map<Long, Object> idNameMap = new HashMap<>();
            if(partialData != null)
            {
                for (int i = 0; i < partialData.length(); i++)
                {
                    // Each element of the partial-data array is expected to be an EntityBeanObject
                    // so its id and display field can be read.
                    EntityBeanObject beanObject = (EntityBeanObject) partialData.get(i);
                    idNameMap.put(beanObject.getId(),beanObject.get(displayFieldName));
                }
            }
            return idNameMap;
        }
        // Any non-Set value is cast to Long here, so other value types fail with
        // ClassCastException.
        JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
        if(displayFieldName != null && partialData != null && partialData.has(displayFieldName))
        {
            value=(partialData.get(displayFieldName));
        }

        return value;
    }

    /**
     * At the top level the relationship's own plural name is used; under a parent the referring
     * field's name serves as the plural.
     */
    public static String getPluralName(NavigationInfo navigationInfo,ManyToManyRelationship relationship)
    {
        if(navigationInfo == null)
        {
            return relationship.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Removes only one trailing lowercase "s", for example "tasks" to "task"; no other plural
     * forms are handled and names without that ending are returned unchanged.
     */
    public static String getConvertedSingularName(String name)
    {
        if(name.endsWith("s"))
        {
            int len = name.length();
            return name.substring(0,len-1);
        }
        return name;
    }

    /**
     * For a top-level request the first path token, made singular, is used, but only when the
     * entity declares paths and a token was given; otherwise the entity name is used.
     */
    public static String getSingularName(NavigationInfo navigationInfo, Entity entity,String firstTokenInPath)
    {
        if(navigationInfo==null)
        {
            if(entity.getPaths() != null)
            {
                String pathStr = firstTokenInPath;
                if(pathStr != null)
                {
                    return getConvertedSingularName(pathStr);
                }
            }
            return entity.getName();
        }
        Field field = navigationInfo.getRefField();
        Entity refEntity = field.getRefEntity();
        // Under a parent the order of preference is: the field's explicit singular name, then the
        // field name for UDF holders or fields without a referenced entity, then the referenced
        // entity's name.
        if(field.getSingularFieldName() != null)
        {
            return field.getSingularFieldName();
        }
        if(field.isUDFFieldHolder() || refEntity == null)
        {
            return field.getName();
        }
        return refEntity.getName();
    }

    /**
     * Plural counterpart of getSingularName: the first path token as given (not changed), the
     * entity's plural name, or under a parent the referring field's name.
     */
    public static String getPluralName(NavigationInfo navigationInfo,Entity entity,String firstTokenInPath)
    {
        if(navigationInfo==null)
        {
            if(entity.getPaths() != null)
            {
                String pathStr = firstTokenInPath;
                if(pathStr != null)
                {
                    return pathStr;
                }
            }
            return entity.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }


    /**
     * The result is ordered from the nearest parent outwards because the walk climbs the chain and
     * a LinkedHashMap keeps insertion order.
     */
    public static Map<String,Long> getEntityIDMap(APIRequest apiRequest)
    {
        LinkedHashMap<String,Long> entityIDMap = new LinkedHashMap<String, Long>();
        fillEntityIDMap(apiRequest, entityIDMap,apiRequest.navigationInfo);
        return entityIDMap;
    }

    /**
     * Same map built straight from a navigation chain, with no request involved.
     */
    public static Map<String,Long> getEntityIDMap(NavigationInfo navInfo)
    {
        LinkedHashMap<String,Long> entityIDMap = new LinkedHashMap<String, Long>();
        fillEntityIDMap(null,entityIDMap,navInfo);
        return entityIDMap;
    }


    /**
     * Links without a parent id add nothing. If the same entity name appears twice, the higher
     * level's id replaces the value but the key keeps its first position. The apiRequest argument
     * is only passed along.
     */
    private static Map<String,Long> fillEntityIDMap(APIRequest apiRequest,LinkedHashMap<String,Long> map,NavigationInfo navInfo)
    {
        if(navInfo == null)
        {
            return map;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentId = navInfo.getParentId();
        if(parentId != null)
        {
            map.put(parentEntity.getName(),parentId);
        }
        return fillEntityIDMap(apiRequest, map, navInfo.getGrandParentInfo());
    }

    /**
     * Parses a URL path into a navigation chain. Example "/a/5/b/9/c": "a" resolves the root
     * entity via "/a", "5" becomes the id, and "b" becomes a link (a, 5, field b) before moving to
     * b's referenced entity. Then "9" becomes the id, and "c" adds a link (that entity, 9, c)
     * whose next link is the first. A trailing id is not stored in any link, and a single-entity
     * path such as "/a/5" returns null.
     */
    public static NavigationInfo getNavigationInfo(String path)
    {
        if(path.startsWith("/"))
        {
            path = path.substring(1);
        }
        String[] tokens = path.split("/");
        Entity curEntity = null;
        Long id = null;
        int len = tokens.length;
        NavigationInfo navInfo = null;
        for(int i = 0; i<len ; i++)
        {
            String token = tokens[i];
            if(i == 0)
            {
                curEntity = Entity.getByPath("/"+token);
            }
            else
            {
                Long tempId = null;
                try
                {
                    // A token that is not a number throws NumberFormatException, which is
                    // swallowed so the token is treated as a field name instead; of two
                    // consecutive numeric tokens only the last is kept.
                    tempId = new Long(token);
                }
                catch(NumberFormatException nfe){}
                if(tempId != null)
                {
                    id = tempId;
                }
                else
                {
                    Field field = EntityFields.getFieldByName(curEntity,token);
                    navInfo = new NavigationInfo(curEntity,id,field,navInfo);
                    curEntity = field.getRefEntity();
                    id = null;
                }
            }
        }
        return navInfo;
    }

    /**
     * Runs one query on the child's identifier table, left-joined to each parent's relationship
     * table, selecting the relationship and parent columns for the given child ids. It returns
     * child id to (parent entity, parent id). A null parent list returns an empty map without
     * querying. When several parents match one child, the last row read replaces earlier ones.
     */
    public static Map<Long, Pair<Entity, Long>> getAssociatedEntityIds(Entity childEntity, Long []ids, List<Entity> parentEntities) throws Exception
    {
        Map<Long, Pair<Entity, Long>> mapToReturn = new HashMap<>();

        try
        {
            String childTable = EntityFields.getIdentifierField(childEntity).getTableName();
            String childColumn = EntityFields.getIdentifierField(childEntity).getColumnName();
            Set<Column> selectColumns = new HashSet<>();
            List<String> relationshipTables = new ArrayList<>();
            Map<String, Map<String, Entity>> relTableToEntities = new HashMap<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(childTable));
            if (parentEntities == null)
            {
                return mapToReturn;
            }
            for (Entity parentEntity : parentEntities)
            {
                String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();

                Field relationshipField = EntityFields.getRelationshipField(parentEntity, childEntity);
                String relationshipTable = relationshipField.getTableName();
                String relationshipColumn = relationshipField.getColumnName();

                String parentColumn = null;

                // The parent column is the local column of any foreign key between the parent and
                // relationship tables whose referenced column has the same name as the child's
                // identifier column; if several match, the last one wins.
                List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, relationshipTable);
                if (foreignKeys != null)
                {
                    for (ForeignKeyDefinition foreignKey : foreignKeys)
                    {
                        List<ForeignKeyColumnDefinition> foreignKeyColumnDefinitions = foreignKey.getForeignKeyColumns();
                        for (Iterator iter = foreignKeyColumnDefinitions.iterator(); iter.hasNext();)
                        {
                            ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
                            ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
                            ColumnDefinition refCol = fkcolDef.getReferencedColumnDefinition();
                            if (refCol.getColumnName().equals(childColumn))
                            {
                                parentColumn = localCol.getColumnName();
                            }
                        }
                    }
                }

                // Without a matching foreign key column, the parent's identifier column name is
                // assumed to exist in the relationship table.
                if(parentColumn == null){
                    parentColumn = EntityFields.getIdentifierField(parentEntity).getColumnName();
                }

                selectColumns.add(Column.getColumn(relationshipTable, relationshipColumn));
                selectColumns.add(Column.getColumn(relationshipTable, parentColumn));

                // Several parents can share one relationship table, so each table maps parent
                // column names to their parent entities.
                Map<String, Entity> tempMap = relTableToEntities.get(relationshipTable);
                if (tempMap == null)
                {
                    tempMap = new HashMap<>();
                }
                tempMap.put(parentColumn, parentEntity);
                relTableToEntities.put(relationshipTable, tempMap);

                // Each relationship table is joined only once, and not at all when the
                // relationship column lives in the child table itself.
                if (!relationshipTables.contains(relationshipTable))
                {
                    relationshipTables.add(relationshipTable);
                    if (!relationshipTable.equals(childTable))
                    {
                        Join join = new Join(childTable, relationshipTable, new String[]{childColumn}, new String[]{relationshipColumn}, Join.LEFT_JOIN);
                        sq.addJoin(join);
                    }
                }

            }
            // The whole id array is passed as one value to an IN criterion, so all children are
            // fetched in a single query.
            Criteria crit = new Criteria(new Column(childTable, childColumn), (Object) ids, QueryConstants.IN);
            sq.setCriteria(crit);

            List<Column> columnList = new ArrayList<>();
            columnList.addAll(selectColumns);
            sq.addSelectColumns(columnList);

            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            for (Iterator<String> iter = relationshipTables.iterator(); iter.hasNext();)
            {
                String relationshipTable = iter.next();
                // A relationship table with no matching rows is absent from the DataObject, so its
                // parents contribute nothing.
                if (dobj.containsTable(relationshipTable))
                {
                    Iterator rowIter = dobj.getRows(relationshipTable);
                    while (rowIter.hasNext())
                    {
                        Row row = (Row) rowIter.next();
                        Map<String, Entity> tempMap = relTableToEntities.get(relationshipTable);
                        // The parent column is taken from the first entry of this table's column
                        // map; when a table is shared by several parents, which entry comes first
                        // follows HashMap iteration order.
                        Map.Entry<String, Entity> entry = tempMap.entrySet().iterator().next();
                        String parentCol = entry.getKey();
                        Long parentId = (Long) row.get(parentCol);
                        // For tasks linked through TaskToProjects, a non-null milestone id is
                        // preferred as the parent over the project id.
                        if (relationshipTable.equals("TaskToProjects") && childEntity.getName().equals("task"))
                        {
                            Long milestoneId = (Long) row.get("MILESTONEID");
                            if (milestoneId != null)
                            {
                                parentId = milestoneId;
                                parentCol = "MILESTONEID";
                            }
                            else
                            {
                                parentId = (Long) row.get("PROJECTID");
                                parentCol = "PROJECTID";
                            }
                        }
                        else if (relationshipTable.equals("ProjectTemplateTask") && childEntity.getName().equals("task_template"))
                        {
                            // For task templates the child id is read from TEMPLATEID, and a
                            // milestone template is preferred over the project template as parent.
                            // The reassignment also changes the column used for later rows.
                            childColumn = "TEMPLATEID";
                            Long milestoneTempId = (Long) row.get("MILESTONETEMPLATEID");
                            if (milestoneTempId != null)
                            {
                                parentId = milestoneTempId;
                                parentCol = "MILESTONETEMPLATEID";
                            }
                            else
                            {
                                parentId = (Long) row.get("PROJECTTEMPLATEID");
                                parentCol = "PROJECTTEMPLATEID";
                            }
                        }
                        // The parent entity in the pair is looked up by the column that supplied
                        // the parent id, so the special cases above can change both the entity and
                        // the id.
                        mapToReturn.put((Long)row.get(childColumn), Pair.of(
                            relTableToEntities.get(relationshipTable).get(parentCol),
                            parentId
                        ));
                    }
                }
            }
            return mapToReturn;
        }
        catch(Exception ex)
        {
            // The exception is logged and rethrown unchanged, so callers still see the original
            // error.
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            throw ex;
        }
    }

    /**
     * Uses every entity that references the child as a candidate parent.
     */
    public static Map<Long, Pair<Entity, Long>> getAssociatedEntityIds(Entity childEntity, Long []ids) throws Exception
    {
        return getAssociatedEntityIds(childEntity, ids, childEntity.getEntitiesThatUseMe());
    }

    /**
     * One entry per child id that has a parent, in HashMap order; the same parent entity can
     * appear more than once when several children share it.
     */
    public static List<Entity> getAssociatedEntities(Entity childEntity,Long[] ids) throws Exception
    {
        Map<Long, Pair<Entity, Long>> associatedEntityIds = getAssociatedEntityIds(childEntity, ids);
        List<Entity> associatedEntities = new ArrayList<>();
        for(Iterator iter = associatedEntityIds.entrySet().iterator();iter.hasNext();)
        {
            Map.Entry<Long, Pair<Entity, Long>> entry = (Map.Entry<Long, Pair<Entity, Long>>) iter.next();
            associatedEntities.add(entry.getValue().getLeft());
        }
        return associatedEntities;
    }

    /**
     * Same as getAssociatedEntities but returns entity names; duplicates are kept.
     */
    public static List<String> getAssociatedEntityNames(Entity childEntity, Long[] ids) throws Exception
    {
        Map<Long, Pair<Entity, Long>> associatedEntityIds = getAssociatedEntityIds(childEntity, ids);
        List<String> associatedEntities = new ArrayList<>();
        for(Iterator iter = associatedEntityIds.entrySet().iterator();iter.hasNext();)
        {
            Map.Entry<Long, Pair<Entity, Long>> entry = (Map.Entry<Long, Pair<Entity, Long>>) iter.next();
            associatedEntities.add(entry.getValue().getLeft().getName());
        }
        return associatedEntities;
    }

    /**
     * Starts the upward walk with no existing chain.
     */
    public static NavigationInfo getNavigationInfo(Entity entity, Long id) throws Exception
    {
        return getNavigationInfo(entity,id, null);
    }

    /**
     * Looks up the entity's parent and wraps the chain built so far as the next link of a new link
     * for that parent, then repeats from the parent. The returned link belongs to the topmost
     * ancestor found, and following getGrandParentInfo leads back down towards the starting
     * entity. The walk stops when an entity has no parent row.
     */
    public static NavigationInfo getNavigationInfo(Entity entity, Long id, NavigationInfo info) throws Exception
    {
        Map<Long, Pair<Entity, Long>> associatedEntityIDs = getAssociatedEntityIds(entity, new Long[]{id});
        if(associatedEntityIDs == null || associatedEntityIDs.get(id) == null)
        {
            return info;
        }
        if(associatedEntityIDs.get(id) != null)
        {
            Pair<Entity, Long> parentIDPair = associatedEntityIDs.get(id);
            Entity parentEntity = parentIDPair.getLeft();
            Long parentID = parentIDPair.getRight();

            Field field = EntityFields.getRelationshipField(parentEntity, entity);
            NavigationInfo currInfo = new NavigationInfo(parentEntity, parentID, field, info);
            return getNavigationInfo(parentEntity, parentID, currInfo);
        }
        else
        {
            return null;
        }
    }

    /**
     * Recursively removes leaf criteria that test dummyColumn with a null value and comparator
     * code 1, then rebuilds the tree from what remains. Example: (A AND dummy) OR B becomes A OR
     * B. When both sides of a node are removed the node is removed too, and null is returned if
     * nothing remains.
     */
    public static Criteria removeDummyCriteira(Criteria crit, String dummyColumn)
    {
        if(crit != null)
        {
            Criteria lc = crit.getLeftCriteria();
            Criteria rc = crit.getRightCriteria();
            if(lc == null && rc == null)
            {
                if(crit.getColumn().getColumnName().equals(dummyColumn) && crit.getValue() == null && crit.getComparator() == 1)
                {
                    return null;
                }
                return crit;
            }
            lc = removeDummyCriteira(lc, dummyColumn);
            rc = removeDummyCriteira(rc, dummyColumn);
            if(lc != null && rc != null)
            {
                // Only the exact operator string " AND " rebuilds with and; any other operator
                // rebuilds with or.
                if(crit.getOperator().equals(" AND "))
                {
                    return lc.and(rc);
                }
                else
                {
                    return lc.or(rc);
                }
            }
            else
            {
                return lc != null ? lc : rc;
            }
        }
        return crit;
    }

    /**
     * Delegates the existence check to the handler. An SDPAPIException is rethrown as is. Any
     * other failure, such as a handler that is not a PreDefaultEntityHandler, becomes error 4007,
     * which getHttpStatusCode maps to 404.
     */
    public static boolean validateEntityIDs(Entity entity, Long [] ids) throws SDPAPIException
    {
        try
        {
            APIHandler entityHandler = entity.getHandlerInstance();
            PreDefaultEntityHandler preDefHandler = (PreDefaultEntityHandler)entityHandler;
            return preDefHandler.isValidEntity(ids);
        }
        catch(SDPAPIException sdpe)
        {
            LOGGER.log(Level.SEVERE, "Exception while fetching the handler to validate Id in validateEntityIDs method", sdpe);
            throw sdpe;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while fetching the handler to validate Id in validateEntityIDs method", e);
            throw new SDPAPIException(4007);
        }
    }
    /**
     * Single-id form of validateEntityIDs.
     */
    public static boolean validateEntityID(Entity entity, Long id) throws SDPAPIException
    {
        return validateEntityIDs(entity, new Long[]{id});
    }

    /**
     * Asks the child entity's handler whether the child ids belong to the given parent and throws
     * 4007 if not. Any SDPAPIException from the check is replaced by a new 4007, so its original
     * code is lost; other exceptions pass through unchanged.
     */
    public static void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, Entity entity) throws Exception
    {
        try
        {
            APIHandler entityHandler = entity.getHandlerInstance();
            AbstractEntityHandler entityHandler1 = (AbstractEntityHandler)entityHandler;
            if(!entityHandler1.validateRelationshipWithParent(parentEntity, parentEntityId, refField, childEntityIds)){
                throw new SDPAPIException(4007);
            }
        }
        catch(SDPAPIException sdpe)
        {
            LOGGER.log(Level.SEVERE, "Exception while fetching the handler to validate Id in validateEntityIDs method", sdpe);
            throw new SDPAPIException(4007);
        }
    }

    /**
     * Starts validation with the whole chain as the original chain that handlers receive.
     */
    public static void validateURL(NavigationInfo navInfo,Entity entity,Long[] ids) throws Exception
    {
        validateURL(navInfo,entity,ids, navInfo);
    }

    /**
     * Validates a URL chain from the leaf upwards, in four cases. With no link, only the ids are
     * checked for existence. With no ids but further ancestors, validation climbs using the parent
     * id. With no ids at the top link, only the parent id is checked. With ids, the parent
     * relationship is checked and then the climb continues with the parent id.
     */
    public static void validateURL(NavigationInfo navInfo,Entity entity,Long[] ids, NavigationInfo originalNavInfo) throws Exception
    {
        if(navInfo == null)
        {
            if(ids != null && !validateEntityIDs(entity, ids))
            {
                throw new SDPAPIException(4007);
            }
            return;
        }
        if(ids == null && navInfo.getGrandParentInfo() != null)
        {
            Long parentId = navInfo.getParentId();
            if(parentId != null)
            {
                // This call uses the three-argument overload, so the grandparent chain becomes the
                // original chain for the rest of the climb.
                validateURL(navInfo.getGrandParentInfo(), navInfo.getParentEntity(), new Long[]{parentId});
            }
            else
            {
                validateURL(navInfo.getGrandParentInfo(), navInfo.getParentEntity(), null, originalNavInfo);
            }
            return;
        }
        if(ids == null && navInfo.getGrandParentInfo() == null)
        {
            if(navInfo.getParentId() != null && !validateEntityID(navInfo.getParentEntity(), navInfo.getParentId()))
            {
                throw new SDPAPIException(4007);
            }
            return;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentId = navInfo.getParentId();
        Field refField = navInfo.getRefField();
        // A missing parent id or a dummy referring field cannot be checked by a row relationship,
        // so the parent entity's handler validates it with the full original chain and the climb
        // stops there.
        if(parentId != null && !refField.isDummyColumn())
        {
            validateRelationship(parentEntity, parentId, refField, ids,entity);
            validateURL(navInfo.getGrandParentInfo(), parentEntity, new Long[]{parentId}, originalNavInfo);
        }
        else
        {
            APIHandler entityHandler = parentEntity.getHandlerInstance();
            AbstractEntityHandler entityHandler1 = (AbstractEntityHandler) entityHandler;
            entityHandler1.validateRelationship(parentEntity,parentId,refField,ids, originalNavInfo);
        }

    }

    /**
     * Only key presence is tested: an id or unique field key with a null value still counts. The
     * identifier field is checked first.
     */
    public static boolean containsUniqueOrIdFields(Entity entity, JSONObject entityJSON)
    {
        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
        Field idField = EntityFields.getIdentifierField((entity));
        if(entityJSON.has(idField.getName()))
        {
            return true;
        }
        for(Field uniqueField : uniqueFields)
        {
            if(entityJSON.has(uniqueField.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts at the first "_entity", for example "owner_entity_user" gives "owner"; names without
     * that marker are returned unchanged.
     */
    public static String getFieldNameForHistory(String historyField)
    {
        int index = historyField.indexOf("_entity");
        if(index != -1){
            return historyField.substring(0, index);
        }
        return historyField;
    }

    /**
     * "_entity_" is checked first, so "owner_entity_user" resolves the entity named "user". A name
     * ending in "_entity", such as "site_entity", resolves "site". Names with neither marker give
     * null.
     */
    public static Entity getRefEntityInHistory(String historyField)
    {
        String marker = "_entity_";
        int index = historyField.indexOf(marker);
        String entityName = null;
        if(index != -1)
        {
            entityName = historyField.substring(index+marker.length());
        }
        else{
            index = historyField.indexOf("_entity");
            if(index != -1){
                String fieldName = historyField.substring(0, index);
                entityName = fieldName;
            }
        }
        if(entityName !=null){
            return Entity.getByName(entityName);
        }
        return null;
    }

    /**
     * Collects the primary key value of every history row in getRows order; null values are kept
     * as null entries.
     */
    public static Long[] getHistoryIds(DataObject dobj, String historyTable, String historyPKCol) throws Exception
    {
        List<Long> historyIds = new ArrayList<>();

        Iterator iter = dobj.getRows(historyTable);
        while(iter.hasNext())
        {
            Row row = (Row)iter.next();
            historyIds.add((Long)row.get(historyPKCol));
        }

        return historyIds.toArray(new Long[0]);
    }

    public static JSONObject getDateTimeObject(Object value) throws Exception
    {
        return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeObject(value);
    }

    /**
     * Builds a row for a history diff table with column name, previous value, current value and
     * history id; the row is only returned, not added to any DataObject.
     */
    public static Row fillHistoryDiffRow(String diffTable,String column,Object oldVal,Object newVal,Object historyID)
    {
        Row diffRow = new Row(diffTable);
        diffRow.set("COLUMNNAME",column);
        diffRow.set("PREV_VALUE",oldVal);
        diffRow.set("CURRENT_VALUE",newVal);
        diffRow.set("HISTORYID",historyID);
        return diffRow;
    }

    /**
     * Only Long and Double become strings, for example 5L to "5" and 2.5 to "2.5"; Integer and
     * every other type are returned unchanged.
     */
    public static Object convertDataType(Object value)
    {
        if(value==null){
            return null;
        }
        if(value instanceof Long || value instanceof Double){
            return String.valueOf(value);
        }
        return value;
    }

    /**
     * Finds the id of an existing record that matches the input's unique values and/or its id.
     * With single unique fields, the first field that yields a criterion is used alone. With
     * combined unique fields, all of them must yield one or the unique part is dropped. Without
     * any criterion no query runs and null is returned.
     */
    public static Long getIDForUniqueValue(Entity entity, JSONObject inputJSON) throws Exception
    {
        if(inputJSON == null )
        {
            return null;
        }
        String personality = entity.getPersonalityName();
        SelectQuery sq = null;
        // Tables for the query come from the entity's personality when set, otherwise from its
        // list-view tables; select columns are added later.
        if(personality != null)
        {
            sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personality);
        }
        else
        {
            sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, entity.getAllTablesForListView());
        }
        Criteria crit = null;
        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
        boolean combinedUnique = false;
        // Combined unique fields are used only when the entity has no single unique fields.
        if(uniqueFields==null || uniqueFields.size()==0)
        {
            uniqueFields = entity.getCombinedUniqueFields();
            combinedUnique = true;
        }
        if(uniqueFields != null)
        {
            for (Field field : uniqueFields)
            {
                Criteria tmpCrit = null;
                // With the experimental flag, each unique field is compared as a string from the
                // JSON with EQUAL. Otherwise the handler builds the criterion, and a failure there
                // is logged at FINE and treated as no criterion.
                if (ExperimentalFeature.CRITERIA_FOR_UNIQUE.isEnabled())
                {
                    if (inputJSON.has(field.getName()))
                    {
                        String str = inputJSON.optString(field.getName());
                        tmpCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), str, QueryConstants.EQUAL);
                    }
                }
                else
                {
                    AbstractEntityHandler handler = (AbstractEntityHandler) entity.getHandlerInstance();
                    try {
                        tmpCrit = handler.getCriteriaForUniqueField(inputJSON, null, field, null);
                    }
                    catch(Exception ignored){
                        LOGGER.log(Level.FINE,"Unable to get unique field criteria");
                    }
                }
                if (tmpCrit != null) {
                    if (crit == null) {
                        crit = tmpCrit;
                    } else {
                        crit = crit.and(tmpCrit);
                    }
                    // For single unique fields, one matching field is enough, so the loop stops at
                    // the first criterion.
                    if(!combinedUnique) {
                        break;
                    }
                }
                else if(combinedUnique) {
					// A missing value for any part of a combined key means the combination cannot
					// identify a record, so the unique criteria collected so far are dropped.
					crit = null;
                    break;
                }
            }
        }
        Field idField = EntityFields.getIdentifierField((entity));
        sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        // An id present in the input is ANDed with any unique criteria, so both must match the
        // same row.
        if(inputJSON.opt(idField.getName()) != null){
            Criteria tempCrit = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), inputJSON.opt(idField.getName()), QueryConstants.EQUAL);
            if(crit == null)
            {
                crit = tempCrit;
            }
            else
            {
                crit = crit.and(tempCrit);
            }
        }
        if(crit!=null)
        {
            sq.setCriteria(crit);
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            // If several rows match, only the first row's id is returned.
            if (dobj.containsTable(idField.getTableName()))
            {
                Row row = dobj.getFirstRow(idField.getTableName());
                return (Long) row.get(idField.getColumnName());
            }
        }
        return null;
    }

    /**
     * Each sequence helper acts only on SEQUENCE_NUMBER fields; for any other field type the
     * getters return null and removal does nothing.
     */
    public static Long updateNextSequenceValue(Field field, long nextValue) throws Exception
    {
        if(field.getFieldType().equals(FieldType.SEQUENCE_NUMBER))
        {
            return SequenceGeneratorImpl.updateSequenceValue(field, nextValue);
        }
        return null;
    }

    public static Long getCurrentSequenceValue(Field field) throws Exception
    {
        if(field.getFieldType().equals(FieldType.SEQUENCE_NUMBER))
        {
            // The sequence is looked up by the field's sequence name, with null passed as the
            // second argument.
            return SequenceGeneratorImpl.getCurrentSequenceValue(field.getSequenceName(), null);
        }
        return null;
    }

    public static Long getNextSequenceValue(Field field) throws Exception
    {
        if(field.getFieldType().equals(FieldType.SEQUENCE_NUMBER))
        {
            return SequenceGeneratorImpl.getNextSequenceValue(field.getSequenceName(), null);
        }
        return null;
    }

    public static void removeSequenceGenerator(Field field) throws Exception
    {
        if(field.getFieldType().equals(FieldType.SEQUENCE_NUMBER))
        {
            SequenceGeneratorImpl.removeSequenceGenerator(field.getSequenceName());
        }
    }



    /**
     * Field names are tried in a fixed order (deleted, inactive, active, is_active) and the first
     * one present on the entity wins; null is returned when none exists.
     */
    public static Field getInactiveField(Entity entity)
    {
        List<String> deletedFields = Arrays.asList("deleted", "inactive", "active", "is_active");
        Field isDeletedField = null;
        for(String field : deletedFields)
        {
            isDeletedField = EntityFields.getFieldByName(entity,field);
            if(isDeletedField != null)
            {
                return isDeletedField;
            }
        }
        return isDeletedField;
    }

    /**
     * Returns the value that marks a record as inactive for the given field name: false for
     * "active" and "is_active", true for any other name including null. For example, "deleted"
     * gives true.
     */
    public static boolean getInactiveValueForField(String fieldName)
    {
        return !(Objects.equals(fieldName, "active") || Objects.equals(fieldName, "is_active"));
    }

    /**
     * Same rule as getInactiveValueForField, applied to a field object and returned boxed.
     */
    public static Boolean getDeletedFieldColumnValue(Field deletedField)
    {
        String deletedFieldName = deletedField.getName();
        if(deletedFieldName.equals("active") || deletedFieldName.equals("is_active"))
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns a new list: the already added tables first, then each non-cached reference table not
     * yet present. The input list is not modified, and duplicates already in it are kept.
     */
    public static List<String> addNonCachedRefEntitiesTables(Entity entity, List<String> alreadyAddedTables) throws SDPAPIException
    {
        List<String> listViewTables = new ArrayList<String>();
        listViewTables.addAll(alreadyAddedTables);
        List<String> refEntityTables = getNonCachedRefEntityTables(entity);
        for (String table : refEntityTables)
        {
            if (!listViewTables.contains(table))
            {
                listViewTables.add(table);
            }
        }
        return listViewTables;
    }

    /**
     * For every list-view field that references an entity whose data is not cached, adds that
     * entity's partial-field tables. Two referenced entities can add the same table twice;
     * addNonCachedRefEntitiesTables removes such repeats.
     */
    public static List<String> getNonCachedRefEntityTables(Entity entity) throws SDPAPIException
    {
        List<String> refEntityTables = new ArrayList<String>();
        List<Field> fields = EntityFields.getFields(entity);
        for(Field field: fields)
        {
            if(field.isFieldForListView())
            {
                Entity refEntity = field.getRefEntity();
                if(refEntity != null)
                {
                    if(!isEntityDataCached(refEntity))
                    {
                        refEntityTables.addAll(getPartialFieldTables(refEntity));
                    }
                }
            }
        }
        return refEntityTables;
    }

    /**
     * An entity counts as cached when it has a cache key or is marked cacheable.
     */
    public static boolean isEntityDataCached(Entity entity) throws SDPAPIException
    {
        if(entity.getCacheKey() != null)
        {
            return true;
        }
        return entity.isCacheable();
    }

    /**
     * Distinct table names of the entity's partial fields, in first-seen order; dynamic fields and
     * fields without a table are skipped.
     */
    public static List<String> getPartialFieldTables(Entity entity)
    {
        List<String> partialFieldTables = new ArrayList<String>();
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        for(Field field : partialFields)
        {
            if(field.isDynamicField())
            {
                continue;
            }
            String partialFieldTable = field.getTableName();
            if(partialFieldTable != null)
            {
                if(!partialFieldTables.contains(partialFieldTable))
                {
                    partialFieldTables.add(partialFieldTable);
                }
            }
        }
        return partialFieldTables;
    }

    /**
     * Only PreDefaultEntityHandler targets can check allowed values; any other handler raises 4001
     * with the field name, which maps to HTTP 400.
     */
    public static Long checkAllowedValueAndGetId(Entity entity, Field field, Long  entityId, JSONObject refEntityJSON, Long currentValueInDB) throws Exception
    {
        APIHandler handler = field.getRefEntity().getHandlerInstance();
        if (handler instanceof PreDefaultEntityHandler)
        {
            return ((EntityHandler) handler).checkAllowedValueAndGetID(entity, field, entityId, refEntityJSON, currentValueInDB);
        }
        else
        {
            throw new SDPAPIException(4001, field.getName());
        }
    }

    /**
     * Array form of checkAllowedValueAndGetId with the same handler rule and the same 4001 error.
     */
    public static JSONArray checkAllowedValuesAndGetIDs(Entity entity, Field field, Long  entityId, JSONArray refEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception
    {
        APIHandler handler = field.getRefEntity().getHandlerInstance();
        if (handler instanceof PreDefaultEntityHandler)
        {
            return ((EntityHandler) handler).checkAllowedValuesAndGetIDs(entity, field, entityId, refEntityJSONArray, currentValuesInDB);
        }
        else
        {
            throw new SDPAPIException(4001, field.getName());
        }
    }

    /**
     * Wraps a bare id in a new bean of the referenced entity under "id", or passes null when no id
     * is given. The returned id is discarded. Unlike the two methods above, a handler that is not
     * a PreDefaultEntityHandler is silently skipped.
     */
    public static void checkForAllowedValue(Entity entity, Field field, Long  entityId, Long refEntityId, Long currentValueInDB) throws Exception
    {
        Entity refEntity = field.getRefEntity();
        APIHandler handler = refEntity.getHandlerInstance();
        if (handler instanceof PreDefaultEntityHandler)
        {
            JSONObject refEntityJSON = null;
            if(refEntityId != null) {
                refEntityJSON = (JSONObject) refEntity.getNewBeanObject();
                refEntityJSON.put("id", refEntityId);
            }
            ((EntityHandler) handler).checkAllowedValueAndGetID(entity, field, entityId, refEntityJSON, currentValueInDB);
        }
    }

    /**
     * Compares two values by the field's type, and two nulls never differ. INT and LONG parse
     * string forms, so "5" and 5 are equal, but unparsable text throws NumberFormatException.
     * DOUBLE treats unparsable text as null, so two unparsable values are equal.
     */
    public static boolean valueDiffers(Object obj1, Object obj2, Field field) {
        if (obj1 == null && obj2 == null) return false;

        FieldType fieldType = field.getFieldType();
        switch (fieldType) {
            case STRING:
                String str1 = (obj1 != null) ? obj1.toString() : null;
                String str2 = (obj2 != null) ? obj2.toString() : null;
                return !Objects.equals(str1, str2);
            case INT:
                Integer int1 = (obj1 instanceof Integer) ? (Integer) obj1 : (obj1 != null ? Integer.parseInt(obj1.toString()) : null);
                Integer int2 = (obj2 instanceof Integer) ? (Integer) obj2 : (obj2 != null ? Integer.parseInt(obj2.toString()) : null);
                return !Objects.equals(int1, int2);
            case LONG:
                Long long1 = (obj1 instanceof Long) ? (Long) obj1 : (obj1 != null ? Long.parseLong(obj1.toString()) : null);
                Long long2 = (obj2 instanceof Long) ? (Long) obj2 : (obj2 != null ? Long.parseLong(obj2.toString()) : null);
                return !Objects.equals(long1, long2);
            case DOUBLE:
                Double double1 = (obj1 != null) ? convertToDouble(obj1) : null;
                Double double2 = (obj2 != null) ? convertToDouble(obj2) : null;
                return !Objects.equals(double1, double2);
            default:
                // For other types, "null" in any case, "0", "-" and "" all count as empty, and two
                // empty values never differ. For example null versus "0" gives false, "-" versus
                // "x" gives true, and "a" versus "a" gives false.
                String strObj1 = String.valueOf(obj1);
                String strObj2 = String.valueOf(obj2);
                return !(("null".equalsIgnoreCase(strObj1) || "0".equals(strObj1) || "-".equals(strObj1) || strObj1.isEmpty()) &&
                        ("null".equalsIgnoreCase(strObj2) || "0".equals(strObj2) || "-".equals(strObj2) || strObj2.isEmpty()))
                        && !strObj1.equals(strObj2);
        }
    }

    /**
     * Numbers convert directly; anything else is parsed from its string form, and a parse failure
     * gives null instead of an exception.
     */
    private static Double convertToDouble(Object obj) {
        try {
            if (obj instanceof Number) {
                return ((Number) obj).doubleValue();
            }
            return Double.valueOf(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Converts any object to its string form before HTML encoding, so numbers are accepted; null
     * stays null instead of becoming "null".
     */
    public static String encodeHTML(Object str)
    {
        if(str != null)
        {
            return IAMEncoder.encodeHTML(String.valueOf(str));
        }
        return null;
    }

    /**
     * Builds a rule that matches the notification_template whose type equals notifyType
     * (comparator argument 0) and searches through the handler. Null is returned if the handler is
     * not a PreDefaultEntityHandler.
     */
    public static EntityBeanObject getNotificaitonTemplateDetails(String notifyType) throws Exception
    {
        Entity nTemp = Entity.getByName("notification_template");
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("type", notifyType, 0))).build();
        APIHandler handler = nTemp.getHandlerInstance();
        if(handler instanceof PreDefaultEntityHandler)
        {
            return ((PreDefaultEntityHandler) handler).searchAndGet(rule);
        }
        return null;
    }

    public static void addNotiticationJob(HashMap inputs)
    {
        ApiInterfaceUtil.getApiInterfaceImpl().addNotiticationJob(inputs);
    }


    /**
     * Compares the lists as sets using contains, so order and repeat counts are ignored: [a, a, b]
     * and [b, a] do not differ. Each contains call scans the other list.
     */
    public static boolean isCollectionValueDiffers(ArrayList oldList,ArrayList newList)
    {
        for (Object temp : oldList) {
            if (!newList.contains(temp)) {
                return true;
            }
        }
        for (Object temp : newList) {
            if (!oldList.contains(temp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The referring field is taken from the navigation link, or null for a top-level request.
     */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isListOperation)
    {
        AuthInfo authInfo = new AuthInfo(entity, operation);
        authInfo.parentInfo = navigationInfo;
        authInfo.operationName = operationName;
        authInfo.isGetList = isListOperation;
        authInfo.referringField = navigationInfo != null ? navigationInfo.getRefField() : null;
        return authInfo;
    }

    /**
     * Queries the child entity's identifier table, filtered on the parent's referring column equal
     * to parentID and limited by the child handler's entity scope. It joins the childField table
     * when a suitable foreign key exists. The result is the non-null values of childField's column
     * from the childTable rows.
     */
    public static List<Long> getChildIDsForParent(Long parentID, Entity parentEntity, Field childField) throws Exception
    {
        PreDefaultEntityHandler childHandler = (PreDefaultEntityHandler) childField.getRefEntity().getHandlerInstance();
        EntityHandler handler = (EntityHandler) parentEntity.getHandlerInstance();
        Field idField = EntityFields.getIdentifierField(childField.getRefEntity());
        String childTable = childField.getTableName();
        String childColumn = ((PreDefaultEntityHandler) handler).getReferringColumnName(childField);

        ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(idField.getTableName(), childTable);
        TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(childTable);
        // Only the first primary key column of the child table is selected, so that each row in
        // the table can be told apart.
        List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();

        SelectQuery query = QueryConstructor.get(idField.getTableName(),
                new String[]{Column.getColumn(idField.getTableName(), idField.getColumnName(), idField.getName()).getColumnName()});
        query.addSelectColumn(new Column(childTable,pkColumns.get(0)));
        query.addSelectColumn(Column.getColumn(childField.getTableName(),childField.getColumnName(),childField.getName()));
        Criteria criteria = new Criteria(Column.getColumn(childTable, childColumn), parentID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        // The child entity's scope is applied to the query before the join is added, and it can
        // change the query's criteria.
        childHandler.applyEntityScope(query);

        if (foreignKeyDefinition != null) {
            Join join = QueryConstructor.getJoin(foreignKeyDefinition);
            query.addJoin(join);
        }
        List<Long> childIDs = new ArrayList<>();
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        Iterator<Row> iter = dataObject.getRows(childTable);
        while(iter.hasNext()) {
            Row refEntityRow = iter.next();
            // Rows whose referenced id is null are skipped, so the list may be shorter than the
            // number of rows.
            Long refEntityID = refEntityRow.getLong(childField.getColumnName());
            if(refEntityID != null) {
                childIDs.add(refEntityID);
            }
        }
        return childIDs;
    }

    /**
     * Resolution order: the portal stored in APIContext, then the interface implementation, with
     * "fw_default" when that throws anything. A negative numeric portal is also turned into
     * "fw_default". Any other value must be an integer, since Integer.parseInt throws
     * NumberFormatException otherwise.
     */
    public static String getCurrentPortal(){
        String portal = APIContext.getCurrentPortal();
        if(portal == null)
        {
            try{
                portal = ApiInterfaceUtil.getApiInterfaceImpl().getCurrentPortalType();
            }
            catch(Throwable th){
                portal = "fw_default";
            }
        }
        if (portal != null && !"fw_default".equals(portal) && Integer.parseInt(portal) < 0){
            portal = "fw_default";
        }
        return portal != null? portal : "fw_default";
    }

    /**
     * Reads the whole file in 1024-character chunks with FileReader's default charset and closes
     * the reader in finally even if reading fails; invalid JSON makes the JSONObject constructor
     * throw.
     */
    public static JSONObject getJSONObjectFromFile(File file) throws Exception
    {
        BufferedReader br = null;
        StringBuilder strBuilder = new StringBuilder();
        try	{
            br = new BufferedReader(new FileReader(file));
            char[] buffer = new char[1024];
            int len = 0;
            while((len = br.read(buffer, 0, buffer.length))!=-1){
                strBuilder.append(buffer, 0, len);
            }
        }
        finally	{
            if(br != null){
                br.close();

            }
        }
        return new JSONObject(strBuilder.toString());
    }

    /**
     * Copies each parent key into entityJSON unless it is excluded or entityJSON already has it,
     * so values already on the entity always win, including explicit nulls.
     */
    public static void inheritJSON(JSONObject entityJSON, JSONObject parentJSON, List<String> excludeKeyList){

        Set<String> keySet = parentJSON.keySet();
        for(String key : keySet) {
            if(!excludeKeyList.contains(key) && !entityJSON.has(key)) {
                entityJSON.put(key, parentJSON.get(key));
            }
        }
    }

    /**
     * Sends the call to the navigation field's referenced entity with new input for the given id.
     * The request's entityId is swapped only during the call and restored in finally, even if the
     * handler throws.
     */
    public static void redirectRequest(APIRequest apiRequest, JSONObject entityJSON, Long id) throws Exception{
        Entity entity = apiRequest.navigationInfo.getRefField().getRefEntity();
        InputData inputData = new InputData(entityJSON,entity,id);
        Long originalId = apiRequest.entityId;
        try {
            apiRequest.entityId = id;
            redirectRequest(apiRequest, inputData);
        }
        finally {
            apiRequest.entityId = originalId;
        }
    }

    /**
     * Redirects with the request's existing input data.
     */
    public static void redirectRequest(APIRequest apiRequest) throws Exception {
        redirectRequest(apiRequest, null);
    }

    /**
     * The request object is shared, so entity and input data are swapped only while the target
     * handler runs.
     */
    private static void redirectRequest(APIRequest apiRequest, InputData inputData) throws Exception
    {
        //save the original entity and input data
        InputData originalInputData = apiRequest.inputData;
        // The original entity is kept so the finally block can restore the request even when
        // handleAPICall throws.
        Entity entity = apiRequest.entity;

        try {
            // The target is always the referenced entity of the request's navigation field, so
            // navigationInfo and its ref field must not be null.
            apiRequest.entity = apiRequest.navigationInfo.getRefField().getRefEntity();
            apiRequest.inputData = inputData!=null ? inputData : originalInputData;

            APIHandler handler = apiRequest.entity.getHandlerInstance();
            handler.handleAPICall(apiRequest);
        }
        finally {
            //reset to original values
            apiRequest.inputData = originalInputData;
            apiRequest.entity = entity;
            // The result is cleared after the call, so whatever the redirected handler stored
            // there does not stay on the request.
            apiRequest.result = null;
        }
    }

    /**
     * Redirect is needed only under a parent, and only when the referring field's target entity,
     * looked up by name, differs from the request's entity and descends from it. A link without a
     * ref field never redirects.
     */
    public static boolean isRedirectRequired(APIRequest apiRequest){
        Entity entity = apiRequest.entity;
        NavigationInfo navInfo = apiRequest.navigationInfo;

        if(navInfo == null)
        {
            return false;
        }
        Entity refEntity = navInfo.getRefField()!=null ? Entity.getByName(navInfo.getRefField().getRefEntityName()) : null;

        boolean isEligibleForRedirection = !entity.equals(refEntity);
        boolean isDescendant = refEntity!=null && refEntity.isDescendantOf(entity);

        return isEligibleForRedirection && isDescendant;
    }

    /**
     * Defaults to AND.
     */
    public static Criteria mergeCriteria(Criteria crit1, Criteria crit2)
    {
        return mergeCriteria(crit1, crit2, true);
    }
    /**
     * Null-tolerant combination: a null side yields the other criterion unchanged, and two nulls
     * yield null.
     */
    public static Criteria mergeCriteria(Criteria crit1, Criteria crit2, boolean isAnd)
    {
        Criteria newCriteria = null;
        if (crit1 == null)
        {
            newCriteria = crit2;
        }
        else if (crit2 == null)
        {
            newCriteria = crit1;
        }
        else
        {
            if(isAnd)
            {
                newCriteria = crit1.and(crit2);
            }
            else
            {
                newCriteria = crit1.or(crit2);
            }
        }
        return newCriteria;
    }


    /**
     * For each id already in the database that also appears in newValues, adds a placeholder
     * object for it and removes it from newValues. newValues is changed in place, so afterwards it
     * holds only the new ids. Because id is a Long, remove(Object) is used, which removes the
     * first equal element rather than an index. An Integer with the same number is not equal to
     * that Long.
     */
    public static JSONArray compareCurrentValuesAndNewValues(List<Object> newValues, List<Long> currentValuesInDB, Entity entity) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        for(Long id: currentValuesInDB)
        {
            if(newValues.contains(id))
            {
                jsonArray.put(EntityBeanUtil.getTempObject(entity,id));
                newValues.remove(id);
            }
        }
        return jsonArray;
    }

    /**
     * When foreign keys link the two tables, every local column of the first key is set to
     * parentId. A key with several columns therefore gets the same parentId in each column.
     */
    public static void setIDValuesInRow(String parentTable,String childTable, Long parentId, Row childRow, Field referringField) throws Exception
    {
        List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);
        Iterator iter;
        if (foreignKeys != null)
        {
            // only the first foreign key is used: iter is reused for its columns
            for (iter = foreignKeys.iterator(); iter.hasNext(); )
            {
                ForeignKeyDefinition fkdef = (ForeignKeyDefinition) iter.next();
                List<ForeignKeyColumnDefinition> fkcolDefList = fkdef.getForeignKeyColumns();
                for (iter = fkcolDefList.iterator(); iter.hasNext(); )
                {
                    ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
                    ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
                    String localColName = localCol.getColumnName();
                    childRow.set(localColName, parentId);
                }
            }
        }
        else
        {
            // Without a foreign key, the parent entity's handler names the column that holds the
            // reference, and only that column is set.
            Entity parentEntity = referringField.getEntity();
            APIHandler handler = parentEntity.getHandlerInstance();
            String localColumName = ((PreDefaultEntityHandler) handler).getReferringColumnName(referringField);
            childRow.set(localColumName, parentId);
        }
    }

    /**
     * Searches each UDF holder of the entity in order and returns the first dynamic field with
     * that name, or null.
     */
    public static Field getDynamicField(String fieldName, Entity entity) {
        List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
        if(udfFields != null){
            for(Field udfHolder: udfFields){
                Field udfField = UDFValueHandler.getDynamicField(udfHolder,fieldName);
                if(udfField != null){
                    return udfField;
                }
            }
        }
        return null;
    }

    /**
     * An HTTP method, when given, decides the operation alone. Otherwise "add", "edit" and
     * "delete" map to ADD, UPDATE and DELETE. "export" and any unknown name stay GET.
     */
    public static EntityOperation getEntityOperationForAction(String operName, String method)
    {
        EntityOperation toRet = EntityOperation.GET;
        if(method == null)
        {
            if ("add".equals(operName))
            {
                toRet = EntityOperation.ADD;
            }
            else if ("edit".equals(operName))
            {
                toRet = EntityOperation.UPDATE;
            }
            else if ("delete".equals(operName))
            {
                toRet = EntityOperation.DELETE;
            }
            else if ("export".equals(operName))
            {
                toRet = EntityOperation.GET;
            }
        }
        else
        {
            toRet = EntityOperation.getOperationForMethod(method);
        }
        return toRet;
    }

    /**
     * Synchronized so concurrent calls do not load the configuration at the same time. When the
     * file is missing, only a warning is logged and APIConfiguration is not initialized.
     */
    public static synchronized void initConfiguration(String confDirStr) throws Exception
    {
        JSONObject config = new JSONObject();
        File apiConfFile = new File(confDirStr + File.separator + "api-conf-app.json");
        if(apiConfFile.exists())
        {
            config = APIFrameworkUtil.getJSONObjectFromFile(apiConfFile);
                APIConfiguration.initialize(config);
        }
        else
        {
            LOGGER.warning("api-conf-app.json is not present");
        }
    }

    /**
     * All three must hold: a table relation exists, the id is in its first table, and the
     * experimental feature is on for the entity. The feature check runs even when the relation is
     * missing.
     */
    public static boolean isDynamicTableJoinAllowed(Entity entity)
    {
        EntityTableRelation tableRelation = EntityMetaDataHolder.getEntityTableRelation(entity);
        boolean isIdInFirst = tableRelation != null && !tableRelation.isIdNotInFirst();
        boolean isFeatureEnabled = ApiInterfaceUtil.getApiInterfaceImpl().isExperimentalFeatureEnabled(ExperimentalFeature.DYNAMIC_TABLE_JOIN,entity);
        return tableRelation != null && isIdInFirst && isFeatureEnabled;
    }

    /**
     * Either the entity's own flag or the experimental feature for the entity turns the new
     * implementation on.
     */
    public static boolean isNewCriteriaImplEnabled(Entity entity)
    {
        return entity.isNewCriteriaImplEnabled() || ExperimentalFeature.COLLECTION_NEW_CRITI_IMPL.isEnabledForEntity(entity);
    }

    /**
     * Delegates the decision to the current APIContext.
     */
    public static boolean isReadSupportedFromSecondaryDB()
    {
        return APIContext.canRedirectToSecondaryDB();
    }

	/**
	 * matches() requires the whole string to be one variable, so "${a.b}" is true but "x ${a}" is
	 * false.
	 */
	public static boolean isVariableRepresentation(String str)
	{
		Matcher matcher = VARIABLE_PATTERN.matcher(str);
		return matcher.matches();
	}

	/**
	 * Whole-string match as well: "$(a).b" is true, "see $(a)" is false.
	 */
	public static boolean isPlaceHolderRepresentation(String str)
	{
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(str);
		return matcher.matches();
	}

	/**
	 * Reads the referring field's "criteria" constraint, which can be one JSON object or a JSON
	 * array as text, and checks each listed value. Plain strings are checked as they are, and
	 * objects are checked by their "id". Other value types are ignored. The request's inputData
	 * must be set. The bean is built from the input object stored under the referring entity's
	 * name.
	 */
	public static void validateFieldCriteria(Entity referringEntity, Field referringField, APIRequest apiRequest) throws Exception
	{
		Object criteriaObj = referringField != null ? referringField.getConstraintValue("criteria") : null;
		if (criteriaObj != null && criteriaObj != JSONObject.NULL && !criteriaObj.toString().trim().isEmpty())
		{
			JSONArray criteriaJSON = null;
			if(criteriaObj instanceof JSONObject)
			{
				criteriaJSON = new JSONArray();
				criteriaJSON.put((JSONObject) criteriaObj);
			}
			else
			{
				criteriaJSON = new JSONArray(criteriaObj.toString());
			}
			EntityBeanObject entityBean=null;
			JSONObject inputBean = apiRequest.inputData.getInputJSON();
			if(inputBean!=null && referringEntity!=null){
				entityBean = EntityBeanObject.getNewBeanObject(referringEntity,inputBean.optJSONObject(referringEntity.getName()));
			}
			for(Object obj : criteriaJSON)
			{
				JSONObject critObj = (JSONObject) obj;
				JSONArray valuesArr = critObj.optJSONArray("values");
				if(valuesArr != null && valuesArr.length() > 0)
				{
					for(Object valueObj : valuesArr)
					{ 
						if(valueObj instanceof String)
						{
							validateValue(entityBean, referringEntity, valueObj.toString());
						}
						else if(valueObj instanceof JSONObject)
						{
							JSONObject valueJSON = (JSONObject)valueObj;
							if(valueJSON.has("id"))
							{
								validateValue(entityBean, referringEntity, valueJSON.getString("id"));
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Literal values return at once; only whole "${...}" references are resolved. For example
	 * "${site.region}" is looked up as the field "site.region". Only fields that reference an
	 * entity are checked: the value is resolved from the bean and each resulting object goes
	 * through checkAllowedValueAndGetId, whose errors propagate. Array elements must be
	 * JSONObjects.
	 */
	private static void validateValue(EntityBeanObject refEntityBean, Entity refEntity, String path) throws Exception
	{
		if(!APIFrameworkUtil.isVariableRepresentation(path))
		{
			return;
		}
		// strip the surrounding "${" and "}" to get the field path
		Field field = EntityFields.getFieldByAbsoluteName(refEntity, path.substring(2, path.length() - 1));
		if(field.getRefEntity() != null)
		{
			Object value = (new EntityDOHolder(refEntity, refEntityBean, null)).getValue(new Variable(path)).getValue();
			if(value instanceof JSONObject)
			{
				APIFrameworkUtil.checkAllowedValueAndGetId(refEntity, field, null, (JSONObject) value, null);
			}
			else if(value instanceof JSONArray || value instanceof BaseType[])
			{
				JSONArray val = new JSONArray();
				if(value instanceof BaseType[])
				{
					BaseType[] types = (BaseType[]) value;
					for (BaseType obj : types) {
						val.put((JSONObject) obj.getValue());
					}
				}
				else
				{
					val = (JSONArray) value;
				}
				for(Object currentVal : val)
				{
					APIFrameworkUtil.checkAllowedValueAndGetId(refEntity, field, null, (JSONObject) currentVal, null);
				}
			}
		}
	}
	
	/**
	 * Returns the age of an epoch-millisecond time as "years:months:days" in the system time zone.
	 * If the current time of day is earlier than the input's, one day is taken off so an
	 * incomplete day is not counted. For example, one year and one day later but at an earlier
	 * hour gives "1:0:0" instead of "1:0:1". The value must be a Long or a numeric string.
	 */
	public static String getAge(Object value)
	{
		long inputValue = (value instanceof Long) ? (Long) value : Long.parseLong(value.toString());
		LocalDateTime inputDateTime = Instant.ofEpochMilli(inputValue)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();

		LocalDateTime currentDateTime = LocalDateTime.now();
		if (currentDateTime.toLocalTime().isBefore(inputDateTime.toLocalTime())) {
		    currentDateTime = currentDateTime.minusDays(1);
		}
		Period age = Period.between(inputDateTime.toLocalDate(), currentDateTime.toLocalDate());
		
		return String.join(":", String.valueOf(age.getYears()), String.valueOf(age.getMonths()), String.valueOf(age.getDays()));
	}

      /**
       * Resolves a dotted variable name to a field, skipping "old" and "new" tokens. The first
       * token is looked up on the entity, and each later one on the previous field's parent or
       * referenced entity. For example "new.owner.name" resolves owner on the entity, then name on
       * owner's referenced entity. Null is returned as soon as a token cannot be resolved.
       */
      public static Field getFieldForXPath(Entity entity, String varName)
    {
        Field prev = null;
        String[] tokens = varName.split("\\.");
        for(int i=0;i<tokens.length;i++){
            if(tokens[i].equals("old") || tokens[i].equals("new")){
                continue;
            }

            if(prev == null)
            {
                Field currentField = EntityFields.getFieldByName(entity, tokens[i]);
                if(currentField == null)
                {
                    return null;
                }
                prev = currentField;
            }
            else{
                // Inside a UDF holder the token must name one of its dynamic fields. A dynamic
                // field without a referenced entity ends the walk, while one with a referenced
                // entity continues it. If the lookup throws, it is logged at INFO and resolution
                // falls through to the ordinary path below.
                if(prev.isUDFFieldHolder()){
                    try {
                        Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(prev);
                        if (dynamicFields == null || (dynamicFields != null && !dynamicFields.keySet().contains(tokens[i]))) {
                            return null;
                        }
                        DynamicField f = (DynamicField) dynamicFields.get(tokens[i]);
                        if(f.getRefEntity() != null){
                            prev =f;
                            continue;
                        }
                        return f;
                    }
                    catch (Exception e){
                        LOGGER.log(Level.INFO, e.getMessage(), e);
                    }
                }
                // The next entity is the parent entity for a ParentField, otherwise the referenced
                // entity; only a group holder may have neither.
                Entity parentEntity = prev.isParentField() ? ((ParentField)prev).getParentEntity() : prev.getRefEntity();
                if(parentEntity == null && !prev.isGroupHolder())
                {
                    return null;
                }
                if(parentEntity != null) {
                    Field currentField = EntityFields.getFieldByName(parentEntity, tokens[i]);
                    if (currentField == null) {
                        return null;
                    }
                    prev = currentField;
                }
                else {
                    // Under a group holder, the token must be a field of the same entity whose
                    // group names the holder field, otherwise null is returned.
                    Field currentField = EntityFields.getFieldByName(prev.getEntity(), tokens[i]);
                    if(currentField == null || !prev.equals(EntityFields.getFieldByName(prev.getEntity(), currentField.getGroup()))){
                        return null;
                    }
                    prev = currentField;
                }
            }
            // A COST field ends the walk at once and is returned, so any tokens after it are
            // ignored.
            if(FieldType.COST.equals(prev.getFieldType())) {
                return prev;
            }
        }
        return prev;
    }

	/**
	 * Returns an empty map when no interface implementation is available or its class cannot be
	 * found (that case is logged). Other exceptions from the implementation propagate.
	 */
	public static Map<String, Field> getTranslationFields(Field translationHolder) throws Exception
	{
		Map<String, Field> translationFields = new HashMap<>();
		try {
			if(ApiInterfaceUtil.getApiInterfaceImpl() != null) {
                translationFields = ApiInterfaceUtil.getApiInterfaceImpl().getTranslationFields(translationHolder);
			}
		} catch (ClassNotFoundException c) {
			LOGGER.log(Level.SEVERE, "error classNotFound exception.. APIInterface implementation is not present", c);
		}
		return translationFields;
	}


    /**
     * Uses the request stored in APIContext. The parent entity is used when it exists and is not a
     * relation entity, otherwise the request's own entity. Null is returned when no request is
     * present.
     */
    public static String getBaseEntityForTranslation() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String baseEntityName = null;
        if(apiRequest != null) {
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            Entity parentEntity = navigationInfo != null ? navigationInfo.getParentEntity() : null;
            if (parentEntity != null && !parentEntity.isRelationEntity()) {
                baseEntityName = parentEntity.getName();
            } else {
                baseEntityName = apiRequest.entity.getName();
            }
        }
        return baseEntityName;
    }
}
