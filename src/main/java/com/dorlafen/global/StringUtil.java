package com.dorlafen.global;

/**
 * StringUtils under the name IndexBase2 and AccessDatabase2 call it by (StringUtil.replace):
 * every member is StringUtils'.
 */
public class StringUtil extends StringUtils {

    protected StringUtil() {
    }
}
