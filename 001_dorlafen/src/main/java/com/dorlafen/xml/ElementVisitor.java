/*
 * Callback that Element.visitChildren calls for each matching child element.
 */
package com.dorlafen.xml;

import java.sql.SQLException;

public abstract interface ElementVisitor {
    public abstract void visit(int mode, Element element,
                               Object argument) throws SQLException;
}
