package com.dorlafen.query.build;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.query.InsertSpec;
import com.dorlafen.xml.NamedReference;
import com.dorlafen.xml.NamespacePair;

/**
 * The match options a query sets (QueryBuilder.options()): the words named, the option, access
 * mode, level and flag codes (token kinds), the reference option, the namespaces and the schema
 * references, each as the parser met it.
 */
public class MatchOptions {

	public final ObjectArrayList	names		= new ObjectArrayList();

	public final ObjectArrayList	references	= new ObjectArrayList();

	public int						option;

	public int						accessMode;

	public int						level;

	public int						flags;

	public InsertSpec				insertSpec;

	public NamespacePair			namespaces;

	public void addName(String name) {
		names.add(name);
	}

	public void setOption(int option) {
		this.option = option;
	}

	public void setInsertSpec(InsertSpec spec) {
		this.insertSpec = spec;
	}

	public void setAccessMode(int mode) {
		this.accessMode = mode;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setNamespaces(NamespacePair pair) {
		this.namespaces = pair;
	}

	public void addReference(NamedReference reference) {
		references.add(reference);
	}
}
