/*
 * Wraps one source object and caches per-column values for a RowSource, with slot arrays sized to
 * the source's columnCount. Every get or set addresses whatever column the source's currentColumn
 * names at call time. getOrLoad fetches through ColumnMetrics only on first access to a column and
 * then serves the cached value until markUnloaded clears its flag. setCurrentValue stores a value
 * directly and marks it loaded.
 */
package com.dorlafen.sql;

import com.dorlafen.g.ColumnMetrics;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnTypeResolver;

import java.io.Serializable;
import java.sql.SQLException;

final class LazyValue implements RowAccessor, Serializable {
    RowSource rowSource;
    public Object[] values;
    public boolean[] loaded;
    private Object object;

    protected LazyValue(Object object, RowSource source) {
        this.values = null;
        this.loaded = null;
        this.object = null;
        this.setSource(object);
        this.initSlots(source);
    }

    private void initSlots(RowSource source) {
        this.rowSource = source;
        this.values = new Object[source.columnCount];
        this.loaded = new boolean[source.columnCount];
    }

    public void markUnloaded(int index) {
        this.loaded[index] = false;
    }

    public void setCurrentValue(Object value) {
        this.values[this.rowSource.currentColumn] = value;
        this.loaded[this.rowSource.currentColumn] = true;
    }

    public Object getOrLoad(int typeSource, String valueSource) throws SQLException {
        // The loaded flag, not a null value, decides whether to fetch, so a fetched null is cached
        // and not fetched again.
        if (!this.loaded[this.rowSource.currentColumn]) {
            this.values[this.rowSource.currentColumn] = ColumnMetrics.fetch(this.getSource(), typeSource, valueSource);
            this.loaded[this.rowSource.currentColumn] = true;
        }

        return this.values[this.rowSource.currentColumn];
    }

    public Object clone() {
        return ValueConverter.copyValue(this.getSource());
    }

    public Object getSource() {
        return this.object;
    }

    public void setSource(Object entity) {
        this.object = entity;
    }

    public int size() {
        // With no object, the result is a fixed constant instead of a hash computed from the
        // object.
        return this.object != null ? ColumnTypeResolver.hashOf(this.object) : -80298029;
    }

    public String toString() {
        return this.object != null ? this.object.toString() : this.getClass().getName() + "@" + Integer.toHexString(this.hashCode());
    }

    public int getInt(int typeSource) throws SQLException {
        return ColumnMetrics.intAt(this.getSource(), typeSource);
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        return ColumnMetrics.appendTo(buffer, this.object);
    }
}
