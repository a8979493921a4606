/*
 * Contract for a formula function: its name, arity, parameter types, return type and evaluation.
 */
package com.calvodex.sdpod.v3api.formula.constants;

import com.calvodex.sdpod.v3api.formula.function.Type;

public interface Function {
    String getName();
    int getArity();
    Type[] getParametersType();
    Class<?> getReturnType();
    Object execute(Object... args) throws Exception;
}
