/*
 * Holds a named value used as a query parameter: getValue ignores its arguments and returns the
 * stored value, and getSqlType maps the declared type and falls back to the value itself when that
 * mapping is negative. Equality and hashing use the lower-cased name, so names that differ only in
 * case are equal.
 */
package com.dorlafen.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

import com.dorlafen.expr.ExprUtil;
import com.dorlafen.expr.IParameter;

/**
 * 这是一个有名称的值，实现IParameter接口
 */
public final class NamedValue implements IParameter,Serializable
{
	private String name=null;
	private Object value=null;
	private int type;

	/**
	 * 取名称
	 */
	public String getName(){
		 return name;
	}
	/**
	 * 修改名称
	 */
	public void setName(String newValue){
		 this.name=newValue;
	}

	public NamedValue(String name,int type,Object value)
	{
		this.name=name;
		this.type=type;
		this.setValue(value);
	}

	public void setValue(Object value)
	{
		this.value=value;
	}

	public java.lang.Object getValue(int pivot,java.lang.String group) throws java.sql.SQLException{
		return value;
	}
	
	public int getSqlType(int paramIndex) throws SQLException
	{
		int result =ExprUtil.sqlTypeOf(type);
		if(result<0)result=ExprUtil.sqlTypeOfValue(value,paramIndex);
		return result;
	}

	/**
	 * The copy gets its value through ExprUtil.copyValue, while name and type carry over as they
	 * are.
	 */
	public Object clone()
	{
		return new NamedValue(name,type,ExprUtil.copyValue(value));
	}

	public String toString()
	{
		return name;
	}

	public StringBuffer appendKey(StringBuffer sb)
	{
		return sb.append(name.toLowerCase());
	}

	public int hashCode()
	{
		return appendKey(new StringBuffer()).toString().hashCode();
	}

	/**
	 * Compares against any IParameter by its appendKey text, so an object of another IParameter
	 * class with the same lower-cased key is equal; hashCode uses the same text, which keeps the
	 * two consistent.
	 */
	public boolean equals(Object obj)
	{
		if(this==obj)return true;
		if(obj instanceof IParameter)
		{
			return appendKey(new StringBuffer()).toString().equals(
							(
								(IParameter)obj).appendKey(new StringBuffer()).toString());
		}
		return false;
	}
	/**
	 * 取类型
	 */
	public int getType()
	{
		return this.type;
	}

	private void writeFields(ObjectOutputStream out)
	throws
	IOException
	{
		// readFields reads name, type and value in exactly this order, so the two methods must
		// change together.
		out.writeObject(this.name);
		out.writeInt(this.type);
		out.writeObject(this.value);
	}

	private void readFields(ObjectInputStream in)
	throws
	IOException,ClassNotFoundException
	{
		this.name=(String)in.readObject();
		this.type=in.readInt();
		this.value=in.readObject();
	}

}
