package com.dorlafen.sql;

/**
 * <p>Title: com.dorlafen.sql.ParamBinding</p>
 * <p>Description: A parameter binding holds a parameter descriptor, the
 * parameter's name and its values.</p>
 */
class ParamBinding {
    /**
     * The descriptor for this particular parameter.
     */
    PlanEntry descriptor;

    /**
     * The name of the parameter.
     */
    String name;

    /**
     * Additional object of the binding.
     */
    Object defaultValue;

    /**
     * Value to set into the object.
     */
    Object value;
}
