/*
 * Declares an identifier with catalog, schema, name, alias and source text, tied to a Session2,
 * that can report and perform its own resolution.
 */
package com.dorlafen.connection;

import java.sql.SQLException;

public interface QualifiedIdentifier extends PoolMember
{

	/** 会话 */
	public Session2 getSession();

	/** 目录名称 */
	public String getCatalog();

	/** 架构名称 */
	public String getSchema();

	/** 名称 */
	public String getName();

	/** 别名 */
	public String getAlias();

	public String getSourceText();

	public boolean isResolved();

	public void resolve() throws SQLException;

}
