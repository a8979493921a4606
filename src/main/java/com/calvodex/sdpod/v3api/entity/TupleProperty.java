/*
 * Holds a row-count limit parsed from configuration JSON, with an optional criteria rule, an
 * identifier and an error key, and decides whether a count breaks it. parse turns a single object
 * or an array of objects into instances. The minimum is the base limit, which the registered API
 * implementation may raise through getTupleLimit up to the configured maximum; both
 * getTupleLimitDetails and isLimitExceeded consult it.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TupleProperty {
	protected static final Logger LOGGER = Logger.getLogger(TupleProperty.class.getName());
	private String tupleID = null;
	private boolean isFromRefEntity = false;
	/**
	 * Both stay -1 until parsed; a negative minimum makes parseFromJSONObject discard the
	 * instance.
	 */
	private long minimumLimit = -1;
	private long maximumLimit = -1;
	private Rule rule = null;
	private String i18ErrorKey = null;

	private static final String TUPLE_LIMIT = "limit";
	private static final String TUPLE_CRITERIA = "criteria";
	private static final String ID = "tuple_id";
	private static final String I18_ERROR_KEY = "i18_error_key";

	private TupleProperty(){
		
	}
	
	public long getMaximumLimit() {
		return maximumLimit;
	}

	public long getMinimumLimit() {
		return minimumLimit;
	}

	public Rule getRule() {
		return rule;
	}
	
	public String getI18ErrorKey() {
		return i18ErrorKey;
	}
	
	public boolean isFromRefEntity() {
		return isFromRefEntity;
	}
	
	public String getTupleId() {
		return tupleID;
	}

	/**
	 * Anything that is not a JSONObject is cast to JSONArray. Entries whose minimum limit is
	 * negative come back as null elements of the list.
	 */
	public static List<TupleProperty> parse(Object tupleProperty, boolean isFromRefEntity) {
		List<TupleProperty> properties = new ArrayList<>();
		if (tupleProperty instanceof JSONObject) { // NO I18N
			properties.add(parseFromJSONObject((JSONObject) tupleProperty, isFromRefEntity));
		} else {
			JSONArray propertiesArray = (JSONArray) tupleProperty;
			for (int i = 0; i < propertiesArray.length(); i++) {
				JSONObject property = propertiesArray.getJSONObject(i);
				properties.add(parseFromJSONObject(property, isFromRefEntity));
			}
		}
		return properties;
	}
	
	public static List<TupleProperty> parse(Object tupleProperty) {
		return parse(tupleProperty, false);
	}

	private static TupleProperty parseFromJSONObject(JSONObject tuplePropertyJson,  boolean isFromRefEntity) {
		TupleProperty tupleProperty = null;
		if (tuplePropertyJson != null) {
			tupleProperty = new TupleProperty();
			tupleProperty.tupleID = tuplePropertyJson.has(ID) ? tuplePropertyJson.optString(ID) : null;
			tupleProperty.isFromRefEntity = isFromRefEntity;
			// limit is either a two-element array [min, max] or one number used for both: [5, 20]
			// gives 5 and 20, and 10 gives 10 and 10. A missing limit makes getLong throw.
			JSONArray range = tuplePropertyJson.optJSONArray(TUPLE_LIMIT);
			if (range != null) {
				tupleProperty.minimumLimit = range.getLong(0);
				tupleProperty.maximumLimit = range.getLong(1);
			} else {
				tupleProperty.maximumLimit = tupleProperty.minimumLimit = tuplePropertyJson.getLong(TUPLE_LIMIT);
			}
			JSONObject tupleLimitCriteria = tuplePropertyJson.optJSONObject(TUPLE_CRITERIA);
			tupleProperty.rule = tupleLimitCriteria != null ? RuleParser.getRule(tupleLimitCriteria) : null;
			if (tuplePropertyJson.has(I18_ERROR_KEY)) {
				tupleProperty.i18ErrorKey = tuplePropertyJson.optString(I18_ERROR_KEY);
			}

			if (tupleProperty.getMinimumLimit() < 0) {
				// If its negative Check will be skipped.
				tupleProperty = null;
			}
		}

		return tupleProperty;
	}

	public JSONObject getTupleLimitDetails(Entity entity, Field field) {
		JSONObject tupleDetail = new JSONObject();
		tupleDetail.put("tuple_id", this.tupleID);//NO I18N
		
		// The implementation's limit is used only when it is not -1, lies above the minimum and is
		// at most the maximum; with min 5 and max 20, 12 gives 12, while 25 or 5 gives 5.
		long allowedLimit = ApiInterfaceUtil.getApiInterfaceImpl().getTupleLimit(this, entity, field);
		long limit = this.minimumLimit;
		
		if (allowedLimit != -1 && allowedLimit <= this.maximumLimit && allowedLimit > this.minimumLimit) {
			limit = allowedLimit;
		}
		
		tupleDetail.put("limit", limit);//NO I18N
		return tupleDetail;
	}
	public boolean isLimitExceeded(long count, Entity parentEntity, Field field) throws Exception{
		// Counts up to the minimum never exceed. When min equals max the implementation is not
		// asked, modifiedLimit stays -1, and any larger count exceeds.
		if (count > getMinimumLimit()) {
			long minLimit = getMinimumLimit();
			long maxLimit = getMaximumLimit();
			long modifiedLimit = -1;
			
			if(minLimit != maxLimit) {
				modifiedLimit = ApiInterfaceUtil.getApiInterfaceImpl().getTupleLimit(this, parentEntity, field);
				
			}
			LOGGER.log(Level.FINE, "Debug Log for Tuple limit: minLimit: {0}, maxLimit: {1}, modifiedLimit: {2}, count: {3}, isFromRefEntity: {4}, rule: {5}", new Object[]{minLimit, maxLimit, modifiedLimit, count, isFromRefEntity(), getRule()});
			// A modified limit is honoured only inside (min, max]; with min 5, max 20 and modified
			// 12, count 10 passes and 13 exceeds, while modified 30 makes count 6 exceed.
			if (!(modifiedLimit < 0 || modifiedLimit <= minLimit || modifiedLimit > maxLimit) && count <= modifiedLimit) {
				return false;
			}
			return true;
		}
		return false;
	}
}
