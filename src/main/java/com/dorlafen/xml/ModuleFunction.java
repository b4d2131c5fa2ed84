package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

/** A function a library module declares (StaticContext keeps them per module URI): its name, parameters and body. */
public class ModuleFunction {

	public final QName2				name;

	public final ObjectArrayList	params;

	public final BaseExpr			body;

	public ModuleFunction(QName2 name, ObjectArrayList params, BaseExpr body) {
		this.name = name;
		this.params = params;
		this.body = body;
	}
}
