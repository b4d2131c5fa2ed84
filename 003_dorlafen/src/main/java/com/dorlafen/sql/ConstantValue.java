package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * <p>Title: com.dorlafen.sql.ConstantValue</p>
 * <p>Description: A ConstantValue is a statement that holds a collection
 * of just the values provided, together with their metadata.
 * </p>
 */

class ConstantValue extends DdlStatement {
    /**
     * Constant value collection.
     */
    protected ObjectArrayList valueObject;

    /**
     * Metadata for the values.
     */
    protected Object metadata;

    /**
     * Obtain the value collection.
     */
    protected final Object currentValue() {
        // Returns the collection itself, so changes by callers change this statement's values.
        return (valueObject);
    }

    /**
     * Construct with some types of constant items.
     *
     * @param values      The values to initialize, all constants.
     * @param metaControl The metadata for the values.
     */
    protected ConstantValue(ObjectArrayList values, Object metaControl) {
        // Statement type code of a constant value.
        type = 161;

        // The collection is kept by reference, not copied.
        valueObject = values;

        metadata = metaControl;
    }
}
