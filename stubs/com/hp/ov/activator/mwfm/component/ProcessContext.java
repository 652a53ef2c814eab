/*
 * Stand-in for the workflow engine's API: the process context of one workflow run. It holds the
 * process variables, the modules by name and the errors the nodes log.
 */
package com.hp.ov.activator.mwfm.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessContext {

    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();
    private final Map<String, Object> modules = new HashMap<String, Object>();
    private final List<String> errors = new ArrayList<String>();

    public void setAttribute(String name, Object value) {
        variables.put(name, value);
    }

    public Object getAttribute(String name) {
        return variables.get(name);
    }

    public boolean hasAttribute(String name) {
        return variables.containsKey(name);
    }

    public Map<String, Object> getAttributes() {
        return variables;
    }

    public void addModule(String name, Object module) {
        modules.put(name, module);
    }

    public Object getModule(String name) {
        return modules.get(name);
    }

    public void logError(String message) {
        errors.add(message);
        System.err.println("ERROR: " + message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
