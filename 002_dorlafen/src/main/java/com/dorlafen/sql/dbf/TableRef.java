/*
 * Pairs an IndexBase with an int index; the constructor stores both unchanged.
 */
package com.dorlafen.sql.dbf;

class TableRef {

    IndexBase table;

    int index;

    protected TableRef(IndexBase table, int index) {
        this.table = table;
        this.index = index;
    }
}
