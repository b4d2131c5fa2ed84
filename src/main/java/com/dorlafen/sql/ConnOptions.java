package com.dorlafen.sql;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

/**
 * A connection's options for the results it writes out (SELECT ... INTO a CSV or XML file): the
 * export patterns of ExportFormat, each left to the plain form of the value (one null entry per
 * array), and a copy of the properties the connection was opened with (load).
 */
class ConnOptions extends ExportFormat {

    /** The connection's properties, copied by load. */
    protected final Properties properties = new Properties();

    ConnOptions() {
        super(new String[1], new String[1], new String[1], new String[1],
                new DecimalFormatSymbols[1], new Locale[1]);
    }

    /** Takes a copy of the connection's properties, defaults included. */
    void load(Properties info) {
        for (java.util.Enumeration names = info.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            properties.setProperty(name, info.getProperty(name));
        }
    }
}
