package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to evaluate XPath. It takes a valid XPath string as the argument. The string is validated and
 * parsed while constructing this object, only once.
 */
public class XPath {

    private static final Logger LOGGER = Logger.getLogger(XPath.class.getName());
    /**
     * A token is a word, or a word followed by bracketed criteria, and it must end at a dot or at
     * the end of input. For "a[x].b" the plain word "a" fails because "[" follows it, so the
     * bracketed form matches "a[x]". The criteria stop at the first "]" that is followed by a dot
     * or the end.
     */
    private static final Pattern SPLITPATTERN = Pattern.compile("(?<token>(\\w+)|(\\w+\\[.*?\\]))(\\.|$)");
    protected ArrayList<XPathToken> path = null;
    protected String xPathString = "";

    public XPath() {
        this.xPathString = "";
    }

    /**
     * XPath class shall be subject to the following semantic rule:
     * <Field-Name | EntityOrRelation-Name>[<Search_Criteria>].<Field-Name | EntityOrRelation-Name>[<Search_Criteria>]...
     * where the bracketed search criteria are optional.
     * <p>
     * @param pathString XPath string
     * @throws com.calvodex.sdpod.v3api.SDPAPIException if the string is null, empty or has a blank token
     */
    public XPath(String pathString) throws SDPAPIException {
        if (pathString == null || pathString.trim().isEmpty()) {
            LOGGER.severe("XPath cannot be null or empty.");
            throw new SDPAPIException(4001);
        }
        Matcher splitMatcher = SPLITPATTERN.matcher(pathString);
        ArrayList<String> tokens = new ArrayList<>();
        // Each search resumes right after the previous token
        for (int position = 0; splitMatcher.find(position); position = splitMatcher.end("token")) {
            String token = splitMatcher.group("token");
            tokens.add(token);
        }
        String[] pathTokens = new String[tokens.size()];
        pathTokens = tokens.toArray(pathTokens);
        path = new ArrayList<>(pathTokens.length);
        for (int i = 0; i < pathTokens.length; i++) {
            if (pathTokens[i].trim().isEmpty()) {
                LOGGER.log(Level.SEVERE, "XPath contains blank entity/field name: {0} \n", pathString);
                throw new SDPAPIException(4001);
            }
            // Tokens keep their order from the string, and index 0 names the root entity.
            path.add(i, new XPathToken(pathTokens[i]));
        }
        xPathString = pathString;
    }

    /**
     * Get the token at the given index
     * @param index must be a valid index
     * @return an XPathToken at the given index
     * @throws ArrayIndexOutOfBoundsException if the index is not valid
     */
    public XPathToken getXPathToken(Integer index) throws ArrayIndexOutOfBoundsException {
        if (index < path.size()) {
            return path.get(index);
        }
        throw new ArrayIndexOutOfBoundsException("No token at index: ".concat(index.toString()));
    }

    /**
     * Get the XPath string of this object
     * @return XPath string
     */
    public String getXPathString() {
        return xPathString;
    }

    /**
     * Get number of tokens in this XPath object
     * @return number of tokens
     */
    public Integer getNumOfTokens() {
        return path.size();
    }

    /**
     * Checks whether the XPath has no tokens
     * @return true if the XPath has no tokens
     */
    public Boolean isEmpty() {
        return path.isEmpty();
    }

    /**
     *
     * @param startTokenIndex               is the 0 based index of the starting token that needs to be updated
     * @param endTokenIndex                 is the 0 based index of the ending token that needs to be updated
     * @param replacementTokenStringWithCriteria
     *                                      is the string replacement for the set of removed xPath tokens;
     *                                      shall not be empty. It can be null - to remove the tokens completely
     * @throws SDPAPIException              if the indices are invalid or the replacement string cannot form a token
     */
    public void updateTokens(int startTokenIndex, int endTokenIndex, String replacementTokenStringWithCriteria) throws SDPAPIException {
        // The indices must satisfy 0 <= start <= end < size. For a.b.c.d, (1, 2, "x") gives a.x.d,
        // and (1, 2, null) gives a.d.
        if (startTokenIndex > endTokenIndex || startTokenIndex > path.size() || endTokenIndex >= path.size() || startTokenIndex < 0) {
            throw new SDPAPIException(4001, "Invalid indices provided...");
        } else if (replacementTokenStringWithCriteria != null && replacementTokenStringWithCriteria.isEmpty()) {
            throw new SDPAPIException(4001, "Replacement string can be null but not empty...");
        } else {
            try {
                // Removing from the highest index down keeps the lower indices from shifting.
                for (int i = endTokenIndex; i >= startTokenIndex; i--) {
                    path.remove(i);
                }
                if (replacementTokenStringWithCriteria != null) {
                    path.add(startTokenIndex, new XPathToken(replacementTokenStringWithCriteria));
                }
                // The string is rebuilt from the tokens, so it reflects the edit and not the text
                // originally passed in.
                xPathString = toString();
            } catch (SDPAPIException ex) {
                LOGGER.log(Level.SEVERE, "Could not process update as replacement string has problems forming XPathToken...");
                throw new SDPAPIException(4001);
            }
        }
    }

    @Override
    public String toString() {
        // Assumes at least one token.
        StringBuilder builder = new StringBuilder(path.get(0).toString());
        for (int i = 1; i < path.size(); i++) {
            builder.append(".").append(path.get(i).toString());
        }
        return builder.toString();
    }

    /**
     * Reads the values at various levels in the input document using the XPathTokens that have been constructed.
     * @param document              should be a JSONArray of EntityBeanObjects, or an EntityBeanObject.
     *                              The EntityBeanObject at the 0th token of the xPath
     *                              must be of the same entity; otherwise, an exception will be thrown
     * @return                      a JSONArray of all values that match the XPath
     * @throws java.lang.Exception  any error
     */
    public JSONArray read(Object document) throws Exception {
        // path is null only after the no-argument constructor.
        if (path == null)
        {
            LOGGER.severe("Cannot read an empty xPath...");
            throw new SDPAPIException(4012);
        }
        Object result = null;
        JSONObject validatedResult = validateObject(document);
        Entity entity = Entity.getByName(validatedResult.getString("entity"));
        document = validatedResult.opt("document");
        // This one-element array serves as an out-parameter, through which readToken reports the
        // field it read.
        Field[] field = {null};
        // Token 0 is already applied by validateObject, so a single-token path returns the
        // filtered root document. Longer paths start at token 1.
        if (path.size() == 1) {
            result = document;
        } else {
            result = find(document, 1, entity, field);
        }
        // The result is always a JSONArray. Null becomes an empty array, and a single value is
        // wrapped in a one-element array.
        if (result == null) {
            return new JSONArray();
        }
        if (!(result instanceof JSONArray)) {
            return new JSONArray().put(result);
        } else {
            return (JSONArray) result;
        }
    }

    /**
     * Validates the input document so that the same can be passed to the find and read token functions
     * @param document  should be a JSONArray of EntityBeanObjects of the same entity or an EntityBeanObject
     * @return          a JSONObject having entity-name and document
     * @throws          SDPAPIException if the entity or the document is invalid
     */
     private JSONObject validateObject(Object document) throws SDPAPIException {
        JSONArray documents;
        JSONObject returnObj = new JSONObject();
        // Token 0 is tried first as an entity name and then as the entity path "/" + name. In the
        // path case the passed document is ignored, and records are fetched using token 0's
        // criteria.
        Entity entity = Entity.getByName(path.get(0).getEntityOrFieldName());
        if (entity == null) {
            entity = Entity.getByPath("/".concat(path.get(0).getEntityOrFieldName()));
            if (entity == null) {
                LOGGER.log(Level.SEVERE, "Entity not found, please check xPath: {0} \n", xPathString);
                throw new SDPAPIException(4001);
            } else {
               JSONObject listInfo = new JSONObject();
               if(path.get(0).getSearchCriteria() != null) {
                   listInfo.put("search_criteria", path.get(0).getSearchCriteria());
               }
               document = XPathUtil.getEntityBeanObjects(entity, listInfo);
            }

        } else {
            document = path.get(0).filter(document, entity);
        }
        returnObj.put("entity", entity.getName());

        // A null document after filtering becomes an empty array, so the caller always gets a
        // document.
        if (document == null) {
            document = new JSONArray();
        } else {
            if (!(document instanceof JSONArray)) {
                // Single EntityBeanObject
                if (!(document instanceof EntityBeanObject)) {
                    LOGGER.severe("XPath document must be EntityBeanObject or JSONArray of EntityBeanObjects.");
                    throw new SDPAPIException(4001);
                }
                // The single object must belong to the root entity, compared by name.
                if (!(entity.getName()).equals(((EntityBeanObject) document).getEntityOrRelationName())) {
                    LOGGER.log(Level.SEVERE, "XPath document entity {0} is different from root object {1} in xPath {2} \n", new Object[]{((EntityBeanObject) document).getEntityOrRelationName(), path.get(0).getEntityOrFieldName(), xPathString});
                    throw new SDPAPIException(4001);
                }
            } else {
                documents = (JSONArray) document;
                for (Object obj : documents) {
                    if (!(obj instanceof EntityBeanObject)) {
                        LOGGER.severe("XPath document must be EntityBeanObject or JSONArray of EntityBeanObjects");
                        throw new SDPAPIException(4001);
                    }
                    // Every element must belong to the root entity, and one mismatch rejects the
                    // whole array.
                    if (!(entity.getName()).equals(((EntityBeanObject)obj).getEntityOrRelationName())) {
                        LOGGER.log(Level.SEVERE, "XPath document entity {0} is different from root object {1} in xPath {2} \n", new Object[]{((EntityBeanObject)obj).getEntityOrRelationName(), path.get(0).getEntityOrFieldName(), xPathString});
                        throw new SDPAPIException(4001);
                    }
                }
            }
        }
        returnObj.put("document", document);
        return returnObj;
    }

    /**
     * Recursively reads the document for individual token(s) in the xPath and returns the final value(s)
     * @param document          Object to begin reading the value
     * @param tokenIndex        index of the xPath token to read
     * @param entity            Entity for this document
     * @param field             holder for the field read by the last token
     * @return                  the value(s) read by the last token
     */
    private Object find(Object document, int tokenIndex, Entity entity, Field[] field) {
        // The last token's value is returned as read.
        if ((tokenIndex + 1) == path.size()) {
            return path.get(tokenIndex).readToken(document, entity, field);
        } else {
            Object result = path.get(tokenIndex).readToken(document, entity, field);
            // A UDF holder keeps the current entity for the next token. Any other field switches
            // to its referenced entity, or to null when no field was read.
            if(field[0]!=null && field[0].isUDFFieldHolder())
            {
                return find(result, tokenIndex + 1, entity, field);
            }
            else
            {
                return find(result, tokenIndex + 1, field[0] == null ? null : field[0].getRefEntity(), field);
            }
        }
    }
}
