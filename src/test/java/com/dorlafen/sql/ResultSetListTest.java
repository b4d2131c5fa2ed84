package com.dorlafen.sql;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dorlafen.expr.Constant;
import com.dorlafen.global.ColumnSource;

import org.junit.Test;

/** A name finds the first reference of that name, ignoring case. */
public class ResultSetListTest {

    @Test
    public void firstReferenceOfTheNameWinsIgnoringCase() {
        ResultSetList refs = new ResultSetList();
        Constant a = new Constant("Price");
        Constant b = new Constant("qty");
        Constant c = new Constant("PRICE");
        refs.add(a);
        refs.add(b);
        refs.add(c);
        assertSame(a, refs.find(new ColumnSource("price")));
        assertSame(b, refs.find(new ColumnSource("QTY")));
        assertNull(refs.find(new ColumnSource("total")));
    }
}
