package com.dorlafen.sql;

import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.storage.FileNode;

/**
 * Plain holder of buffer state. The constructor assigns nothing, so owner is null until it is set.
 */
class RowBuffer {

    protected FileNode owner;

    protected ObjectArrayList rows = new  ObjectArrayList();

    protected ArraySlice indexMap = new  ArraySlice(16,true);

    protected long sequence;
    
    protected ObjectMap keys
        = new ObjectMap(16,true);


    protected RowBuffer() {
    }
}
