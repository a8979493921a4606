package com.calvodex.sdpod.v3api.formula.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AggregateInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.formula.constants.ErrorConstants;
import com.calvodex.sdpod.v3api.formula.constants.FunctionConstants;
import com.calvodex.sdpod.v3api.formula.expression.Binary;
import com.calvodex.sdpod.v3api.formula.expression.Call;
import com.calvodex.sdpod.v3api.formula.expression.FieldExp;
import com.calvodex.sdpod.v3api.formula.expression.FunctionExpr;
import com.calvodex.sdpod.v3api.formula.expression.Literal;
import com.calvodex.sdpod.v3api.formula.parser.TokenType;
import com.calvodex.sdpod.v3api.formula.visitor.Evaluator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.xpath.XPath;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluatorUtil {
    
    private static final Logger LOGGER = Logger.getLogger(EvaluatorUtil.class.getName());
    
    
    /**
     * The zone is read on every call; nothing is cached here.
     */
    public static ZoneId getUserZoneId() {
		TimeZone userTz = ApiInterfaceUtil.getApiInterfaceImpl().getTimeZone();
		return (userTz != null ? userTz : TimeZone.getDefault()).toZoneId();
	}
    /**
     * Compares two Objects using the given comparator. Supports BigDecimal, LocalDate and ZonedDateTime;
     * returns false for any other combination.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Boolean compare(Object left, Object right, BiPredicate<Comparable, Comparable> comparator) {

        // Mixed types (BigDecimal against LocalDate, LocalDate against ZonedDateTime) and nulls
        // fall through to false. Callers cannot tell that apart from a predicate that failed.
        if (left instanceof Comparable && right instanceof Comparable) {
            if (left instanceof BigDecimal && right instanceof BigDecimal) {
                return comparator.test((BigDecimal) left, (BigDecimal) right);
            }
            if (left instanceof LocalDate && right instanceof LocalDate) {
                return comparator.test((LocalDate) left, (LocalDate) right);
            }
            // ZonedDateTime.compareTo orders by instant first, then by local time and zone.
            if (left instanceof java.time.ZonedDateTime && right instanceof java.time.ZonedDateTime) {
                return comparator.test((java.time.ZonedDateTime) left, (java.time.ZonedDateTime) right);
            }
        }

        return false;
    }
    
    /**
     * Converts a condition expression to XPath filter syntax.
     * 
     * @param conditionExpr Expression (usually a Binary) to convert
     * @return XPath filter expression string, or null if conversion is not possible
     */
    public static String convertConditionToXPath(Object conditionExpr) {
        // Only a field on the left and a literal on the right convert, so "5 < cost" yields null.
        // A cost field, LESS and 5 give "?(@.cost < 5)".
        if (conditionExpr instanceof Binary) {
            Binary binary = (Binary) conditionExpr;
            String op = convertOperatorToXPath(binary.getOperator().getType());
            if (op == null) return null;
            
            String field = extractFieldName(binary.getLeft());
            String value = extractValue(binary.getRight());
            
            if (field != null && value != null) {
                return "?(@." + field + " " + op + " " + value + ")";
            }
            return null;
        }
        
        if (conditionExpr instanceof Call) {
            Call call = (Call) conditionExpr;
            // The callee must be a FunctionExpr. Names are matched case-sensitively, only the
            // first two arguments are read, and any other name falls through to null.
            String funcName = ((FunctionExpr) call.getCallee()).getName().getLexeme();
            
            if ("And".equals(funcName)) {
                String left = convertConditionToXPath(call.getArguments().get(0));
                String right = convertConditionToXPath(call.getArguments().get(1));
                // If either side cannot be converted, the whole And returns null and the aggregate
                // reports the condition as unsupported.
                if (left != null && right != null) {
                    // Each side arrives as "?(...)". Dropping the first two characters and the
                    // last one leaves the bare predicate, so "?(@.a == 1)" and "?(@.b > 2)"
                    // combine to "?(@.a == 1 && @.b > 2)".
                    left = left.substring(2, left.length() - 1);  // Strip leading ?( and trailing )
                    right = right.substring(2, right.length() - 1);
                    // The filter is read left to right with no grouping, so an Or side goes
                    // first, and two Or sides cannot be expressed.
                    if (right.contains(" || ")) {
                        return left.contains(" || ") ? null : "?(" + right + " && " + left + ")";
                    }
                    return "?(" + left + " && " + right + ")";
                }
                return null;
            }
            
            if ("Or".equals(funcName)) {
                String left = convertConditionToXPath(call.getArguments().get(0));
                String right = convertConditionToXPath(call.getArguments().get(1));
                if (left != null && right != null) {
                    left = left.substring(2, left.length() - 1);  // Strip leading ?( and trailing )
                    right = right.substring(2, right.length() - 1);
                    if (right.contains(" && ")) {
                        return left.contains(" && ") ? null : "?(" + right + " || " + left + ")";
                    }
                    return "?(" + left + " || " + right + ")";
                }
                return null;
            }
            
            if ("Equal".equals(funcName)) {
                String field = extractFieldName(call.getArguments().get(0));
                String value = extractValue(call.getArguments().get(1));
                if (field != null && value != null) {
                    return "?(@." + field + " == " + value + ")";
                }
                return null;
            }
            
            if ("NotEqual".equals(funcName)) {
                String field = extractFieldName(call.getArguments().get(0));
                String value = extractValue(call.getArguments().get(1));
                if (field != null && value != null) {
                    return "?(@." + field + " != " + value + ")";
                }
                return null;
            }
        }
        
        return null;
    }
    
    
    /**
     * Converts a TokenType operator to its XPath equivalent.
     */
    public static String convertOperatorToXPath(TokenType type) {
        // Any operator outside these six comparisons returns null, which makes the whole Binary
        // unconvertible.
        switch (type) {
            case EQUAL_EQUAL: return "==";
            case BANG_EQUAL: return "!=";
            case LESS: return "<";
            case LESS_EQUAL: return "<=";
            case GREATER: return ">";
            case GREATER_EQUAL: return ">=";
            default: return null;
        }
    }
    
    /**
     * Extracts field name from a FieldExp expression.
     */
    public static String extractFieldName(Object expr) {
        if (expr instanceof FieldExp) {
            String xpathStr = ((FieldExp) expr).getXPath().getXPathString();
            // Everything after the first dot is kept, so "tasks.owner.name" gives "owner.name".
            // With no dot, indexOf is -1 and the whole string is returned.
            int dotIndex = xpathStr.indexOf('.');
            return xpathStr.substring(dotIndex + 1);
        }
        return null;
    }
    
    /**
     * Extracts value from a Literal expression.
     */
    public static String extractValue(Object expr) {
        if (expr instanceof Literal) {
            Object literalValue = ((Literal) expr).getValue().orElse(null);
            // Strings are wrapped in double quotes as they are, and other values use toString, so
            // BigDecimal 2.50 gives "2.50". A null literal or a non-Literal returns null.
            if (literalValue instanceof String) {
                return "\"" + literalValue + "\"";
            } else if (literalValue != null) {
                return literalValue.toString();
            }
        }
        return null;
    }
    /**
     * Converts an expression tree (FieldExp with condition) into an XPath filter string.
     * Specifically handles expressions of the form: FieldExp WHERE Condition
     * 
     * @param fieldExpObj FieldExp object containing the collection reference
     * @param conditionExpr Expression (usually a Binary) to convert
     * @return XPath string with the filter appended, or null if conversion fails
     */
    public static String buildFilter(FieldExp fieldExpObj, Object conditionExpr) {
        // Get base XPath path from field expression
        String base = fieldExpObj.getXPath().getXPathString();
        String condition = convertConditionToXPath(conditionExpr);
        
        // A base of "tasks" with "?(@.status == "Open")" yields tasks[?(@.status == "Open")].
        if (condition == null) {
            return null;
        }
        
        // Just append the condition to the base path
        return base + "[" + condition + "]";
    }
	public static BigDecimal toBigDecimal(Object numObj){
		
		if(numObj instanceof BigDecimal){
			return (BigDecimal) numObj;
		}else if(numObj instanceof Number){
			// Going through toString keeps the decimal text, so a Double 0.1 becomes exactly 0.1
			// and not its binary expansion. NaN and Infinity fail with NumberFormatException.
			// Non-numbers, null included, get the bare IllegalArgumentException below.
			return new BigDecimal(numObj.toString());
		}else
		throw new IllegalArgumentException();
	}

	public static boolean isWholeNumber(BigDecimal i) {
	    // Stripping first stops trailing zeros from counting: 3.00 becomes scale 0 (whole), 2.50
	    // becomes 2.5 with scale 1, and 1E+2 has scale -2 (whole).
	    return i.stripTrailingZeros().scale() <= 0;
	}



	public static Number returnProperNumber(BigDecimal i) {
	    // 4/2 comes back as Long 2 and 6/4 as Double 1.5. The Double can lose digits beyond its
	    // precision.
	    return isWholeNumber(i) ? (Number) Long.valueOf(i.longValue()) : Double.valueOf(i.doubleValue());
	}

	/**
	 * Simplified method to handle XPath evaluation results with appropriate return types
	 * 
	 * @param res The result from XPath evaluation (JSONArray)
	 * @param targetField The field we're trying to evaluate
	 * @return The properly formatted return value based on the field type and number of elements
	 */
	public static Object handleXpathResult(JSONArray res, Field targetField) {
	    // If result is empty, return null
	    if (res.isEmpty()) {
	        // res must not be null. An empty array means no match and yields null, not an empty
	        // collection.
	        return null;
	    }
	    
	    // Return as JSONArray if field is a collection or we have multiple results
	    if (targetField.isCollection() || res.length() > 1) {
	        // Several matches are returned as the raw array even when the field is single-valued.
	        return res;
	    }
	    
	    // Single value case
	    Object element = res.get(0);
	    try {
	        // For REFERED_FIELD, a JSONObject resolves to its display name and a String is
	        // returned unchanged. Any other element type falls through to the standard conversion.
	        FieldType fieldType = targetField.getFieldType();
	        
	        // Special handling for refered field
	        if (fieldType == FieldType.REFERED_FIELD) {
	            // Handle JSONObject case
	            if (element instanceof JSONObject) {
	                return getLookupfieldValueName((JSONObject) element);
	            }
	            // Handle String case
	            else if (element instanceof String) {
	                return element;
	            }
	        }
	        
	        // Standard handling for other field types
	        return targetField.getFieldType().valueOf(targetField, element);
	    } catch (Exception e) {
	        // Any conversion failure is logged and falls back to toString, so a caller can receive
	        // a String for a numeric or date field.
	        LOGGER.log(Level.WARNING, "Exception in handleXpathResult for field type conversion:", e);
	        return element != null ? element.toString() : null;
	    }
	}

	public static String getLookupfieldValueName(JSONObject field) {
		 // cm_attributes takes precedence. If it exists without txt_name, the result is null and
		 // "name" is not consulted.
		 if (field.has("cm_attributes")) {
				 if(field.getJSONObject("cm_attributes").has("txt_name")) {
	                 return field.getJSONObject("cm_attributes").getString("txt_name");
					 }
			} 
		 else if (field.has("name")) {
	                 return field.getString("name");
			} 
		 return null;
	}
	/**
	 * Performs an arithmetic operation on two objects that can be converted to BigDecimal
	 * 
	 * @param leftObj Left operand
	 * @param rightObj Right operand
	 * @param operation The operation to perform
	 * @param checkDivisionByZero Whether to check for division by zero
	 * @return The result of the operation
	 */
	public static Object performArithmeticOperation(Object leftObj, Object rightObj, 
			BinaryOperator<BigDecimal> operation, boolean checkDivisionByZero) {
			// Both operands must be Numbers, or toBigDecimal throws before the zero check.
			BigDecimal left = toBigDecimal(leftObj);
			BigDecimal right = toBigDecimal(rightObj);
			
			// Check for division by zero if needed
			if (checkDivisionByZero && right.compareTo(BigDecimal.ZERO) == 0) {
			// compareTo ignores scale, so 0.00 counts as zero here where equals would not.
			throw new Evaluator.EvaluatorError("Division by zero is not allowed", String.format("%s / %s", leftObj, rightObj));
			}
			
			BigDecimal result = operation.apply(left, right);
			// The result is narrowed to Long or Double, so no BigDecimal is returned from here.
			return EvaluatorUtil.returnProperNumber(result);
			}

	/**
	 * Evaluates an aggregate function on a collection field
	 * @param expr The Call expression containing the aggregate function
	 * @param fc The FunctionConstants type (COUNT, SUM, AVG, etc.)
	 * @return The result of the aggregate function evaluation
	 */
	public static Object evaluateAggregateFunction(Call expr, FunctionConstants fc) {
			// Argument layout: COUNT takes (collection[, condition]); other aggregates take
			// (collection, field) or (collection, condition, field).
			int argCount = expr.getArguments().size();
			
			try {
				if(fc.equals(FunctionConstants.COUNT)) {
					// The cast throws ClassCastException when the first argument is not a
					// FieldExp. The catch below reports it as UNAVAILABILITY_OF_DATA.
					FieldExp collectionExpr = (FieldExp)expr.getArguments().get(0);
					
					// Check if collection expression is valid
					if(collectionExpr == null) {
						throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, expr.toString());
					}
					
					Object ifCondition = null;
					
					if(argCount > 1) {
						ifCondition = expr.getArguments().get(1);
					}
	                
	                // Execute API call for count with the new structure
	                return executeAggregateQuery(collectionExpr, "count", null, ifCondition);
				} else {
					// For other aggregate functions (SUM, AVG, etc.)
	                FieldExp collectionExpr = (FieldExp)expr.getArguments().get(0);
	                
	                // Check if collection expression is valid
	                if(collectionExpr == null) {
	                    throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, expr.toString());
	                }
					
					// The lowercased function name is used both to request the aggregate and to
					// read its result key.
					String fieldName = null;
					Object ifCondition = null;
					
					if(argCount == 2) {
						// No IF condition case - direct field expression
						FieldExp fieldRef = (FieldExp)expr.getArguments().get(1);
						fieldName = fieldRef.getField().getName();
					}
					else if(argCount == 3) {
						// IF condition case - condition and field expression
						ifCondition = expr.getArguments().get(1);
						
						// Get field from third argument
						FieldExp fieldRef = (FieldExp)expr.getArguments().get(2);
						fieldName = fieldRef.getField().getName();
					}
					else {
						// Invalid argument count
						throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, "Invalid argument count for aggregate function");
					}
					
					// Execute API call for aggregate function with new structure
					return executeAggregateQuery(collectionExpr, fc.getName().toLowerCase(), fieldName, ifCondition);
				}
				
			} catch(Exception e) {
	            // Any Exception from the body, such as a failed cast or a failed API call, is
	            // rewrapped with the function name prefixed to its message.
	            throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, fc.getName() + ": " + e.getMessage());
			}
		}
		
		/**
		 * Executes an aggregate query using the new JSON structure for aggregation
		 * 
		 * @param collectionExpr The collection field expression
		 * @param aggregateFunction The aggregate function to apply (count, sum, avg, etc.)
		 * @param fieldName The field name to aggregate (null for count on entity)
		 * @param condition Optional filtering condition
		 * @return The result of the aggregate function
		 * @throws Exception If the API call fails
		 */
		private static Object executeAggregateQuery(FieldExp collectionExpr, String aggregateFunction, 
				String fieldName, Object condition) throws Exception {
			// Extract the entity from collection expression
			XPath collectionXPath = collectionExpr.getXPath();
			// Only the first XPath token selects the entity: by name first, then by the path "/"
			// plus that name.
			Entity targetEntity = getEntityFromXPath(collectionXPath);
			
			if (targetEntity == null) {
				throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, "Entity not found for XPath");
			}
			
			// Build the aggregate configuration
			JSONObject aggregateConfig = buildAggregateConfig(targetEntity, aggregateFunction, fieldName);
			
			// Build search criteria from XPath filters and add condition if provided
			JSONObject searchCriteria = buildSearchCriteria(collectionXPath, condition, collectionExpr);
			// With no criteria from either source, the request carries no search_criteria key.
			if (searchCriteria != null) {
				JSONArray searchArray = new JSONArray();
				searchArray.put(searchCriteria);
				// The single combined criteria object is sent as a one-element array.
				aggregateConfig.put("search_criteria", searchArray);
			}
			
			// Execute the API request
			return executeAggregateAPIRequest(targetEntity, aggregateConfig, aggregateFunction, fieldName);
		}
		
		/**
		 * Extracts the entity from the XPath
		 */
		private static Entity getEntityFromXPath(XPath xPath) {
			String entityName = xPath.getXPathToken(0).getEntityOrFieldName();
			com.calvodex.sdpod.v3api.entity.Entity entity = com.calvodex.sdpod.v3api.entity.Entity.getByName(entityName);
			if (entity == null) {
				entity = com.calvodex.sdpod.v3api.entity.Entity.getByPath("/" + entityName);
			}
			return entity;
		}
		
		/**
		 * Builds the aggregate configuration JSON
		 */
		private static JSONObject buildAggregateConfig(Entity entity, String aggregateFunction, String fieldName) {
			JSONObject config = new JSONObject();
			JSONArray requiredFields = new JSONArray();
			
			if (fieldName != null && !fieldName.isEmpty()) {
				// Check if field is aggregatable
				Field field = entity.getFieldByName(fieldName);
				if (field == null) {
					throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, fieldName);
				}
				
				// Dynamic fields bypass the aggregatable check.
				if (!field.isAggregatable() && !field.isDynamicField()) {
					throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, 
						fieldName + " is not aggregatable in : " + entity.getName());
				}
				
				// Format: field_name:aggregate_function
				String fieldWithFunction = fieldName + ":" + aggregateFunction;
				requiredFields.put(fieldWithFunction);
			} else {
				// For count without field name (count entity records), use the identifier field
				Field idField = entity.getIdentifierField();
				// COUNT with no field counts the identifier field and is read back under the
				// identifier name plus "_count".
				String fieldWithCount = idField.getName() + ":count";
				requiredFields.put(fieldWithCount);
			}
			
			config.put("required_fields", requiredFields);
			config.put("row_count", 1); // We only want one aggregated result
			
			return config;
		}
		
		/**
		 * Builds search criteria from XPath filters and condition
		 */
		private static JSONObject buildSearchCriteria(XPath xPath, Object condition, FieldExp collectionExpr) {
			// Get search criteria from the XPath token
			JSONObject xpathCriteria = xPath.getXPathToken(0).getSearchCriteria();
			
			// If we have a condition from if(), convert it to search criteria
			JSONObject conditionCriteria = null;
			// Only the first XPath token's criteria are combined with the condition.
			if (condition != null) {
				conditionCriteria = buildConditionCriteria(condition, collectionExpr);
			}
			
			// Combine criteria with AND if both exist
			if (xpathCriteria != null && conditionCriteria != null) {
				JSONObject combinedCriteria = new JSONObject();
				// Both criteria sets are joined as AND children. When only one exists, it is
				// returned unchanged below.
				combinedCriteria.put("logical_operator", "and");
				
				JSONArray children = new JSONArray();
				children.put(xpathCriteria);
				children.put(conditionCriteria);
				combinedCriteria.put("children", children);
				
				return combinedCriteria;
			} else if (xpathCriteria != null) {
				return xpathCriteria;
			} else if (conditionCriteria != null) {
				return conditionCriteria;
			}
			
			return null;
		}
		
		/**
		 * Builds search criteria from condition expression
		 */
		private static JSONObject buildConditionCriteria(Object condition, FieldExp collectionExpr) {
			if (condition == null) return null;
            
            try {
	            // The condition is rendered as an XPath filter on the collection and then
	            // reparsed, so XPath produces the search-criteria JSON.
	            String conditionStr = buildFilter(collectionExpr, condition);
	            
	            if (conditionStr == null) {
	            	throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, "Unsupported aggregate condition");
	            }
	            
	            // Create a new XPath with the condition string and extract its criteria
	            XPath conditionXPath = new XPath(conditionStr);
	            return conditionXPath.getXPathToken(0).getSearchCriteria();
            } catch (Evaluator.EvaluatorError e) {
            	throw e;
            } catch (Exception e) {
            	// On failure the condition cannot be applied, so the aggregate is reported as
            	// an error.
            	LOGGER.log(Level.WARNING, "Error building condition criteria", e);
            	throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, "Invalid aggregate condition");
            }
		}
		
		/**
		 * Executes the API request for aggregate functions
		 */
		private static Object executeAggregateAPIRequest(Entity entity, JSONObject aggregateConfig,
				String aggregateFunction, String fieldName) throws Exception {
			// Create AggregateInfo
			AggregateInfo aggregateInfo = new AggregateInfo(aggregateConfig);
			
			// Create InputData with aggregate info
			InputData inputData = new InputData(entity, aggregateInfo);
			
			// Create APIRequest for GET operation (aggregate is a type of GET)
			APIRequest apiReq = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
			
			// Set request policy
			apiReq.requestPolicy.skipBasicValidation = true;
			apiReq.convenienceOperationName = "metrics";
			
			// Get handler and execute
			APIHandler handler = entity.getHandlerInstance();
			// The outcome is read from apiReq.result after this call.
			handler.handleAPICall(apiReq);
			
			// Extract result
			APIResult result = apiReq.result;
			// Any non-success status is reported as an error, not as a value.
			if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				return extractAggregateResult(result, aggregateFunction, fieldName, entity);
			}
			
			throw new Evaluator.EvaluatorError(ErrorConstants.UNAVAILABILITY_OF_DATA, "Aggregate request failed");
		}
		
		/**
		 * Extracts the aggregate result from the API response
		 */
		private static Object extractAggregateResult(APIResult result, String aggregateFunction, 
				String fieldName, Entity entity) {
			JSONObject responseJson = result.er.getResultJSON(EntityOperation.GET);
			
			// Rows are read from the array under the entity's plural name, and only the first row
			// is used.
			JSONArray resultArray = responseJson.optJSONArray(entity.getPluralName());
			if (resultArray != null && !resultArray.isEmpty()) {
				JSONObject firstResult = resultArray.getJSONObject(0);
				
				// The aggregate result key is in format: field_name_aggregate_function
				String aggregateKey;
				if (fieldName != null && !fieldName.isEmpty()) {
					aggregateKey = fieldName + "_" + aggregateFunction;
				} else {
					// For count without field name
					Field idField = entity.getIdentifierField();
					aggregateKey = idField.getName() + "_count";
				}
				
				Object value = firstResult.opt(aggregateKey);
				if (value != null) {
					try {
						// Parsing via toString accepts both numeric JSON values and numeric
						// strings. A non-numeric value gives 0, and so does a missing key.
						return new BigDecimal(value.toString());
					} catch (NumberFormatException e) {
						return BigDecimal.ZERO;
					}
				}
			}
			
			return BigDecimal.ZERO;
		}
		
}
