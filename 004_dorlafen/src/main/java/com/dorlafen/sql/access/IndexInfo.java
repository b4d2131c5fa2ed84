package com.dorlafen.sql.access;

import com.dorlafen.global.ObjectArrayList;

class IndexInfo {
    String cachedString;
    String name;
    ObjectArrayList columns = new ObjectArrayList();
    ObjectArrayList ordinals = new ObjectArrayList();
    String comment;

    public String toString() {
        // Computed once, then reused.
        if (cachedString == null) cachedString = super.toString();
        return cachedString;
    }
}
