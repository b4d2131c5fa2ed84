package com.dorlafen.global;

/**
 * The option map of DDL statements (ALTER TABLE actions, sequence and transaction options, keyed
 * by the option keyword's token id) under the name its callers use. hasOption is has.
 */
public class AlterSpec extends AlterTableSpec {

    public AlterSpec() {
        super();
    }

    public AlterSpec(int capacity) {
        super(capacity);
    }

    public boolean hasOption(int key) {
        return has(key);
    }
}
