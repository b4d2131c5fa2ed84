/*
 * Registers schema types by name and gives each one an integer code, which callers see shifted
 * left by six bits. defineType keeps three caches in step: name to component, code to name, and
 * name to code. getCode and getNameByCode convert between the shifted and stored forms. The table
 * also holds reserved names, names allowed one redefinition, named groups, and a token list joined
 * by spaces.
 */
package com.dorlafen.xml;

class SymbolTable
{
	private com.dorlafen.global.BaseCache typesByName = new com.dorlafen.global.BaseCache();
	private com.dorlafen.global.BaseCache namesByCode = new com.dorlafen.global.BaseCache();
	private com.dorlafen.global.BaseCache codesByName = new com.dorlafen.global.BaseCache();

	private com.dorlafen.global.BaseCache groupsByName = new com.dorlafen.global.BaseCache();
	private com.dorlafen.global.ObjectArrayList reservedNames = new com.dorlafen.global.ObjectArrayList();
	private com.dorlafen.global.ObjectArrayList redefinableNames = new com.dorlafen.global.ObjectArrayList();
	private com.dorlafen.global.ObjectArrayList tokens = new com.dorlafen.global.ObjectArrayList();

	public static final int KIND_ATOMIC = 0; 
	public static final int KIND_LIST = 1; 
	public static final int KIND_UNION = 2; 
	public static final int KIND_COMPLEX = 3; 
	public static final int KIND_SIMPLE = 4;
	
	protected SymbolTable()
	{
	}

	synchronized void reserveName(String name)
	{
		reservedNames.append(name);
	}

	synchronized boolean isReserved(String name)
	{
		return reservedNames.contains(name);
	}

	synchronized void defineType(String name, SchemaComponent type) throws QueryException
	{
		// A name already defined is refused with err:XQST0035 unless it was marked redefinable or
		// lies in the XML Schema namespace. The redefinable mark is then removed, so a second
		// redefinition fails.
		if (!redefinableNames.contains(name))
		if (typesByName.get(name) != null && ! name.startsWith("{http://www.w3.org/2001/XMLSchema}"))
			throw new QueryException(2, "err:XQST0035", "Type " + name + " defined more than once");
		//It should be legal to define the type again
		if (redefinableNames.contains(name)) redefinableNames.remove(name);
		
		Integer code = (Integer) codesByName.get(name);
		// A new name gets the current type count as its code, so the first type gets 0 and the
		// second gets 1. A redefined name keeps its old code.
		if (code == null) code = new Integer(typesByName.size());
		typesByName.put(name, type);
		namesByCode.put(code, name);
		codesByName.put(name, code);
		}

	SchemaComponent getType(String name)
	{
		return (SchemaComponent) typesByName.get(name);
	}

	SchemaComponent getTypeByCode(int code)
	{
		return getType(getNameByCode(code));
	}

	String getNameByCode(int code)
	{
		// The low six bits are dropped, so 64 through 127 all map to stored code 1.
		return (String) namesByCode.get(new Integer(code >>6));
	}

	Integer getCode(String name)
	{
		Integer i = (Integer) codesByName.get(name);
		// Stored code 3 is returned as 3 << 6 = 192, which getNameByCode turns back into 3.
		if (i != null) return Integer.valueOf(String.valueOf(i.intValue() << 6));
		return null;
	}

	synchronized String joinTokens()
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < tokens.size(); i++)
		{
			if (i > 0) result.append(" ");
			result.append(tokens.get(i));
		}

		return result.toString();
	}

	synchronized void addToken(String token)
	{
		tokens.append(token);
	}

	public static int defaultKind(int code, SymbolTable table)
	{
		return KIND_SIMPLE;
	}
	
	synchronized void addGroup(String name, com.dorlafen.global.ObjectArrayList group)
	{
		groupsByName.set(name, group);
	}

	com.dorlafen.global.ObjectArrayList getGroup(String name)
	{
		Object o =groupsByName.get(name);
		if (o!= null) return (com.dorlafen.global.ObjectArrayList) o;
		return null;
	}
	
	void markRedefinable(String name)
	{
		redefinableNames.append(name);
	}
}
