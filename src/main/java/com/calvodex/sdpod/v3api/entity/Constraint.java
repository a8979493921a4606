/*
 * Models one validation constraint on an API field and checks input against it. A constructor
 * reads the constraint's name and raw value, from a short name or from a JSON definition, and
 * coerces the value to the Java type its FieldConstraint declares. For MAX_COUNT it also keeps the
 * delimiter and token-length settings. Each FieldConstraint constant carries its wire name, value
 * type, array flag and i18n error key, and may override validate or validateConstraint to check a
 * field's original and formatted input, throwing SDPAPIException with code 4001 on failure. Static
 * helpers at the end do the shared length, range, display-name and array conversions.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Constraint {

    /**
     * Chosen in the constructor before setValue runs, because getTransformedValue reads its type
     * and array flag to coerce the raw value.
     */
    private FieldConstraint fieldConstraint;
    /**
     * Holds the already-coerced value, so the validators can cast it directly, for example to int,
     * Pattern or JSONArray.
     */
    private Object value;
    /**
     * Set only for MAX_COUNT, where its characters split the input into tokens.
     */
    private String delimiter;
    /**
     * Optional [min, max] length pair applied to every MAX_COUNT token, and sent back with the
     * count by getConstaintValueToSend.
     */
    private JSONArray tokenLength;
    /**
     * When true, the default validate treats the input as a collection and checks each element on
     * its own, even if the field is not a collection.
     */
    private boolean atomic;
    /**
     * Accepts an optional sign, then decimal digits or a 0x hex literal, then an optional fraction
     * and exponent. For example "-12.5e3" and "0x1F" match, while "1." and ".5" do not, because
     * the fraction needs digits on both sides of the dot.
     */
    private static final Pattern NUMBER_REGEX = Pattern.compile("^([-+]?(0[xX][0-9a-fA-F]+|\\d+)(\\.\\d+)?([eE][-+]?\\d+)?)$");

    /**
     * Looks the constraint up by its wire string, such as "min-len", not by its enum name. For
     * MAX_COUNT the value must be a JSONObject holding "count" and "delimiter", with an optional
     * "token_length".
     */
    public Constraint(String name, Object value) {
        // An unknown name throws IllegalArgumentException here, so no Constraint is built.
        this.fieldConstraint = FieldConstraint.getFieldConstraintFromStr(name);
        if (this.fieldConstraint == FieldConstraint.MAX_COUNT) {
            JSONObject maxCount = (JSONObject) value;
            setValue(maxCount.get("count"));
            delimiter = maxCount.getString("delimiter");
            tokenLength = maxCount.optJSONArray("token_length");
        } else {
            setValue(value);
        }
    }

    /**
     * Looks the constraint up by enum name, case-insensitively, so "min_length" resolves to
     * MIN_LENGTH while the wire form "min-len" would fail in valueOf.
     */
    public Constraint(JSONObject constraintJson) {
        this.fieldConstraint = FieldConstraint.getFieldConstraint(constraintJson.getString("constraint_name"));
        setValue(constraintJson.opt("constraint_value"));
        // Either flag marks the value as multi-valued, and so switches validate into per-element
        // mode.
        setAtomic(constraintJson.optBoolean("multi_valued") || constraintJson.optBoolean("atomic"));
        if (this.fieldConstraint == FieldConstraint.MAX_COUNT) {
            delimiter = constraintJson.getString("delimiter");
            tokenLength = constraintJson.optJSONArray("token_length");
        }
    }

    public FieldConstraint getFieldConstraint() {
        return fieldConstraint;
    }

    public void setFieldConstraint(FieldConstraint fieldConstraint) {
        this.fieldConstraint = fieldConstraint;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Every stored value passes through the coercion, so getValue always returns the typed form.
     */
    private void setValue(Object value) {
        this.value = getTransformedValue(value);
    }
    public String getDelimiter() {
        return delimiter;
    }
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
    public JSONArray getTokenLength() {
        return tokenLength;
    }
    public void setTokenLength(JSONArray tokenLength) {
        this.tokenLength = tokenLength;
    }

    public boolean isAtomic() {
        return atomic;
    }

    public void setAtomic(boolean atomic) {
        this.atomic = atomic;
    }

    /**
     * Array-typed constraints (ALLOWED_DAYS and DIGITS) keep a JSONArray as is, or parse the
     * value's string form as JSON text, so "[3,5]" becomes a two-element array. All other
     * constraints are coerced by their scalar type name.
     */
    private Object getTransformedValue(Object value) {
        Object obj;
        if(fieldConstraint.isArray()) {
            obj = value instanceof JSONArray ? value : new JSONArray(value.toString());
        } else {
            obj = this.transformValue(fieldConstraint.getType(), value);
        }
        return obj;

    }


    /**
     * A value that already has the target class is kept. Otherwise its string form is parsed: "5"
     * with type "int" becomes Integer 5. A string that does not parse throws NumberFormatException
     * or PatternSyntaxException. The types "string" and "JSONArray" have no case, so the object is
     * returned unchanged.
     */
    private Object transformValue(String type, Object obj) {
        if(obj == null) {
            return null;
        }
        String value = obj.toString();
        switch(type) {
            case "string" : break;
            case "int" :    if(!(obj instanceof Integer)) {
                                obj = Integer.parseInt(value);
                            }break;
            case "double" : if(!(obj instanceof Double)) {
                                obj = Double.parseDouble(value);
                            }break;
            case "long" :   if(!(obj instanceof Long)) {
                                obj = Long.parseLong(value);
                            }break;
            // Boolean.parseBoolean yields true only for "true" in any case, so any other text
            // becomes false.
            case "boolean" :if(!(obj instanceof Boolean)) {
                                obj = Boolean.parseBoolean(value);
                            }break;
            case "pattern" :if(!(obj instanceof Pattern)) {
                                obj = Pattern.compile(value);
                            }break;
        }
        return obj;
    }

    /**
     * Rebuilds the same count/delimiter/token_length object the first constructor accepts, so the
     * value sent out can be read back in. Every other constraint sends its coerced value
     * unchanged.
     */
    public Object getConstaintValueToSend() {
        Object value = getValue();
        if (fieldConstraint == FieldConstraint.MAX_COUNT) { // show token length, delimiter and value for max count
            JSONObject constraintValue = new JSONObject();
            constraintValue.put("count", value);
            constraintValue.put("delimiter", delimiter);
            constraintValue.put("token_length", tokenLength);
            value = constraintValue;
        }
        return value;
    }

    public enum FieldConstraint {
        /**
         * The input is trimmed before its length is counted, so surrounding spaces do not help a
         * value reach the minimum.
         */
        MIN_LENGTH("min-len", "int", false, "sdp.api.error.constraint.min_length") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                int minLength = (int) constraintValue;
                String valueInStr = formattedValue.toString().trim();
                if (valueInStr.length() < minLength) {
                    throw new SDPAPIException(getI18nErrorKey(),new Object[]{displayName, minLength}, 4001, displayName);
                }
            }
        },
        MAX_LENGTH("max-len", "int", false, "sdp.api.error.constraint.max_length") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                int maxLength = (int) constraintValue;
                String valueInStr = formattedValue.toString().trim();
                if (valueInStr.length() > maxLength) {
                    throw new SDPAPIException(getI18nErrorKey(),new Object[]{displayName, maxLength}, 4001, displayName);
                }
            }
        },
        /**
         * Overrides validate itself, so the whole value is counted at once instead of element by
         * element. Dynamic fields ignore the stored limit and use the one the API interface
         * returns for the entity and display type.
         */
        MAX_VALUES("max_values", "int", false, "sdp.api.error.constraint.max_count") {
            @Override
            public void validate(Field field, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                int limit = (int) constraint.getValue();
                if(field.isDynamicField) {
                    limit = ApiInterfaceUtil.getApiInterfaceImpl().getMaxOptionsAllowedToSelect(field.getEntity().getName(), field.getDisplayType());
                }
                JSONArray formattedArr = transformToArray(formattedValue);
                if (formattedArr.length() > limit) {
                    // The error carries the raw field name, not the display name used by the other
                    // constraints.
                    throw new SDPAPIException(getI18nErrorKey(),new Object[]{field.getName(), limit}, 4001, field.getName());
                }
            }
        },
        /**
         * With a fixed length of 4, "  abcd " passes after trimming, and "abc" fails.
         */
        FIXED_LENGTH("fixed-len", "int", false, "sdp.api.error.constraint.fixed_length") {
            @Override
            public void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                int fixedLength = (int) constraintValue;
                String valueInStr = formattedValue.toString().trim();
                if (valueInStr.length() != fixedLength) {
                    throw new SDPAPIException(getI18nErrorKey(),new Object[] { displayName, fixedLength }, 4001, displayName);
                }
            }
        },
        /**
         * The check applies only when the constraint value is true. A false value accepts any
         * text.
         */
        ONLY_NUM("only-num", "boolean", false, "sdp.api.error.constraint.only_numeric") {
            @Override
            public void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                boolean onlyNumeric = (boolean) constraintValue;
                String valueInStr = formattedValue.toString().trim();
                if(onlyNumeric && !NUMBER_REGEX.matcher(valueInStr).matches()) {
                    throw new SDPAPIException(getI18nErrorKey(),new Object[]{displayName }, 4001, displayName);
                }
            }
        },
        /**
         * Uses matches(), so the pattern must cover the whole untrimmed formatted value, not just
         * a part of it.
         */
        REGEX("regex", "pattern", false, "sdp.api.error.constraint.regex") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                Pattern pattern = (Pattern) constraintValue;
                Matcher matcher = pattern.matcher(formattedValue.toString());
                if (!matcher.matches()) {
                    throw new SDPAPIException(getI18nErrorKey(), new Object[] { displayName, constraintValue }, 4001, displayName);
                }
            }
        },
        /**
         * StringTokenizer treats each delimiter character as a separator and skips empty tokens.
         * With "," the input "a,b,,c" counts 3 tokens, so a max_count of 2 fails.
         */
        MAX_COUNT("max_count", "int", false, "sdp.api.error.constraint.max_count") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                String delim = constraint.getDelimiter();
                StringTokenizer tokenizer = new StringTokenizer(formattedValue.toString(), delim);
                // countTokens does not advance the tokenizer, so the loop below can still walk
                // every token.
                int count = tokenizer.countTokens();
                int maxCount = (int)constraint.getValue();
                if (count > maxCount) {
                    throw new SDPAPIException(getI18nErrorKey(), new Object[]{ displayName, maxCount}, 4001, displayName);
                }
                JSONArray tokenLength = constraint.getTokenLength();
                if (tokenLength != null) {
                    for (int i = 0; i < count; i++) {
                        String token = tokenizer.nextToken();
                        // checkLength parses each token with BigDecimal, so a token must be
                        // numeric text to be measured.
                        if (!checkLength(tokenLength, token)) {
                            throw new SDPAPIException(getI18nErrorKey(), new Object[]{ displayName, tokenLength }, 4001, displayName);
                        }
                    }
                }
            }
        },
        /**
         * DATESTAMP values are formatted directly as full weekday names in the default locale.
         * Other field types are treated as epoch milliseconds and converted through the API
         * interface. The match ignores case, so "monday" equals "Monday". An empty allowed list
         * rejects every date.
         */
        ALLOWED_DAYS("allowed_days", "string", true, "sdp.api.error.constraint.allowed_days") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                JSONArray allowedDays = (JSONArray) constraintValue;
                String day = "";
                if(FieldType.DATESTAMP.equals(field.getFieldType())) {
                    try {
                        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
                        day = dayFormat.format(formattedValue);
                    }  catch(Exception e) {
                        LOGGER.log(Level.SEVERE,"Error trace..", e);
                        throw new SDPAPIException(getI18nErrorKey(), new Object[]{ displayName, allowedDays}, 4001, displayName);
                    }
                } else {
                    day = ApiInterfaceUtil.getApiInterfaceImpl().longdateToString((long)formattedValue, "EEEE");
                }
                int size = allowedDays.length();
                for(int i = 0; i < size;i++) {
                    String allowedDay = allowedDays.getString(i);
                    if (day.equalsIgnoreCase(allowedDay)) {
                        return;
                    }
                }
                throw new SDPAPIException(getI18nErrorKey(), new Object[]{ displayName, allowedDays }, 4001, displayName);
            }
        },
        /**
         * The constraint value is a [min, max] pair checked against the plain-string length of the
         * original input, so a sign or decimal point counts toward the length.
         */
        DIGITS("digits","int", true, "sdp.api.error.constraint.digits") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                JSONArray digits = (JSONArray) constraintValue;
                if(!(checkLength(digits, originalValue))) {
                    throw new SDPAPIException(getI18nErrorKey(), new Object[]{ displayName, digits }, 4001, displayName);
                }
            }
        },
        /**
         * Counts decimal places in the plain form of the original input. For "1.250" the split
         * gives "250", so 3 places, and a limit of 2 fails. A fraction of exactly "0", as in
         * "5.0", is not counted. Exponent input such as "1E-3" becomes "0.001" first, giving 3
         * places.
         */
        DECIMAL("decimal", "int", false, "sdp.api.error.constraint.decimal") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                if(originalValue != null){
                    originalValue = new BigDecimal(originalValue.toString().trim()).toPlainString();
                    String[] splitter = originalValue.toString().split("\\.");
                    int metaDecimalCount = (int) constraintValue;
                    if(splitter.length == 2 && !splitter[1].equals("0")) {
                        int inputDecimalCount = splitter[1].length();
                        if(inputDecimalCount > metaDecimalCount){
                            throw new SDPAPIException(getI18nErrorKey(), new Object[]{displayName, metaDecimalCount}, 4001, displayName);
                        }
                    }
                }
            }
        },
        /**
         * The value has the form "min:max", and either side may be empty. With "10:100", 5 fails
         * the minimum and 150 fails the maximum. Long inputs are compared as longs, and others as
         * doubles.
         */
        NUM_RANGE("num_range", "string", false, "sdp.api.error.constraint.num_range") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                Object constraintValue = constraint.getValue();
                String[] splitter = ((String)constraintValue).split("\\:");
                if(splitter.length >0 && !(splitter[0].equals("")) && !(doMinimumValueCheck(formattedValue,splitter[0]))){
                    // String.split drops a trailing empty part, so "10:" and "10" both yield one
                    // element and get the minimum-only message.
                    if(splitter.length == 1) {
                        throw new SDPAPIException("ae.asset.min.num.limit",splitter[0], 4001, displayName);
                    }
                    throw new SDPAPIException(getI18nErrorKey(), new Object[]{displayName, splitter[0], splitter[1]}, 4001, displayName);
                }
                if(splitter.length == 2 && !(splitter[1].equals("")) && !(doMaximumValueCheck(formattedValue,splitter[1]))){
                    // A value like ":100" splits into an empty minimum and "100", so only the
                    // maximum-only message applies.
                    if(splitter[0].isEmpty()){
                        throw new SDPAPIException("ae.asset.max.num.limit",splitter[1], 4001, displayName);
                    }
                    throw new SDPAPIException(getI18nErrorKey(), new Object[]{displayName, splitter[0], splitter[1]}, 4001, displayName);
                }
            }
        },
        /**
         * Membership uses String equality against each allowed "value", so the original input must
         * be that exact string. A null or empty allowed list skips the check.
         */
        PICKLIST("picklist","boolean", false, "sdp.api.errors.invalid_input") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                JSONArray array = field.getAllowedValues();
                if (array != null && !array.isEmpty()) {
                    Set<String> values = new HashSet<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        values.add(array.getJSONObject(i).getString("value"));
                    }
                    if(!values.contains(originalValue)) {
                        throw new SDPAPIException(4001, displayName);
                    }
                }
            }

            @Override
            public boolean canIncludeInMetadata() {
                return false;
            }
        },
        /**
         * Constants without a body inherit the no-op validateConstraint, so they store settings
         * but never reject input.
         */
        MODIFIABLE("modifiable", "boolean", false, "sdp.api.error.constraint.modifiable"),
        PREFIX("prefix", "string", false, "sdp.api.error.constraint.prefix"),
        SUFFIX("suffix", "string", false, "sdp.api.error.constraint.suffix"),
        STARTING_NUM("starting_num", "long", false, "sdp.api.error.constraint.starting_num"),
        LOWER_CASE("lower_case", "string", false, "sdp.api.error.constraint.lower_case"),
        TRIM("trim", "string", false, "sdp.api.error.constraint.trim"),
        /**
         * Overrides validate so it can compare elements with one another. An element is a
         * duplicate if its original or its formatted form was already seen, and the error names
         * the first repeated original item. Arrays of one element or fewer are never checked.
         */
        UNIQUE_COLLECTION ("unique_collection", "JSONArray", false, "sdp.api.error.constraint.unique_collection") {
            @Override
            public void validate(Field field, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                JSONArray originalArray = transformToArray(originalValue);
                JSONArray formattedArray = transformToArray(formattedValue);
                if(Boolean.valueOf(constraint.getValue().toString()) && originalArray.length() > 1) {
                    Set<Object> origSet = new HashSet<>();
                    Set<Object> formattedSet = new HashSet<>();
                    for(int i=0; i < originalArray.length(); i++){
                        Object item = originalArray.get(i);
                        // Indexes the formatted array by the same position, so both arrays are
                        // expected to have the same length.
                        Object formattedItem = formattedArray.get(i);
                        if(origSet.contains(item) || formattedSet.contains(formattedItem)){
                            String displayName = getDisplayName(field);
                            throw new SDPAPIException(getI18nErrorKey(), new Object[]{displayName, item}, 4001, displayName);
                        }
                        origSet.add(item);
                        formattedSet.add(formattedItem);
                    }
                }
            }
        },
        /**
         * Allowed only on primitive field types other than HTML, and on referred fields.
         */
        UNIQUE("unique","boolean", false, "sdp.api.error.constraint.unique") {
            @Override
            public boolean isConstraintPermitted(Field field) {
                FieldType fieldType = field.getFieldType();
                if ((FieldType.isPrimitive(fieldType) && FieldType.HTML != fieldType) || FieldType.REFERED_FIELD.equals(fieldType)) {
                    return true;
                } else {
                    return false;
                }
            }
        },
        NULLABLE("nullable", "boolean", false, "sdp.api.error.constraint.nullable"),
        /**
         * The constraint value names the validator to look up. If no validator is found the input
         * passes, and a false result fails with the field's name.
         */
        CUSTOM("custom_method_invocation", "string", false, "sdp.api.error.constraint.custom") {
            @Override
            public void validate(Field field, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                boolean isValid = false;
                APIFieldCustomValidator fieldValidator = ApiInterfaceUtil.getFieldCustomValidatorInstance(constraint.getValue().toString());
                if (fieldValidator != null) {
                    isValid = fieldValidator.validate(field, formattedValue);
                    if (!isValid) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                }
            }
        },
        INTERNAL("internal", "boolean", false, "sdp.api.error.constraint.internal"),
        READONLY("readonly", "boolean", false, "sdp.api.error.constraint.readonly"),
        EDITABLE("editable", "boolean", false, "sdp.api.error.constraint.editable"),
        COLLECTION("collection", "boolean", false, "sdp.api.error.constraint.collection"),
        /**
         * Permitted only on fields that reference another entity, and excluded from metadata.
         */
        CRITERIA("criteria", "JSONArray", false, "sdp.api.error.constraints.criteria") {
            @Override
            public boolean canIncludeInMetadata() {
                return false;
            }

            @Override
            public boolean isConstraintPermitted(Field field) {
                return field.getRefEntityName() != null;
            }
        },
        /**
         * Unlike PICKLIST, the input is first converted with the field type's valueOf, so it is
         * compared in the same type as the raw allowed values. A conversion failure is logged and
         * reported with the same 4001 error.
         */
        ENUM("enum", "boolean", false, "sdp.api.errors.invalid_input") {
            @Override
            protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
                JSONArray array = field.getAllowedValues();
                if (array != null && !array.isEmpty()) {
                    Set<Object> values = new HashSet<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        values.add(array.getJSONObject(i).get("value"));
                    }
                    try {
                        Object value = field.getFieldType().valueOf(field, originalValue);
                        if (!values.contains(value)) {
                            throw new SDPAPIException(4001, displayName);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while validating enum constraint for field : " + field.getName(), e);
                        throw new SDPAPIException(4001, displayName);
                    }
                }
            }
        };
        /**
         * Wire name matched by getFieldConstraintFromStr, which may differ from the enum name, as
         * with "min-len".
         */
        private final String constraintStr;
        /**
         * Type name that transformValue uses to coerce the constraint's value.
         */
        private final String type;
        /**
         * Marks constraints whose value is a JSON array rather than a scalar.
         */
        private final boolean isArray;
        private final String i18nErrorKey;
        FieldConstraint(String name, String type, boolean isArray, String i18nErrorKey) {
            constraintStr = name;
            this.type = type;
            this.isArray = isArray;
            this.i18nErrorKey = i18nErrorKey;
        }

        public String getType() {
            return type;
        }

        public boolean isArray() {
            return isArray;
        }
        public String getConstraintStr() {
            return constraintStr;
        }

        /**
         * Yields the lower-case enum name, such as "min_length", which getFieldConstraint maps
         * back to the constant.
         */
        public String getName() {
            return this.name().toLowerCase();
        }

        public String getI18nErrorKey() {
            return i18nErrorKey;
        }

        public static FieldConstraint getFieldConstraint(String name) {
            return FieldConstraint.valueOf(name.toUpperCase());
        }

        /**
         * Scans every constant's wire name in order and throws for a name with no match.
         */
        public static FieldConstraint getFieldConstraintFromStr(String constraintName) {
            for (FieldConstraint constraint : FieldConstraint.values()) {
                if (constraint.getConstraintStr().equals(constraintName)) {
                    return constraint;
                }
            }
            throw new IllegalArgumentException("No Enum const for constraint name : " + constraintName);
        }

        /**
         * Default path for most constraints. Collection fields and atomic constraints check each
         * element pair at the same index, and anything else is wrapped as a single pair. The
         * display name is worked out once and shared by every element check.
         */
        public void validate(Field field, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {
            JSONArray originalArr = new JSONArray();
            JSONArray formattedArr = new JSONArray();
            String displayName = getDisplayName(field);
            if (constraint.isAtomic() || field.isCollection()) {
                originalArr = transformToArray(originalValue);
                formattedArr = transformToArray(formattedValue);
            } else {
                originalArr.put(originalValue);
                formattedArr.put(formattedValue);
            }
            for (int i = 0; i < originalArr.length(); i++) {
                validateConstraint(field, displayName, constraint, originalArr.get(i), formattedArr.get(i));
            }
        }

        /**
         * Does nothing by default, so constants that do not override it accept every element.
         */
        protected void validateConstraint(Field field, String displayName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException {

        }

        /**
         * Default allows the constraint on every field. UNIQUE and CRITERIA narrow this.
         */
        public boolean isConstraintPermitted(Field field) {
            return true;
        }

        /**
         * Default includes the constraint in metadata. PICKLIST and CRITERIA opt out.
         */
        public boolean canIncludeInMetadata() {
            return true;
        }
    }

    /**
     * Reads the limit as [min, max] and checks both bounds inclusively on the length of the
     * value's plain decimal form. With [3,5], 12345 passes and 123456 fails. A null value passes.
     */
    private static boolean checkLength(JSONArray limit, Object value){
        int minLimit = limit.getInt(0);
        int maxLimit = limit.getInt(1);
        if(value != null){
            // BigDecimal.toPlainString expands exponents, so "1E3" is measured as "1000" with
            // length 4.
            String valueInStr = new BigDecimal(value.toString().trim()).toPlainString();
            int length = valueInStr.length();
            return (length >= minLimit && length <= maxLimit);
        }
        return true;
    }

    /**
     * Long input is compared as a long so large values keep their precision. Any other input is
     * parsed as a double, so an unparseable value throws NumberFormatException.
     */
    private static boolean doMinimumValueCheck(Object inputValue,String minimumVal){
        if(inputValue instanceof Long) {
            Long minVal = Long.parseLong(minimumVal);
            Long inputVal = Long.parseLong(inputValue.toString());
            return (inputVal >= minVal);
        }
        Double minVal = Double.parseDouble(minimumVal);
        Double inputVal = Double.parseDouble(inputValue.toString());
        return (inputVal >= minVal);
    }

    /**
     * Mirrors the minimum check with an inclusive upper bound.
     */
    private static boolean doMaximumValueCheck(Object inputValue,String maximumVal){
        if(inputValue instanceof Long) {
            Long maxVal = Long.parseLong(maximumVal);
            Long inputVal = Long.parseLong(inputValue.toString());
            return (inputVal <= maxVal);
        }
        Double maxVal = Double.parseDouble(maximumVal);
        Double inputVal = Double.parseDouble(inputValue.toString());
        return (inputVal <= maxVal);
    }

    /**
     * Dynamic fields report their display value in errors, and other fields report their name.
     */
    private static String getDisplayName(Field field) {
        return field.isDynamicField ? field.getDisplayValue() : field.getName();
    }

    /**
     * An existing JSONArray is returned as the same instance, and a List is wrapped. Any other
     * value, including a scalar, becomes a one-element array, so callers can always iterate.
     */
    private static JSONArray transformToArray(Object value) {
        JSONArray originalArr = new JSONArray();
        if(value instanceof JSONArray) {
            originalArr = (JSONArray) value;
        } else if(value instanceof List) {
            originalArr = new JSONArray((List<?>) value);
        } else {
            originalArr.put(value);
        }
        return originalArr;
    }
    private static final Logger LOGGER = Logger.getLogger(Constraint.class.getName());
}
