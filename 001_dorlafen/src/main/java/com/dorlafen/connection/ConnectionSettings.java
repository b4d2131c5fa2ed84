/*
 * Builds connection settings from a scheme, database, path and a Properties bag. The constructor
 * copies host, port, credentials and timeouts, and decides whether the connection is remote or
 * embedded. It also composes a lowercase url: scheme/path when local, or //host:port/ followed by
 * the scheme and server type name when remote. The static helpers read a property with a default,
 * with a fallback key, or as a boolean; the constructor uses getPropertyOrDefault for charSet.
 */
package com.dorlafen.connection;

import com.dorlafen.global.Clock;

import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

public class ConnectionSettings
{
	public String		databaseName	= null;
	public String		database		= null;
	public String   	url				= null;
	/** The scheme the settings were made for. */
	public String		protocol		= null;

	public boolean		remote			= false;

	public String		host			= null;
	public String		port			= null;
	public String		path			= null;
	public int			serverType;

	public String		user			= null;
	public String		password		= null;

	/* int's */
	public int			protocolVersion;
	/**
	 * Milliseconds; a lockTimeout property of 0 maps back to this 1000.
	 */
	public int			lockTimeout		= 1000;

	/* strings */
	public String		charSet			= null;

	/* boolean */
	public boolean		useCompression	= false;
	public boolean		embedded;

	public String		token;
	/**
	 * Milliseconds, which is 30 minutes; the maxIdleTime property itself is given in minutes.
	 */
	public int			maxIdleTime 	= 1800000;
	public Calendar		timeZone 		= null; 
	// keep original properties
	public Properties	properties;


	public ConnectionSettings(int protocolVersion, String scheme,
			boolean allowEmbedded, String database, Properties props, String path)
	{
		this.protocolVersion = protocolVersion;
		this.protocol = scheme;
		this.properties = props;

		this.database = database;
		this.databaseName = database;
		this.path = path;

		if (props != null)
		{
			this.token = props.getProperty("token" );
			host = props.getProperty("host");
			// An empty host counts as no host, which later makes the settings local and lets
			// embedded mode apply.
			if (host != null && host.length() == 0)
			host = null;
			if (host != null)
			{
				// Port is read only when a host is set, and 8029 is used when the property is
				// missing.
				port = props.getProperty("port");
				if (port == null)
					port = "8029";
			}
			user = props.getProperty("user");
			password = props.getProperty("password");

			charSet = getPropertyOrDefault(props, "charSet", null);

			String name = "lockTimeout";
			String value = props.getProperty(name);
			if (value != null)
			{
				// Integer.parseInt throws NumberFormatException on non-numeric text.
				lockTimeout = Integer.parseInt(value);
				if (lockTimeout == 0)
					lockTimeout = 1000; // default
			}
			
			name = "maxIdleTime";
			String maxIdleTime_string = props.getProperty(name);
			if (maxIdleTime_string != null)
			{
				maxIdleTime = Integer.parseInt(maxIdleTime_string);
				// Non-positive minutes become 30 and values above 1440 become 1440 before
				// conversion to milliseconds; "60" gives 60 * 60000 = 3600000.
				if(maxIdleTime <= 0) 
					maxIdleTime = 30;           //最小30
				else if(maxIdleTime > 1440) 
					maxIdleTime = 1440;         //最大1440
				maxIdleTime *= 60000;
			}

			serverType = Protocol.parseServerType(props
					.getProperty("serverType"));
			// A host makes the settings remote unless the server type is 5. A type of 0 is
			// replaced by 1 and written back into the caller's props, so later readers of props
			// see 1.
			if (serverType != 5 && host != null)
			{
				remote = true;
				if (serverType == 0)
				{
					serverType = 1;
					props.setProperty("serverType",Protocol.SERVER_TYPE_NAMES[serverType]);
				}
			}
			if ( database != null )
			{
				// path must be non-null whenever database is. One trailing slash or backslash is
				// dropped, so scheme "x" with path "Data/" and no host gives "x/data".
				this.url = path.toLowerCase();
				if( url.length() > 0 && (url.charAt(url.length()-1) == '/' || url.charAt(url.length()-1) == '\\') )
					url = url.substring(0,url.length()-1);
				
				if( this.host == null )
					this.url = new StringBuffer().append(scheme).append("/").append(this.url).toString();
				else
					this.url = new StringBuffer().append("//").append(host).append(":").append(port).append("/").append(scheme)
						                         .append(Protocol.SERVER_TYPE_NAMES[serverType]).append("/").append(this.url).toString();

				// The token text is appended as given, without escaping.
				if (token != null)
					this.url = new StringBuffer().append(this.url).append("?token=").append(this.token).toString();
			}

			name = "timezone";
			value = props.getProperty(name);
			if ( value != null )
			{
				// "local" takes Clock's calendar. Any other text is a time zone ID, and
				// TimeZone.getTimeZone falls back to GMT for IDs it does not know.
				if ( value.equalsIgnoreCase("local"))
					this.timeZone = Clock.getCalendar();
				else
					this.timeZone = Calendar.getInstance(TimeZone.getTimeZone(value));
			}

		}

		// With props null, host stays null, so embedded follows allowEmbedded alone.
		embedded = (host == null && allowEmbedded);
	}

	public static final String getPropertyWithFallback(Properties props,
			String primaryKey, String fallbackKey)
	{
		// The fallback key is read only when the primary key is absent.
		String result = props.getProperty(primaryKey);
		if (result == null)
			result = props.getProperty(fallbackKey);
		return result;
	}

	public static final String getPropertyOrDefault(Properties props,
			String name, String defaultValue)
	{
		String str = props.getProperty(name);
		// A missing key gives defaultValue, while the literal "null" or an empty value gives null:
		// with default "x", an absent key yields "x" and a value of "" yields null.
		if (str == null)
			str = defaultValue;
		else if ("null".equals(str) || str.length() == 0)
			str = null;
		return str;
	}

	public static final boolean getBooleanProperty(Properties props, String key, boolean defaultValue)
	{
		String value = props.getProperty(key);
		// Once the key is present, only "true" in any case counts as true, so "yes" or "1" yields
		// false rather than the default.
		if (value == null)
			return defaultValue;
		else
			return value != null && value.equalsIgnoreCase("true");
	}

	/** getBooleanProperty under the name table code uses. */
	public static final boolean getBoolean(Properties props, String key, boolean defaultValue)
	{
		return getBooleanProperty(props, key, defaultValue);
	}

	public static final boolean getBooleanPropertyWithFallback(Properties props,
			String primaryKey, String fallbackKey, boolean defaultValue)
	{
		// Same rule as getBooleanProperty, applied to the primary key or, when that is absent, to
		// the fallback key.
		String value = getPropertyWithFallback(props, primaryKey, fallbackKey);
		if (value == null)
			return defaultValue;
		else
			return value != null && value.equalsIgnoreCase("true");
	}

}
