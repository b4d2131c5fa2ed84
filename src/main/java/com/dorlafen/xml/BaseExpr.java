package com.dorlafen.xml;

import com.dorlafen.xpath.ParseOptions;

/**
 * A node of a path expression (a location step, a function call, a variable): it evaluates
 * against a context value and explains itself as text.
 */
public interface BaseExpr {

    Object evaluate(Object data, ParseOptions options);

    String explain(boolean formatted);
}
