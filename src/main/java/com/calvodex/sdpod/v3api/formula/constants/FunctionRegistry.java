/*
 * Maps formula function names to implementation classes read from a JSON file, and caches one
 * instance per function once it is created. loadFunctionConfig must run first: it fills the
 * name-to-class map from rootDir/conf/formula_config.json and logs, rather than throws, when the
 * file is absent or unreadable. getFunction then returns the cached instance or loads the
 * configured class by reflection, builds it with its no-argument constructor and caches it. Both
 * maps are static and concurrent, so they are shared by all callers.
 */
package com.calvodex.sdpod.v3api.formula.constants;

import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FunctionRegistry {
    private static final Map<String, Function> FUNCTIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> FXNAME_VS_CLASSNAME = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(FunctionRegistry.class.getName());
    private static final String FORMULA_IMPL_DIR = "formulaImpl";
    private static final String FORMULA_CONFIG_JSON = "formula_config.json";

    public static void loadFunctionConfig(String rootDir) {
        try {
            // Define the path to the JSON config file
            String configPath = String.join(File.separator, rootDir, "conf", FORMULA_CONFIG_JSON);
            File configFile = new File(configPath);

            // Check if the file exists
            if (configFile.exists()) {
                // Read the JSON file content
                String configContent = new String(Files.readAllBytes(configFile.toPath()));

                // Parse the JSON content
                JSONObject config = new JSONObject(configContent);

                // Load functions into FXNAME_VS_CLASSNAME map
                for (String funcName : config.keySet()) {
                    // A repeated load overwrites names already present and keeps the rest; an
                    // exception partway through leaves the earlier entries in place, because the
                    // catch only logs.
                    FXNAME_VS_CLASSNAME.put(funcName, config.getString(funcName));
                }
            } else {
                LOGGER.log(Level.SEVERE, "Function configuration file not found at: {0} ", configPath);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load function configuration: ", e);
        }
    }

    public static void registerFunction(Function function) {
        FUNCTIONS.put(function.getName(), function);
    }

    /**
     * Checks only the configured names, so a function added solely through registerFunction
     * reports false here even though getFunction returns it.
     */
    public static boolean hasFunction(String name) {
        return FXNAME_VS_CLASSNAME.containsKey(name);
    }

    public static Function getFunction(String name) {
        Function function = FUNCTIONS.get(name);
        if (function != null) {
            return function;
        }

        if (!FXNAME_VS_CLASSNAME.containsKey(name)) {
            throw new IllegalArgumentException("No function with name " + name);
        }

        String className = FXNAME_VS_CLASSNAME.get(name);

        // The base directory value is used as a package prefix: base B and configured class C give
        // the name B.formulaImpl.C.
        className = String.join(".",APIConfiguration.getBaseDirectory(),FORMULA_IMPL_DIR,className);
        try {
            Class<?> clazz = Class.forName(className);
                Constructor<?> constructor = clazz.getConstructor();
                // A missing class, a missing public no-argument constructor, or a class that does
                // not implement Function all land in the catch below.
                Function functionInstance = (Function) constructor.newInstance();
                // Caches the instance under its own getName(); if that differs from the configured
                // name, later calls with the configured name repeat the reflective load.
                registerFunction(functionInstance);
            return functionInstance;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to instantiate function " + name + ": ", e);
        }
        // Reached only after instantiation has failed, so callers get the same exception as for an
        // unknown name, and the cause appears only in the log.
        throw new IllegalArgumentException("No function with name " + name);
    }

    public static Set<String> getFunctionNames() {
        return Collections.unmodifiableSet(FXNAME_VS_CLASSNAME.keySet());
    }
}
