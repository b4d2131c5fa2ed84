/*
 * Holds three lookup arrays that ByteCodec.decodeTable builds from encoded strings once, when the
 * class is initialized; an exception thrown while decoding would surface as an
 * ExceptionInInitializerError on first access to the class.
 */
package com.dorlafen.table;

import com.dorlafen.global.ByteCodec;

class TableHolder {

    // Each field is decoded separately; the rows are the first row of their own decoded table.
    protected static final short[] primaryRow = ByteCodec.decodeTable("eNrtzckKwkAQBNBy342J+///qJ0IXvQQ8PreUNRM0zBJJnWm+dbP3z1GvzX7vOYZa1F/r7LM/9aVTbbZVe8rh2F6TJNT2uHe5ZxL9bVyyz0AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADAb488X0D/AU0=")[0];
    /**
     * Only row 0 of this decoded table is kept; any further rows are dropped.
     */
    protected static final short[] secondaryRow = ByteCodec.decodeTable("eNoVxedaAQAAAMALScgqoZKR0VIaskqJKEne/2l87s9hB2vbA4JCdoXtidgXFRN3ICEpJS3j0JGsYzl5BSdOnSk6V1JWUXWhpq6h6dKVazdutdy51/bg0ZNnHS+6evoGhl69GXn3YezTxNSXmblvPxZ+Lf1Z+d8AwfMMqg==")[0];
    /**
     * Unlike the two rows above, the whole two-dimensional result is kept, indexed first by row.
     */
    protected static final short[][] table = ByteCodec.decodeTable("eNrtl1tLwzAYhp9o1bUdisgYeKPzPE/zsKmFebjz1v//Z2qqNUztIWlSotC80KTQh/dL8iVNgDdgmyWl9YV2uV7TNOPkUyBSo/LJmZeO6zgfHDu2fuz76h+nfsaTqzb8WPGdL8y/vT19cQRyHwy0tPHxFAuc4ISxJi0K/Aaqtfnj661CTvBA4sQv0PQbSrXh94szmu9d3Xln1CRf2KvKM5bbWn8cNF0PHOpzHNnFyXGj9bda7CdXUKYwr2uluHGuULUqVR4nZ27mj3NdjgsbPy6t9sGJGceaWZxcO9qvb/Q5bs39mNrHycwqX+4ajcu90fmlV9c/+UfJFOV1rRSX5IpUq1J/9xzJYzlHTOzCj2c3/eOlJM4+/e4e4JMzvYd34/n/uXd0wIlE");

}
