/*
 * Holds a service configuration as EntryMap entries under the keys name, url, autoStart,
 * logMessage and logName. Configs match and sort by name alone, and that name can also be compared
 * with a plain String.
 */
package com.dorlafen.connection;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.json.EntryMap;
import com.dorlafen.json.EntryList;

/**
 * <b> 服务配置 </b> 
 **/
public class ServiceConfig extends EntryMap implements Comparable
{

	public ServiceConfig()
	{
		super();
	}
	
	public ServiceConfig(EntryMap jmo)
	{
		// Wraps a clone of jmo's underlying map rather than that map itself.
		super((ObjectMap)((ObjectMap)jmo.getValue()).clone());
	}
	
	public ServiceConfig(EntryList jo)
	{
		// Wraps a clone of jo's underlying list rather than that list itself.
		super((ObjectArrayList)((ObjectArrayList)jo.getValue()).clone(), true);
	}

	/**
	 * 返回服务名
	 */
	public String getName()
	{
		String s = getString2("name");
		// A missing name reads as "", so equals and compareTo never get null from here.
		return s == null ? "" : s;
	}

	/**
	 * 设置服务名
	 */
	public final void setName(String name)
	{
		put("name", name);
	}

	public String getUrl()
	{
		return getString2("url");
	}

	public boolean isAutoStart()
	{
		return getBoolean("autoStart");
	}

	public final void setAutoStart(boolean autoStart)
	{
		put("autoStart", autoStart ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * 是否等于
	 */
	public final boolean equals(Object obj)
	{
		// equals is case-sensitive while compareTo ignores case, so names "Web" and "web" compare
		// as 0 but are not equal.
		if (obj instanceof ServiceConfig)
			return getName().equals(((ServiceConfig) obj).getName());
		else if (obj instanceof String)
			return getName().equals((String) obj);
		else
			return false;
	}

	/**
	 * 比较
	 */
	public int compareTo(Object obj)
	{
		// This config sorts after any object that is neither a ServiceConfig nor a String, because
		// the result is 1.
		if (obj instanceof ServiceConfig)
			return getName().compareToIgnoreCase(((ServiceConfig) obj).getName());
		else if (obj instanceof String)
			return getName().compareToIgnoreCase((String) obj);
		else
			return 1;
	}

	public boolean isLogMessage()
	{
		return getBoolean("logMessage");
	}

	public final void setLogMessage(boolean logMessage)
	{
		put("logMessage", logMessage ? Boolean.TRUE : Boolean.FALSE);
	}

	public String getLogName()
	{
		return getString2("logName");
	}

	public final void setLogName(String logName)
	{
		put("logName", logName);
	}

	/**
	 * The text value of key, or null when it is missing.
	 */
	protected String getString2(String key)
	{
		return getString(key);
	}

	/**
	 * Stores value under key, as put does.
	 */
	protected void putProperty(String key, Object value)
	{
		put(key, value);
	}

}
