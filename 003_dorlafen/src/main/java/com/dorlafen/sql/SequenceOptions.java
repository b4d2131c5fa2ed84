/*
 * Builds and alters sequence settings from option maps keyed by the codes that optionName spells
 * out. fromOptions first reads the type and the increment; applyTypeDefaults then sets min, max
 * and start from the type's range and the increment's sign. Only after that are the given min,
 * max, start, cache and cycle applied and checked. updateFromOptions does the same for an existing
 * sequence: it re-derives the defaults only when the increment changes sign, and it takes RESTART
 * where fromOptions takes START. putOption rejects a second value for the same option.
 */
package com.dorlafen.sql;

import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class SequenceOptions {
    /**
     * 4 selects the Integer range in applyTypeDefaults.
     */
    int dataType = 4;
    long increment = 1;
    long minValue;
    long start;
    long maxValue;
    int cache = 1;

    boolean cycle = false;

    //############################################
    //static utility methods

    protected static void putOption(AlterTableSpec opts,
                                    int reason, Object value)
            throws SQLException {
        // For example, giving INCREMENT twice fails, and the message names INCREMENT.
        if (opts.has(reason))
            throw SQLState.SQLException("Syntax Error: Set sequence " + optionName(reason) +
                    "properity more than one time.", 270336);
        opts.put(reason, value);
    }

    private static String optionName(int reason) {
        switch (reason) {
            case 130:
                return "INCREMENT";
            case 133:
                return "START";
            case 135:
                return "RESTART";
            case 131:
                return "MINVALUE";
            case 132:
                return "MAXVALUE";
            case 134:
                return "CACHE";
            case 136:
                return "CYCLE";
            case 83:
                return "AS sqltype";
            default:
                return "UNKNOWN OPTION " + reason;
        }
    }

    private final static void applyTypeDefaults(SequenceOptions options)
            throws SQLException {
        // Checked first, because the default bounds depend on the sign of the increment.
        if (options.increment == 0) {
            throw SQLState.SQLException("SEQUENCE's increment can't be zero.", 139264);
        }

        switch (options.dataType) {
            case -6:
                // Ascending sequences run from 1 to the type's maximum and start at 1; descending
                // ones run from the type's minimum to -1 and start at -1. For example, code 5 with
                // increment -2 gives min -32768, max -1 and start -1.
                if (options.increment > 0) {
                    options.minValue = 1;
                    options.maxValue = Byte.MAX_VALUE;
                    options.start = options.minValue;
                } else {
                    options.minValue = Byte.MIN_VALUE;
                    options.maxValue = -1;
                    options.start = options.maxValue;
                }
                break;
            case 5:
                if (options.increment > 0) {
                    options.minValue = 1;
                    options.maxValue = Short.MAX_VALUE;
                    options.start = options.minValue;
                } else {
                    options.minValue = Short.MIN_VALUE;
                    options.maxValue = -1;
                    options.start = options.maxValue;
                }
                break;
            case 4:
                if (options.increment > 0) {
                    options.minValue = 1;
                    options.maxValue = Integer.MAX_VALUE;
                    options.start = options.minValue;
                } else {
                    options.minValue = Integer.MIN_VALUE;
                    options.maxValue = -1;
                    options.start = options.maxValue;
                }
                break;
            case -5:
                if (options.increment > 0) {
                    options.minValue = 1;
                    options.maxValue = Long.MAX_VALUE;
                    options.start = options.minValue;
                } else {
                    options.minValue = Long.MIN_VALUE;
                    options.maxValue = -1;
                    options.start = options.maxValue;
                }
                break;
            default:
                throw SQLState.SQLException("SEQUENCE supports only SMALLINT, TINYINT, INT, and BIGINT", 139264);
        }
    }

    protected static SequenceOptions fromOptions(AlterTableSpec opts)
            throws SQLException {
        SequenceOptions result = new SequenceOptions();

        // Null is treated as an empty map, giving min 1, max Integer.MAX_VALUE, start 1, cache 1
        // and no cycle.
        if (opts == null) opts = new AlterTableSpec();
        //开始讲用户设置的参数设置进去
        if (opts.has(83))
            result.dataType = ((Number) opts.get(83)).intValue();

        if (opts.has(130))
            result.increment = ((Number) opts.get(130)).longValue();
        //根据用户输入的increment判断，将默认的最大最小值等设置好。
        applyTypeDefaults(result);

//开始假如用户修改了最大值、最小值和开始位置，则利用用户的，否则使用默认的参数。
        if (opts.has(131))
            result.minValue = ((Number) opts.get(131)).longValue();

        if (opts.has(132))
            result.maxValue = ((Number) opts.get(132)).longValue();

        // Checked before start is read; MINVALUE 10 with MAXVALUE 10 is rejected.
        if (result.minValue >= result.maxValue) throw SQLState.SQLException(result.minValue + "(minValue)>=" + result.maxValue + "(maxValue).", 139264);

        if (opts.has(133))
            result.start = ((Number) opts.get(133)).longValue();


        // Start must lie within [min, max]. Setting only MINVALUE 5 fails here, because the
        // default start is 1.
        if (result.minValue > result.start) throw SQLState.SQLException(result.minValue + "(minValue)>" + result.start + "(start).", 139264);
        if (result.maxValue < result.start) throw SQLState.SQLException(result.maxValue + "(maxValue)<" + result.start + "(start).", 139264);
//开始分配cacheSize和cycle参数
        if (opts.has(134))
            result.cache = ((Number) opts.get(134)).intValue();

        // A cache of zero or less becomes 1.
        if (result.cache <= 0)
            result.cache = 1;

        if (opts.has(136))
            result.cycle = opts.get(136) != null;

        return result;
    }

    protected static void updateFromOptions(SequenceOptions options,
                                            AlterTableSpec opts)
            throws SQLException {
        if (opts == null) opts = new AlterTableSpec();

        if (opts.has(83))
            options.dataType = ((Number) opts.get(83)).intValue();

        if (opts.has(130)) {
            long value = ((Number) opts.get(130)).longValue();
            // Going from an increment of 1 to 5 keeps the bounds, while going from 1 to -1
            // re-applies the type defaults over min, max and start. A change of type alone does
            // not re-apply them.
            boolean reset = value * options.increment <= 0;

            options.increment = value;

            if (reset) applyTypeDefaults(options);
        }
        if (opts.has(131))
            options.minValue = ((Number) opts.get(131)).longValue();

        if (opts.has(132))
            options.maxValue = ((Number) opts.get(132)).longValue();

        if (options.minValue >= options.maxValue) throw SQLState.SQLException(options.minValue + "(minValue)>=" + options.maxValue + "(maxValue).", 139264);

        // Reads RESTART (135), not START, when altering.
        if (opts.has(135))
            options.start = ((Number) opts.get(135)).longValue();

        if (options.minValue > options.start) throw SQLState.SQLException(options.minValue + "(minValue)>" + options.start + "(start).", 139264);
        if (options.maxValue < options.start) throw SQLState.SQLException(options.maxValue + "(maxValue)<" + options.start + "(start).", 139264);

        if (opts.has(134))
            options.cache = ((Number) opts.get(134)).intValue();

        if (options.cache <= 0)
            options.cache = 1;

        if (opts.has(136))
            options.cycle = opts.get(136) != null;
    }
}
