package com.dorlafen.util;

/**
 * Character search in a char array: the index expression reader (IndexBase2) looks for the
 * quotes around a field name with it.
 */
public final class CharScanner {

    private CharScanner() {
    }

    /**
     * The first position at or after from where text holds one of the chars of set, or -1.
     */
    public static int indexOf(char[] text, int from, char[] set) {
        for (int i = from < 0 ? 0 : from; i < text.length; i++) {
            for (int j = 0; j < set.length; j++) {
                if (text[i] == set[j]) {
                    return i;
                }
            }
        }
        return -1;
    }
}
