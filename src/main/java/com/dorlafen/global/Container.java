package com.dorlafen.global;

/**
 * A value that carries its own type code (the codes of ValueUtils.codeOf and JsonXmlWriter: 31
 * object, 32 map, 33 array, 34 value, -95..-92 XML). Callers read it as getTypeTag or
 * getFormatMode too.
 */
public interface Container {

    byte getTypeCode();

    default byte getTypeTag() {
        return getTypeCode();
    }

    default byte getFormatMode() {
        return getTypeCode();
    }
}
