/*
 * Represents a call to a named function provided by an ExtendedFunctionInterface object, together
 * with its argument expressions. The constructor asks that object for the return type and
 * parameter types. evaluate turns each argument into a value, typed when a nonzero parameter type
 * is declared for it, and hands the values to the function by name. equals, hashCode and the text
 * forms all depend on the case-insensitive name plus the arguments. Serialization writes only the
 * name and the arguments, and readState sets nothing else.
 */
package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ExtendedFunctionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Locale;

/**
 * A representation of a function call.
 * 
 * @see  Expression
 */
public final class FunctionCall implements Expression, Serializable {

    private ExtendedFunctionInterface function = null;
    private String                   functionName = null;
    private Object[]                 arguments = null;
    private int                      returnType;
    private int[]                    parameterTypes;

    public Object[] getArguments() {

        return arguments;
    }

    public int[] getParameterTypes() {

        return parameterTypes;
    }

    protected FunctionCall(
        ExtendedFunctionInterface function,
        String functionName,
        Object[] arguments) {

        this.function = function;
        this.functionName = functionName;
        this.arguments = arguments;
        // The types are looked up once per instance; clone goes back through this constructor, so
        // a copy looks them up again from the same function object.
        this.returnType = function.getType(functionName);
        this.parameterTypes = function.getParameterTypes(functionName);
    }

    public Object clone() {

        return new FunctionCall(
            function,
            functionName,
            (Object[]) ValueConverter.copy(arguments));
    }

    public String toString() {

        return appendCall(new StringBuffer(),
                          functionName,
                          arguments, false).toString();
    }

    /**
     * This hashes the detailed call text with the name case folded, so calls with the same name,
     * ignoring case, and argument text hash alike.
     */
    public int hashCode() {

        return appendCall(new StringBuffer(),
                          functionName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT),
                          arguments, true).toString().hashCode();
    }

    public StringBuffer appendTo(StringBuffer buffer) {

        return appendCall(buffer, functionName, arguments, true);
    }

    /**
     * With detail true (hashCode, appendTo) the full argument values are written; with false
     * (toString) only a summary is written; a null argument array gives just the name and empty
     * parentheses, such as "f()".
     */
    protected static final StringBuffer
            appendCall(StringBuffer buffer,
                       String functionName,
                       Object[] args, boolean detail) {

        buffer.append(functionName);
        buffer.append('(');
        if (args != null) {
            if (detail) {
                ExpressionUtils.appendValues(buffer, args, 0, args.length);
            } else {
                ExpressionUtils.appendSummary(buffer, args, 0, args.length);
            }
        }
        return buffer.append(')');
    }

    public boolean equals(Object ob) {

        // Every layer of ColumnReference wrapping is peeled off first, so a reference that wraps
        // an equal call also compares equal.
        for (; ob instanceof ColumnReference; ) {
            ob = ((ColumnReference) ob).unwrap();
        }
        if (ob instanceof FunctionCall) {
            FunctionCall fc = (FunctionCall) ob;
            if (this.functionName.equalsIgnoreCase(fc.functionName)) {
                return ValueConverter.arraysEqual(this.arguments,
                        fc.arguments, false);
            }
        }
        return false;
    }

    public Object evaluate(int group, String encoding) throws SQLException{

        Object[] args;
        // A call with no argument array passes null to the function, not an empty array.
        if (arguments == null) {
            args = null;
        } else if (parameterTypes == null) {
            args = ExpressionUtils.evaluateAll(arguments, group, encoding);
        } else {
            args = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                // An argument with no declared type, or with type 0, is evaluated untyped; for
                // example, with parameterTypes {4, 0} and three arguments, only the first is
                // converted through type 4.
                if (i < parameterTypes.length && parameterTypes[i] != 0) {
                    args[i] = TypeConverter.evaluateTyped(parameterTypes[i],
                                                          arguments[i],
                                                          group,
                                                          encoding);
                } else {
                    args[i] = ExpressionUtils.evaluateValue(arguments[i],
                                                            group,
                                                            encoding);
                }
            }
        }
        return function.evaluate(functionName, args);
    }

    public int estimateSize(int dataSize, int type, String encoding) throws SQLException {

        // A positive fixed size for the return type takes priority; otherwise the function is
        // asked for a size by name.
        int size = ExpressionUtils.estimateTypeSize(getType());
        if (size > 0) {
            return size;
        }
        return function.estimateValueSize(functionName);
    }

    public int getType() {

        return returnType;
    }

    private void writeState(ObjectOutputStream stream) throws IOException {

        stream.writeObject(functionName);
        // A null array and an empty array are both written as count 0, and readState only
        // allocates the array when the count is above 0, so either one reads back as null.
        int count = arguments == null ? 0
                                      : arguments.length;
        stream.writeInt(count);
        for (int i = 0; i < count; ++i) {
            if (arguments[i] == null) {
                stream.writeObject(null);
            } else if (arguments[i] instanceof Serializable) {
                stream.writeObject(arguments[i]);
            } else {
                // Arguments that are not Serializable are written as their toString text, so they
                // read back as String values.
                stream.writeObject(arguments[i].toString());
            }
        }
    }

    /**
     * No default field writing is done here, so the function object, returnType and parameterTypes
     * are not part of the stream.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {

        writeState(stream);
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {

        readState(stream);
    }

    private void readState(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {

        functionName = (String) stream.readObject();
        int count = stream.readInt();
        if (count > 0) {
            arguments = new Object[count];
            for (int i = 0; i < count; i++) {
                arguments[i] = stream.readObject();
            }
        }
    }
}
