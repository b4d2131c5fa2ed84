/*
 * Static short tables decoded by ByteCodec once at class load, visible only within this package.
 */
package com.dorlafen.charset;

import com.dorlafen.global.ByteCodec;

// 由编码数据解出的短整型表
class KeyTable
{
    /**
     * Keeps only the first row of the decoded two-dimensional result.
     */
    protected static final short[] primaryKeys = ByteCodec.decodeShorts("")[0];
    protected static final short[] secondaryKeys = ByteCodec.decodeShorts("")[0];
    /**
     * Keeps every decoded row.
     */
    protected static final short[][] keyGrid = ByteCodec.decodeShorts("");

}
