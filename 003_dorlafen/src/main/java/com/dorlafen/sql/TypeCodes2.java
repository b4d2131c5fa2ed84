/*
 * Adds integer code constants to those inherited from TypeCodes, each named after its own value.
 * As static final int fields set from literals, they are compile-time constants: classes that use
 * them get the value inlined, so a changed value takes effect there only after those classes are
 * recompiled. They can also serve as switch case labels.
 */
package com.dorlafen.sql;

public class TypeCodes2 extends com.dorlafen.sql.TypeCodes {
    /**
     * Every value in this class is distinct, so any of them can appear together as case labels in
     * one switch. This first run covers 8193 to 8201.
     */
    public static final int CODE_8193 = 8193;
    public static final int CODE_8194 = 8194;
    public static final int CODE_8195 = 8195;
    public static final int CODE_8196 = 8196;
    public static final int CODE_8197 = 8197;
    public static final int CODE_8198 = 8198;
    public static final int CODE_8199 = 8199;
    public static final int CODE_8200 = 8200;
    public static final int CODE_8201 = 8201;
    /**
     * A run of ten consecutive values, 8208 to 8217.
     */
    public static final int CODE_8208 = 8208;
    public static final int CODE_8209 = 8209;
    public static final int CODE_8210 = 8210;
    public static final int CODE_8211 = 8211;
    public static final int CODE_8212 = 8212;
    public static final int CODE_8213 = 8213;
    public static final int CODE_8214 = 8214;
    public static final int CODE_8215 = 8215;
    public static final int CODE_8216 = 8216;
    public static final int CODE_8217 = 8217;
    /**
     * A run of ten consecutive values, 8224 to 8233.
     */
    public static final int CODE_8224 = 8224;
    public static final int CODE_8225 = 8225;
    public static final int CODE_8226 = 8226;
    public static final int CODE_8227 = 8227;
    public static final int CODE_8228 = 8228;
    public static final int CODE_8229 = 8229;
    public static final int CODE_8230 = 8230;
    public static final int CODE_8231 = 8231;
    public static final int CODE_8232 = 8232;
    public static final int CODE_8233 = 8233;
    /**
     * A run of six values, 8256 to 8261.
     */
    public static final int CODE_8256 = 8256;
    public static final int CODE_8257 = 8257;
    public static final int CODE_8258 = 8258;
    public static final int CODE_8259 = 8259;
    public static final int CODE_8260 = 8260;
    public static final int CODE_8261 = 8261;
    /**
     * Three values, 8272 to 8274.
     */
    public static final int CODE_8272 = 8272;
    public static final int CODE_8273 = 8273;
    public static final int CODE_8274 = 8274;
    /**
     * Four values, 8288 to 8291.
     */
    public static final int CODE_8288 = 8288;
    public static final int CODE_8289 = 8289;
    public static final int CODE_8290 = 8290;
    public static final int CODE_8291 = 8291;
    /**
     * A single value, the only one between 8291 and 16385.
     */
    public static final int CODE_12289 = 12289;
    /**
     * A run of nine values, 16385 to 16393, followed by 16400 and a group of four from 16416.
     */
    public static final int CODE_16385 = 16385;
    public static final int CODE_16386 = 16386;
    public static final int CODE_16387 = 16387;
    public static final int CODE_16388 = 16388;
    public static final int CODE_16389 = 16389;
    public static final int CODE_16390 = 16390;
    public static final int CODE_16391 = 16391;
    public static final int CODE_16392 = 16392;
    public static final int CODE_16393 = 16393;
    public static final int CODE_16400 = 16400;
    public static final int CODE_16416 = 16416;
    public static final int CODE_16417 = 16417;
    public static final int CODE_16418 = 16418;
    public static final int CODE_16419 = 16419;
    /**
     * A run of nine values, 20481 to 20489.
     */
    public static final int CODE_20481 = 20481;
    public static final int CODE_20482 = 20482;
    public static final int CODE_20483 = 20483;
    public static final int CODE_20484 = 20484;
    public static final int CODE_20485 = 20485;
    public static final int CODE_20486 = 20486;
    public static final int CODE_20487 = 20487;
    public static final int CODE_20488 = 20488;
    public static final int CODE_20489 = 20489;
    /**
     * A run of seven values, 20496 to 20502.
     */
    public static final int CODE_20496 = 20496;
    public static final int CODE_20497 = 20497;
    public static final int CODE_20498 = 20498;
    public static final int CODE_20499 = 20499;
    public static final int CODE_20500 = 20500;
    public static final int CODE_20501 = 20501;
    public static final int CODE_20502 = 20502;
    /**
     * The last two values, 28673 and 28674; since each name repeats its value, changing a value
     * calls for renaming its constant too.
     */
    public static final int CODE_28673 = 28673;
    public static final int CODE_28674 = 28674;
}
