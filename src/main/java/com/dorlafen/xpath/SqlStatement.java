package com.dorlafen.xpath;

import com.dorlafen.global.SQLState;
import com.dorlafen.tables.ResultData;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.XmlException;

import java.sql.SQLException;

/**
 * An XPath/XQuery expression statement: executeQuery parses the text with the XQuery parser
 * (tables/ResultData) into its top-level expression list. A syntax error comes back with the
 * parser's error code (172032), an unsupported construct with the XmlException's.
 */
public class SqlStatement {

	public ExprList executeQuery(String text) throws SQLException {
		try {
			Object result = new ResultData().parse(text);
			return result instanceof ExprList ? (ExprList) result : new ExprList((BaseExpr) result);
		} catch (SQLException e) {
			throw e;
		} catch (XmlException e) {
			throw SQLState.SQLException(e.getMessage(), e, e.getCode());
		} catch (Exception e) {
			throw SQLState.SQLException(e, 270337);
		}
	}
}
