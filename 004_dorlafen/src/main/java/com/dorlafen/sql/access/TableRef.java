/*
 * Catalog entry for a table-like object: its name, type, flags, linked path, schema and hint. The
 * name is stored as a String or as raw bytes, and raw bytes are decoded with the caller's charset
 * on each getName call. setName turns char arrays into a String and throws on other types.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;

import java.sql.SQLException;

class TableRef {
    private Object name;
    int offset;
    int tableType;
    int flags;
    String path;
    String schema;
    String hint;
    int sequence;
    byte[] rawName;
    AccessTable workspace;
    boolean loaded;

    public String getName(String charset) {
        return (name instanceof String) ? ((String) name) :
                StringCodec.decode((byte[]) name, charset);
    }

    public void setName(Object name) throws SQLException {
        if ((name instanceof String) || (name instanceof byte[])) {
            this.name = name;
        } else if (name instanceof char[]) {
            this.name = CatalogUtils.charsToString((char[]) name);
        } else {
            throw SQLState.SQLException("Inner error: unexpected catalog name object type " + CatalogUtils.toDisplayString(name, null), 139264);
        }
    }

    protected String getTableType() {
        // Type 1 with flag bit 0x80000000 or 0x2 set is reported as a system table. All other
        // cases are named by AccessPage.objectTypeName.
        if (tableType == 1 && (flags & 0x80000002) != 0) {
            return "SYSTEM TABLE";
        }
        return AccessPage.objectTypeName(tableType);
    }
}
