/*
 * Holds two growable lists, parameters and batch rows, with preset capacities.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

public class ResultBuffers{

    protected ObjectArrayList params=new ObjectArrayList(20);
    protected ObjectArrayList batchRows = new ObjectArrayList(2);
}
