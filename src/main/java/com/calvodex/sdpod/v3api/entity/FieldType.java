/*
 * Converts entity field values between the forms used for request input, database storage, API
 * display, export, history or mail text and byte storage, with one enum constant per kind of field
 * value. Input goes through valueOf, which drops null, JSON null and blank values before calling
 * the constant's getValueToStore. Output goes through getValueToDisplay or getValueForExport.
 * convertToBytes and getObjectFromBytes pick the constant from the field itself and call its
 * serialize or deserialize. The enum body holds the default behaviour that constants override, and
 * many conversions are handed to the implementation returned by
 * ApiInterfaceUtil.getApiInterfaceImpl(); the only shared state is two immutable lookup tables
 * built once in static blocks.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPUniqueValueHolder;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto;
import com.calvodex.sdpod.v3api.serializers.SDPSerializerUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public enum FieldType
{
	/**
	 * Parses the text form of the input, so both "42" and the Integer 42 give 42; non-numeric text
	 * or a JSON object throws NumberFormatException to the caller of valueOf.
	 */
	INT
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			return Integer.parseInt(value.toString());
		}
	},

	LONG
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			return Long.parseLong(value.toString());
		}
	},

	FLOAT
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			return Float.parseFloat(value.toString());
		}
	},

	DOUBLE {
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception {
			return Double.parseDouble(value.toString());
		}

		// Display formatting of doubles is left to the interface implementation; the default
		// getValueToDisplay also routes every Double value here.
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			return ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field,value);
		}

		private static final int MAX_LENGTH = 19;

		// A non-blank caller value is returned untrimmed, e.g. "10" gives "10", while null or "  "
		// gives "19" from MAX_LENGTH.
		@Override
		public String getMaxLength(String maxLen) {
			if ((maxLen != null) && !maxLen.trim().isEmpty()) {
				return maxLen;
			}
			return String.valueOf(MAX_LENGTH);
		}

	},

	STRING {
		// Blank limits become null, meaning no length limit is reported; HTML and I18N_STRING
		// repeat this rule for both limits.
		@Override
		public String getMaxLength(String maxLen) {
			if ((maxLen != null) && !maxLen.trim().isEmpty()) {
				return maxLen;
			}
			return null;
		}

		@Override
		public String getMinLength(String minLen) {
			if ((minLen != null) && !minLen.trim().isEmpty()) {
				return minLen;
			}
			return null;
		}
	},

	DATE
	{
		// Accepts a raw value or a {"value": ...} object; a missing or JSON-null "value" returns
		// null before the interface implementation is called.
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			Object origVal = getValueFromObject(value);
			if(origVal == null)
			{
				return null;
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
		}

		// Returns a {"value", "display_value"} object, or JSONObject.NULL when the implementation
		// yields no display text.
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			if(displayValue == null)
			{
				return JSONObject.NULL;
			}
			return getResultObject(value, displayValue);
		}

		// Uses the one-argument export helper, so exports carry only the stored value as text,
		// with no display text.
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return super.getValueForExport(value);
		}
	},

	DATETIME {
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception {
			Object origVal = getValueFromObject(value);
			if (origVal == null) {
				return null;
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			if(displayValue == null)
			{
				return JSONObject.NULL;
			}
			return getResultObject(value, displayValue);
		}

		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return super.getValueForExport(value);
		}
	},

	/**
	 * Stores a java.sql.Date parsed from year-month-day text, using the default time zone; text
	 * not starting in that pattern throws ParseException. Display reuses DATETIME's object form.
	 */
	DATESTAMP
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			Object origVal = getValueFromObject(value);
			if(origVal == null)
			{
				return null;
			}
			// SimpleDateFormat is not thread-safe, so a new instance per call avoids sharing one
			// parser across threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return new Date(sdf.parse(origVal.toString()).getTime());
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			return DATETIME.getValueToDisplay(value, field);
		}
	},

	COST
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			Object baseCurrencyValue = getValueFromObject(value);
			if(baseCurrencyValue == null)
			{
				JSONObject currencyObj = (JSONObject)value;
				if(currencyObj.has("secondary_currency") && !currencyObj.isNull("secondary_currency"))
				{
					Object secondaryCurrencyValue = getValueFromObject(currencyObj.getJSONObject("secondary_currency"));

					if(secondaryCurrencyValue == null)
					{
						return null;
					}
					return ApiInterfaceUtil.getApiInterfaceImpl().getCostFieldValueInBaseCurrency(Double.parseDouble(secondaryCurrencyValue.toString()), APIContext.getAPIRequest());
				}
				return null;
			}
			return Double.parseDouble(baseCurrencyValue.toString());
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			return ApiInterfaceUtil.getApiInterfaceImpl().getCostFieldObject(Double.parseDouble(value.toString()));
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return super.getValueForExport(value);
		}
	},

	TIMEDIFF
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			if(value instanceof JSONObject)
			{
				long mins=0;
				long hrs=0;
				JSONObject dt = (JSONObject) value;
				// opt returns null for a missing key and String.valueOf turns that into "null",
				// which is why the checks below compare against that text.
				String hrstr = String.valueOf(dt.opt("hours"));
				String minstr = String.valueOf(dt.opt("minutes"));
				String valueInMillis = String.valueOf(dt.opt("value"));
				if(!"null".equals(valueInMillis) && !valueInMillis.isEmpty()) {
					return Long.parseLong(valueInMillis);
				}
				if(!hrstr.equals("null") && !hrstr.isEmpty()) {
					hrs = Long.parseLong(hrstr);
				}
				if(!minstr.equals("null") && !minstr.isEmpty()) {
					mins = Long.parseLong(minstr);
				}
				// The computed Long replaces value, so the shared parse below also handles the
				// JSON case.
				value =  ((hrs * 60) + mins) * 60 *1000;
			}
			return Long.parseLong(value.toString());
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			// Requires the implementation's text to contain a colon: the part before the first
			// colon is read as hours and the part after it as minutes. All three output fields are
			// strings.
			String timeStr = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			String timeArr[] = timeStr.split(":");
			JSONObject obj = new JSONObject();
			obj.put("hours", timeArr[0]);
			obj.put("minutes", timeArr[1]);
			obj.put("value", String.valueOf(value));
			return obj;
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return super.getValueForExport(value);
		}
	},

	AGE
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			Object origVal = getValueFromObject(value);
			if(origVal == null)
			{
				return null;
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			// The text from getAge is read as three colon-separated parts: years, months and days,
			// in that order.
			String timeStr = APIFrameworkUtil.getAge(value);
		
			String timeArr[] = timeStr.split(":");
			JSONObject obj = new JSONObject();
			obj.put("years", timeArr[0]);
			obj.put("months", timeArr[1]);
			obj.put("days", timeArr[2]);
			obj.put("value", String.valueOf(value));
			return obj;
		}
	},

	CRITERIA
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			if(!(value instanceof JSONObject) && !(value instanceof JSONArray))
			{
				if(value != null)
				{
					String objstr = value.toString();
					if(objstr.isEmpty()){
						return objstr;
					}
					if(StringUtils.isNumeric(objstr)){
						return Long.parseLong(objstr);
					}
					if(objstr.trim().charAt(0) == '{')
					{
						return new JSONObject(objstr).toString();
					}
					return new JSONArray(objstr).toString();
				}
				else
				{
					return null;
				}
			}
			return value.toString();
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			String json = value.toString();
			if(json.trim().charAt(0) == '{'){
				return new JSONObject(json);
			}
			return new JSONArray(json);
		}	
	},

	BOOLEAN
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// Only text equal to "true" in any letter case gives true, so "yes" gives false; null,
			// JSON null and blank also give false here, although valueOf returns null for them
			// before reaching this method.
			if(value != null && value != JSONObject.NULL && !value.toString().trim().equals(""))
			{
				return Boolean.valueOf(value.toString());
			}
			return false;
		}

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			// The field is passed as null, which works because BOOLEAN's getValueToStore never
			// reads it; the result is a Boolean rather than a display value.
			return BOOLEAN.getValueToStore(new String(data), null);
		}
	},

	REFERED_FIELD
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			return value;
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			// A list of ids gives a JSONArray and a single id gives one object. Non-internal
			// fields fetch partial data through APIFrameworkUtil, all ids in one call, while
			// internal fields use in-memory bean objects, one per id. An empty list or an id of
			// zero or less gives JSONObject.NULL. List elements must be Long.
			Entity refEntity = field.getRefEntity();
			if(value instanceof List<?>)
			{
				List<Long> ids = (List<Long>)value;
				if(ids.size() > 0)
				{
					Long idArray[] = ids.toArray(new Long[ids.size()]);
					if(!field.isInternal()){
						return APIFrameworkUtil.getRefEntityPartialData(refEntity, idArray);
					}
					else
					{
						JSONArray toRet = new JSONArray();
						for(Long id:ids){
							toRet.put(EntityTransformer.getInMemoryEntityBeanObject(refEntity, id));
						}
						return toRet;
					}
				}
			}
			else
			{
				Long refEntityId = Long.valueOf(value.toString().trim());
				if(refEntityId > 0){
					if(!field.isInternal())
					{
						return APIFrameworkUtil.getRefEntityPartialData(refEntity,refEntityId);
					}
					else
					{
						return EntityTransformer.getInMemoryEntityBeanObject(refEntity, refEntityId);
					}
				}
			}
			return JSONObject.NULL;
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception
		{
			// Unlike display, export always uses in-memory bean objects, whether or not the field
			// is internal.
			if(value == null)
			{
				return JSONObject.NULL;
			}

			Entity refEntity = field.getRefEntity();
			if(value instanceof List<?>)
			{
				List<Long> ids = (List<Long>)value;
				if(!ids.isEmpty())
				{
					Long idArray[] = ids.toArray(new Long[ids.size()]);
					JSONArray toRet = new JSONArray();
					for(Long id:ids){
						toRet.put(EntityTransformer.getInMemoryEntityBeanObject(refEntity, id));
					}
					return toRet;
				}
			}
			else
			{
				Long refEntityId = Long.valueOf(value.toString().trim());
				if(refEntityId > 0)
				{	
					return EntityTransformer.getInMemoryEntityBeanObject(refEntity, refEntityId);
				}
			}
			return JSONObject.NULL;
		}

		@Override
		protected byte[] serialize(Object value, Field field) throws Exception {
			try{
				// The value must be an EntityBeanObject. On failure the field and entity names are
				// logged at SEVERE and the exception is rethrown.
				return EntityBeanObject.getPartialEntityBeanObjectProto((EntityBeanObject) value).toByteArray();
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,"Failed to serialize field - {0} for entity - {1}", new Object[] { field.getName(),field.getEntity().getName()  });
				throw e;
			}
		}

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			// Rebuilds the bean from the protobuf bytes written by serialize.
			return EntityBeanObject.getEntityBeanObject(EntityBeanObjectProto.parseFrom(data));
		}
	},

	/**
	 * Takes every default behaviour of the enum body.
	 */
	SUB_FORM
	{},

	HTML {
		@Override
		public String getMaxLength(String maxLen) {
			if ((maxLen != null) && !maxLen.trim().isEmpty()) {
				return maxLen;
			}
			return null;
		}

		@Override
		public String getMinLength(String minLen) {
			if ((minLen != null) && !minLen.trim().isEmpty()) {
				return minLen;
			}
			return null;
		}
	},

	/**
	 * Takes every default behaviour, including the default store rules.
	 */
	COLOR,

	FILE
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// A JSON object is reduced to its "file_id" (null if absent); any other value is kept
			// as given.
			if(value instanceof JSONObject)
			{
				JSONObject val = (JSONObject) value;
				return val.opt("file_id");
			}
			return value;

		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			// Falls back to the raw value when the implementation finds no file object.
			FileObject fileObj = ApiInterfaceUtil.getApiInterfaceImpl().getFileObject(field,value);
			if(fileObj == null)
			{
				return value;
			}
			return fileObj.getAsJson();
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return getValueToDisplay(value, field);
		}
	},

	ATTACHMENT
	{
		// Display and byte forms match REFERED_FIELD, but storing uses the default trim, case and
		// encryption rules, and serialize has no logging.
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			return REFERED_FIELD.getValueToDisplay(value,field);
		}

		@Override
		protected byte[] serialize(Object value, Field field) throws Exception {
			return EntityBeanObject.getPartialEntityBeanObjectProto((EntityBeanObject) value).toByteArray();
		}

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			return EntityBeanObject.getEntityBeanObject(EntityBeanObjectProto.parseFrom(data));
		}
	},

	PASSWORD
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// The value is always encrypted, whether or not the field is marked encrypted.
			return ApiInterfaceUtil.getApiInterfaceImpl().encrypt(value.toString(), field);
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			return ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return getValueToDisplay(value,field);
		}
	},

	SEQUENCE_NUMBER
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			//For the UVH need to return the SDPUniqueValueHolder instance instead of the int value
			if(field.isSequenceOverrided() && isSDPUVH(value) || (field.isDynamicField && isUVHPattern(value))){
				return value;
			}
			Object origVal = getValueFromObject(value);
			if(origVal != null)
			{
				return Long.parseLong(origVal.toString());
			}
			return null;
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			if(displayValue == null)
			{
				return JSONObject.NULL;
			}
			// Missing or JSON-null prefix and suffix constraints become empty strings. For
			// example, prefix "REQ-" and display text "12" give display_value "REQ-12".
			Map<String, Object> constraintValueMap = field.getConstraintValues(Constraint.FieldConstraint.PREFIX.getConstraintStr(), Constraint.FieldConstraint.SUFFIX.getConstraintStr());
			Object prefix = constraintValueMap.get(Constraint.FieldConstraint.PREFIX.getConstraintStr());
			String prefixValue = ((prefix != null) && (prefix != JSONObject.NULL)) ? prefix.toString() : "";
			Object suffix = constraintValueMap.get(Constraint.FieldConstraint.SUFFIX.getConstraintStr());
			String suffixValue = ((suffix != null) && (suffix != JSONObject.NULL)) ? suffix.toString() : "";
			displayValue = prefixValue + displayValue + suffixValue;
			return getResultObject(value, displayValue);
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return super.getValueForExport(value);
		}	
	},

	MULTI_SELECT
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// Input must be JSON array text. For encrypted fields each element is replaced in
			// place by its encrypted string, and an empty array is stored as null.
			JSONArray array = new JSONArray(value.toString());
			if(field.isEncrypted())
			{
				for(int i=0;i < array.length();i++)
				{
					String valStr = array.optString(i);
					array.put(i, ApiInterfaceUtil.getApiInterfaceImpl().encrypt(valStr, field));
				}
			}
			return array.length() == 0 ? null : array;
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			// Reverses the store step by decrypting each element of encrypted fields.
			JSONArray array = new JSONArray(value.toString());
			if(field.isEncrypted())
			{
				for(int i=0;i < array.length();i++)
				{
					String valStr = array.optString(i);
					array.put(i, ApiInterfaceUtil.getApiInterfaceImpl().decrypt(valStr, field));
				}
			}
			return array;
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return getValueToDisplay(value, field);
		}
		
		@Override
		protected Object getValueForHistoryOrMail(Object value, Field field) throws Exception
		{
			// Elements are joined with commas and no spaces, e.g. ["a","b"] gives "a,b",
			// decrypting each element first for encrypted fields. Values that are neither String
			// nor JSONArray give "".
			JSONArray valArr =  new JSONArray();
			if(value instanceof String){
				valArr = new JSONArray(value.toString());			///No I18N
			}
			else if (value instanceof JSONArray) {
				valArr = (JSONArray)value;
			}
			StringBuilder valStr = new StringBuilder();
			for(int i=0;i < valArr.length();i++)
			{
				if(i > 0)
				{
					valStr.append(",");
				}
				if(field.isEncrypted()){
					valStr.append(ApiInterfaceUtil.getApiInterfaceImpl().decrypt(valArr.optString(i),field));
				}
				else
				{
					valStr.append(valArr.optString(i));
				}
			}
			return valStr.toString();
		}

		@Override
		protected byte[] serialize(Object value, Field field) throws Exception {
			// Uses the platform default charset, and deserialize gives back a String rather than a
			// JSONArray.
			return value.toString().getBytes();
		}

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			return new String(data);
		}
	},

	UNKNOWN
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// Stored unchanged. Its deserialize defers to the type named in the field's security
			// attributes.
			return value;
		}

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			JSONObject securityAttr = field.getSecurityAttr();
			if(securityAttr != null){
				// The name is upper-cased to match a constant, e.g. "multi_select" gives
				// MULTI_SELECT. A name matching no constant throws IllegalArgumentException from
				// valueOf, which is outside the try and so reaches the caller.
				String fieldType = securityAttr.optString("type", null);
				if(fieldType != null){
					FieldType type = FieldType.valueOf(fieldType.toUpperCase());
					try{
						return type.deserialize(data,field);
					}
					catch (Exception e){
						// A failure of the named type is logged, and the default deserialize below
						// is used instead.
						LOGGER.log(Level.SEVERE,"Failed to de-serialize field - {0} for entity - {1}", new Object[] { field.getName(),field.getEntity().getName()  });

					}
				}
			}
			return super.deserialize(data, field);
		}
	},

	JSONOBJECT
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// Stored as JSON text. Display returns an existing JSONObject as is, or parses the
			// text.
			return value.toString();
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			if(value instanceof JSONObject){
				return value;
			}
			return new JSONObject(value.toString());
		}

		@Override
		protected byte[] serialize(Object value, Field field) throws Exception {
			return SDPSerializerUtil.getBytes(value);
		}

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			return SDPSerializerUtil.fromBytes(JSONObject.class.getName(), data);
		}
	},

	JSONARRAY{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// Stored as JSON text, but bytes use the default text path rather than
			// SDPSerializerUtil.
			return value.toString();
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			if(value instanceof JSONArray){
				return value;
			}

			return new JSONArray(value.toString());
		}
	},

	I18N_STRING
	{
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception 
		{
			// Internal requests get the raw stored key. Other requests get the message the
			// implementation resolves from it.
			if((APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isInternalReq)){
				return value;
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(value.toString());
		}
		
		@Override
		public String getMaxLength(String maxLen) {
			if ((maxLen != null) && !maxLen.trim().isEmpty()) {
				return maxLen;
			}
			return null;
		}

		@Override
		public String getMinLength(String minLen) {
			if ((minLen != null) && !minLen.trim().isEmpty()) {
				return minLen;
			}
			return null;
		}
	},
	IMAGE
	{
		// Byte forms go through SDPSerializerUtil and are read back as a JSONObject.
		@Override
		protected byte[] serialize(Object value, Field field) throws Exception {
			return SDPSerializerUtil.getBytes(value);
		}

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			return SDPSerializerUtil.fromBytes(JSONObject.class.getName(), data);
		}
	},
	EMAIL
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// Both storage and display trim and lower-case, using the default locale.
			return value.toString().trim().toLowerCase();
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			return value.toString().trim().toLowerCase();
		}
	},	
	ENUM
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// The unwrapped value is stored by the field's base type, e.g. with base type INT,
			// {"value":"3"} gives 3.
			Object val = getValueFromObject(value);
			if(val != null)
			{
				return field.getBaseType().getValueToStore(val, field);
			}
			return null;
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			// Returns the whole allowed-value object whose "value" text equals the stored value's
			// text, or null when none matches.
			JSONArray allowedValues =field.getAllowedValues();
			for (int i = 0; i < allowedValues.length(); i++)
			{
				JSONObject allowedValue = allowedValues.getJSONObject(i);
				String val = getValueFromObject(allowedValue).toString();
				if(val != null && val.equals(value.toString()))
				{
					return allowedValue;
				}
			}
			return null;
		}
		
		@Override
		public Object getValueForExport(Object value, Field field) throws Exception{
			return getValueToDisplay(value, field);
		}
	},

	/**
	 * Both take every default behaviour.
	 */
	IP_ADDRESS,
	FORMULA,

	MEMORY
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception
		{
			// Both conversions are done entirely by the interface implementation.
			return ApiInterfaceUtil.getApiInterfaceImpl().getMemoryValueToStore(value, field);
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception
		{
			return ApiInterfaceUtil.getApiInterfaceImpl().getMemoryFieldObject(value, field);
		}
	};
	
	/**
	 * Only TRUE is ever put into the map, so isPrimitive amounts to a membership test; the map is
	 * unmodifiable once the static block ends.
	 */
	private static final Map<FieldType, Boolean> PRIMITIVES;

	static {
		Map<FieldType, Boolean> tempMap = new HashMap<>();
		tempMap.put(FieldType.INT, Boolean.TRUE); //No I18N
		tempMap.put(FieldType.FLOAT, Boolean.TRUE); //No I18N
		tempMap.put(FieldType.DOUBLE, Boolean.TRUE);  //No I18N
		tempMap.put(FieldType.LONG, Boolean.TRUE);  //No I18N
		tempMap.put(FieldType.BOOLEAN, Boolean.TRUE);  //No I18N
		tempMap.put(FieldType.STRING, Boolean.TRUE);   //No I18N
		tempMap.put(FieldType.EMAIL, Boolean.TRUE);  //No I18N
		tempMap.put(FieldType.COLOR, Boolean.TRUE);   //No I18N
		tempMap.put(FieldType.PASSWORD, Boolean.TRUE);    //No I18N
		tempMap.put(FieldType.HTML, Boolean.TRUE);    //No I18N
		tempMap.put(FieldType.IP_ADDRESS, Boolean.TRUE);  //No I18N
		tempMap.put(FieldType.I18N_STRING, Boolean.TRUE);  //No I18N
		PRIMITIVES = Collections.unmodifiableMap(tempMap);
	}
	
	/**
	 * A fixed-size list; isExportSupported searches it in order.
	 */
	private static final List<FieldType> EXPORT_SUPPORTED;
	
	static {
		FieldType temp[] = {INT,LONG,FLOAT,DOUBLE,STRING,DATE,DATETIME,DATESTAMP,COST,TIMEDIFF,BOOLEAN,REFERED_FIELD,SEQUENCE_NUMBER,MULTI_SELECT,ENUM};
		EXPORT_SUPPORTED = Arrays.asList(temp);
	}
		
	/**
	 * Declared after the constants, but it is read only inside method bodies at run time, so it is
	 * already set when those methods run.
	 */
	private static final Logger LOGGER = Logger.getLogger(FieldType.class.getName());

	/**
	 * Nullable fields always give false. Non-nullable fields give true when the input value is
	 * null or blank text.
	 */
	public boolean isNull(Field field, EntityBeanObject inputJSON) {
		if (!field.isNullable()) {
			if (inputJSON.isNull(field)) {
				return true;
			}
			Object obj = inputJSON.opt(field);
			if ("".equals(obj.toString().trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unwraps {"value": x} to x, e.g. {"value":5} gives 5. A JSON object without a non-null
	 * "value", e.g. {"name":"a"}, gives null, as do null and JSONObject.NULL. Other objects, such
	 * as "5", are returned unchanged.
	 */
	protected Object getValueFromObject(Object object)
	{
		if(object != null && object != JSONObject.NULL)
		{
			if(object instanceof JSONObject)
			{
				JSONObject jsonObj =(JSONObject) object;
				if(jsonObj.has("value") && jsonObj.isNull("value") == false)
				{
					return jsonObj.get("value");
				}
				return null;
			}
			return object;
		}
		return null;
	}
	
	public String getTypeAsStr()
	{
		// For example, REFERED_FIELD gives "refered_field".
		return name().toLowerCase();
	}

	protected Object getValueToStore(Object value,Field field) throws Exception
	{
		// Trims, applies the LOWER_CASE and TRIM constraints, then encrypts for encrypted fields,
		// so "  Foo " with LOWER_CASE becomes "foo" before any encryption.
		String val = value.toString().trim();
		Map<String,Constraint> constraints = field.getConstraints();
		if(constraints != null)
		{
			if(constraints.containsKey(Constraint.FieldConstraint.LOWER_CASE.getName()))
			{
				val = val.toLowerCase();
			}
			if(constraints.containsKey(Constraint.FieldConstraint.TRIM.getName()))
			{
				val = val.trim();
			}
		}
		if (field.isEncrypted()) {
			val = ApiInterfaceUtil.getApiInterfaceImpl().encrypt(val, field);
		}           
		return val;
	}

	public Object getValueToDisplay(Object value,Field field) throws Exception
	{
		// Dates become epoch milliseconds as text, Longs become text and Doubles go to DOUBLE.
		// These checks come before decryption, so those types are never decrypted.
		if(value instanceof java.util.Date)
		{
			return String.valueOf(((java.util.Date)value).getTime());
		}
		if(value instanceof Long)
		{
			return String.valueOf(value);
		}
		if(value instanceof Double){
			return DOUBLE.getValueToDisplay(value, field);
		}
		if (field.isEncrypted())
		{
			try
			{
				return ApiInterfaceUtil.getApiInterfaceImpl().decrypt(value.toString(), field);
			}
			catch (Exception e)
			{
				// fall back to the raw value when decryption fails
			}
		}
		return value;
	}
	
	public Object getValueForExport(Object value,Field field) throws Exception
	{
		return getValueToDisplay(value, field);
	}
	
	/**
	 * Null, JSON null and blank values are returned unchanged, so overrides of
	 * getValueForHistoryOrMail only see non-blank values.
	 */
	public Object getTextFormattedValueForHistoryOrMail(Object value,Field field) throws Exception
	{
		if(value != null && value != JSONObject.NULL && !value.toString().trim().equals(""))	// No I18N
		{
			return getValueForHistoryOrMail(value, field);
		}
		return value;
	}
	
	protected Object getValueForHistoryOrMail(Object value,Field field) throws Exception
	{
		return value;
	}
	
	/**
	 * The value is stringified, e.g. 1500L gives {"value":"1500","display_value": displayVal}.
	 */
	protected JSONObject getResultObject(Object value,String displayVal)
	{
		JSONObject obj = new JSONObject();
		obj.put("value", String.valueOf(value));
		obj.put("display_value", displayVal);
		return obj;
	}

	/**
	 * This overload is distinct from the two-argument public export method and is used by the
	 * date, cost, time and sequence constants.
	 */
	protected JSONObject getValueForExport(Object value)
	{
		JSONObject obj = new JSONObject();
		obj.put("value", String.valueOf(value));
		return obj;
	}
	
	/**
	 * Entry point for input. Null, JSON null and blank text give null without calling
	 * getValueToStore, so overrides that call toString never receive null through this path.
	 */
	public Object valueOf(Field field, Object object) throws Exception
	{
		if(object != null && object != JSONObject.NULL && !object.toString().trim().equals(""))	// No I18N
		{
			return getValueToStore(object, field); //getValueToStore method contains the logic of how the value should be parsed to store in the DB for all data formats
		}
		
		return null;
	}

	public static boolean isPrimitive(FieldType type)
	{
		return PRIMITIVES.containsKey(type) && PRIMITIVES.get(type);
	}

	@Deprecated
	public static boolean isDate(FieldType type)
	{
		// Covers only DATE and DATETIME, not DATESTAMP or AGE.
		return type.equals(DATE) || type.equals(DATETIME);
	}

	public static boolean isReference(FieldType type)
	{
		return type.equals(REFERED_FIELD);
	}

	/**
	 * True for exactly seven constants; DATESTAMP and AGE are not among them.
	 */
	public static boolean isObject(FieldType type)
	{
		return (type.equals(CRITERIA) ||
				type.equals(REFERED_FIELD) ||
				type.equals(DATE) ||
				type.equals(DATETIME) ||
				type.equals(TIMEDIFF) ||
				type.equals(SEQUENCE_NUMBER) ||
				type.equals(COST));
	}
	
	private static boolean isUVHPattern(Object value){
		// The instanceof check already excludes null.
		return (value != null && value instanceof String && value.toString().startsWith("UVH@"));
	}
	private static boolean isSDPUVH(Object value){
		return value instanceof SDPUniqueValueHolder;
	}

	protected byte[] serialize(Object value, Field field) throws Exception
	{
		// Writes the text of the stored form in the default charset; a null stored form gives an
		// empty array.
		byte[] bytes = "".getBytes();
		Object storeValue = getValueToStore(value, field);
		if(storeValue != null){
			bytes = storeValue.toString().getBytes();
		}
		return bytes;
	}

	protected Object deserialize(byte[] data, Field field) throws Exception
	{
		// Yields the display form of the decoded text, not the stored form.
		return getValueToDisplay(new String(data), field);
	}

	public static byte[] convertToBytes(Field field, Object data) throws Exception
	{
		// Dispatch uses the field's own type, so callers need not know which constant handles the
		// field.
		return field.getFieldType().serialize(data, field);
	}

	public static Object getObjectFromBytes(Field field, byte[] data) throws Exception
	{
		return field.getFieldType().deserialize(data, field);
	}

	public String getMaxLength(String maxLen)
	{
		// Null means no limit. Only DOUBLE, STRING, HTML and I18N_STRING override this method.
		return null;
	}

	public String getMinLength(String minLen)
	{
		return null;
	}
	
	public static boolean isExportSupported(FieldType fieldType) {
		return EXPORT_SUPPORTED.contains(fieldType);
	}

}
