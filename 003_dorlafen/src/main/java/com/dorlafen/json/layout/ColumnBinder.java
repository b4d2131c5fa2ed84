/*
 * Fills a JsonObject2 from loosely typed input according to a fixed array of FieldSpec entries.
 * setField binds one named field, and bindObject binds each field present in another JsonObject.
 * Both go through bindField, which converts the value to the field's java.sql.Types type with
 * ValueConverter, lets acceptValue veto validated fields, and then stores the value with
 * putChecked. Field names are matched without regard to case.
 */
package com.dorlafen.json.layout;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.json.JsonObject;
import com.dorlafen.json.JsonObject2;

import java.sql.SQLException;
import java.sql.Types;

public class ColumnBinder extends JsonObject2 {

    private FieldSpec[] fields;

    public FieldSpec[] getFields() {
        return fields;
    }

    public ColumnBinder(FieldSpec[] fields) {
        super(new ObjectMap(10, true));
        this.fields= fields;
    }

    /**
     * Tells whether a value may be stored for a validated field; subclasses may override.
     *@param key
     *@param value
     *@return true to store the value
     */
    public boolean acceptValue(String key, Object value) {
        return true;
    }

    /**
     * Returns whether the field ends up holding a value. Types other than INTEGER, FLOAT, VARCHAR
     * and BOOLEAN are stored unconverted. A null after conversion stores nothing, and the result
     * then only reports whether the field already had a value.
     */
    private boolean bindField(FieldSpec field,Object value,String tz) throws SQLException {
        switch(field.jdbcType) {
        case Types.INTEGER:
            value= ValueConverter.toInteger(value, tz);
            break;
        case Types.FLOAT:
            value= ValueConverter.toFloat(value, tz);
            break;
        case Types.VARCHAR:
            value= ValueConverter.toText(value, tz);
            break;
        case Types.BOOLEAN:
            value= ValueConverter.toBoolean(value, tz);
            break;
        }
        if(value==null) {
            return getValue(field.name, true)!=null;
        }
        if(field.validated&&!acceptValue(field.name, value))
            return false;
        putChecked(field.name, value);
        return true;
    }

    /**
     * Binds the first field whose name matches ignoring case. An unknown name or a null field
     * array gives false.
     */
    public boolean setField(String field,Object value,String tz) throws SQLException {
        FieldSpec[] fields= getFields();
        if(fields!=null) {
            for(int i= 0; i<fields.length; i++ ) {
                if(fields[i].name.equalsIgnoreCase(field)) {
                    return bindField(fields[i], value, tz);
                }
            }
        }
        return false;
    }

    public boolean bindObject(Object obj,String tz) throws SQLException {
        boolean bound= false;
        FieldSpec[] fields= getFields();
        if(fields!=null&&obj instanceof JsonObject) {
            JsonObject object= (JsonObject) obj;
            Object fieldValue=null;
            for(int i= 0; i<fields.length; i++ ) {
                fieldValue= object.getRaw(fields[i].name, true);
                // A key that is present but null still reaches bindField, which keeps any existing
                // value. A missing key is skipped. The result is true if any field reported a
                // value.
                if(fieldValue!=null||object.containsKey(fields[i].name, true))
                    bound|=bindField(fields[i],fieldValue, tz);
            }
        }
        return bound;
    }
}
