package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one rule value, either a scalar, a JSONObject, a Variable, a PlaceHolderType or a
 * BaseType[], together with its field. All comparisons go through matches() with an int code: 0
 * equals, 4 >=, 5 >, 6 <=, 7 <, 14 between, 20 starts with, 21 ends with, 22 contains.
 */
public class BaseType<T>  implements Expression, Comparable<BaseType> {

    protected static final Logger LOGGER = Logger.getLogger(BaseType.class.getName());

    protected T value;
    protected Class<T> type;
    
    public Field field;
    
    public boolean isDateTime = false;
    public boolean isSequenceNumber = false;
    public boolean isMemoryField   = false;
    public boolean preDefined= false;
    
    public boolean isVariable = false;

    public boolean caseSensitive = false;
    
    /**
     * Set by equalsAll and not cleared afterwards. While it is set, matchesInArray requires every
     * element to match instead of any one.
     */
    private boolean matchAll = false;

    /**
     * The raw string kept whenever a field type conversion was attempted. getValueByFieldType
     * converts from it ahead of the converted value.
     */
    private Object origValue;
    
    /**
     * Constructor to be used only when the type is known.
     * (Its better to use getBaseType incase of teh matching is not clear)
     * @param value
     *            value of the type. It will be used for comparison in 'interpret'
     * @param type
     *            type of the field.
     */
    @Deprecated
    public BaseType(T value, Class<T> type) {
        this.value = value;
        this.type = type;
    }

    public BaseType(T value, Class<T> type, Field field) {
        this.value = value;
        this.type = type;
        this.field = field;
        
    }
    
    /**
     * Gets the actual value object.
     * @return actual value object
     */
    public T getValue() {
    	return this.value;
    }
    
    /**
     * Gets the actual typed value of the object by converting the input value object using the FieldType value method.
     * If input value is null or the FieldType is non-primitive (other than enums), input value will be returned as it is. 
     * @param f Field to get the corresponding FieldType
     * @param ctx unused
     * @return Converted typed value
     */
    public Object getValueByFieldType(Field f, int ctx)
    {
    	Object val = getValue();
    	FieldType ft = f.getFieldType();    	
    	// Null, blank, array, variable and non-primitive values are not converted here. Of these,
    	// only ENUM goes through the field type.
    	if(val == null || val == JSONObject.NULL || val.toString().trim().isEmpty() || val instanceof BaseType[] || val instanceof Variable || !FieldType.isPrimitive(ft))
    	{    		
    		if( FieldType.ENUM.equals(ft) ) {
				try {
					val = f.getFieldType().valueOf(f, val);
				}
				catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Unable to parse value with field type. Using conventional method");
					// If the enum conversion fails, a JSON value falls back to its "value" key.
					val = val instanceof JSONObject ? ((JSONObject) val).opt("value") : val;
				}
    		}
    		return val;
    	}
    	
    	try {  	

			Object id = null;
			// A JSON object is converted by its "id". Without an "id" it is returned unchanged.
			if(val instanceof JSONObject) {
				id = ((JSONObject) val).opt("id");
				if(id == null) {
					return val;
				}
			}    		
			// The source for conversion is chosen in this order: id, then origValue, then the
			// value itself.
			val = ft.valueOf(f, id!= null?id : (this.origValue!=null? this.origValue : val));    		
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE,"Exception in getting value for field:{0} of type:{1} with value:{2, e}",new Object[] {f.getName(),ft.toString(),val});
    		LOGGER.log(Level.SEVERE,e.getMessage(),e);
    	}
    	// If conversion fails, the unconverted value is returned.
    	return val;
    }
    
    /**
     * Gets the actual type.
     * @return actual type specified via constructor
     */
    public Class<T> getType() {
        return type;
    }

    /**
     * Empty arrays and empty strings count as null. A whitespace-only string does not.
     */
    public boolean isNull() {
        if (value == null) {
            return true;
        }
        if (value instanceof BaseType[]) {
            return ((BaseType[]) value).length == 0;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        return false;
    }

    @Override
    public boolean interpret(VariableHolder bindings) {
        return true;
    }

    /**
     * Gets the appropriate defined @see BaseType<T> object based on string
     * representation of value.Generally string representation of object will be
     * in json type. This conversation may result in various object based on
     * value and may contain array of object if more than one value found.
     * 
     * @param obj
     *            representation of object.
     * @return BaseType based on object
     */
    @Deprecated
    public static BaseType<?> getBaseType(Object obj) {
    	
    	return getBaseType(obj,null);
        
    }
     
    /**
     * Gets the appropriate defined @see BaseType<T> object based on string
     * representation of value and field type. Generally string representation of object will be
     * in json type. This conversation may result in various object based on
     * value and field type and may contain array of object if more than one value found.
     * 
     * @param obj
     *            representation of object.
     * @param f
     *            Field associated with the value
     * @return BaseType based on object
     */
    public static BaseType<?> getBaseType(Object obj,Field f)
    {
    	if (obj == null || obj == JSONObject.NULL){
            return new BaseType<Object>(null, Object.class,f);
        } 
    	else if (obj instanceof JSONObject) {
    		BaseType bt = new BaseType(obj, JSONObject.class,f);
    		// A date value such as {"value":[start,end]} is unwrapped into an array, which
    		// matches() then treats as a range.
    		if(f != null && (f.getFieldType().equals(FieldType.DATE) || f.getFieldType().equals(FieldType.DATETIME) || f.getFieldType().equals(FieldType.DATESTAMP)) && ((JSONObject)obj).has("value") && ((JSONObject) obj).get("value") instanceof Object[]) {
    			return getBaseType(((JSONObject)obj).get("value"),f);
    		}  
    		else if(f != null && !FieldType.isPrimitive(f.getFieldType()) && (f.isNumericInDB() || f.getFieldType().equals(FieldType.ENUM)|| f.getFieldType().equals(FieldType.DATESTAMP) || f.getFieldType().equals(FieldType.MEMORY) || f.getFieldType().equals(FieldType.SEQUENCE_NUMBER)))
    		{
    			try {
    				Object val = f.getFieldType().valueOf(f, obj);
    				bt = new BaseType(val, val.getClass(), f);	
    			}
    			catch(Exception e){
    				LOGGER.log(Level.SEVERE,"Unable to parse value with field type. Using conventional method");
    				bt = new BaseType(obj.toString(), String.class, f);
    			}
    			bt.origValue = obj.toString();
            }
            return bt;
    	}
        else if (obj instanceof JSONArray) {
        	JSONArray arr = (JSONArray) obj;
            BaseType[] val = new BaseType[arr.length()];
            for (int i = 0; i < val.length; i++) {
                val[i] = getBaseType(arr.opt(i),f);
            }
            // A one-element array collapses to its element, so [5] behaves exactly like 5.
            if(val.length == 1)
            {
            	return val[0];
            }
            return new BaseType(val, BaseType.class,f);
        }
        else if (obj.getClass().isArray()) {
            // Assume it's an object array
            int siz = Array.getLength(obj);
            BaseType[] toRet = new BaseType[siz];
            for (int i = 0; i < siz; i++) {
                toRet[i]=getBaseType(Array.get(obj, i),f);
            }
            if(toRet.length == 1)
            {
            	return toRet[0];
            }
            return new BaseType(toRet, BaseType.class,f);
        } 
        else {
        	String string = obj.toString();        	
            // Only the exact lowercase words "true" and "false" become Boolean.
            if ("true".equals(string) || "false".equals(string)) {
                return new BaseType<Boolean>(Boolean.valueOf(string), Boolean.class,f);
            }
            if (NumberUtils.isNumber(string)) {
            	BaseType bt;
            	FieldType ft = f!=null?f.getFieldType():null;
            	// Numbers go through the field type when the experimental flag is off and the
            	// field is primitive, or when a non-primitive field is numeric in the DB.
            	if( (!ExperimentalFeature.RETAIN_NUMERIC_BASETYPE.isEnabledForEntity(null) && f!=null && FieldType.isPrimitive(ft)) || (f!=null && !FieldType.isPrimitive(f.getFieldType()) && f.isNumericInDB())) {
            		try {
            			Object val = f.getFieldType().valueOf(f, obj);
        				bt = new BaseType(val, val.getClass(), f);	
            		}
        			catch(Exception e){
        				LOGGER.log(Level.SEVERE,"Unable to parse value with field type. Using conventional method");
        				bt = new BaseType(string, String.class, f);
        			}            		
            	}
            	else {
                	try {
                		// "1.5" becomes a Double and "15" a Long. "1e3" passes isNumber but fails
                		// parseLong, so it stays a String.
                		if(string.contains(".")) {
                			bt = new BaseType<Double>(Double.parseDouble(string), Double.class,f);
                		}
                		else {
                			bt = new BaseType<Long>(Long.parseLong(string), Long.class,f);
                		}
                    } catch (NumberFormatException nfe) {
                        bt = new BaseType<String>(string, String.class,f);
                    }
                }
            	bt.origValue = string;
            	return bt;
            }           
           
            if(f!=null && (FieldType.DATESTAMP.equals(f.getFieldType()) || FieldType.ENUM.equals(f.getFieldType()))) {
            	BaseType bt;
            	
            	try {
            		Object val = f.getFieldType().valueOf(f, obj);
            		bt = new BaseType(val, val.getClass(), f);
            	}
            	catch(Exception e){
            		LOGGER.log(Level.INFO,"Unable to parse value with field type. Using conventional method");
            		bt = new BaseType(obj.toString(), String.class, f);
        		}
            	bt.origValue = string; 
            	return bt;
            }

            // Only text wrapped in braces is tried as JSON. If parsing fails, it stays a plain
            // string.
            if(string.startsWith("{") && string.endsWith("}")) {
            	JSONObject json = null;
            	try{    				
        			json = new JSONObject(string);            			
                	return new BaseType<JSONObject>(json, JSONObject.class,f);
        		}
        		catch(Exception ex) {
        			LOGGER.log(Level.SEVERE,"given string is not in json format so treated its as string itslef.");
        			return new BaseType<String>(string, String.class,f);
        		}            	
            }
            
            BaseType bt = null;
            
            // The placeholder check runs before the variable check, so a string matching both
            // becomes a placeholder.
            if(APIFrameworkUtil.isPlaceHolderRepresentation(string) ) {
            	bt = new BaseType<PlaceHolderType>(new PlaceHolderType(string,f),PlaceHolderType.class,f);
            	bt.preDefined = true;
            }
            else if(APIFrameworkUtil.isVariableRepresentation(string) ) {
            	bt = new BaseType<Variable>(new Variable(string),Variable.class,f);
            	bt.isVariable = true;
            }
            else {
            	bt = new BaseType<String>(string,String.class,f);
            }
            return bt;
        }        
    }
    
    public boolean equalsAll(Object obj) {
    	matchAll = true;
    	return this.equals(obj);
    }

    public boolean equals(Object obj, boolean caseSensitive) {
        // The flag stays on this instance and affects its later equals calls too.
        this.caseSensitive = caseSensitive; 
        return this.equals(obj);
    }    
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BaseType) {
            BaseType obj2 = ((BaseType) obj);
            return matches(obj2, 0); 
        }
        return false;
    }

    /**
     * checks is the baseType starts with the given value.
     * @param obj BaseType to check as prefix in string format.
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */
    public boolean startsWith(BaseType obj) {
    	return matches(obj, 20);    	
    }

    /**
     * checks is the baseType ends with the given value.
     * @param obj BaseType to check as suffix in string format.
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */    
    public boolean endsWith(BaseType obj) {
    	return matches(obj, 21);
    }

    /**
     * checks is the baseType contains with the given value.
     * @param obj BaseType to check as substring in string format.
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */    
    public boolean contains(BaseType obj) {
    	return matches(obj, 22);
    }

    /**
     * checks is the baseType is between range given value.
     * @param obj BaseType to check as containing two values in an array.
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */    
    public boolean between(BaseType obj) {
    	return matches(obj, 14);
    }

    /**
     * checks is the baseType is greater than the given value.
     * @param obj BaseType to check as.
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */    
    public boolean greaterThan(BaseType obj) {
    	return matches(obj, 5);
    }

    /**
     * checks is the baseType is lesser than the given value.
     * @param obj BaseType to check .
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */    
    public boolean lessThan(BaseType obj) {
    	return matches(obj, 7);
    }

    /**
     * checks is the baseType is greaterequal to the given value.
     * @param obj BaseType to check .
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */    
    public boolean greaterEqual(BaseType obj) {
    	return matches(obj, 4);
    }

    /**
     * checks is the baseType is lessequal to the given value.
     * @param obj BaseType to check .
     * 
     * @return True/false. True / false is based on 'interpret' condition.
     */    
    public boolean lessEqual(BaseType obj) {
    	return matches(obj, 6);
    }

    private boolean matches(BaseType toFind, int compare)
    {
    	 if (toFind == null) {
             return false;
         }
         // Both sides null counts as a match. A null left side can still match only when the right
         // side is an array.
         if (toFind.isNull() && isNull()) {
             return true;
         }
         if (isNull() && !(toFind.getValue() instanceof BaseType[])) {
             return false;
         }
         if (toFind.isNull()) {
             return false;
         }
         Object curVal = toFind.getValue();
         Object val = getValue();
         if(curVal instanceof BaseType[] tarr) {
        	 if(14==compare)
        	 {
        		// Between needs at least two elements and checks first <= value <= second.
        		return matches(tarr[0],4) && matches(tarr[1],6);
        	 }
        	 // For date fields an array is a [start, end] range. > and <= test against the end, >=
        	 // and < test against the start, and any other code means inside the range, inclusive.
        	 if((field!=null) && ( (FieldType.DATE == field.getFieldType()) || (FieldType.DATETIME == field.getFieldType()) || (FieldType.DATESTAMP == field.getFieldType())  ) )
        	 {
	        	 switch(compare)
	        	 {
	        	 	case 4: return matches(tarr[0],4);
	        	 	case 5: return matches(tarr[1],5);
	        	 	case 6: return matches(tarr[1],6);
	        	 	case 7: return matches(tarr[0],7);
	        	 	default: return matches(tarr[0],4) && matches(tarr[1],6);    		 	
	        	 }
        	 }
        	 // Any other right-side array matches if any element matches, or every element when
        	 // matchAll is set.
        	 return matchesInArray(tarr,this,compare);        	 
         }
         if (val instanceof BaseType[]) {
	         // A left-side array matches if any one of its elements matches.
	         for (BaseType v : ((BaseType[]) val)) {
	             if (v.matches(toFind,compare)) {
	                 return true;
	             }
	         }
	         return false;
         }
         else {
        	switch(compare) {
        		case 4 : return compareTo(val, curVal) >= 0;
        		case 5 : return compareTo(val, curVal) > 0;
        		case 6 : return compareTo(val, curVal) <= 0;
        		case 7 : return compareTo(val, curVal) < 0;
        		case 20 : return val.toString().startsWith(curVal.toString());
        		case 21 : return val.toString().endsWith(curVal.toString());
        		// Contains ignores case, but starts-with and ends-with do not.
        		case 22 : return val.toString().toLowerCase().indexOf(curVal.toString().toLowerCase()) > -1;
        		default:
        			if (curVal != null && curVal != JSONObject.NULL && curVal instanceof JSONObject
        					&& val != null && val != JSONObject.NULL && val instanceof JSONObject) {
        				// optLong yields 0 for a missing id, so ids decide the result only when
        				// both are positive.
        				Long curID = ((JSONObject) curVal).optLong("id");
        				Long valID = ((JSONObject) val).optLong("id");
        				if (curID != null && curID > 0 && valID != null && valID > 0) {
        					return curID.equals(valID);
        				}
        				// Objects without usable ids compare only the keys they share. With no
        				// shared key, eq stays false.
        				Set<String> curValKeys = ((JSONObject) curVal).keySet();
        				Set<String> valKeys = ((JSONObject) val).keySet();

        				Set<String> commonKeys = new HashSet();
        				for (String temp : curValKeys) {
        					if (valKeys.contains(temp)) {
        						commonKeys.add(temp);
        					}
        				}
        				boolean eq = false;
        				for (String commonKey : commonKeys) {
        					eq = (((JSONObject) curVal).opt(commonKey).equals(((JSONObject) val).opt(commonKey)));
        					if (!eq) {
        						return false;
        					}
        				}
        				return eq;
        			}
        			else if (curVal instanceof Long && val instanceof JSONObject
        					&& ((JSONObject) val).has("id")) {
        				return (curVal.equals(((JSONObject) val).optLong("id")));
        			}
        			else if (curVal instanceof String && val instanceof String && !this.caseSensitive) {
        				return ((String) curVal).equalsIgnoreCase((String) val);
        			}
        			else if (val instanceof Double && (curVal instanceof Long || curVal instanceof Double)){
        				// A Long on the right is read as a double, so 5.0 equals 5.
        				return Double.compare((Double)val, Double.parseDouble(String.valueOf(curVal))) == 0;
        			}
        			else if (this.field != null &&
        					(this.field.getFieldType().equals(FieldType.REFERED_FIELD) || this.field.isIdentifier()) &&
        					val instanceof JSONObject && !(curVal instanceof JSONObject))
        			{
        				Object valID = ((JSONObject) val).opt("id");
        				if(valID instanceof String) {
        					curVal = String.valueOf(curVal);    								
        				}
        				return curVal == null ? valID == null : curVal.equals(valID);
        			}
        			return Objects.equals(curVal, val);
        	}        	        
         }
    }
   
    /**
     * Note the direction: toFind is the left side and each array element is the right side. An
     * empty or null array gives false.
     */
    private boolean matchesInArray(BaseType[] arr, BaseType toFind, int toSearch)
    {
    	if(arr != null)
   	 {   
    	 Object val = toFind.getValue();
   		 // With matchAll set, arrays of different lengths never match.
   		 if(this.matchAll && val instanceof BaseType[] && arr.length != ((BaseType[])val).length) { 
   			return false;
   		 }
   		for(int i = 0; i < arr.length; i++) {
   			if(toFind.matches(arr[i], toSearch))
   			{
   				if(!matchAll)
   				{
   					return true;
   				}
   				else if(i == arr.length-1)
   				{
   					return true;
   				}
   			}
   			else if(matchAll) {
	   				return false;
				}
   		}
   	 }
    	return false;
    }
   
    @Override
    public int compareTo(BaseType o) {
        return compareTo(value, o.getValue());
    }

    /**
     * In a mixed Double/other comparison, the non-Double side is rounded to 5 decimals first. For
     * example, 0.1f widens to 0.100000001490116 and rounds to 0.1.
     */
    private int compareTo(Object lvalue, Object rvalue) {
        if (lvalue instanceof Comparable) {
        	if(lvalue instanceof Double && !(rvalue instanceof Double) ) {
        		Double d = ((Number)rvalue).doubleValue();
        		d = BigDecimal.valueOf(d).setScale(5, RoundingMode.HALF_UP).doubleValue();
        		return ((Comparable) lvalue).compareTo(d);
        	}
        	if(rvalue instanceof Double && !(lvalue instanceof Double) ) {
        		Double d = ((Number)lvalue).doubleValue();
        		d = BigDecimal.valueOf(d).setScale(5, RoundingMode.HALF_UP).doubleValue();
        		int compare = ((Comparable) rvalue).compareTo(d);
        		// The comparison was made from the right side, so the sign is flipped back.
        		return (compare < 0) ? 1 : (compare > 0) ? -1 : 0;
        	}
        	return ((Comparable) lvalue).compareTo(rvalue);
        }
        // A non-Comparable left value compares as equal, so >= and <= pass and > and < fail.
        return 0;
    }

    @Override
    public String toString() {
        Object o = getValue();
        // Arrays print with a trailing comma, e.g. "[a,b,]".
        if (o != null && o.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(o); i++) {
                sb.append(Array.get(o,i));
                sb.append(",");
            }
            sb.append("]");
            return sb.toString();
        }
        return String.valueOf(o);
    }
    
    public static boolean isNumericField(Field f) {
        // Compares f.getType() against these lowercase names only.
        return Arrays.asList("date", "datetime", "int","long","float","double", "sequence_number").contains(f.getType());
    }
 
}
