package com.dorlafen.xml;

import java.sql.SQLException;

/**
 * Called for each visit with an event code, a node and caller data.
 */
public interface NodeVisitor {
  public abstract boolean visit(int event, XmlNode node, Object data) throws SQLException;
}
