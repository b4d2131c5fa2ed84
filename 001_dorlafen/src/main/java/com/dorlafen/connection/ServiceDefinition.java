/*
 * Abstract config filled from its constructor; logMessage and logName are stored only when
 * logMessage is true, otherwise neither key is set.
 */
package com.dorlafen.connection;

/**
 * <b> 服务定义 	 </b>
 **/
public abstract class ServiceDefinition extends ServiceConfig
{

	public ServiceDefinition(String name, boolean autoStart, boolean logMessage, String logName)
	{
		super();
		setName(name);
		setAutoStart(autoStart);
		if (logMessage) {
			setLogMessage(logMessage);
			setLogName(logName);
		}
	}
	
}
