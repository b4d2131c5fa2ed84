package com.dorlafen.global;

/**
 * StringUtils under the name 004 IndexBase2 and 005 AccessDatabase2 call it by (StringUtil.replace):
 * every member is StringUtils'.
 */
public class StringUtil extends StringUtils {

    protected StringUtil() {
    }
}
