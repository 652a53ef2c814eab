/*
 * Stand-in for the workflow engine's API: the base of every workflow node. The host calls init
 * with the node's parameters, hands it the process context and calls nodeEntered.
 */
package com.hp.ov.activator.mwfm.component;

import java.util.HashMap;

public abstract class WFProcessNode {

    protected HashMap config;
    protected ProcessContext context;

    public void init(HashMap params) throws WFConfigException {
        config = params;
    }

    public abstract void nodeEntered() throws WFException;

    /** The parameter's value; where that value names a process variable, the variable's value. */
    public Object getVariableOrConstant(String key) {
        Object value = config.get(key);
        if (value instanceof String && context.hasAttribute((String) value)) {
            return context.getAttribute((String) value);
        }
        return value;
    }

    public String getStringValue(String key) {
        Object value = getVariableOrConstant(key);
        return value == null ? null : value.toString();
    }

    public String getStringValue(String key, String defaultValue) {
        String value = getStringValue(key);
        return value == null ? defaultValue : value;
    }
}
