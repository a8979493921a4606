package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XPathEvaluator {

    private static final Logger LOGGER = Logger.getLogger(XPathEvaluator.class.getName());
    private static XPathEvaluator xPathEvaluator = null;

    /**
     * Built once from the ApiInterfaceUtil implementation and reused on later calls.
     */
    public static XPathEvaluator getInstance() {
        if (xPathEvaluator == null) {
            xPathEvaluator = ApiInterfaceUtil.getApiInterfaceImpl().getDefaultXPathEvaluator();
        }
        return xPathEvaluator;
    }

    /**
     * Reads input document using the XPath object passed
     * @param xPath    XPath to read
     * @param document JSONArray of EntityBeanObjects or an EntityBeanObject. The EntityBeanObject at the 0th token of the xPath
     *                 must be of the same entity; otherwise, an exception will be thrown
     * @return         a JSONArray of matching values
     * @throws java.lang.Exception any error
     */
    public JSONArray read(XPath xPath, Object document) throws Exception {
        return xPath.read(document);
    }

    /**
     * Reads input document using the list of XPath strings
     * @param document                     document to read
     * @param xPathStrings                 list of XPath Strings
     * @return                             map of XPath string to the values read, or null if an argument is null
     * @throws Exception                   any error
     */
    public HashMap<String, JSONArray> readPaths(Object document, List<String> xPathStrings) throws Exception {
        // Each string is wrapped as {"xpath": ...} so that the JSONArray overload does the work.
        JSONArray xPaths = new JSONArray();
        for (String xPathString : xPathStrings) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("xpath", xPathString);
            xPaths.put(jsonObject);
        }
        return readPaths(document, xPaths);
    }

    /**
     * Reads input document using the list of JSONObject(s) having XPath
     * @param document                    document to read
     * @param xPaths                      JSONArray of JSONObject with xpath key
     * @return                            map of XPath string to the values read, or null if an argument is null
     * @throws Exception                  any error
     */
    public HashMap<String, JSONArray> readPaths(Object document, JSONArray xPaths) throws Exception {
        // Null inputs return null, not an empty map.
        if (document == null || xPaths == null) {
            return null;
        }
        // Only the outer type is checked here. XPath.read checks the element types and the entity.
        if (!(document instanceof JSONArray) && !(document instanceof JSONObject)) {
            LOGGER.severe("xPaths can be read either from JSONArray of EntityBeanObjects/JSONObjects or EntityBeanObject/JSONObject.");
            throw new SDPAPIException(4001, "Invalid document type.");
        }
        HashMap<String, JSONArray> resultMap = new HashMap<>();
        for (Object xPathObj : xPaths) {
            // A missing "xpath" key gives "", which the XPath constructor rejects with 4001.
            String xPathString = ((JSONObject) xPathObj).optString("xpath");
            XPath xPath = new XPath(xPathString);
            JSONArray value = read(xPath, document);
            // Duplicate XPath strings map to one entry, and the later read replaces the earlier
            // one.
            resultMap.put(xPathString, value);
        }
        return resultMap;
    }

    public JSONArray readAndGetJSONArray(Object document, List<String> xPathStrings) throws Exception {
        JSONArray xPaths = new JSONArray();
        for (String xPathString : xPathStrings) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("xpath", xPathString);
            xPaths.put(jsonObject);
        }
        return readAndGetJSONArray(document, xPaths);
    }

    public JSONArray readAndGetJSONArray(Object document, JSONArray xPaths) throws Exception {
        if (document == null || xPaths == null) {
            return null;
        }
        if (!(document instanceof JSONArray) && !(document instanceof JSONObject)) {
            LOGGER.severe("xPaths can be read either from JSONArray of EntityBeanObjects/JSONObjects or EntityBeanObject/JSONObject.");
            throw new SDPAPIException(4001, "Invalid document type.");
        }
        JSONArray resultArray = new JSONArray();
        for (Object xPathObj : xPaths) {
            String xPathString = ((JSONObject) xPathObj).optString("xpath");
            XPath xPath = new XPath(xPathString);
            JSONArray values = read(xPath, document);
            // Values from all paths are concatenated in path order. Nothing records which path
            // produced each value, and duplicates are kept.
            for (Object value : values) {
                resultArray.put(value);
            }
        }
        return resultArray;
    }

    public void validateXPaths(JSONObject notifyTo, String entityName) throws Exception
    {

    }

    /**
     * Returns the XPath string unchanged, and the module is not used.
     */
    public String getXPathDisplayName(String xPathString, String module)
    {
        return xPathString;
    }
}
