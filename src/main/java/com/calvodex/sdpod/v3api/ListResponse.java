/*
 * Wraps one page of rows together with its ListInfo as the result of a list operation. The result
 * puts the rows under the entity or relationship name, places the list_info JSON beside them, and
 * adds links, response data and extra data.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.TranslationKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListResponse extends EntityOrRelationshipResponse {

	private JSONArray rows;

	protected ListInfo listInfo;

	public ListResponse(String entityOrRelName) {
		super(entityOrRelName);
	}

	public ListResponse(String entityOrRelName, ListInfo listInfo) {
		super(entityOrRelName);
		this.listInfo = listInfo;
	}

	/**
	 * listInfo must be non-null and every element of rows must be a JSON object. The row count
	 * passed in replaces listInfo's row_count without normalization.
	 */
	public ListResponse(String entityOrRelName, JSONArray rows, ListInfo listInfo, EntityMessages messages,
			int rowCount, boolean hasMore) {
		super(entityOrRelName);
		this.listInfo = listInfo;
		this.rows = rows;

		int len = rows.length();
		JSONObject[] rowsArr = new JSONObject[len];
		for (int i = 0; i < len; i++) {
			rowsArr[i] = rows.getJSONObject(i);
		}
		setData(rowsArr);
		addMessages(messages);

		listInfo.setHasMoreRows(hasMore);
		listInfo.setRowCount(rowCount);
		this.isbulk = true;
	}

	@Override
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject obj = new JSONObject();
		// With the shorter constructors rows is null, and org.json's put with a null value leaves
		// the key out.
		obj.put(this.entityOrRelationshipName, this.rows);
		obj.put("list_info", this.listInfo.getListInfo());
		appendLinks(obj);
		appendResponseObject(obj, operation);
		appendAdditionalData(obj);
		return obj;
	}

	public void setTotalCount(long count) {
		this.listInfo.setTotalCount(count);
	}

	/**
	 * Translation keys from all rows are collected first and handed to the API implementation in
	 * one call. A row gets _translated_value only when something was localized.
	 */
	@Override
	public void appendLocalizedValues(Entity entity) {
		if (this.rows == null) {
			return;
		}
		List<TranslationKey> keyList = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject object = rows.getJSONObject(i);
			JSONObject localizedObject = new JSONObject();
			appendLocalizedValues(entity, object, localizedObject, keyList);
			if (!localizedObject.keySet().isEmpty()) {
				object.put("_translated_value", localizedObject);
			}
		}
		ApiInterfaceUtil.getApiInterfaceImpl().setTranslatedValues(keyList);
	}

    /**
     * Stored as the next-page token on listInfo, not as its current pageToken.
     */
    public void setPageToken(String pageToken) {
        this.listInfo.setNextPageToken(pageToken);
    }

    public ListInfo getListInfo() {
        return this.listInfo;
    }
}
