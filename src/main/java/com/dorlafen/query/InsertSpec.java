package com.dorlafen.query;

import com.dorlafen.global.ObjectArrayList;

/** The reference option of the match options: one reference (tableRef), a list (tableRefs), or neither (the default). */
public class InsertSpec {

	public TableRef			tableRef;

	public ObjectArrayList	tableRefs;
}
