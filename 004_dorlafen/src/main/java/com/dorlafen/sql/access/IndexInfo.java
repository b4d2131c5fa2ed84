package com.dorlafen.sql.access;

import com.dorlafen.global.ObjectList;

class IndexInfo {
    String cachedString;
    String name;
    ObjectList columns = new ObjectList();
    ObjectList ordinals = new ObjectList();
    String comment;

    public String toString() {
        // Computed once, then reused.
        if (cachedString == null) cachedString = super.toString();
        return cachedString;
    }
}
