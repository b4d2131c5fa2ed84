package com.dorlafen.sql;

/**
 * What DorlafenParameterMetaData knows of one '?' parameter: its name, the SQL type the context
 * expects (-80298029 = not known, reported as JAVA_OBJECT), the column that type comes from (or
 * null) and its mode (IN).
 */
class ParameterMetaDataImpl {

    String paramName;

    int sqlType = -80298029;

    ColumnMeta typeInfo;

    int mode = java.sql.ParameterMetaData.parameterModeIn;
}
