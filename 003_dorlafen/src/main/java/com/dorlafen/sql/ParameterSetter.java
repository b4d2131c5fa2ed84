/*
 * Sets statement parameter values by position, counting from FIRST_INDEX.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * 参数的值的设置接口
 */
public interface ParameterSetter {
	int FIRST_INDEX = 1;

	void setParameter(int index, Object value) throws SQLException;
}
